/*
 * Records the experiment id each time a visitor event is stored, in call order. Duplicates are
 * kept, and getVisitorEvents returns the live list.
 */
package com.optimizely.LogAndEvent;

import com.optimizely.JSON.OptimizelyExperiment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores visitor events by experiment id.
 */
public class OptimizelyEventsManager {
    private final List<String> visitorEvents = new ArrayList<>();

    /**
     * Stores a visitor event for an experiment.
     * @param experiment The experiment the visitor viewed.
     */
    public void storeVisitorEventForExperiment(OptimizelyExperiment experiment) {
        visitorEvents.add(experiment.getExperimentId());
    }

    public List<String> getVisitorEvents() {
        return visitorEvents;
    }
}
