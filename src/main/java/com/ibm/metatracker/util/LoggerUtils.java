package com.ibm.metatracker.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.NullEnumeration;

/**
 * Convenience methods for working with the logger
 */
public class LoggerUtils {
    private static final String defaultLayout = "%d{HH:mm:ss} %c{1}.%M [%p] %m%n";
    private static final String defaultGraphLayout = "%d{HH:mm:ss} [%p] %m%n";

    /**
     * This logger is a child of MT_LOG_NAME named after this class. Here it reports only graph
     * logger failures.
     */
    private static Log mtlog = LoggerUtils.getMTLogger(LoggerUtils.class);

    public static void addFileAppender(Log logger, String file) {
        addFileAppender(logger, file, defaultLayout, true);
    }

    public static void addFileAppender(Log logger, String file, boolean force) {
        addFileAppender(logger, file, defaultLayout, force);
    }

    public static void addFileAppender(Log logger, String file, String layout) {
        addFileAppender(logger, file, layout, true);
    }

    // Adds the appender when forced, or when the logger has no appenders yet; a forced one
    // replaces the logger's own appenders
    public static void addFileAppender(Log logger, String file, String layout, boolean force) {
        // The class must be exactly Log4JLogger, so subclasses are rejected too.
        if (false == logger.getClass().equals(Log4JLogger.class))
            throw new RuntimeException("Logging implementation is NOT Log4J; unable to append a FileAppender.");

        Logger log4jLogger = ((Log4JLogger) logger).getLogger();

        // getAllAppenders yields NullEnumeration only when the logger has no appenders of its own;
        // inherited appenders do not count. When force is true, the new FileAppender replaces the
        // logger's own appenders, which removeAllAppenders closes, so repeated calls keep one file
        // open and write every message once.
        if (true == force || log4jLogger.getAllAppenders() instanceof NullEnumeration) {
            try {
                // The appender is opened with append set to true, so existing file content is
                // kept.
                FileAppender appender = new FileAppender(new PatternLayout(layout), file, true);
                log4jLogger.removeAllAppenders();
                log4jLogger.addAppender(appender);
            } catch (IOException e) {
                // The IOException is not chained, so only the file name reaches the caller.
                throw new RuntimeException("Unable to create log File(\"" + file + "\")");
            }
        }
    }

    /**
     * These names form one dotted hierarchy: API, graph, sched and test sit under MT_LOG_NAME,
     * which sits under the root. Levels and appenders set on a parent also reach its children.
     */
    private static final String MT_ROOT_LOG_NAME = "com.ibm.biginsights.orchestrator";
    private static final String MT_LOG_NAME = "com.ibm.biginsights.orchestrator.main";
    private static final String MT_API_LOG_NAME = "com.ibm.biginsights.orchestrator.main.api";
    private static final String MT_GRAPH_LOG_NAME = "com.ibm.biginsights.orchestrator.main.graph";
    private static final String MT_SCHED_LOG_NAME = "com.ibm.biginsights.orchestrator.main.sched";
    private static final String MT_TEST_LOG_NAME = "com.ibm.biginsights.orchestrator.main.test";

    /**
     * Return the root logger for the Metatracker. Throws a runtime exception if
     * called with a non-null class
     * 
     * @param callingClass -
     *                must be null
     * @return root logger for the Metatracker
     */
    public static Log getMTRootLogger(Class<?> callingClass) {
        // Only null is accepted, so the root logger is never handed out under a class name.
        if (null == callingClass) {
            Log log = LogFactory.getLog(MT_ROOT_LOG_NAME);
            return log;
        } else {
            throw new RuntimeException("getMTRootLogger called from class " + callingClass.getName());
        }
    }

    /**
     * Return the logger for the Metatracker core
     * 
     * @param callingClass -
     *                CLass making the call, this is used to derive the logger name
     * @return logger for MT core
     */
    public static Log getMTLogger(Class<?> callingClass) {
        Log log;
        if (null == callingClass) {
            log = LogFactory.getLog(MT_LOG_NAME);
        } else {
            // A class com.x.Foo gets the logger MT_LOG_NAME + ".com.x.Foo".
            log = LogFactory.getLog(MT_LOG_NAME + "." + callingClass.getName());
        }
        return log;
    }

    /**
     * Return the logger for the Metatracker API
     * 
     * @param callingClass -
     *                CLass making the call, this is used to derive the logger name
     * @return logger for MT API
     */
    public static Log getMTAPILogger(Class<?> callingClass) {
        Log log;
        if (null == callingClass) {
            log = LogFactory.getLog(MT_API_LOG_NAME);
        } else {
            log = LogFactory.getLog(MT_API_LOG_NAME + "." + callingClass.getName());
        }
        return log;
    }

    /**
     * Get a logger for a graph run instance and append to the log file in the
     * logdir location with filename "{graphID}.log"
     * 
     * @param graphName -
     *                the name of the graph
     * @param graphID -
     *                the run ID for this graph
     * @param logdir -
     *                the location to create the log file (this directory is created
     *                if it does not exist)
     * 
     * @return handle to the log, a console logger if the file logger cannot be
     *         created
     */
    public static Log getMTGraphLogger(String graphName, String graphID, Path logdir) {
        return getMTGraphLogger(graphName, graphID, logdir, defaultGraphLayout);
    }

    /**
     * Get a logger for a graph run instance and append to the log file in the
     * logdir location with filename "{graphID}.log"
     * 
     * @param graphName -
     *                the name of the graph
     * @param graphID -
     *                the run ID for this graph
     * @param logdir -
     *                the location to create the log file (this directory is created
     *                if it does not exist)
     * @param layout -
     *                layout string for log4j
     * 
     * @return handle to the log, a console logger if the file logger cannot be
     *         created
     */
    public static Log getMTGraphLogger(String graphName, String graphID, Path logdir, String layout) {
        // force is true, so each call replaces the file appender of this graph's logger.
        return internalGetMTGraphLogger(graphName, graphID, logdir, layout, true);
    }

    /**
     * Get a logger for a job instance that is part of a graph run instance and
     * append to the log file in the logdir location with filename "{graphID}.log"
     * 
     * @param graphName -
     *                JobGraph name
     * @param graphID -
     *                JobGraph ID
     * @param jobName -
     *                name of the job, prepended to all messages
     * @param jobID -
     *                job instance ID
     * @param logdir -
     *                the location to create the log file (this directory is created
     *                if it does not exist)
     * 
     * @return handle to the job instance log
     */
    public static Log getMTJobInstanceLogger(String graphName, String graphID, String jobName, int jobID,
            Path logdir) {
        return getMTJobInstanceLogger(graphName, graphID, jobName, jobID, logdir, defaultGraphLayout);
    }

    /**
     * Get a logger for a job instance that is part of a graph run instance and
     * append to the log file in the logdir location with filename "{graphID}.log"
     * 
     * @param graphName -
     *                JobGraph name
     * @param graphID -
     *                JobGraph ID
     * @param jobName -
     *                name of the job, prepended to all messages
     * @param jobID -
     *                job instance ID
     * @param logdir -
     *                the location to create the log file (this directory is created
     *                if it does not exist)
     * @param layout -
     *                layout string for log4j
     * 
     * @return handle to the job instance log
     */
    public static Log getMTJobInstanceLogger(String graphName, String graphID, String jobName, int jobID, Path logdir,
            String layout) {
        Log log = null;

        if (null == jobName)
            throw new RuntimeException("jobName is null");

        // Makes sure the graph logger (and its file appender) exists
        log = internalGetMTGraphLogger(graphName, graphID, logdir, layout, false);

        // The name sits under the graph logger, e.g. graph "g", ID "7" and job 3 give
        // MT_GRAPH_LOG_NAME + ".g.7.3". Log4j's default additivity then sends job messages to the
        // graph's file.
        log = LogFactory.getLog(MT_GRAPH_LOG_NAME + "." + graphName + "." + graphID + "." + jobID);
        return new JobInstanceLogger(log, jobName, jobID);
    }

    /**
     * Return the logger for the Metatracker scheduler
     * 
     * @param callingClass -
     *                CLass making the call, this is used to derive the logger name
     * @return logger for MT scheduler
     */
    public static Log getMTSchedLogger(Class<?> callingClass) {
        Log log;
        if (null == callingClass) {
            log = LogFactory.getLog(MT_SCHED_LOG_NAME);
        } else {
            log = LogFactory.getLog(MT_SCHED_LOG_NAME + "." + callingClass.getName());
        }
        return log;
    }

    /**
     * Return the test logger
     * 
     * @param harnessName -
     *                name of the test harness, this is used to derive the logger
     *                name
     * @return test logger
     */
    public static Log getMTTestLogger(String harnessName) {
        Log log;
        if (null == harnessName) {
            log = LogFactory.getLog(MT_TEST_LOG_NAME);
        } else {
            log = LogFactory.getLog(MT_TEST_LOG_NAME + "." + harnessName);
        }
        return log;
    }

    /**
     * @param callingClass -
     *                CLass making the call, this is used to derive the logger name
     * @return default logger (from commons logging framework presently)
     */
    public static Log getMTDefaultTestLogger(Class<?> callingClass) {
        // The name comes straight from the class, so this logger sits outside the MT hierarchy.
        return LogFactory.getLog(callingClass);
    }

    /**
     * Clean up before normal exit. No-op for now, but here if it is needed
     */
    public static void shutdown() {

    }

    // Get the log for a specific job graph instance
    private static Log internalGetMTGraphLogger(String graphName, String graphID, Path logdir, String layout,
            boolean force) {
        // Every Exception in this method is caught, whether from null names, a bad directory, a
        // non-Log4J logger or file errors. It is then logged, and the fallback logger is returned
        // instead of throwing.
        Log log = null;
        try {
            if (null == graphName)
                throw new RuntimeException("graphName is null");

            if (null == graphID)
                throw new RuntimeException("graphID is null");

            // Create the specified directory if it does not already exist
            if (false == FSUtils.exists(logdir)) {
                FSUtils.mkdirs(logdir);
            } else {
                // Make sure this is a directory on a file system we support
                // (currently limited to a local file systems)
                File dir = FileUtils.pathToFile(logdir);
                if (false == dir.isDirectory())
                    throw new RuntimeException("The log directory parameter does not specify a local directory");
            }

            // The log file is named after the graph ID
            File logFile = FileUtils.pathToFile(new Path(logdir, graphID + ".log"));

            // The log file must not be an existing directory
            if (true == logFile.isDirectory())
                throw new RuntimeException(String.format("The new log file exists as a directory"));

            // Else, good file, grab the specific logger (results in logging to the
            // file system AND the log4j.properties default (worst case would be
            // duplication on the console)
            log = LogFactory.getLog(MT_GRAPH_LOG_NAME + "." + graphName + "." + graphID);

            // Attach a file appender using the canonical path of the log file
            try {
                // getCanonicalPath may throw IOException, and the outer catch handles it.
                addFileAppender(log, logFile.getCanonicalPath(), layout, force);
            } catch (RuntimeException e) {
                // fall down to trying to get a default logger name,
                log = null;
                // The rethrow reaches the outer catch, which logs the cause and falls back.
                throw e;
            }
        } catch (Exception e) {
            LoggerUtils.mtlog
                    .error("Unable to create job graph specific logger - abandoning in favor of console logger"
                            + "\n\troot cause: " + e.getMessage());
            log = null;
        }

        // Fall back to a console logger
        if (null == log)
            log = LogFactory.getLog("com.ibm.biginsights.orchestrator.main.JobGraph." + graphID);
        return log;
    }
}
