/*
 * Owns one data store, one code-block factory and two event managers, each created with the
 * instance. OptimizelyCodeBlocks receives this instance so it can log through verboseLog. The
 * running mode is static, so every instance in the process shares it, and the tests reset it after
 * each run.
 */
package com.optimizely;

import android.util.Log;

import com.optimizely.CodeBlocks.OptimizelyCodeBlocks;
import com.optimizely.Core.OptimizelyData;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager;

/**
 * Running instance of Optimizely.
 */
public class Optimizely {
    public enum OptimizelyRunningMode {
        NORMAL, EDIT
    }

    /**
     * Starts as NORMAL. The tests show that EDIT makes code blocks ignore experiments, report
     * themselves to the editor, and run the default or forced branch.
     */
    private static OptimizelyRunningMode runningMode = OptimizelyRunningMode.NORMAL;

    private final OptimizelyData optimizelyData = new OptimizelyData();
    /**
     * Receives this instance before construction finishes. The OptimizelyCodeBlocks constructor
     * only stores the reference and must not call back into it.
     */
    private final OptimizelyCodeBlocks optimizelyCodeBlocks = new OptimizelyCodeBlocks(this);
    private final OptimizelyTimeSeriesEventsManager timeSeriesEventsManager = new OptimizelyTimeSeriesEventsManager();
    private final OptimizelyEventsManager eventsManager = new OptimizelyEventsManager();

    public static OptimizelyRunningMode getRunningMode() {
        return runningMode;
    }

    public static void setRunningMode(OptimizelyRunningMode mode) {
        runningMode = mode;
    }

    public OptimizelyData getOptimizelyData() {
        return optimizelyData;
    }

    public OptimizelyCodeBlocks getOptimizelyCodeBlocks() {
        return optimizelyCodeBlocks;
    }

    public OptimizelyTimeSeriesEventsManager getOptimizelyTimeSeriesEventManager() {
        return timeSeriesEventsManager;
    }

    public OptimizelyEventsManager getOptimizelyEventsManager() {
        return eventsManager;
    }

    /**
     * Logs a formatted message under the component's tag, as an error when isError, else as verbose.
     */
    public void verboseLog(boolean isError, String component, String format, Object... args) {
        // Formats before choosing the level. For example, "%s:%d" with "h" and 80 gives "h:80". A
        // format that does not match its arguments throws here, and nothing is logged.
        String message = String.format(format, args);
        if (isError) {
            Log.e(component, message);
        } else {
            Log.v(component, message);
        }
    }

    /**
     * Logs a formatted verbose message under the component's tag.
     */
    public void verboseLog(String component, String format, Object... args) {
        // Shortcut that always logs at verbose level.
        verboseLog(false, component, format, args);
    }
}
