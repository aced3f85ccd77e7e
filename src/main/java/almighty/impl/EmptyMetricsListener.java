/*
 * Gives every MetricsSink record method an empty body, so timings, counters, float, long and mixed
 * metrics and events passed to this sink are dropped. It keeps no state and changes none of its
 * arguments.
 */
package almighty.impl;

import java.util.Map;

import metrics2.MetricsSink;

/**
 * 空的指标上报实现，所有回调均不做处理
 */
public class EmptyMetricsListener extends MetricsSink {
    @Override
    public void recordTimings(long nowTime, long startTime, long endTime) {
    }

    @Override
    public void recordCounters(long nowTime, long count, long total) {
    }

    @Override
    public void recordFloatMetrics(long nowTime, Map<String,String> metricsData, Map<String,String> attributes, Map<String,Float> floatMetrics) {
    }

    @Override
    public void recordLongMetrics(long nowTime, Map<String,String> metricsData, Map<String,String> attributes, Map<String,Long> longMetrics) {
    }

    @Override
    public void recordMixedMetrics(long nowTime, Map<String,String> metricsData, Map<String,String> attributes, Map<String,Float> floatMetrics, Map<String,Long> longMetrics) {
    }

    @Override
    public void recordEvent(long nowTime, Map<String,String> metricsData, Map<String,String> attributes) {
    }
}
