/*
 * Counts events per metric in an EnumMap. A metric gets an entry only on its first event.
 */
package com.optimizely.LogAndEvent;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts time series events by metric.
 */
public class OptimizelyTimeSeriesEventsManager {
    public enum OptimizelyTimeSeriesMetric {
        VisitorEvent
    }

    private final Map<OptimizelyTimeSeriesMetric, Integer> eventCounts = new EnumMap<>(OptimizelyTimeSeriesMetric.class);

    /**
     * Counts one event for a metric.
     * @param metric The metric to count.
     */
    public void trackEventWithMetric(OptimizelyTimeSeriesMetric metric) {
        // Inserts 1 when the metric is absent, otherwise adds 1, so two calls give 2.
        eventCounts.merge(metric, 1, Integer::sum);
    }

    /**
     * @param metric The metric.
     * @return Returns the number of events counted for the metric.
     */
    public int getEventCount(OptimizelyTimeSeriesMetric metric) {
        // A metric that was never tracked reads as 0, not null.
        return eventCounts.getOrDefault(metric, 0);
    }
}
