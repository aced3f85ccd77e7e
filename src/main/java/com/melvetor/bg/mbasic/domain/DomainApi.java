package com.melvetor.bg.mbasic.domain;

import android.content.Context;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import java.util.Map;

/*
 * 主域名管理api
 *
 */
@Api(isSingleton = true)
public interface DomainApi {

    /**
     * 设置上下文
     *
     * @param context
     */
    void setContext(Context context);

    /**
     * 设置当前的环境
     *
     * @param env
     */
    void setCurrentEnv(Env env);


    /**
     * 扩展域名
     *
     * @param domains
     */
    void appendDomains(Map<String, String> domains);

    /**
     * 设置域名map
     *
     * @param domains
     */
    void setDomains(Map<String, String> domains);

    /**
     * 添加地区更新变化监听
     *
     * @param listener
     */
    void addRegionChangeListener(RegionChangeListener listener);

    /**
     * 销毁
     */
    void destroy();

    /**
     * 获取当前的环境
     *
     * @return
     */
    Env getCurrentEnv();

    /**
     * 获取指定域名类型
     *
     * @param domainType
     * @return
     */
    String getDomain(@NonNull DomainType domainType);

    /**
     * 获取指定域名类型&环境
     *
     * @param domainType
     * @return
     */
    String getDomain(@NonNull DomainType domainType, @NonNull Env env);

    /**
     * 获取制定域名类型&地区
     *
     * @param domainType
     * @param region
     * @return
     */
    String getDomain(@NonNull DomainType domainType, @NonNull Region region);

    /**
     * 获取指定域名类型&环境&地区
     *
     * @param domainType
     * @param env
     * @param region
     * @return
     */
    String getDomain(@NonNull DomainType domainType, @NonNull Env env, @NonNull Region region);

    /**
     * 获取当前的地区
     *
     * @return
     */
    Region getRegion();

    /**
     * 初始化 domain api
     *
     * @param context 上下问
     * @param envType 当前的环境
     */
    void init(Context context, int envType);

    /**
     * 初始化 domain api
     *
     * @param context 上下问
     * @param env     当前的环境
     */
    void init(Context context, Env env);

    /**
     * 域名拦截，可以自定义修改
     *
     * @param domainType
     * @param env
     * @param region
     * @return
     */
    String intercept(@NonNull DomainType domainType, @NonNull Env env, @NonNull Region region);

    /**
     * 移除地区更新变化监听
     *
     * @param listener
     */
    void removeRegionChangeListener(RegionChangeListener listener);

    /**
     * 广播地区更新
     *
     * @param region
     */
    void setRegion(Region region);
}
