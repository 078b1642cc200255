package com.optimizely.CodeBlocks;

/**
 * A branch of an {@link OptimizelyCodeBlock}, implemented by the app.
 */
public interface CodeBlock {
    /**
     * Runs the branch.
     */
    void execute();
}
