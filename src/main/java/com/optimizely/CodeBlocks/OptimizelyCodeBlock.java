package com.optimizely.CodeBlocks;

import android.util.Pair;

import com.optimizely.Core.OptimizelyData;
import com.optimizely.JSON.OptimizelyCodeTest;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager;
import com.optimizely.Optimizely;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates a dynamic code block.
 */
public class OptimizelyCodeBlock {
    /**
     * Duplicate Code Block handler exception.
     */
    public static class OptimizelyDuplicateCodeBlockHandlerException extends RuntimeException {
        /**
         * OptimizelyDuplicateCodeBlockHandlerException constructor.
         * @param reason A reason for the exception to return.
         */
        public OptimizelyDuplicateCodeBlockHandlerException(String reason) {
            super(reason);
        }
    }

    private static final String OPTIMIZELY_CODE_BLOCK_COMPONENT = "OptimizelyCodeBlock";
    private static final String DEFAULT_BLOCK_NAME = "default-block";

    private Optimizely optimizely;
    private String blockKey;
    private CodeBlock defaultBlock;
    private Map<String, CodeBlock> codeBlocksByNames = new HashMap<>();
    private String editModeBlockNameToExecute;

    /**
     * Initializes a new OptimizelyCodeBlock without a default block, any code block set with {@link #setHandlerForBranch} will be treated as a different branch of this code block.
     *
     * @param optimizely Running instance of Optimizely
     * @param blockKey Block identifier
     */
    OptimizelyCodeBlock(Optimizely optimizely, String blockKey) {
        this(optimizely, blockKey, null);
    }

    /**
     * Initialized a new OptimizelyCodeBlock, any code block set with {@link #setHandlerForBranch} will be treated as a different branch of this code block.
     *
     * @param optimizely Running instance of Optimizely.
     * @param blockKey Unique block identifier.
     * @param defaultBlock Default code block for original version of CodeBlock object.
     */
    OptimizelyCodeBlock(Optimizely optimizely, String blockKey, CodeBlock defaultBlock) {
        this.optimizely = optimizely;
        this.blockKey = blockKey;
        // Edit mode starts on the default branch until another branch is forced.
        this.editModeBlockNameToExecute = DEFAULT_BLOCK_NAME;

        if (defaultBlock != null) {
            this.defaultBlock = defaultBlock;
            // The default is stored under "default-block" so that edit mode and getBlockNames can
            // see it like any other branch.
            codeBlocksByNames.put(DEFAULT_BLOCK_NAME, this.defaultBlock);
        }
    }

    /**
     * Mapping the block with a specific block handler will be treated as a different branch of the current block.
     *
     * @param branchName Block name
     * @param block CodeBlock instance to set as a a branch handler
     * @return Returns OptimizelyCodeBlock
     * @throws OptimizelyDuplicateCodeBlockHandlerException if the branch already has a different handler.
     */
    public OptimizelyCodeBlock setHandlerForBranch(String branchName, CodeBlock block) {
        // An existing non-null handler may be registered again only with an equal block. A branch
        // already mapped to null can be given a handler.
        if (codeBlocksByNames.containsKey(branchName) && codeBlocksByNames.get(branchName) != null && !codeBlocksByNames.get(branchName).equals(block)) {
            throw new OptimizelyDuplicateCodeBlockHandlerException(String.format("CodeBlock %1$s already has a handler for %2$s", blockKey, branchName));
        }
        
        this.codeBlocksByNames.put(branchName, block);
        return this;
    }

    /**
     * Checks to see if a branch has already been set for a block name.
     * @param branchName The branch name to check for a mapped code block used as a handler.
     * @return True if code block already mapped if false otherwise.
     */
    public boolean hasHandlerForBranch(String branchName) {
        // This is true even when the branch is mapped to null.
        return codeBlocksByNames.containsKey(branchName);
    }

    /**
     * Executes active branch for the current block, in case there is no active branch, we will fall back to the original version.
     */
    public void execute() {
        if (Optimizely.getRunningMode() == Optimizely.OptimizelyRunningMode.EDIT) {
            optimizely.getOptimizelyCodeBlocks().sendCodeBlockToEditor(this);
            // Edit mode runs the branch forced through forceActiveBranch. It does not mark
            // experiments as viewed or lock a block. If that name has no handler, for example
            // "default-block" when no default was given, nothing runs.
            CodeBlock codeBlock = codeBlocksByNames.get(this.editModeBlockNameToExecute);
            if (codeBlock != null) {
                codeBlock.execute();
            }
        } else {
            Pair<String, CodeBlock> activeEntry = findActiveCodeBlock() ;
            if (activeEntry.second != null) {
                // The key is recorded before the block runs. When the default is used, the key
                // recorded is "default-block".
                optimizely.getOptimizelyData().addLockedCodeBlock(activeEntry.first);
                activeEntry.second.execute();
            }
        }
    }

    /**
     * Finds an active branch for a block, in case there was no active branch for the block, a default block will be returned, this is the original block as it was set to be.
     * @return Returns an entry of a mapped block for current block inside experiment.
     */
    private Pair<String, CodeBlock> findActiveCodeBlock() {
        OptimizelyData data = optimizely.getOptimizelyData();
        Map<String, OptimizelyExperiment> experiments = data.getExperimentsById();
        for (Map.Entry<String, OptimizelyExperiment> entry: experiments.entrySet()) {
            OptimizelyExperiment experiment = entry.getValue();
            OptimizelyVariation activeVariation = experiment.getActiveVariation();
            if (activeVariation == null) {
                optimizely.verboseLog(true, OPTIMIZELY_CODE_BLOCK_COMPONENT, "No active variation for experiment %1$s", experiment.getExperimentId());
                continue;
            }

            List<OptimizelyCodeTest> codeTests = activeVariation.getCodeTests();
            for (OptimizelyCodeTest codeTest: codeTests) {
                // in case the code test is for this block and a handler is mapped for its block name, return that name with its handler.
                if (blockKey.equals(codeTest.getBlockKey()) && codeBlocksByNames.containsKey(codeTest.getBlockName())) {
                    // mark experiment as viewed
                    markExperimentAsViewed(experiment);
                    optimizely.verboseLog(OPTIMIZELY_CODE_BLOCK_COMPONENT, "Running code block %s for block key %s", codeTest.getBlockName(), codeTest.getBlockKey());
                    // Branch names are matched against each code test's block name. The first match
                    // in the experiments map's iteration order wins, and only that experiment is
                    // marked as viewed.
                    return new Pair<>(codeTest.getBlockName(), codeBlocksByNames.get(codeTest.getBlockName()));
                }
            }
        }

        // in case there is no matching element for the block being executed, return the default code block (may be null).
        optimizely.verboseLog(OPTIMIZELY_CODE_BLOCK_COMPONENT, "Running default code block for block key %s", blockKey);
        // The fallback reads the defaultBlock field, not the map entry under "default-block".
        // Registering a branch under that name through setHandlerForBranch does not change what
        // runs here.
        return new Pair<>(DEFAULT_BLOCK_NAME, defaultBlock);
    }

    /**
     * Marks experiment as a viewed experiment.
     * @param experiment The experiment to mark as viewed.
     */
    private void markExperimentAsViewed(OptimizelyExperiment experiment) {
        // Only a running experiment that has not yet been viewed moves to RUNNING_AND_VIEWED. This
        // means the visitor event and the stored experiment event happen at most once per
        // transition.
        if (experiment.getState() == OptimizelyExperiment.State.EXPERIMENT_STATE_RUNNING) {
            // marking this experiment as viewed
            experiment.setState(OptimizelyExperiment.State.EXPERIMENT_STATE_RUNNING_AND_VIEWED);
            // track visitor event
            optimizely.getOptimizelyTimeSeriesEventManager().trackEventWithMetric(OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric.VisitorEvent);
            optimizely.getOptimizelyEventsManager().storeVisitorEventForExperiment(experiment);
        }
    }

    /**
     * Returns block key, to be used as reference to select the block when communicated to editor.
     *
     * @return Returns block key
     */
    public String getBlockKey() {
        return blockKey;
    }

    /**
     * Returns block names, basically CodeBlock options.
     * @return Returns CodeBlock Set
     */
    public Set<String> getBlockNames() {
        // This returns the map's live key view, including "default-block" when a default was
        // given, so changes to it affect the mapping.
        return codeBlocksByNames.keySet();
    }

    /**
     * Returns default block name.
     * @return Returns default block name.
     */
    public String getDefaultBlockName() {
        return DEFAULT_BLOCK_NAME;
    }

    /**
     * Forces an active branch for a code block.
     *
     * @param editModeBlockNameToExecute Name of the block to be marked as active.
     */
    public void forceActiveBranch(String editModeBlockNameToExecute) {
        // The name is not checked against the registered branches.
        this.editModeBlockNameToExecute = editModeBlockNameToExecute;
    }

}
