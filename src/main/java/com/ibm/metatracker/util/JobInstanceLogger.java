/*
 * Wraps a commons-logging Log so that each message is written as "jobID.instance: message". For
 * example, job "load" with instance 3 logging "done" gives "load.3: done". Each logging method
 * checks the wrapped log's level before building the text. The level-check methods pass straight
 * through. LoggerUtils.getMTJobInstanceLogger builds these wrappers with the job name and job
 * instance number.
 */
package com.ibm.metatracker.util;

import org.apache.commons.logging.Log;

/**
 * Wrapper for the Log that prepends "JobName.JobID" to all messages
 */
public class JobInstanceLogger implements Log {
    /**
     * Receives every formatted message and answers every level check. LoggerUtils gives it a
     * logger named under the graph's logger, so messages reach that graph's file appender through
     * log4j logger inheritance.
     */
    private Log log;
    /**
     * Printed first in every prefix. LoggerUtils passes the job name here.
     */
    private String jobID;
    /**
     * Printed after the dot with %d, so the prefix shows the plain instance number.
     */
    private int jobInstanceID;

    /**
     * 
     * @param log
     *                log to wrap
     * @param jobID
     *                prepend this on all message
     * @param jobInstanceID
     *                instance number prepended after the job ID
     */
    protected JobInstanceLogger(Log log, String jobID, int jobInstanceID) {
        this.log = log;
        this.jobID = jobID;
        this.jobInstanceID = jobInstanceID;
    }

    @Override
    public void debug(Object message) {
        // The level is checked first so String.format runs only when the message will be written.
        // The same guard repeats in every logging method below.
        if (log.isDebugEnabled())
            log.debug(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()));
    }

    /**
     * The Throwable goes to the wrapped log unchanged, so its stack trace is printed by that log
     * rather than folded into the prefixed text.
     */
    @Override
    public void debug(Object message, Throwable e) {
        if (log.isDebugEnabled())
            log.debug(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()), e);
    }

    @Override
    public void error(Object message) {
        if (log.isErrorEnabled())
            log.error(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()));
    }

    @Override
    public void error(Object message, Throwable e) {
        if (log.isErrorEnabled())
            log.error(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()), e);
    }

    @Override
    public void fatal(Object message) {
        if (log.isFatalEnabled())
            log.fatal(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()));
    }

    @Override
    public void fatal(Object message, Throwable e) {
        if (log.isFatalEnabled())
            log.fatal(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()), e);
    }

    @Override
    public void info(Object message) {
        if (log.isInfoEnabled())
            log.info(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()));
    }

    @Override
    public void info(Object message, Throwable e) {
        if (log.isInfoEnabled())
            log.info(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()), e);
    }

    /**
     * These checks delegate directly, so callers see exactly the wrapped log's levels.
     */
    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    @Override
    public boolean isFatalEnabled() {
        return log.isFatalEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    @Override
    public void trace(Object message) {
        if (log.isTraceEnabled())
            log.trace(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()));
    }

    @Override
    public void trace(Object message, Throwable e) {
        if (log.isTraceEnabled())
            log.trace(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()), e);
    }

    @Override
    public void warn(Object message) {
        if (log.isWarnEnabled())
            log.warn(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()));
    }

    @Override
    public void warn(Object message, Throwable e) {
        if (log.isWarnEnabled())
            log.warn(String.format("%s.%d: %s", jobID, jobInstanceID, message.toString()), e);
    }
}
