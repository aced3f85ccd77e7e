/*
 * Describes one command: its action type, its string parameters and whether it may run only on
 * wifi, which starts false, while actionType and actionParams start null.
 */
package com.melvetor.bg.helper.config.cmdconfig;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 命令配置
 */
public class TmsCmdConfig implements Serializable {

    /**
     * 是否必须连接wifi
     */
    public boolean onlyWifi = false;

    /**
     * 命令类型
     */
    public String actionType;

    /**
     * 命令参数
     */
    public HashMap<String, String> actionParams;

    @Override
    public String toString() {
        return "TmsCmdConfig{" +
                "onlyWifi=" + onlyWifi +
                ", actionType='" + actionType + '\'' +
                ", actionParams=" + actionParams +
                '}';
    }
}
