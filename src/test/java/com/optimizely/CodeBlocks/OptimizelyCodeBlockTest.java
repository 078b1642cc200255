/*
 * Runs OptimizelyCodeBlock through a fresh Optimizely for each test method, because JUnit creates
 * a new test instance per method. Experiments go straight into the data map. Each branch handler
 * appends its name to a shared builder, so both which branches ran and their order are checked as
 * one string. The static running mode is set back to NORMAL after every test, so EDIT cannot leak
 * into the next one.
 */
package com.optimizely.CodeBlocks;

import static org.junit.Assert.*;

import com.optimizely.Core.OptimizelyData;
import com.optimizely.JSON.OptimizelyCodeTest;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric;
import com.optimizely.Optimizely;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;

/**
 * Robolectric provides android.util.Log, which Optimizely.verboseLog calls on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class OptimizelyCodeBlockTest {
    private final Optimizely optimizely = new Optimizely();
    private final OptimizelyData data = optimizely.getOptimizelyData();
    private final OptimizelyCodeBlocks codeBlocks = optimizely.getOptimizelyCodeBlocks();
    private final StringBuilder ran = new StringBuilder();

    /**
     * Registers an experiment under id whose single code test maps blockKey to blockName, so a
     * block with that key should pick blockName.
     */
    private OptimizelyExperiment addExperiment(String id, String blockKey, String blockName) {
        OptimizelyExperiment experiment = new OptimizelyExperiment(id, new OptimizelyVariation(List.of(new OptimizelyCodeTest(blockKey, blockName))));
        data.getExperimentsById().put(id, experiment);
        return experiment;
    }

    @After
    public void resetRunningMode() {
        Optimizely.setRunningMode(Optimizely.OptimizelyRunningMode.NORMAL);
    }

    @Test
    public void normalModeRunsActiveBranchAndMarksExperimentViewedOnce() {
        OptimizelyExperiment experiment = addExperiment("e1", "key", "b");
        OptimizelyCodeBlock block = codeBlocks.codeBlockWithKey("key", () -> ran.append("default,"))
                .setHandlerForBranch("a", () -> ran.append("a,")).setHandlerForBranch("b", () -> ran.append("b,"));
        block.execute();
        block.execute();

        assertEquals("b,b,", ran.toString());
        assertEquals(OptimizelyExperiment.State.EXPERIMENT_STATE_RUNNING_AND_VIEWED, experiment.getState());
        assertEquals(1, optimizely.getOptimizelyTimeSeriesEventManager().getEventCount(OptimizelyTimeSeriesMetric.VisitorEvent));
        assertEquals(List.of("e1"), optimizely.getOptimizelyEventsManager().getVisitorEvents());
        assertEquals(Set.of("b"), data.getLockedCodeBlocks());
    }

    @Test
    public void fallsBackToDefaultBlockWhenNoCodeTestMatches() {
        // An experiment with no active variation must be skipped without failing.
        data.getExperimentsById().put("none", new OptimizelyExperiment("none", null));
        // Its code test names block "other", so block "key" has no match and runs its default.
        OptimizelyExperiment experiment = addExperiment("e1", "other", "b");
        codeBlocks.codeBlockWithKey("key", () -> ran.append("default,")).setHandlerForBranch("b", () -> ran.append("b,")).execute();
        // A block without a default and without a match runs nothing, so only "default," appears
        // in the output.
        codeBlocks.codeBlockWithKey("bare").setHandlerForBranch("b", () -> ran.append("b,")).execute();

        assertEquals("default,", ran.toString());
        assertEquals(OptimizelyExperiment.State.EXPERIMENT_STATE_RUNNING, experiment.getState());
        // "default-block" is the name the default branch is locked under. The editor payload uses
        // the same name.
        assertEquals(Set.of("default-block"), data.getLockedCodeBlocks());
    }

    @Test
    public void setHandlerForBranchRefusesOnlyADifferentHandler() {
        // The same handler instance is reused, so registering it twice for "a" is allowed.
        CodeBlock handler = () -> ran.append("a,");
        OptimizelyCodeBlock block = codeBlocks.codeBlockWithKey("key")
                .setHandlerForBranch("a", handler).setHandlerForBranch("a", handler).setHandlerForBranch("empty", null);

        // Only a different handler for an already registered name throws.
        assertThrows(OptimizelyCodeBlock.OptimizelyDuplicateCodeBlockHandlerException.class, () -> block.setHandlerForBranch("a", () -> { }));
        // A null handler still counts as registered, and replacing it with a real handler does not
        // throw.
        assertTrue(block.hasHandlerForBranch("empty"));
        block.setHandlerForBranch("empty", handler);
        assertFalse(block.hasHandlerForBranch("missing"));
    }

    @Test
    public void editModeSendsBlockToEditorAndRunsForcedBranch() throws Exception {
        OptimizelyExperiment experiment = addExperiment("e1", "key", "x");
        // Port 0 asks the system for a free port on the loopback address. "localhost" below
        // resolves to that address.
        try (ServerSocket editor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // accept fails after ten seconds instead of hanging if the block never connects.
            editor.setSoTimeout(10000);
            codeBlocks.setEditorAddress("localhost", editor.getLocalPort());
            Optimizely.setRunningMode(Optimizely.OptimizelyRunningMode.EDIT);
            OptimizelyCodeBlock block = codeBlocks.codeBlockWithKey("key", () -> ran.append("default,")).setHandlerForBranch("x", () -> ran.append("x,"));
            // In edit mode this runs the default even though e1 selects "x". The forced branch
            // then runs on the next call.
            block.execute();
            block.forceActiveBranch("x");
            block.execute();

            // The send happens on a background thread, so the test has to wait here for the
            // connection.
            try (Socket socket = editor.accept()) {
                JSONObject sent = new JSONObject(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                JSONArray names = sent.getJSONArray("blockNames");
                assertEquals("key", sent.getString("blockKey"));
                assertEquals("default-block", sent.getString("defaultBlockName"));
                assertEquals(2, names.length());
                // Compared as a set because the test does not fix the order of the names.
                assertEquals(Set.of("default-block", "x"), Set.of(names.getString(0), names.getString(1)));
            }
        }
        assertEquals("default,x,", ran.toString());
        // Edit-mode runs leave the experiment unviewed and lock no branches.
        assertEquals(OptimizelyExperiment.State.EXPERIMENT_STATE_RUNNING, experiment.getState());
        assertTrue(data.getLockedCodeBlocks().isEmpty());
    }
}
