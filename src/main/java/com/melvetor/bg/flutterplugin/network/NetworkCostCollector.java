/*
 * Turns one request's timestamps into a map of named phase durations in milliseconds. It combines
 * the caller's start and end times with the OkHttp response's send and receive times, the server
 * cost parsed from the response, and the RequestDetail tag on the request. A key is added only
 * when its inputs pass range checks, so callers must treat every key as optional.
 */
package com.melvetor.bg.flutterplugin.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.debug.DebugHelper;

import app.network9.NetworkUtils;

import com.melvetor.bg.mbasic.logger.Log;

import connect.RequestDetail;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * 网络耗时采集器
 * 负责采集和计算各类网络请求阶段的耗时详情
 */
public class NetworkCostCollector {

    /**
     * 采集并返回网络请求的各阶段耗时详情映射
     *
     * @param resp 网络请求响应对象（可为null）
     * @param startProcessTime 请求开始处理的时间戳（毫秒）
     * @param endProcessTime 请求处理结束的时间戳（毫秒）
     * @return 包含各阶段耗时的Map，键值为耗时阶段名称，值为耗时毫秒数
     */
    @NonNull
    public static Map<String, Long> collectCostDetails(@Nullable Response resp, long startProcessTime, long endProcessTime) {
        // The method always returns this map and never null; it stays empty when either timestamp
        // is zero or negative.
        Map<String, Long> costDetailMap = new HashMap<>();

        // 校验开始/结束时间戳的有效性
        if (startProcessTime > 0 && endProcessTime > 0) {
            // Worked example: start 1000, end 1500, sent 1100, received 1400 and server cost 200
            // give total 500, server 200, net 300, net_trans 100, pre_handle 100 and handle_resp
            // 100.
            long totalCost = endProcessTime - startProcessTime;
            costDetailMap.put("total_cost", totalCost); // 请求总耗时

            // When there is no response, only total_cost is present.
            if (resp == null) {
                // 无有效响应时，仅返回总耗时
                return costDetailMap;
            }

            // 解析服务器层面的耗时
            long serverCost = NetworkUtils.parseServerCost(resp, 0L);
            // Falls back to 0 when no server cost can be parsed, so net_cost then equals
            // total_cost and net_trans_cost is left out. net_cost is not clamped, so a server cost
            // larger than the total gives a negative value.
            costDetailMap.put("server_cost", serverCost); // 服务器处理耗时
            // 客户端到服务器的网络耗时（总耗时 - 服务器耗时）
            costDetailMap.put("net_cost", totalCost - serverCost);

            // 获取响应/请求时间戳（毫秒）
            long respTime = resp.receivedResponseAtMillis();
            long reqTime = resp.sentRequestAtMillis();
            // 从发送请求到收到响应的耗时
            long netTransCost = respTime - reqTime;
            // 仅当网络传输耗时大于服务器耗时且服务器耗时>0时，计算精准的网络传输耗时
            if (netTransCost > serverCost && serverCost > 0) {
                costDetailMap.put("net_trans_cost", netTransCost - serverCost);
            }

            // 预处理耗时（请求发送前的准备耗时）
            if (reqTime >= startProcessTime) {
                // Left out when the recorded send time is earlier than the start, so the value is
                // never negative.
                costDetailMap.put("pre_handle_cost", reqTime - startProcessTime);
            }

            // 响应处理耗时（收到响应后到最终处理完成的耗时）
            if (respTime > 0 && endProcessTime >= respTime) {
                // The respTime > 0 check skips responses that carry no receive time.
                costDetailMap.put("handle_resp_cost", endProcessTime - respTime);
            }

            // 获取请求详情模型
            RequestDetail requestDetailModel = null;
            if (resp.request() != null) {
                // The tag is looked up by class; a request without a RequestDetail tag gets no
                // parse or callback keys.
                requestDetailModel = resp.request().tag(RequestDetail.class);
            }

            if (requestDetailModel != null) {
                // JSON解析耗时
                if (requestDetailModel.parseCost >= 0) {
                    // A parseCost of 0 is kept; only negative values are filtered out.
                    costDetailMap.put("parse_json_cost", requestDetailModel.parseCost);
                }

                // qc回调间隔耗时（回调结束时间 - 回调开始时间）
                if (requestDetailModel.callbackStartTs > 0 && requestDetailModel.callbackEndTs >= requestDetailModel.callbackStartTs) {
                    costDetailMap.put("qc_callback_gap", requestDetailModel.callbackEndTs - requestDetailModel.callbackStartTs);
                }

                // 内测人员打印详细模型日志
                if (DebugHelper.isAppTester()) {
                    Log.info("FlutterNetworkHelper", "http_request collectCostDetailMap requestDetailModel=" + requestDetailModel);
                }
            }
        }
        // Also reached straight from the timestamp check when it fails, returning the empty map.
        return costDetailMap;
    }
}
