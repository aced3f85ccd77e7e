package xmg.mobilebase.common.upload.factory.network;

import java.io.Serializable;

public class ResponseCode {
    /**
     * 网络错误的错误码
     *
     */
    public enum ErrorCode {
        /**
         * 成功
         */
        kECOK(0),


        /**
         * 手机未联网
         */
        kECLocalNoNet(-1),
        /**
         * 本地取消任务
         */
        kECLocalCancel(-2),
        /**
         * 本地清空任务
         */
        kECLocalClear(-3),
        /**
         * 本地关闭重置
         */
        kECLocalReset(-4),
        /**
         * 上传参数错误
         */
        kECLocalInvalidParam(-5),
        /**
         * 任务执行异常
         */
        kECLocalException(-6),


        /**
         * 启动时，任务已经在运行中
         */
        kECLocalTaskAlreadyRunningWhenStart(-10),
        /**
         * 启动时，任务已经在等待队列中
         */
        kECLocalTaskAlreadyWaitingWhenStart(-11),
        /**
         * 取消时，没找到任务
         */
        kECLocalTaskNotExistWhenCancel(-12),


        /**
         * 暂停时，没找到任务
         */
        kECLocalTaskNotRunningWhenPause(-20),
        /**
         * 恢复时，没找到任务
         */
        kECLocalTaskNotPauseWhenResume(-21),


        /**
         * 任务整体超时
         */
        kECLocalTaskTimeout(-30),
        /**
         * 收到第一个包超时
         */
        kECLocalFirstTimeout(-31),
        /**
         * 下次收到包超时
         */
        kECLocalPkgPkgTimeout(-32),
        /**
         * 读写超时
         */
        kECLocalReadWriteTimeout(-33),


        /**
         * DNS结果为空
         */
        kECDnsEmptyIP(-10010),
        kECSocketShutdown(-10090),


        /**
         * 请求重定向次数过多
         */
        kECHttpRedirectTooMuch(-20001),
        /**
         * 请求重定向后无效URL
         */
        kECHttpRedirectInvalidUrl(-20002),
        /**
         * http返回的数据错误
         */
        kECHttpPackError(-20003),

        /**
         * 文件打开失败
         */
        kECFileOpenFileFailed(-30001),


        /**
         * 其它错误
         */
        kECOther(-90001);



        /**
         * Callers compare this code, not the ordinal. The codes are negative and sparse, e.g. -33 is
         * followed by -10010.
         */
        private int value;


        /**
         * Gives the code one above the previous constant's, e.g. a bare constant after kECOK(0) would
         * get 1. Counter is a separate class because an enum constructor may not read the enum's own
         * non-constant static fields.
         */
        private ErrorCode() {
            this(Counter.nextValue);
        }

        /**
         * @return the value as an int.
         */
        public int value(){
            return value;
        }

        private ErrorCode(int v) {
            value = v;
            // Constants are built in declaration order. Moving a constant changes what a later bare
            // constant receives.
            Counter.nextValue = v+1;
        }
        private static class Counter implements Serializable {
            private static int nextValue = 0;
        }
    }
}
