/*
 * Holds the per-instance state that code blocks read and update. The first is a map from
 * experiment id to experiment, which the app or the tests fill directly. The second is the set of
 * branch names that have run. Both getters return the live collections, so callers change them in
 * place.
 */
package com.optimizely.Core;

import com.optimizely.JSON.OptimizelyExperiment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Experiments of the running instance and the code blocks it has locked.
 */
public class OptimizelyData {
    private final Map<String, OptimizelyExperiment> experimentsById = new HashMap<>();
    /**
     * A set, so locking the same branch twice leaves one entry. Two runs of "b" give {"b"}.
     */
    private final Set<String> lockedCodeBlocks = new HashSet<>();

    /**
     * @return Returns the live map of experiments by id, filled by the app.
     */
    public Map<String, OptimizelyExperiment> getExperimentsById() {
        return experimentsById;
    }

    /**
     * Locks a code block branch.
     * @param blockName The name of the branch that ran.
     */
    public void addLockedCodeBlock(String blockName) {
        lockedCodeBlocks.add(blockName);
    }

    public Set<String> getLockedCodeBlocks() {
        return lockedCodeBlocks;
    }
}
