/*
 * Test base that builds a MetaTracker over a freshly created state DB and runs job graphs on it.
 * Per-test root directories are put in Properties, which CreateDB.run uses, and the MetaTracker is
 * then opened on the same DB root. Graphs are submitted with addGraph and polled with
 * getGraphStatus every five seconds until SUCCEEDED or a failure state. One run variant lets a
 * TestCaseCallback intervene after each poll. A recursive directory lister and JSON lookups of a
 * job's trigger record support test assertions.
 */
package com.ibm.metatracker.util;

import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.api.CreateDB;
import com.ibm.metatracker.exception.JSONException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.main.JobGraphStatus;
import com.ibm.metatracker.main.MetaTracker;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class MetaTrackerTest extends TestHarness {

    /**
     * Wait between status polls in both polling loops. 5 * 1000 = 5000 ms, so a graph that
     * finishes just after a check is noticed up to five seconds later.
     */
    public static final long POLL_INTERVAL_MSEC = 5 * 1000;

    protected MetaTracker makeMetaTracker() throws Exception {
        return makeMetaTracker(null);
    }

    /**
     * addlProps is laid over the defaults with putAll, so a caller can override any root,
     * including the DB root that is created and then opened.
     */
    protected MetaTracker makeMetaTracker(Properties addlProps) throws Exception {
        Properties props = setupOutputDirs();
        if (null != addlProps)
            props.putAll(addlProps);
        log.info(String.format("Creating DB at %s", props.getProperty("metatracker.state.db.root")));
        // The DB must exist before the MetaTracker is built on the same metatracker.state.db.root
        // directory.
        CreateDB.run(props);
        File dbRoot = new File(props.getProperty("metatracker.state.db.root"));
        return new MetaTracker(dbRoot);
    }

    public Path getCurOutputRoot() {
        return new Path(getCurOutputDir(), "outputDirs");
    }

    public Path getCurPermRoot() {
        return new Path(getCurOutputDir(), "permanentDirs");
    }

    public Path getCurWorkingRoot() {
        return new Path(getCurOutputDir(), "workingDirs");
    }

    /**
     * Unlike the other roots, the DB root lives under getdbRootDir instead of getCurOutputDir.
     */
    public Path getCurDBRoot() {
        return new Path(getdbRootDir(), "dbRoot");
    }

    public Path getCurCrashDumpRoot() {
        return new Path(getCurOutputDir(), "crashDumps");
    }

    public Path getCurCollectedLogsRoot() {
        return new Path(getCurOutputDir(), "logs");
    }

    /**
     * Each metatracker.*.root property points to its own subdirectory of the current test's paths.
     * The method is final, so subclasses cannot change this layout.
     */
    protected final Properties setupOutputDirs() {
        Properties p = new Properties();
        p.setProperty("metatracker.output.dir.root", getCurOutputRoot().toString());
        p.setProperty("metatracker.perm.dir.root", getCurPermRoot().toString());
        p.setProperty("metatracker.working.dir.root", getCurWorkingRoot().toString());
        p.setProperty("metatracker.state.db.root", getCurDBRoot().toString());
        p.setProperty("metatracker.crash.dump.root", getCurCrashDumpRoot().toString());
        p.setProperty("metatracker.collected.logs.root", getCurCollectedLogsRoot().toString());
        return p;
    }

    public void runJobGraph(MetaTracker mt, JsonValue jobGraphJSON) throws MetaTrackerException, InterruptedException,
            IOException {
        // Defaults to stopping the tracker after the graph succeeds.
        runJobGraph(mt, jobGraphJSON, true);

    }

    /**
     * Run a job graph and wait for it to complete
     * 
     * @param mt
     * @param jobGraphJSON
     * @param shutdown
     * @throws MetaTrackerException
     * @throws InterruptedException
     * @throws IOException
     */
    public void runJobGraph(MetaTracker mt, JsonValue jobGraphJSON, boolean shutdown) throws MetaTrackerException,
            InterruptedException, IOException {
        // On success the tracker is stopped only when shutdown is true, so a caller can run more
        // graphs on it. A MetaTrackerException from adding or waiting stops it before being
        // rethrown.
        try {
            String graphID = mt.addGraph(jobGraphJSON);
            waitForGraphCompletion(mt, graphID);
            if (shutdown)
                mt.shutdown();
        } catch (MetaTrackerException e) {
            mt.shutdown();
            throw e;
        }
    }

    /**
     * Run a job graph with TestCase callback
     * 
     * @param mt
     * @param jobGraphJSON
     * @param callback
     * @param shutdown
     * @throws MetaTrackerException
     * @throws InterruptedException
     * @throws IOException
     */
    public void runJobGraph(MetaTracker mt, JsonValue jobGraphJSON, TestCaseCallback callback, boolean shutdown)
            throws Exception, InterruptedException, IOException {
        try {
            // start runs before the graph is added. The finally block calls end on every exit,
            // including returns and exceptions.
            callback.start();
            String graphID = mt.addGraph(jobGraphJSON);
            int iterationCount = 1;
            final long startMs = System.currentTimeMillis();
            // Each pass reads the status, sleeps, then asks the callback. The first callback call
            // therefore comes about five seconds in, with iterationCount 1 and the status read
            // before that sleep.
            while (true) {
                JobGraphStatus status = mt.getGraphStatus(graphID);
                JobGraphState state = status.getState();
                final long elapsedMs = System.currentTimeMillis() - startMs;
                // Integer division truncates, so 12,345 ms is logged as 12 sec.
                log.info(String.format("DRIVER SCRIPT: Graph state is %s; elapsed time %d sec", state, elapsedMs / 1000));
                // SUCCEEDED returns without asking the callback, and the shutdown flag decides
                // whether the tracker stops.
                if (JobGraphState.SUCCEEDED.equals(state)) {
                    if (shutdown)
                        mt.shutdown();
                    return;
                }
                // FAILED always stops the tracker before throwing, whatever the shutdown flag
                // says. Any other state goes on polling.
                if (JobGraphState.FAILED.equals(state)) {
                    mt.shutdown();
                    throw new MetaTrackerException("Job graph failed");
                }
                Thread.sleep(POLL_INTERVAL_MSEC);

                // call back for custom intervention,
                // return true if test case wants to stop waiting, skipping wait for join
                if (callback.iterate(iterationCount, mt, graphID, status, state))
                    return;
                // Counts the callback calls: 1 on the first call, 2 on the second, and so on.
                iterationCount++;
            }
        } catch (MetaTrackerException e) {
            mt.shutdown();
            throw e;
        } finally {
            // just in case the callback made some one time change for call back calls, reset
            callback.end();
        }

    }

    /**
     * Blocks until the graph reaches SUCCEEDED. PENDING and RUNNING keep polling, and every other
     * state is treated as failure.
     */
    public void waitForGraphCompletion(MetaTracker mt, String graphID) throws MetaTrackerException {
        final long startMs = System.currentTimeMillis();
        while (true) {
            JobGraphStatus status = mt.getGraphStatus(graphID);
            JobGraphState state = status.getState();
            final long elapsedMs = System.currentTimeMillis() - startMs;
            log.info(String.format("DRIVER SCRIPT: Graph state is %s; elapsed time %d sec", state, elapsedMs / 1000));
            switch (state) {
                case PENDING:
                case RUNNING:
                    try {
                        // An interrupt here restores the thread's interrupt flag and ends the wait
                        // with a MetaTrackerException, so a cancelled test does not keep polling.
                        Thread.sleep(POLL_INTERVAL_MSEC);
                    } catch (InterruptedException e) {
                        // Keep the interrupt and stop waiting, so the test can be cancelled
                        Thread.currentThread().interrupt();
                        throw new MetaTrackerException(e);
                    }
                    break;
                case SUCCEEDED:
                    return;
                // Failure waits one more interval, then stops the tracker and throws. An interrupt
                // during that wait is ignored so the shutdown still happens.
                default:
                    try {
                        Thread.sleep(POLL_INTERVAL_MSEC);
                    } catch (InterruptedException e) {
                        // Continue anyway
                    }
                    mt.shutdown();
                    throw new MetaTrackerException("Job graph failed");
            }
        }
    }

    //
    // Directory list operations
    //

    protected static String ls(Path path, boolean recursive, PathFilter filter) throws Exception {
        // Recursive listing passes stopLevel -1. Level starts at 0 and only grows, so it never
        // reaches -1 and the walk goes to the bottom. Non-recursive listing passes 1, which shows
        // the path and its direct children.
        return ls(path, filter, 0, recursive ? -1 : 1);
    }

    /**
     * Used by lsr, so every directory level is filtered through CheckSumPathFilter.
     */
    protected static final PathFilter defautlPathFilter = new CheckSumPathFilter();

    protected static String lsr(Path path) throws Exception {
        return ls(path, true, defautlPathFilter);
    }

    /**
     * Builds an indented tree with two spaces per level and one line per path. Each line holds the
     * name, a trailing '/' for directories, the owner padded to 8 characters, and then either
     * child counts or a byte size.
     */
    static String ls(Path path, PathFilter filter, int level, int stopLevel) throws Exception {
        StringBuffer sb = new StringBuffer();
        // A null filter becomes one that accepts every path, so no child is dropped from counts or
        // recursion.
        if (filter == null) {
            filter = new PathFilter() {
                @Override
                public boolean accept(Path path) {
                    return true;
                }
            };
        }

        FileStatus fileStatus = FSUtils.getFileStatus(path);
        for (int i = 0; i < level; i++)
            sb.append("  ");
        sb.append(String.format("%s%s\t%8s ", fileStatus.getPath().getName(), fileStatus.isDir() ? "/" : "",
                fileStatus.getOwner()));
        if (fileStatus.isDir()) {
            int files = 0;
            int dirs = 0;
            // Only children the filter accepts are counted. The directory is listed again below
            // for the recursion.
            for (FileStatus fst : FSUtils.listStatus(path, filter)) {
                if (fst.isDir())
                    dirs++;
                else
                    files++;
            }
            // With %2d, 3 files and 1 dir print as " 3 files,  1 dirs".
            sb.append(String.format("%2d files, %2d dirs\n", files, dirs));
        } else {
            sb.append(String.format("%d bytes\n", fileStatus.getLen()));
        }

        // Files end the recursion, and so does reaching stopLevel. With stopLevel 1, the root
        // prints at level 0 and its children at level 1, and the children's contents are counted
        // but not listed.
        if (false == fileStatus.isDir() || level == stopLevel)
            return sb.toString();
        for (FileStatus fst : FSUtils.listStatus(path, filter)) {
            String children = ls(fst.getPath(), filter, level + 1, stopLevel);
            sb.append(children);
        }
        return sb.toString();
    }

    //
    // JSON Utilities
    //

    protected static final JsonString JOB_ID = new JsonString("job_id");
    protected static final JsonString TRIGGER = new JsonString("trigger");
    protected static final JsonString PARAMS = new JsonString("params");
    protected static final JsonString JOBS = new JsonString("jobs");

    /**
     * Scans the graph's jobs array in order and returns the trigger of the first record whose
     * job_id equals jobName.
     */
    protected JsonRecord findTriggerFor(String jobName, JsonRecord graphJSON) throws JSONException {
        JsonArray jobsArray = JSONUtils.getArrayVal(graphJSON, JOBS);
        for (JsonValue jobVal : jobsArray.asList()) {
            // Skip entries that are not records
            if (false == (jobVal instanceof JsonRecord))
                continue;
            JsonRecord job = (JsonRecord) jobVal;

            String thisJobsName = JSONUtils.getStrVal(job, JOB_ID);

            // We have a match? Return the trigger
            if (thisJobsName.equals(jobName)) {
                JsonRecord trigger = JSONUtils.getRecordVal(job, TRIGGER);
                return trigger;
            }
        }
        // Returned when no record in the jobs array has a matching job_id.
        return null;
    }

    /**
     * Returns null when no job matches. Otherwise it returns the params record inside that job's
     * trigger.
     */
    protected JsonRecord findTriggerParamsFor(String jobName, JsonRecord graphJSON) throws JSONException {
        JsonRecord trigger = findTriggerFor(jobName, graphJSON);
        if (trigger == null)
            return null;
        return JSONUtils.getRecordVal(trigger, PARAMS);
    }
}
