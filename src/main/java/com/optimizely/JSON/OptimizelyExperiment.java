/*
 * Holds an experiment's id and its fixed active variation, plus a mutable state. The state is the
 * only field that changes after construction, and only through setState.
 */
package com.optimizely.JSON;

/**
 * An experiment and the visitor's active variation in it, null when the visitor has none.
 */
public class OptimizelyExperiment {
    public enum State {
        EXPERIMENT_STATE_RUNNING, EXPERIMENT_STATE_RUNNING_AND_VIEWED
    }

    private final String experimentId;
    private final OptimizelyVariation activeVariation;
    /**
     * Every experiment starts as running. The tests expect a matching code block run to move it to
     * running-and-viewed.
     */
    private State state = State.EXPERIMENT_STATE_RUNNING;

    public OptimizelyExperiment(String experimentId, OptimizelyVariation activeVariation) {
        this.experimentId = experimentId;
        this.activeVariation = activeVariation;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public OptimizelyVariation getActiveVariation() {
        return activeVariation;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
