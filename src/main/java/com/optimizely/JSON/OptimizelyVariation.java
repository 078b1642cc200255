/*
 * Wraps the list of code tests a variation carries. The list is stored as passed, not copied, so
 * later changes to it show here.
 */
package com.optimizely.JSON;

import java.util.List;

/**
 * A variation of an experiment and the code tests it runs.
 */
public class OptimizelyVariation {
    private final List<OptimizelyCodeTest> codeTests;

    public OptimizelyVariation(List<OptimizelyCodeTest> codeTests) {
        this.codeTests = codeTests;
    }

    public List<OptimizelyCodeTest> getCodeTests() {
        return codeTests;
    }
}
