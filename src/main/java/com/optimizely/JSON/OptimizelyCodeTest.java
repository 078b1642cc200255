/*
 * Immutable pair, set once by the constructor, that links a block key to the branch name a
 * variation selects for that block.
 */
package com.optimizely.JSON;

/**
 * A code test of a variation: the key of the block it is for and the name of the branch it runs.
 */
public class OptimizelyCodeTest {
    private final String blockKey;
    private final String blockName;

    public OptimizelyCodeTest(String blockKey, String blockName) {
        this.blockKey = blockKey;
        this.blockName = blockName;
    }

    public String getBlockKey() {
        return blockKey;
    }

    public String getBlockName() {
        return blockName;
    }
}
