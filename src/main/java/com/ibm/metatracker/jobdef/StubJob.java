/*
 * Test job that reports RUNNING, optionally sleeps, and then reports FAILED while its restart
 * count is still below a requested number of failures. Both behaviours are turned on only by the
 * presence of their variables.
 */
package com.ibm.metatracker.jobdef;

import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.JavaJobInstance;
import com.ibm.metatracker.job.JobState;
import com.ibm.metatracker.job.JobStatus;
import com.ibm.metatracker.util.LoggerUtils;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FileSystem;

/**
 * A simple test job that can optionally sleep and report failure a given number of times.
 */
public class StubJob extends JavaJobInstance {
    protected final Log processLog = LoggerUtils.getMTLogger(StubJob.class);
    
    public static final String JOB_TYPE_STR = "stub";
    public static final String SLEEP_MS_VAR_NAME = "stub_sleep_ms";
    public static final String NUM_FAILURES_VAR_NAME = "stub_num_failures";
    
    @Override
    protected void run(FileSystem fs) throws MetaTrackerException {
        if (processLog.isTraceEnabled()) {
            processLog.trace("StubJob - run");
        }
        logStatusUpdate(new JobStatus(JobState.RUNNING));
        if (haveVariable(SLEEP_MS_VAR_NAME)) {
            // Sleeps the given number of milliseconds; an interrupt ends the sleep early and the
            // job goes on.
            long sleepMs = getLongVariable(SLEEP_MS_VAR_NAME);
            processLog.info(String.format("StubJob sleeping for %d ms", sleepMs));
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
            }
        }
        if (haveVariable(NUM_FAILURES_VAR_NAME)) {
            long numFailures = getLongVariable(NUM_FAILURES_VAR_NAME);
            // With NUM_FAILURES set to 2, the runs at restart counts 0 and 1 report FAILED, and
            // from restart 2 on the job returns without doing so. The printed count is 1-based,
            // e.g. "1 of 2".
            if (getNumRestarts() < numFailures) {
                System.out.println(String.format("StubJob failing as requested, %d of %d times", 1+getNumRestarts(), numFailures));
                // run still returns normally; failure is signalled only through this status.
                logStatusUpdate(new JobStatus(JobState.FAILED));
            }
        }        
    }
    
}
