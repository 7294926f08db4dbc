package com.ibm.metatracker.main;

import com.ibm.jaql.json.parser.ParseException;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.ErrorCreatingTempFileException;
import com.ibm.metatracker.exception.ErrorCreatingVersionedStoreException;
import com.ibm.metatracker.exception.ErrorDeletingVersionedStoreException;
import com.ibm.metatracker.exception.InvalidGraphIDException;
import com.ibm.metatracker.exception.InvalidInputDirNameException;
import com.ibm.metatracker.exception.InvalidJobIDException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.exception.OutputDirNotSetException;
import com.ibm.metatracker.exception.SchedulerAlreadyStartedException;
import com.ibm.metatracker.internaltask.DisableTriggerTask;
import com.ibm.metatracker.internaltask.InternalTask;
import com.ibm.metatracker.internaltask.PauseJobGraphTask;
import com.ibm.metatracker.internaltask.PushDirTask;
import com.ibm.metatracker.internaltask.ResumeJobGraphTask;
import com.ibm.metatracker.internaltask.StartJobGraphTask;
import com.ibm.metatracker.internaltask.StopJobGraphTask;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.job.JobInstance;
import com.ibm.metatracker.job.JobStatus;
import com.ibm.metatracker.link.Endpoint;
import com.ibm.metatracker.link.Link;
import com.ibm.metatracker.link.PermEndpoint;
import com.ibm.metatracker.link.PermEndpointPolicy;
import com.ibm.metatracker.link.TempEndpoint;
import com.ibm.metatracker.link.VersionEndpoint;
import com.ibm.metatracker.logs.GraphLogsStructure;
import com.ibm.metatracker.logs.LogLRU;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.statemgr.FileMgmt;
import com.ibm.metatracker.statemgr.StateManager;
import com.ibm.metatracker.statemgr.VersionMetaData;
import com.ibm.metatracker.trigger.Trigger;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.LoggerUtils;
import com.ibm.metatracker.util.Pair;
import com.ibm.metatracker.util.PathUtils;
import com.ibm.metatracker.util.Triple;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 
 * The public API to MetaTracker.
 * <p>
 * The caller should:
 * <p>
 * - Create a MetaTracker instance.
 * <p>
 * - Call {@link MetaTracker#start() start()} to start the scheduler thread.
 * <p>
 * - Interact with the job graphs by calling methods like {@link #addGraph(JsonValue)}, {@link #getGraphStatus(String)} 
 * and {@link #pushDirectories(String, String, String, Path[], boolean)}.
 * <p>
 * - Call the {@link MetaTracker#stop() stop()} method to stop the scheduler thread.
 * <p>
 * Thread safety: The methods in this class are designed to be used by an application making calls from one or more client 
 * threads (not necessarily the same as the scheduler thread).  The methods in this class are synchronized to prevent 
 * corruption of internal data structures when called from more than one client thread.
 * 
 */
public class MetaTracker 
{
    /**
     * The number of milliseconds that the scheduler sleeps between iterations of its main loop
     * if there are no triggers to check.
     */
    private static final int MT_SCHED_IDLE_POLL_INTERVAL = 2000;
    
    /**
     * The number of milliseconds that the scheduler sleeps between iterations of its main loop
     * if there are triggers to check.
     */
    private static final int MT_SCHED_ACTIVE_POLL_INTERVAL = 100;

    /** Debug flag for tracing the trigger check list. */
    private static final boolean DEBUG_TRIGGER_CHECK_LIST = false;

    /** The database used to store metatracker state. */
    private StateManager stateMgr;
    
    /** Scheduler thread, created and started by {@link #start()}. */
    private Thread schedThread = null;   
    
    /** 
     * Root logger for MetaTracker messages.
     */
    private Log rootLog = null;
    
    /** 
     * General MetaTracker logger.
     */
    public Log mtLog = null;
    
    /** 
     * Logger for MetaTracker API calls.
     * <p>
     * This log is used for tracking method entry and exit.
     */
    private Log apiLog = null;
    
    /** 
     * Logger used by the scheduler thread.
     */
    protected Log schedLog = null;
    
    /** 
     * Set by {@link #stop()} and {@link #shutdown()} to ask the scheduler thread to stop; the caller
     * then waits on {@link #shutdownCondVar} until the scheduler thread has cleaned up. 
     */
    private boolean shutdownPending = false;
    
    /** 
     * See description in {@link #shutdownPending}.
     */
    private Object shutdownCondVar = new Object();

    
    /** Fatal exception thrown by the scheduler thread. */
    private Throwable fatalException = null;
    
    private LogLRU logsReader;

    /**
     * Performs common initialization steps.
     * <p>
     * Note: After calling this constructor, the code must initialize {@link #stateMgr}.
     */
    private MetaTracker()
    {
        rootLog = LoggerUtils.getMTRootLogger(null);
        rootLog.debug("MetaTracker() - MetaTracker instantiated");
        mtLog = LoggerUtils.getMTLogger(null);
        apiLog = LoggerUtils.getMTAPILogger(null);
        schedLog = LoggerUtils.getMTSchedLogger(null);
        
        logsReader = new LogLRU();
    }
    
    
    /**
     * Instantiates a MetaTracker.
     *
     * @param dbRoot Root directory for storing MetaTracker state.  Non-NULL.
     * @throws MetaTrackerException
     */
    public MetaTracker( File dbRoot)
    throws MetaTrackerException
    {
        this();
        mtLog.info("MetaTracker(File) - MetaTracker instantiated with database directory");

        stateMgr = new StateManager( dbRoot);
    }
    
    
    /**
     * Instantiates a MetaTracker.
     * 
     * @param ds Data source for retrieving JDBC connections. Non-NULL.
     * @throws MetaTrackerException 
     */
    public MetaTracker( DataSource ds)
    throws MetaTrackerException
    {
        this();
        mtLog.info("MetaTracker(DataSource) - MetaTracker instantiated with database connection");
        
        stateMgr = new StateManager( ds);
    }
    
    
    /**
     * Adds a new flow to MetaTracker.
     * <p>
     * This method validates the flow against the MetaTracker state, records it as PENDING and
     * queues a task that starts it.  The flow runs when the scheduler thread picks up that task.
     *
     * @param newGraph A JSON representation of the flow.  Non-NULL.
     * @return The ID of the graph.
     * @throws MetaTrackerException
     */
    public String addGraph( JsonValue newGraph)
    throws MetaTrackerException
    {
        logApiCall( new APILogParam( "JsonValue", newGraph, false));
        checkFatalError();

        // Create a job graph object and check its validity.
        long submitTimestamp = System.currentTimeMillis();
        JobGraph graph = new JobGraph( newGraph, submitTimestamp, stateMgr.getPermDirRoot(), 
                                       JobGraphState.PENDING);
        // Validate will throw an exception if it finds any errors with the graph.
        graph.validateAgainstStateMgr( stateMgr);
        // Connect the graph's links to the permanent directories and to the latest version of 
        // every versioned store.
        graph.hookUpPermLinks( stateMgr.getPermDirRoot());
        graph.hookUpLatestVersionLinks();
        
        synchronized( stateMgr) {
            // Add the graph to the MetaTracker internal DB.
            stateMgr.addPendingGraph( graph);
            
            // Set up the graph's own log.
            graph.initLog( stateMgr.getCollectedLogsRoot());
            
            Log graphLog = graph.getLog();
            if (graphLog.isInfoEnabled()) {
                graphLog.info(String.format("Adding graph as PENDING and enabled with id: %s.", graph.getID()));
            }
            if (mtLog.isInfoEnabled()) {
                mtLog.info(String.format("Adding graph %s as PENDING and enabled.", graph.getID()));
            }
            
            // Queue a task that starts the graph.
            StartJobGraphTask task = new StartJobGraphTask( stateMgr, graph);
            stateMgr.enqueueTask( task, null, true);
        }
        
        String result = graph.getID();
        if (apiLog.isTraceEnabled()) {
            apiLog.info( "addGraph(JsonValue,String) -> " + result);
        }
        return result;
    }
   

    /**
     * List active job graphs.
     *
     * @return List of active job graphs by ID.
     */
    public List<String> getActiveJobGraphIDs()
    {
        logApiCall();

        ArrayList<String> ret = new ArrayList<String>();
        synchronized( stateMgr) {
            ret.addAll( stateMgr.getActiveJobGraphIDs());
        }

        if (apiLog.isTraceEnabled()) {
            apiLog.info( "getActiveJobGraphIDs() -> " + ret.toString());
        }
        
        return ret;
    }


    
    /**
     * Retrieves status data for a graph.
     *
     * @param graphID An ID returned from {@link MetaTracker#addGraph(JsonValue)}.  Non-NULL.
     * @return Status information for the graph.
     * @throws MetaTrackerException
     */
    public JobGraphStatus getGraphStatus( String graphID)
    throws MetaTrackerException
    {
        logApiCall( new APILogParam( "String", graphID, false));

        checkFatalError();

        synchronized( stateMgr) {
            JobGraphState state = validateGraphID( graphID);
    
            JobGraphStatus result;
            switch ( state) {
            case PAUSING:
            case PAUSED:
                //fall through
            case CANCELED:
            case FAILED:
            case SUCCEEDED:
            case PENDING:
                result = new JobGraphStatus( state, null);
                if (apiLog.isTraceEnabled()) {
                    apiLog.info( "getGraphStatus(String) -> " + state + ", no running job instances");
                }
                break;
    
            case RUNNING:
                result = new JobGraphStatus( JobGraphState.RUNNING, 
                                             stateMgr.getLiveJobInstances( graphID));
                if (apiLog.isTraceEnabled()) {
                    apiLog.info( "getGraphStatus(String) -> " + state + ", running job instances");
                }
                break;
    
            default:
                throw new MTRuntimeException( "Don't have code for handling state %s", state);
            }
            return result;
        }
    }

    
    /**
     * Tells MetaTracker to terminate a graph.
     *
     * @param graphID An ID returned from {@link MetaTracker#addGraph(JsonValue)}. Non-NULL.
     * @throws MetaTrackerException
     */
    public void stopGraph( String graphID)
    throws MetaTrackerException
    {
        JobGraph graph=null;
        logApiCall( new APILogParam( "String", graphID, false));

        checkFatalError();
        
        synchronized( stateMgr) {
            validateGraphID( graphID);

            // If the graph is already complete, then return.
            // If not, then queue a request to stop it.
            JobGraphState curState = stateMgr.getGraphState( graphID);
            switch ( curState) {
            case CANCELED:
            case FAILED:
            case SUCCEEDED:
                // The graph is complete, entirely DONE, nothing more for us to do.
                apiLog.info( "stopGraph(String) -> graph has completed, no need to kill it");
                return;
                
            case PAUSED:
            case PAUSING:
            case RUNNING:
                // Queue a request to kill the graph.
                StopJobGraphTask task = new StopJobGraphTask( stateMgr, graphID);
                stateMgr.enqueueTask( task, null, true);
                graph = stateMgr.getJobGraph( graphID);
                break;
                
            default:
                throw new MTRuntimeException( "Graph %s in unexpected state %s", graphID, curState);
            }
        }
        
        if (mtLog.isInfoEnabled()) {
            mtLog.info( String.format( "Request to stop graph %s, request queued.", graphID));
        }
        graph.getLog().info( "Request queued to stop graph.");
        apiLog.info( "stopGraph(String) -> <request queued>");
    }
    
    
    /**
     * Tells MetaTracker to resume running a paused graph.
     *
     * @param graphID An ID returned from {@link MetaTracker#addGraph(JsonValue)}. Non-NULL.
     * @throws MetaTrackerException
     */
    public void resumeGraph( String graphID)
    throws MetaTrackerException
    {
        JobGraph graph=null;
        logApiCall( new APILogParam( "String", graphID, false));
        checkFatalError();
        
        synchronized( stateMgr) {
            JobGraphState state = validateGraphID( graphID);
            
            if (false == JobGraphState.PAUSED.equals( state)) {
                throw new InvalidGraphIDException( graphID, "Graph is not in the PAUSED state");
            }
            
            // queue a request to resume the paused graph
            ResumeJobGraphTask task = new ResumeJobGraphTask( stateMgr, graphID);
            stateMgr.enqueueTask( task, null, true);
            graph = stateMgr.getJobGraph( graphID);
        }
        
        graph.getLog().info( "Request queued to resume graph.");
        apiLog.info( "resumeGraph(String) -> <request queued>");
    }
    
    
    /**
     * Tells MetaTracker to pause a graph.
     *
     * @param graphID An ID returned from {@link MetaTracker#addGraph(JsonValue)}. Non-NULL.
     * @param stopJobsImmediately Whether to stop the graph's running jobs immediately.
     * @throws MetaTrackerException
     */
    public void pauseGraph( String graphID, boolean stopJobsImmediately)
    throws MetaTrackerException
    {
        JobGraph graph = null;
        logApiCall( new APILogParam( "String", graphID, false),
                    new APILogParam( "boolean", new Boolean( stopJobsImmediately), false));
        
        checkFatalError();
      
        synchronized(stateMgr){
            JobGraphState state = validateGraphID( graphID);

            // If the graph is not already PENDING/RUNNING, then throw an exception.
            switch ( state) {
                case PENDING:
                case RUNNING:
                    break;
                    
                default:
                    throw new InvalidGraphIDException( graphID, 
                                                       String.format( "Graph cannot be paused because it is in the %s state", 
                                                                      state));
            }

            PauseJobGraphTask task = new PauseJobGraphTask(stateMgr, graphID, stopJobsImmediately);
            stateMgr.enqueueTask(task, null, true);
            graph = stateMgr.getJobGraph( graphID);
        }
        graph.getLog().info("Request queued to pause graph.");
        apiLog.info( "resumeGraph(String) -> <request queued>");
    }
    
    /**
     * Spawns the scheduler thread.
     *
     * @throws MetaTrackerException
     */
    public synchronized void start()
    throws MetaTrackerException
    {
        // Open the state manager
        mtLog.info( "start() - starting MetaTracker scheduler thread");
        logApiCall();
        
        checkFatalError();

        try {
            stateMgr.initialize();
        } catch( Exception e) {
            throw new MetaTrackerException( e);
        }

        if (null != schedThread) {
            throw new SchedulerAlreadyStartedException( schedThread);
        }
                
        schedThread = new Thread() {
                public void run() {
                    try {
                        schedMainLoop();
                    } catch( Throwable e) {
                        schedLog.error( String.format( "MetaTracker scheduler caught internal error: %s", 
                                                       e.toString()));
                        schedLog.error( "Stack trace follows.");
                        CharArrayWriter buf = new CharArrayWriter();
                        PrintWriter pw = new PrintWriter( buf);
                        e.printStackTrace( pw);
                        schedLog.error( buf.toString());
                        schedLog.error( "Scheduler thread exiting.");
                        fatalException = e;
                    }
                }
            };  
        
        schedThread.start();
      
        // Tell the user that initialization is complete.
        mtLog.info( "start() -> <started>");
        apiLog.info( "start() -> <started>");
    }

    
    /**
     * Asks the scheduler thread to stop and shuts down the state manager.
     * 
     * @throws MetaTrackerException
     */
    public synchronized void stop()
    throws MetaTrackerException
    {
        mtLog.info( "stop() - stopping MetaTracker's scheduler thread");
        
        logApiCall();
       
        if (null == schedThread) {
            throw new RuntimeException( "Called stop() without calling start()");
        }
        // Note the pending kill in the log of each running graph.
        JobGraph graph = null;
        for ( String graphID : stateMgr.getRunningGraphIDs()) {
            graph = stateMgr.getJobGraph( graphID);
            if (null != graph) {
                graph.getLog().info( "Request queued to kill graph; MetaTracker is stopping.");
            }
        }

        if (schedThread.isAlive()) {
            synchronized( shutdownCondVar) {
                shutdownPending = true;
                try {
                    shutdownCondVar.wait(10000);
                } catch ( InterruptedException e) 
                { info( "Warning: Timed out waiting for scheduler thread to stop"); }
            }
        }
        
        stateMgr.shutdown();
        
        mtLog.info( "stop() -> <stopped>");
        apiLog.info( "stop() -> <stopped>");
        LoggerUtils.shutdown();
    }
    
    
    /**
     * Asks the scheduler thread to stop and kills all running graphs.
     * 
     * @throws MetaTrackerException
     */
    public synchronized void shutdown()
    throws MetaTrackerException
    {
        mtLog.info( "shutdown() - shutdown MetaTracker's scheduler thread, killing any active jobs");
        
        logApiCall();
       
        if ( null == schedThread) {
            throw new RuntimeException( "Called shutdown() without calling start()");
        }
        
        // Note the pending kill in the log of each running graph.
        JobGraph graph = null;
        for ( String graphID : stateMgr.getRunningGraphIDs()) {
            graph = stateMgr.getJobGraph( graphID);
            if (null != graph) {
                graph.getLog().info( "Request queued to kill graph; MetaTracker is shutting down.");
            }
        }

        if (schedThread.isAlive()) {
            synchronized( shutdownCondVar) {
                shutdownPending = true;
                try {
                    shutdownCondVar.wait(10000);
                } catch ( InterruptedException e) 
                { info( "Warning: Timed out waiting for scheduler thread to stop"); }
            }
        }

        synchronized( stateMgr) {
            for ( String graphID : stateMgr.getRunningGraphIDs()) {
                info( "Killing job graph '%s' because the MetaTracker is shutting down.", graphID);
                stateMgr.killGraph( graphID, JobGraphState.CANCELED, null);
            }
        }

        stateMgr.shutdown();
        
        mtLog.info( "shutdown() -> <shutdown>");
        apiLog.info( "shutdown() -> <shutdown>");
        LoggerUtils.shutdown();
    }

    
    /**
     * Wipes a permanent directory.
     *
     * @param relativePath
     * @throws MetaTrackerException
     */
    public void wipePermDir( String relativePath)
    throws MetaTrackerException
    {
        logApiCall( new APILogParam( "String", relativePath, false));
        checkFatalError();
        stateMgr.wipePermDir( relativePath);
        apiLog.info( "wipePermDir(String) -> done");
    }

    
    /**
     * @return True if an unrecoverable fatal error has occurred inside MetaTracker; false otherwise.
     * @see #internalFatalErrorOccurred()
     */
    public boolean fatalErrorOccurred()
    {
        logApiCall();
       
        boolean result = null != fatalException;
        if (apiLog.isTraceEnabled()) {
            apiLog.info( "fatalErrorOccurred() -> " + result);
        }
        return result;
    }
    
    
    /**
     * Same as {@link #fatalErrorOccurred()}, but without logging an API call.
     *
     * @return True if an unrecoverable fatal error has occurred inside MetaTracker; 
     *         false otherwise.
     * @see #fatalErrorOccurred()
     */
    public boolean internalFatalErrorOccurred()
    {
        return null != fatalException;
    }
    
    /**
     * Creates a versioned store.
     *
     * @param name Unique name of the versioned store.  Non-NULL.
     * @param type The type of the store's files.  Non-NULL.
     * @throws ErrorCreatingVersionedStoreException
     */
    public void createVersionedStore( String name, VersionedStoreType type)
    throws ErrorCreatingVersionedStoreException
    {
        logApiCall( new APILogParam( "String", name, false),
                    new APILogParam( "VersionedStoreType", type, false));

        synchronized( stateMgr) {
            try {
                stateMgr.createVersionedLuceneStore( name);
            } catch( MetaTrackerException e) {
                throw new ErrorCreatingVersionedStoreException( e, name);
            }
        }

        apiLog.info( "createVersionedStore(String,VersionedStoreType) -> <done>");
    }
    
    
    /**
     * Deletes a versioned store.
     *
     * @param name Name of versioned store to delete.  Non-NULL.
     * @throws ErrorDeletingVersionedStoreException
     */
    public void dropVersionedStore( String name)
    throws ErrorDeletingVersionedStoreException
    {
        logApiCall( new APILogParam( "String", name, false));
        synchronized( stateMgr) {
            try {
                stateMgr.dropVersionedStore( name);
            } catch( MetaTrackerException e) {
                throw new ErrorDeletingVersionedStoreException( e, name);
            }
        }
        apiLog.info( "dropVersionedStore(String) -> <done>");
    }
    
    
    /**
     * Whether or not a versioned store exists.
     *
     * @param name The name of the versioned store.  Non-NULL.
     * @return TRUE if the versioned store exists, otherwise returns FALSE.
     */
    public boolean versionedStoreExists( String name)
    {
        logApiCall( new APILogParam( "String", name, false));

        boolean result;
        synchronized( stateMgr) {
            result = stateMgr.versionedStoreExists( name);
        }
        apiLog.info( "versionedStoreExists(String) -> " + result);
        return result;
    }
    
    
    /**
     * Gets the latest version of a versioned store.
     *
     * @param name Unique name of the versioned store.  Non-NULL.
     * @param readOnly Whether the version is requested for read-only use.
     *        
     * @return The version string of the latest version of the store.
     * @throws MetaTrackerException
     */
    public String getLatestStoreVersion( String name, boolean readOnly)
    throws MetaTrackerException
    {
        logApiCall( new APILogParam( "String", name, false),
                    new APILogParam( "boolean", new Boolean( readOnly), false));
        
        String result;
        synchronized( stateMgr) {
            result = stateMgr.getLatestStoreVersionStr( name, readOnly);
        }
        apiLog.info( "getLatestStoreVersion(String,boolean) -> \"" + result+"\"");
        
        return result;
    }
    
    
    /**
     * Unpins all versions of a versioned store.
     *
     * @param name Name of the versioned store.  Non-NULL.
     * @throws MetaTrackerException
     */
    public void unpinAllVersions( String name)
    throws MetaTrackerException
    {
        logApiCall( new APILogParam( "String", name, false));
        synchronized( stateMgr) {
            stateMgr.unpinAllVersions( name);
        }
        apiLog.info( "unpinAllVersions(String) -> <done>");
    }

    
    /**
     * Unpins a version of a versioned store.
     *
     * @param name Name of the versioned store.  Non-NULL.
     * @param versionStr See {@link VersionMetaData#getVersionStr()}.
     * @throws MetaTrackerException
     */
    public void unpinStoreVersion( String name, String versionStr)
    throws MetaTrackerException
    {
        logApiCall( new APILogParam( "String", name, false),
                    new APILogParam( "String", versionStr, false));
        synchronized( stateMgr) {
            stateMgr.unpinStoreVersion( name, versionStr);
        }
        apiLog.info( "unpinStoreVersion(String,String) -> <done>");
    }

    
    /**
     * Commits the changes made to a version of a versioned store.
     *
     * @param name Name of the versioned store.  Non-NULL.
     * @param versionStr See {@link VersionMetaData#getVersionStr()}.
     * @throws MetaTrackerException
     */
    public void commitStoreChanges( String name, String versionStr)
    throws MetaTrackerException
    {
        logApiCall( new APILogParam( "String", name, false),
                    new APILogParam( "String", versionStr, false));
        
        synchronized( stateMgr) {
            stateMgr.commitStoreChanges( name, versionStr);
        }
        apiLog.info( "commitStoreChanges(String,String) -> <done>");
    }
    
    
    /**
     * Adds the contents of a zip file as temporary directories as input to a dir variable in a job 
     * graph.
     * <p>
     * This method unpacks the zipped stream into a temp dir, copies each top-level entry of the 
     * temp dir into a new managed temp dir, and enqueues one task per managed temp dir that pushes 
     * it to the input of the job.
     * 
     * @param graphID ID of the job graph to which to push the data.
     * @param jobName The name of the job to which to push data.
     * @param inputName The name of the input directory array variable.
     * @param zis The contents of a ZIP archive, in the form of a ZipInputStream.
     * @throws MetaTrackerException
     */
    public void pushDirectories( String graphID, String jobName, 
                                 String inputName, ZipInputStream zis)
    throws MetaTrackerException
    {
        JobGraph graph=null;
        logApiCall( new APILogParam( "String", graphID, false),
                    new APILogParam( "String", jobName, false),
                    new APILogParam( "String", inputName, false), 
                    new APILogParam( "ZipInputStream", zis, false));

        synchronized( stateMgr) {
            // Make sure that the graph and job are actually active in MetaTracker.
            validateGraphID( graphID);
            validateJobID( graphID, jobName);
            
            // Make sure that the input is really an input of the job in question.
            Job job = stateMgr.getJobByID( graphID, jobName);
            if (false == job.getInputDirNames().contains( inputName)) {
                throw new InvalidInputDirNameException( inputName, job);
            }
            
            graph = stateMgr.getJobGraph( graphID);
        }
        
        // Allocate a temp dir under the output root.
        Path tempDir = PathUtils.makeTempDir( stateMgr.getOutputRoot(), "zipUnpackTmp");
        FileSystem tempFS = stateMgr.getOutputRootFS();

        // Decompress the zip into the temp dir.
        byte[] buf = new byte[1048576];
        try {
            ZipEntry entry;
            while (null != (entry = zis.getNextEntry())) {
                // Make sure that there's a subdirectory of the temp dir for the file.
                Path relativePath = new Path( entry.getName());
                if (false == isRelativeEntryPath( relativePath)) {
                    throw new IOException( String.format( "Zip entry %s does not name a path inside the " +
                                                          "extraction directory", entry.getName()));
                }
                if (null != relativePath.getParent()) {
                    Path parentDirs = new Path( tempDir, relativePath.getParent());
                    if (false == tempFS.exists( parentDirs)){
                        tempFS.mkdirs( parentDirs);
                    }
                }
                
                Path extractedPath = new Path( tempDir, relativePath);

                if (entry.isDirectory()) {
                    tempFS.mkdirs( extractedPath);
                } else {
                    // Copy the file bytes into the temp dir.
                    FSDataOutputStream stream = tempFS.create( extractedPath, true);
                    try {
                        int nread;
                        while ( -1 != (nread = zis.read( buf))) {
                            stream.write( buf, 0, nread);
                        }
                        stream.flush();
                    } finally {
                        stream.close();
                    }
                }
            }
            zis.close();
            
            // Find the top-level entries of the temp dir.
            FileStatus[] inputStatus = tempFS.listStatus( tempDir);
            Path[] inputPaths = new Path[inputStatus.length];
            for( int i = 0; i < inputStatus.length; i++) {
                inputPaths[i] = inputStatus[i].getPath();
            }
            // Make processing deterministic
            Arrays.sort( inputPaths);
            
            synchronized( stateMgr) {
                for( Path path : inputPaths) {
                    DirMetaData tempDirMeta = stateMgr.makeManagedTempDir( MetaTrackerConstants.PUSH_DIR_DIR_PREFIX, 1);
                    // Copy the contents of this entry into the managed temp dir.
                    try {
                        for( FileStatus s : tempFS.listStatus( path)) {
                            Path subSrc = s.getPath();
                            Path subDest = new Path( tempDirMeta.getDir(), subSrc.getName());
                            PathUtils.copyDirOrFile( subSrc, subDest);
                        }
                    } catch( Exception e) {
                        throw new MetaTrackerException( e);
                    }
                    // Queue a task that pushes the managed temp dir to the input of the job.
                    PushDirTask task = new PushDirTask( stateMgr,  graphID, jobName, inputName, 
                                                        tempDirMeta);
                    if (apiLog.isTraceEnabled()) {
                        apiLog.info( String.format( "Created a background task to push temp directory " + 
                                    " %s (original name in zip file %s) to job %s", 
                                    tempDirMeta, path.getName(), jobName));
                    }
                    stateMgr.enqueueTask( task, null, true);
                }
            }
            // Try to remove the temp dir.  Don't throw an exception if doing so fails.
            try {
                System.gc();
                tempFS.delete( tempDir, true);
            } catch( IOException e) {}
            
        } catch( FileNotFoundException e) {
            throw new MetaTrackerException( e); 
        } catch( IOException e) {
            throw new MetaTrackerException( e); 
        }
      
        Log graphLog = graph.getLog();
        if ( graphLog.isInfoEnabled()) {
            graphLog.info( String.format( "Request queued to push directory %s for job %s", 
                                          inputName, jobName));        
        }
        apiLog.info( "pushDirectories(String,String,String,ZipInputStream) -> done");
    }

    
    /**
     * Tells whether a path taken from a zip entry name is relative and stays below the
     * directory that it is resolved against.
     *
     * @param path Path built from a zip entry name.  Non-NULL.
     * @return True if the path has no scheme, authority or root and no ".." component.
     */
    private static boolean isRelativeEntryPath( Path path)
    {
        if (path.isAbsolute() || null != path.toUri().getScheme() || null != path.toUri().getAuthority()) {
            return false;
        }
        for( String part : path.toUri().getPath().split( "[/\\\\]")) {
            if ("..".equals( part)) {
                return false;
            }
        }
        return true;
    }

    
    /**
     * Pushes Hadoop directories into a directory variable of a job.
     * <p>
     * This method enqueues one task per entry of inputDirs that pushes the directory to the input 
     * of the job.
     * 
     * @param graphID ID of the Job graph to which to push the data.
     * @param jobName The name of the job to which to push data.
     * @param inputName The name of the input directory array variable.
     * @param inputDirs The directories to add to the inputName array.
     * @param copy If true, the contents of the directories are copied into new managed temp 
     *             directories, which are then pushed; otherwise the directories themselves are 
     *             pushed as permanent directories.
     * @throws MetaTrackerException
     */
    public void pushDirectories( String graphID, String jobName, String inputName, 
                                 Path[] inputDirs, boolean copy)
    throws MetaTrackerException
    {
        JobGraph graph=null;
        logApiCall( new APILogParam( "String", graphID, false),
                    new APILogParam( "String", jobName, false),
                    new APILogParam( "String", inputName, false), 
                    new APILogParam( "Path[]", inputDirs, false),
                    new APILogParam( "boolean", new Boolean( copy), false));

        synchronized( stateMgr) {
            // Make sure that the graph and job are actually active in MetaTracker.
            validateGraphID( graphID);
            validateJobID( graphID, jobName);
            
            // Make sure that the input is really an input of the job in question.
            Job job = stateMgr.getJobByID( graphID, jobName);
            if (false == job.getInputDirNames().contains( inputName)) {
                throw new InvalidInputDirNameException( inputName, job);
            }
            
            graph = stateMgr.getJobGraph( graphID);
        }
        
        if (copy) {
            Path[] copies = new Path[ inputDirs.length];
            Path outputRoot = stateMgr.getOutputRoot();
            FileSystem outputFS = stateMgr.getOutputRootFS();
            
            synchronized(stateMgr) {
                for( int i = 0; i < inputDirs.length; i++) {
                    try {
                        copies[i] = PathUtils.makeTempDir( outputRoot, "dirCopyTmp");
                    } catch( Exception e) {
                        throw new ErrorCreatingTempFileException( e);
                    }
                }
            }
            
            // Copy inputDirs[] to copies[].
            for( int i = 0; i < inputDirs.length; i++) {
                try {
                    for( FileStatus s : FSUtils.listStatus( inputDirs[i])) {
                        Path subSrc = s.getPath();
                        Path subDest = new Path( copies[i], subSrc.getName());
                        PathUtils.copyDirOrFile( subSrc, subDest);
                    }
                } catch( Exception e) {
                    throw new MetaTrackerException( e, "Error copying dir %s", inputDirs[i]);
                }
            }
            
            // Move the contents of copies[] into managed temp dirs.
            synchronized( stateMgr) {
                for( Path copyDir : copies) {
                    // Move the contents of copyDir into a new managed temp dir.
                    DirMetaData tempDirMeta;
                    try {
                        tempDirMeta  = stateMgr.makeManagedTempDir( MetaTrackerConstants.PUSH_DIR_DIR_PREFIX, 1);
                        for( FileStatus s : FSUtils.listStatus( copyDir)) {
                            Path subSrc = s.getPath();
                            Path subDest = new Path( tempDirMeta.getDir(), subSrc.getName());
                            outputFS.rename( subSrc, subDest);
                        }
                    } catch( Exception e) {
                        throw new MetaTrackerException( e);
                    }
                    PushDirTask task = new PushDirTask( stateMgr, graphID, jobName, inputName, 
                                                        tempDirMeta);
                    if (apiLog.isTraceEnabled()) {
                        apiLog.info( String.format( "Created a background task to push temp directory %s " + 
                                              "to job %s", tempDirMeta, jobName));
                    }
                    stateMgr.enqueueTask( task, null, true);
                }
            }
    
            // Delete the temp dirs if possible.
            for( Path path : copies) {
                try {
                    System.gc();
                    outputFS.delete( path, true);
                } catch( IOException e) {
                }
            }            
        } else {
            synchronized( stateMgr) {
                // Queue a background task for each incoming directory.
                for( Path dir : inputDirs) {
                    DirMetaData dirMeta = DirMetaData.makePerm( dir);
                    PushDirTask task = new PushDirTask( stateMgr, graphID, jobName, inputName, 
                                                        dirMeta);
                    if (apiLog.isTraceEnabled()) {
                        apiLog.info( String.format( "Created a background task to push permanent directory %s " +
                                                    "to job %s", dirMeta, jobName));
                    }
                    stateMgr.enqueueTask( task, null, true);
                }
            }
        }

        Log graphLog = graph.getLog();
        if ( graphLog.isInfoEnabled()) {
            graphLog.info( String.format( "Request queued to push directories into %s for job %s", 
                                          inputName, jobName));        
        }
        apiLog.info( "pushDirectories(String,String,String,Path[],boolean) -> <done>");
    }
    
    
    /**
     * Changes the value of a job variable.
     *  
     * @param graphID The id of the graph in which to modify the variable.
     * @param jobName The name of the job whose variable to modify.
     * @param varName The name of the variable to modify.  Non-NULL.
     * @param newValue JSON representation of the new value of the variable.
     * @return The result reported by the state manager.
     * @throws MetaTrackerException
     * @throws ParseException If newValue is not valid JSON.
     */
    public String changeJobVariable( String graphID, String jobName, 
                                     String varName, String newValue)
    throws MetaTrackerException, ParseException
    {
        JobGraph graph=null;
        logApiCall( new APILogParam( "String", graphID, false),
                    new APILogParam( "String", jobName, false),
                    new APILogParam( "String", varName, false), 
                    new APILogParam( "String", newValue, false));
        
        JsonValue jsonValue = JSONUtils.parseJSONString( newValue);
        String result;
        synchronized( stateMgr) {
            validateGraphID( graphID);
            validateJobID( graphID, jobName);

            result = stateMgr.changeJobVariable( graphID, jobName, varName, jsonValue);
                    
            graph = stateMgr.getJobGraph( graphID);
        }

        Log graphLog = graph.getLog();
        if ( graphLog.isInfoEnabled()) {
            graphLog.info( String.format( "Request to change variable %s to value \"%s\" for job %s",
                                          varName, newValue, jobName));
        }
        if (apiLog.isTraceEnabled()) {
            apiLog.info( "changeJobVariable(String,String,String,String)" + result);
        }
        return result;
    }
    
    /**
     * Queues a request to set whether or not a trigger should be disabled.
     *
     * @param graphID ID of the graph that contains the job.
     * @param jobName Non-NULL
     * @param disabled TRUE if the trigger should be disabled, otherwise FALSE.
     * @throws MetaTrackerException
     */
    public void setTriggerDisabled(String graphID, String jobName, boolean disabled)
    throws MetaTrackerException
    {
        JobGraph graph=null;
        logApiCall( new APILogParam( "String", graphID, false),
                    new APILogParam( "String", jobName, false),
                    new APILogParam( "boolean", new Boolean( disabled), false));

        synchronized( stateMgr) {
            validateGraphID(graphID);
            validateJobID(graphID, jobName);
            
            stateMgr.enqueueTask(new DisableTriggerTask(stateMgr, graphID, jobName, disabled), null, true);
            
            graph = stateMgr.getJobGraph( graphID);
        }
        
        Log graphLog = graph.getLog();
        if ( graphLog.isInfoEnabled()) {
            if (true == disabled) {
                graphLog.info( String.format( "Request queued to disable trigger for job %s", jobName));
            } else {
                graphLog.info( String.format( "Request queued to enable trigger for job %s", jobName));
            }
        }

        apiLog.info( "setTriggerDisabled(String,String,boolean) -> <done>");
    }
    
    
    /**
     * Gets whether or not a job's trigger is disabled.
     * 
     * @param graphID ID of the graph that contains the job.
     * @param jobName Name of the job in the graph that has the disabled trigger.
     *
     * @return True if the trigger is disabled; otherwise FALSE.
     * @throws MetaTrackerException
     */
    public boolean getTriggerDisabled(String graphID, String jobName) 
    throws MetaTrackerException
    {
        logApiCall( new APILogParam( "String", graphID, false),
                    new APILogParam( "String", jobName, false));

        boolean result;
        synchronized( stateMgr) {
            validateGraphID( graphID);
            validateJobID( graphID, jobName);
            
            Job job = stateMgr.getJobByID( graphID, jobName);
            Trigger trigger = job.getTrigger();
            
            result = trigger.getDisabled();
        }
        
        apiLog.info( "getTriggerDisabled(String,String) -> " + result);
        return result;
    }
    
    
    /**
     * Access to the internal state manager for testing code.
     *
     * @return The state manager.
     */
    public StateManager __getStateMgr()
    {
        // Not really an API call -- used by test code in a different package for "whitebox" access.
        return stateMgr;
    }

    
    /**
     * Confirms that a job ID is valid.
     *
     * @param graphID
     * @param jobName
     * @throws InvalidJobIDException
     */
    private void validateJobID( String graphID, String jobName)
    throws InvalidJobIDException
    {
        // See if there is a job by the name of jobName in the database for graph graphID.
        Job job = stateMgr.getJobByID( graphID, jobName);
        if (null == job) {
            throw new InvalidJobIDException( jobName, graphID);
        }
    }


    /**
     * Confirms that a job graph ID is valid.
     *
     * @param graphID
     * @return The current state of the graph.
     * @throws InvalidGraphIDException
     */
    private JobGraphState validateGraphID( String graphID)
    throws InvalidGraphIDException
    {
        // See if there is a graph by the ID graphID in the database.
        JobGraphState graphState = stateMgr.getGraphState( graphID);
        if (null == graphState) {
            throw new InvalidGraphIDException( graphID);
        }
        return graphState;
    }
    
    
    /**
     * If an unrecoverable fatal error has occurred in MetaTracker, then throw an exception.
     */
    private void checkFatalError()
    {
        if (internalFatalErrorOccurred()) {
            // Throw an exception indicating that something serious went wrong in 
            // the scheduler main loop.
            throw new RuntimeException( "Unrecoverable internal error", fatalException);
        }
    }

    
    /**
     * Main loop of the scheduler thread started by {@link #start()}.
     * 
     * @throws MetaTrackerException 
     * @throws InterruptedException 
     */
    private void schedMainLoop()
    throws MetaTrackerException, InterruptedException
    {      
        Thread.currentThread().setName( "MetaTracker Scheduler Thread");
        
        if (schedLog.isInfoEnabled()) {
            schedLog.info( String.format( "Starting scheduler main loop in thread %d (thread name \"%s\")", 
                                          Thread.currentThread().getId(), 
                                          Thread.currentThread().getName()));
        }
      
        // Set of jobs whose triggers need to be checked.
        HashSet<Job> checkTheseTriggers = new HashSet<Job>();

        // Time to sleep between trigger tests.
        int pollInterval;
        Collection<Job> liveJobs=null;
      
        
        String stateStr = "";
      
        while (true) {   
          synchronized ( shutdownCondVar) {
              if ( shutdownPending) {
                  handleStopRequest();
                  shutdownCondVar.notify();
                  schedLog.info( "MetaTracker scheduler thread stopped.");
                  return;
              }
          }
         
          synchronized ( stateMgr) {

              // Run the pending internal tasks that are due.
              processPendingTasks( checkTheseTriggers);
      
              if ( null == liveJobs) { // first iteration only
                  checkTheseTriggers.addAll( stateMgr.getLiveJobs());
              }
              
              // Remember the current set of jobs: [job1, job2, ...]. This set might have been
              // changed by the processPendingTasks method above.
              liveJobs = stateMgr.getLiveJobs(); 

              // Deadlock detection.
              JobInstance victim = stateMgr.detectDeadlock();
              if ( null != victim) {
                  info( "Found deadlock involving job instance %s", victim);
                  info( "Breaking deadlock by demoting the lock requests of %s", victim);
                  stateMgr.breakDeadlock( victim);
              }
          }
      
          // Time-triggered jobs always need their triggers checked.
          for ( Job j: liveJobs) {
                if(null == j){
                    throw new RuntimeException("Null job -- should never happen.");
                }

                if ( j.getTrigger().isTimeTriggered()) {
                    checkTheseTriggers.add( j);
                }
          }
      
          // Go through all running jobs and determine if they have completed.
          updateRunningJobs( checkTheseTriggers);

          // Perform requested updates to variable values.
          synchronized ( stateMgr) {
              while ( stateMgr.haveQueuedVariableChanges()) {
                  synchronized( stateMgr) {
                      boolean processed = stateMgr.processVariableChange();
                      if (false == processed) break;
                  }
              }
          }
          
          // Check the queued triggers, instantiating runnable jobs and marking completed jobs 
          // as done.
          try {
              checkTheseTriggers = processTriggers( checkTheseTriggers);
          } catch( IOException e) {
              throw new MetaTrackerException( e);
          }
                    
          synchronized( stateMgr) {
              // String containing human-readable MetaTracker state.  Useful for debugging
              // situations where an expected graph never finishes.
              String newStateStr = String.format( "      Active flows:   %s\n      Live jobs:      %s\n      Live instances: %s",
                                                  stateMgr.getRunningGraphIDs(), 
                                                  stateMgr.getLiveJobs(),
                                                  stateMgr.getLiveJobInstances());
              if ( false == newStateStr.equals( stateStr)) {
                  if ( schedLog.isInfoEnabled()) {
                      schedLog.info( String.format( "MetaTracker state changed to:\n" + newStateStr));
                  }
                  stateStr = newStateStr;
              }
          }
      
          // Wait a little bit to avoid hammering on flows that are not ready to run.  If there 
          // are no triggers to check, then wait a relatively long time (2 seconds); otherwise, 
          // wait a short time (100 msec).
          if ( 0 == checkTheseTriggers.size( )) {
              pollInterval = MT_SCHED_IDLE_POLL_INTERVAL;
              try { Thread.sleep(pollInterval); } catch (InterruptedException e) {};
          }
          else {
              pollInterval = MT_SCHED_ACTIVE_POLL_INTERVAL;   
              try { Thread.sleep( pollInterval); } catch( InterruptedException e) {};
          }
      
        } // end of outer while loop
    }


    /**
     * Handles the details of stopping the scheduler thread in response to a shutdown() or
     * stop() call.
     */
    private void handleStopRequest()
    throws MetaTrackerException
    {
        schedLog.info( "MetaTracker scheduler thread stopping.  Killing off active job instances.");

        // Kill each live job instance and collect its log files.
        for( JobInstance ji : stateMgr.getLiveJobInstances()) {
            ji.kill();
            try {
                FileMgmt.copyLogFiles( ji, stateMgr.getCollectedLogsRoot());
            } catch( Exception e) {
                throw new MetaTrackerException( e);
            }
        }
    }

    
    /**
     * Processes the state of every live job instance.  See {@link MetaTracker#schedMainLoop()}.
     *
     * @param checkTheseTriggers -- see schedMainLoop().
     * @throws MetaTrackerException 
     * @throws InterruptedException 
     */
    private void updateRunningJobs( HashSet<Job> checkTheseTriggers)
    throws MetaTrackerException, OutputDirNotSetException, InterruptedException
    {
        // Perform LOCK table operations.
        synchronized( stateMgr) {
            stateMgr.processLockRequests();
        }

        // Get the job state for all running and all pending instances
        Collection<JobInstance> running;
        synchronized( stateMgr) {
            running = stateMgr.getLiveJobInstances();
        }
        
        // Iterate over the live job instances, get their status and act accordingly.
        for ( JobInstance ji : running) {
            JobStatus status = ji.getStatus();
            switch ( status.getState()) {
            case COMPLETE:  
                try {
                    mtLog.info( String.format( "Processing completion of job instance %s.", ji));

                    // Collect the instance's log files.
                    FileMgmt.copyLogFiles( ji, stateMgr.getCollectedLogsRoot());

                    // Outputs of the job that feed temp inputs of downstream jobs.
                    ArrayList<Triple<Job,String,DirMetaData>> dataTriggers = 
                        new ArrayList<Triple<Job,String,DirMetaData>>();

                    // Versions used by the job, with their read-only flag and the downstream jobs 
                    // that read them.
                    HashMap<VersionMetaData, Pair<Boolean, ArrayList<Pair<Job,String>>>> versionTriggers = 
                        new HashMap<VersionMetaData, Pair<Boolean, ArrayList<Pair<Job,String>>>>();
                    
                    // Identify outputs of the job that need to be moved into or copied into 
                    // permanent storage.
                    ArrayList<Pair<PermEndpoint,DirMetaData>> copyOperations = new ArrayList<Pair<PermEndpoint,DirMetaData>>();
                    ArrayList<Pair<PermEndpoint,DirMetaData>> moveOperations = new ArrayList<Pair<PermEndpoint,DirMetaData>>();

                    Job j = ji.getJob();
                    JobGraph graph = j.getJobGraph();
                    
                    // Iterate over all output directories.
                    for( String outputDirName : j.getOutputDirNames()) {
                        // Get the data link for the directory.
                        Link link = graph.getDirLink( j, outputDirName);
                        // Get the DirMeta for the output.
                        DirMetaData dirMeta = ji.getOutputDirMeta( outputDirName);
                        // Classify each destination of the output.
                        for( Endpoint e : link.getDests()) {
                            if ( e instanceof TempEndpoint) {
                                // The output feeds a temp input of a downstream job.
                                TempEndpoint te = (TempEndpoint) e;
                                Job destJob = te.getJob();
                                String destDirName = te.getDirName();
                                // tell the trigger the name of the new incoming dir and its corresponding path
                                dataTriggers.add( new Triple<Job,String,DirMetaData>( destJob, destDirName, dirMeta));
                                checkTheseTriggers.add( destJob);
                            } else if ( e instanceof PermEndpoint) {
                                // The output goes to permanent storage; move it if nothing else pins it
                                // and the policy is REPLACE, otherwise copy it.
                                PermEndpoint endpt = (PermEndpoint) e;
                                int pinCount = dirMeta.getPinCount();
                                if ( 1==pinCount && PermEndpointPolicy.REPLACE == endpt.getPolicy()) {
                                    moveOperations.add( new Pair<PermEndpoint,DirMetaData>( endpt, dirMeta));
                                } else {
                                    copyOperations.add( new Pair<PermEndpoint,DirMetaData>( endpt, dirMeta));
                                }
                            } else {
                                throw new RuntimeException("Unexpected endpoint type");
                            }
                        }
                    }
                    
                    // Re-check the triggers of the upstream jobs that feed this job's inputs.
                    for( String inputDirName : j.getInputDirNames()) {
                        for( Link inputLink : graph.getIncomingDirLinks( j, inputDirName)) {
                            Endpoint src = inputLink.getSrc();
                            if ( src instanceof TempEndpoint) {
                                TempEndpoint te = (TempEndpoint)src;
                                checkTheseTriggers.add( te.getJob());
                            }
                        }
                    }
                    
                    // Versioned stores used by the job.
                    for( String versionedStoreName : j.getVersionedStoreNames()) {
                        VersionMetaData meta = ji.getVersionMeta( versionedStoreName);
                        boolean readOnly = ji.getJob().getVersionedStoreReadOnly( versionedStoreName);
                        ArrayList<Pair<Job,String>> list = new ArrayList<Pair<Job,String>>();
                        
                        // Downstream jobs that read this version.
                        Link link = graph.getVersionLink( j, versionedStoreName);
                        if (null != link) {
                            for (Endpoint e : link.getDests()){
                                VersionEndpoint endpt = (VersionEndpoint)e;
                                Pair<Job,String> p = new Pair<Job,String>( endpt.getJob(), endpt.getVersionName());
                                list.add( p);
                                checkTheseTriggers.add( endpt.getJob());
                            }
                        }
                        Pair<Boolean, ArrayList<Pair<Job,String>>> elem = new Pair<Boolean, ArrayList<Pair<Job,String>>>( new Boolean( readOnly), list);
                        
                        
                        for (Link inLink: graph.getIncomingVersionLinks(j, versionedStoreName)){
                            Endpoint src = inLink.getSrc();
                            if ( src instanceof VersionEndpoint) {
                                VersionEndpoint ve = (VersionEndpoint)src;
                                checkTheseTriggers.add( ve.getJob());
                            }
                        }
                        mtLog.info( String.format( "Triggering %d triggers for versioned input/output %s", 
                                                   elem.second.size(), meta.getID()));
                        versionTriggers.put( meta, elem);
                    }
                    
                    // Handle the RUNNING/COMPLETE state transition on the current job instance.
                    synchronized( stateMgr) {
                        stateMgr.processJobCompletionCheck( ji, dataTriggers, versionTriggers, 
                                                                copyOperations, moveOperations);
                        stateMgr.processJobCompletion( ji, dataTriggers, versionTriggers, 
                                                           copyOperations, moveOperations);
                    }
                    checkTheseTriggers.add( ji.getJob());
                    break;
                    
                } catch( MetaTrackerException e) {
                    // Fail the job instance.
                    Log jobLog = ji.getJob().getJobGraph().getLog();
                    jobLog.error( String.format( "Failed to process completion of job instance %s, " +
                                                 "failing job instance", ji));
                    ji.fail();
                    // Then go to the FAILED bit below to handle restart
                }
                // fall through to FAILED
            case FAILED:
                // Generate a crash dump.
                mtLog.error( String.format( "Job instance %s failed; generating crash dump...", ji));
                // Collect the instance's log files.
                FileMgmt.copyLogFiles( ji, stateMgr.getCollectedLogsRoot());
                String maxBytesStr = stateMgr.getPropertyValue( MetaTrackerConstants.MAX_COPY_BYTE_PROP);
                long maxCopyByteCount = (null == maxBytesStr) ? PathUtils.MAX_COPY_DATA_SIZE : Long.parseLong( maxBytesStr);
                Path dumpLoc = FileMgmt.dumpFailedJobInstance( ji, 
                                                               stateMgr.getCrashDumpRoot(), 
                                                               maxCopyByteCount);                    
                
                mtLog.info( String.format( "Dumped information about failed job instance %s to %s", 
                                           ji, dumpLoc));
                // Decide whether to restart the instance or to fail the flow.
                if ( ji.getNumRestarts() >= ji.getJob().getMaxRestarts()) {
                    if(ji.getJob().getFailureHandlingPolicy().equals("pause")){
                        mtLog.info( String.format( "Job %s has been restarted %d times; PAUSING the entire graph",
                                                   ji.getJob(), ji.getNumRestarts()));
                        ji.setNumRestarts( 0);
                        synchronized( stateMgr) {
                            stateMgr.pauseGraph( ji.getJob().getJobGraph().getID());
                        }
                    }else{
                        mtLog.info( String.format( "Job %s has been restarted %d times; killing entire graph",
                                                   ji.getJob(), ji.getNumRestarts()));
                        stateMgr.killGraph( ji.getJob().getJobGraph().getID(), JobGraphState.FAILED, checkTheseTriggers);
                    }
                } else {
                    // Restart the job instance.
                    JobInstance restarted = ji.restart();
                    // Handle the FAILED/NOT_STARTED state transition.
                    synchronized( stateMgr) {
                        stateMgr.processJobRestart( ji, restarted);                        
                    }
                }
                break;

            case KILLED:
                mtLog.info( String.format( "Job %s killed by user action; killing entire graph", ji.getJob()));
                stateMgr.killGraph( ji.getJob().getJobGraph().getID(), JobGraphState.CANCELED, checkTheseTriggers);
                break;
            
            case RUNNING:              
                // Nothing to do.
                break; 
                
            case NOT_STARTED:         
                // Start the instance once it holds all of its locks.
                if (false == ji.acquiredAllLocks()){
                    break;
                }else{
                    synchronized( stateMgr) {
                        stateMgr.connectLatestVersionLinks( ji);
                    }
                    mtLog.info( String.format( "Starting job instance %s", ji));
                    ji.start();
                }
                break;
                
            default:
                throw new MTRuntimeException( "Unexpected job state %s for job instance %s", status.getState(),
                                              ji.toString());
            }
        }
    }
        

    /**
     * Checks the triggers of the given jobs, instantiating runnable jobs and marking completed 
     * jobs as done.
     *
     * @param checkTheseTriggers Jobs whose triggers should be checked.
     * @return Jobs whose triggers should be checked again on the next pass.
     * @throws MetaTrackerException
     * @throws IOException
     */
    private HashSet<Job> processTriggers( HashSet<Job> checkTheseTriggers)
    throws MetaTrackerException, IOException
    {
        
        // Remove any jobs whose graph is not marked with the state RUNNING.
        ArrayList<Job> noLongerActive = new ArrayList<Job>();
        for( Job j : checkTheseTriggers) {
            JobGraph graph = j.getJobGraph();
            if (false == JobGraphState.RUNNING.equals( graph.getState())) {
                noLongerActive.add(j);
            }
        }
        checkTheseTriggers.removeAll( noLongerActive);
        
        // Iterate over the remaining jobs in the workset, and check their triggers.
        HashSet<Job> stillDirtyJobs = new HashSet<Job>(); 
        for ( Job j : checkTheseTriggers) {
    
            // Present the trigger with an opportunity to start a job instance.
            JobGraph graph = j.getJobGraph();
            if (false == JobGraphState.RUNNING.equals( graph.getState())) {
                // Shouldn't ever get to this code if we already removed noLongerActive from checkTheseTriggers.
                throw new MTRuntimeException( "Attempted to test trigger condition on %s when the job graph %s was in the %s state",
                                              j, graph.getID(), graph.getState());
            }
            
            Trigger t = j.getTrigger(); 
            while ( t.runnable( stateMgr)) {
                
                // Create an instance; it stays in the not started state and is started by 
                // updateRunningJobs().
                mtLog.info( String.format( "About to start an instance of %s", j));
                JobInstance instance;
                synchronized( stateMgr) {
                    instance = stateMgr.processJobInstantiation( j);
                }

                mtLog.info( String.format( "Created job instance %s", instance));
            }

            if (t.complete()) {
                
                boolean haveLiveInstance = false;
                Collection<JobInstance> stillRunning;
                synchronized( stateMgr) {
                    String graphID = j.getJobGraph().getID();
                    stillRunning = stateMgr.getLiveJobInstances( graphID);
                }
                
                // Check whether the job still has live instances.
                if ( stillRunning != null) {
                    for ( JobInstance ji : stillRunning) {
                        if ( ji.getJob( ) == j) {
                            haveLiveInstance = true;
                        }
                    }
                }
                
                // If the job does not have a live instance, then consider removing it from the live jobs 
                // set (for its job graph).
                if (false == haveLiveInstance) {
                    String graphID = j.getJobGraph().getID();
                    boolean jobWasLive = false;
                    
                    synchronized( stateMgr) {
                        // Mark the job as done if its graph is still active and the job is live,
                        // and mark the graph as complete once none of its jobs are live.
                        JobGraphState graphState = stateMgr.getGraphState( graphID);
                        boolean graphNotRunning;
                        switch ( graphState) {
                        case CANCELED:
                        case FAILED:
                        case SUCCEEDED:
                            graphNotRunning = true;
                            break; 
                            
                        case PAUSING:
                        case RUNNING:
                            graphNotRunning = false;
                            break;
                            
                        default:
                            throw new MTRuntimeException( 
                                             "Graph %s in unexpected state %s", graphID, graphState);
                        }
                        if ( graphNotRunning) {
                            if (mtLog.isInfoEnabled()) {
                                mtLog.info( String.format( "Not removing job %s from live set because graph %s not active", 
                                                           j, graphID));
                            }
                        } else if (false == stateMgr.getLiveJobs( graphID).contains(j)) {
                            // Log this occurence, but it's not necessarily an error.
                            if (mtLog.isInfoEnabled()) {
                                mtLog.info( String.format( "Job %s not in live jobs set for %s (set is %s)", 
                                                           j, graphID, stateMgr.getLiveJobs( graphID)));
                            }
                        } else {                      
                            stateMgr.markJobAsDone( j);
                            if (mtLog.isInfoEnabled()) {
                                mtLog.info( String.format( "After marking job %s as done, live jobs set is %s",
                                                           j, stateMgr.getLiveJobs( graphID)));
                            }
                            
                            // Check whether it's time to consider the entire job graph complete.
                            if ( 0 == stateMgr.getLiveJobs( graphID).size()) {
                                if (mtLog.isInfoEnabled()) {
                                    mtLog.info(String.format("Marking graph %s as done", graphID));
                                }
                                stateMgr.processGraphCompletion( graphID, JobGraphState.SUCCEEDED);
                            }
                            jobWasLive = true;
                        }
                    }
                    // Tell the downstream triggers that this job's outputs are done.
                    if (jobWasLive) {
                        // temp directories
                        for ( String outputDirName : j.getOutputDirNames()) {
                            Link link = graph.getDirLink( j, outputDirName);
                            for( Endpoint e : link.getDests()) { 
                                if ( e instanceof TempEndpoint) {
                                    TempEndpoint te = (TempEndpoint)e;
                                    Job destJob = te.getJob();
                                    String destDirName = te.getDirName();
                                    destJob.getTrigger().inputDirDone( destDirName);
                                    // Re-check the downstream job's trigger on the next pass.
                                    if (destJob != j) {
                                        stillDirtyJobs.add( destJob);
                                    }
                                }
                            }
                        }
                        
                        // versions or versioned stores
                        for ( String versionedStoreName : j.getVersionedStoreNames()) {
                            Link link = graph.getVersionLink( j, versionedStoreName);
                            if (null != link){
                                for( Endpoint e : link.getDests()){
                                    VersionEndpoint endpt = (VersionEndpoint)e;
                                    Job destJob = endpt.getJob();
                                    String destStoreName = endpt.getVersionName();
                                    destJob.getTrigger().inputVersionDone( destStoreName);
                                    // Re-check the downstream job's trigger on the next pass.
                                    if (destJob != j) {
                                        stillDirtyJobs.add( destJob);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return stillDirtyJobs;
    }
      

    /**
     * Runs each due task on the To Do list and then pops it.
     *
     * @param checkTheseTriggers Jobs whose triggers should be checked; tasks may add to it.
     * @throws MetaTrackerException 
     */
    private void processPendingTasks( HashSet<Job> checkTheseTriggers)
    throws MetaTrackerException
    {
        synchronized( stateMgr) {
            // Order the To Do list before processing it.
            stateMgr.prioritizeToDoItems();
    
            // Pop tasks off the To Do list as necessary.
            while (true) {
                // Peek on the task at the top of the list.  If there is no task, then
                // there is no work to do in this method.
                InternalTask task = stateMgr.peekToDoItem();
                if ( null == task) {
                    return;
                }
                
                // If the task has a NULL time, then execute it immediately.
                // Otherwise, only execute it if we've reached its execution time.
                long now = System.currentTimeMillis();
                if (false == (null == task.getWhen() || task.getWhen() <= now)) {
                    return;
                }
                        
                // Run the task, then remove it from the To Do list.
                task.run( checkTheseTriggers); // may add jobs whose triggers need re-checking
                stateMgr.popToDoItem();
            }
        }
    }

    
    /**
     * Logs a message at the INFO level, prefixed with the name of the calling method.
     * Log entry has the format:
     * <p>
     * <em>CallingMethodName: LogEntry</em>
     *
     * @param format Format string (a la System.out.printf).  Non-NULL.
     * @param args Arguments for the format string.
     */
    private void info( String format, Object...args)
    {
        if (mtLog.isInfoEnabled()) {
            // Get calling method name.
            StackTraceElement[] stack = new Throwable().getStackTrace();
            String callingMethodName = stack[1].getMethodName();
            
            // Assemble the converted log parameters.
            Object[] objectList = new Object[1+args.length];
            objectList[0] = callingMethodName;
            for( int i = 0; i < args.length; i++) {
                objectList[i+1] = args[i];
            }
            // Assemble and log the message.
            mtLog.info( String.format( "%s: " + format, objectList));
        }
    }

    
    /**
     * Logs a Throwable at the INFO level, using the name of the calling method as the message.
     *
     * @param t Contains the stack trace to be logged.  Non-NULL.
     */
    protected void logStackTrace( Throwable t)
    {
        StringBuilder sb = new StringBuilder();
        sb.append( t.toString());
        sb.append( "\n");
        for( StackTraceElement elem : t.getStackTrace()) {
            sb.append( elem.toString());
            sb.append( "\n");
        }
        // Get calling method name.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String callingMethodName = stack[1].getMethodName();
        
        mtLog.info( callingMethodName, t);
    }
    
    
    /**
     * A single parameter to a MetaTracker API call, as passed to {@link MetaTracker#logApiCall}.
     */
    private class APILogParam
    {
        /** The type of the parameter. */
        private String parameterClass;
        /** Value of the parameter. */
        private Object parameterValue;
        /** Whether or not NULL is an acceptable value for the parameter. */
        private boolean allowNull;
        
        /**
         * Instantiates a parameter descriptor.
         *
         * @param parameterClass The parameter type. Non-NULL.
         * @param parameterValue The parameter value.  This may be NULL.
         * @param allowNull If false, {@link MetaTracker#logApiCall} throws an exception when
         *        parameterValue is NULL.
         */
        public APILogParam( String parameterClass, Object parameterValue, boolean allowNull)
        {
            this.parameterClass = parameterClass;
            this.parameterValue = parameterValue;
            this.allowNull = allowNull;
        }
    }
    
    
    /**
     * Logs a MetaTracker API call.
     * <p>
     * If API logging is enabled at the INFO level, this method logs the name of the calling 
     * method together with the types and (truncated) values of its parameters.  If a parameter
     * that does not allow NULL is NULL, the message is logged as an error and a RuntimeException
     * naming the index of that parameter is thrown.
     *
     * @param parameters List of parameters, each accompanied by the parameter type.
     * @throws RuntimeException When a parameter that does not allow NULL is NULL.
     */
    private void logApiCall( APILogParam...parameters)
    {
        boolean logError = false;
        String apiCallSignature = null;
        StringBuffer message = new StringBuffer();
        
        // Check for NULL values in parameters that don't allow them.
        for( int i = 0; i < parameters.length; i++) {
            if( false == parameters[i].allowNull &&  
                null == parameters[i].parameterValue) 
            {
                logError = true;
                break;
            }
        }

        // If we're neither going to log an error nor a general API call nobody cares about,
        // then return immediately.
        if (false == logError && false == apiLog.isInfoEnabled()) {
            return;
        }
        
        // If we get here, then we need to assemble the beginnings of the log message to find
        // the API call signature.
        try {
            throw new MetaTrackerException( "get stack");
        } catch( MetaTrackerException e) {
            String apiCall = e.getStackTrace()[1].getMethodName();
            
            message.append( apiCall);
            message.append( '(');
            for( int i = 0; i < parameters.length; i++) {
                if (i > 0) {
                    message.append( ',');
                }
                message.append( parameters[i].parameterClass);
            }
            message.append( ")");
            apiCallSignature = message.toString();
            
            // Add the parameter names and values in case we do need to log an error.
            for( int i = 0; i < parameters.length; i++) {
                message.append( "\n      [");
                message.append( i);
                message.append( "] ");
                message.append( parameters[i].parameterClass);
                message.append( ": ");
                message.append( stringValue( parameters[i].parameterValue));
            }
            
            // Write the appropriate log message.
            if (true == logError) {
                apiLog.error( message.toString());
                // Find and throw an exception containing the index of the first null parameter.
                for( int i = 0; i < parameters.length; i++) {
                    if( false == parameters[i].allowNull && 
                        null == parameters[i].parameterValue) 
                    {
                        throw new RuntimeException( String.format( "%s: [%d]%s is null",
                                                                apiCallSignature, i, parameters[i].parameterClass));
                    }
                }
            } else {
                apiLog.info( message.toString());
            }
        }
    }
    
    
    /**
     * Creates a (possibly truncated) String serialization of an object.
     * <p>
     * <ul>
     * <li> Returns "Value is null" for a NULL object.
     * <li> Invokes value.toString() if the value is not already a String.
     * <li> If the string is longer than 37 characters, keeps only the first 37 characters and adds 
     *      "..." to indicate the omission.
     * <li> Encloses String values in quotation marks.
     * <li> Replaces all carriage returns with NULs, and newlines with 0x20 (ASCII space).
     * </ul>
     * @param param The object to serialize.  May be NULL.
     *
     * @return A serialization of the object.
     */
    private String stringValue( Object param)
    {
        int MAX_STRING_SIZE = 37;
        String result;
        if( null == param) {
            result = "Value is null";
        } else {
            // Assemble a String representation of the value.  If the value is long,
            // shorten it.
            if (param instanceof String) {
                result = (String)param;
                if (result.length() > MAX_STRING_SIZE) {
                    result = "\"" + result.substring( 0, MAX_STRING_SIZE) + "...\"";
                } else {
                    result = "\"" + result + "\"";
                }
            } else {
                result = param.toString();
                if (result.length() > MAX_STRING_SIZE) {
                    result = result.substring( 0, MAX_STRING_SIZE) + "...";
                }
            }
            // Keep the value on a single line.
            result = result.replace( '\r', (char)0);
            result = result.replace( '\n', ' ');
        }
        return result;
    }


 
    public List<String> getJobGraphIDsByState(JobGraphState state) 
    throws MetaTrackerException
    {
        logApiCall();

        ArrayList<String> ret = new ArrayList<String>();
        synchronized( stateMgr) {
            ret.addAll( stateMgr.getJobGraphIDsByState( state));
        }

        if (apiLog.isTraceEnabled()) {
            apiLog.info( "getJobGraphIDsByState(" +state+") -> " + ret.toString());
        }
        
        return ret;
    }
    
    public JsonValue getJobGraphIDsByState() 
    throws MetaTrackerException
    {
    	logApiCall();

    	JsonValue ret=null;
        synchronized( stateMgr) 
        {
            ret = stateMgr.getJobGraphIDsByState();
        }

        if (apiLog.isTraceEnabled()) 
        {
            apiLog.info( "getJobGraphIDsByState(ALL) -> " + ret.toString());
        }

    	return ret;
    }

    public List<JsonValue> getJobInstances(String graphID, String jobName) 
    throws MetaTrackerException
    {
        logApiCall();

        ArrayList<JsonValue> ret = new ArrayList<JsonValue>();
        synchronized( stateMgr) {
            ret.addAll( stateMgr.getJobInstances(graphID, jobName));
        }

        if (apiLog.isTraceEnabled()) {
            apiLog.info( "getJobInstances(" +graphID+") -> " + ret.toString());
        }
        
        return ret;        
    }
    
    
    public List<JsonValue> getJobs(String graphID) 
    		throws MetaTrackerException
    {
        logApiCall();

        ArrayList<JsonValue> ret = new ArrayList<JsonValue>();
        synchronized( stateMgr) {
            ret.addAll( stateMgr.getJobs(graphID));
        }

        if (apiLog.isTraceEnabled()) {
            apiLog.info( "getJobInstances(" +graphID+") -> " + ret.toString());
        }
        
        return ret;        
    }
    
    
    public List<JsonValue> getStoresName() 
    {
        logApiCall();

        ArrayList<JsonValue> ret = new ArrayList<JsonValue>();
        synchronized( stateMgr) {
            ret.addAll( stateMgr.getStoresName());
        }

        if (apiLog.isTraceEnabled()) {
            apiLog.info( "getStoresName() -> " + ret.toString());
        }
        
        return ret;        
    }

    public JsonValue getJobInfo(String graphID, String jobName) 
    throws MetaTrackerException
    {
        logApiCall();

        JsonValue ret=null;
        synchronized( stateMgr) 
        {
            ret = stateMgr.getJobInfo(graphID, jobName);
        }

        if (apiLog.isTraceEnabled()) 
        {
            apiLog.info( "getJobInfo(" +graphID+ ", " + jobName + ") -> " + ret);
        }
        if (ret == null)
        	throw new MTRuntimeException( "unable to get the ionformation for this job");
        
        return ret;
    }


    public List<String> getStoreVersions(String name) throws MetaTrackerException 
    {
        logApiCall();

        ArrayList<String> ret = new ArrayList<String>();
    	synchronized( stateMgr){
            ret.addAll( stateMgr.getStoreVersions(name));
        }

        if (apiLog.isTraceEnabled()) {
            apiLog.info( "getStoreVersions(" +name+ ") -> " + ret.toString());
        }
        
        return ret;        
    }
    
    
    private String readLogFile(Path path, long firstLine, long lastLine) throws MetaTrackerException
    {
    	String ret ="";

    	try {
	        if ( false == FSUtils.exists(path))
	        	throw new MetaTrackerException ( "Unable to read log file");
	        
	    	ret = logsReader.readFile(path, firstLine, lastLine);
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    		throw new MetaTrackerException ( "Unable to read log file");
    	}
        return ret;
    }
    
    public String getGraphLog(String graphID, long firstLine, long lastLine) 
    throws MetaTrackerException
    {
        logApiCall();
        
        Path logsRoot=null;
        synchronized( stateMgr) 
        {
            validateGraphID(graphID);
            	logsRoot = stateMgr.getCollectedLogsRoot();
        }
    	
        String ret ="";
        Path path = new Path( logsRoot, graphID+".log");
        ret=readLogFile(path, firstLine, lastLine);

        if (apiLog.isTraceEnabled()) 
        {
            apiLog.info( "getGraphLog(" + graphID+ ", " + firstLine +", "+ lastLine + ") -> " + ret.toString());
        }

        return ret;
    }
    

    public String getJobInstanceLog(String path, long firstLine, long lastLine) 
    throws MetaTrackerException
    {
        logApiCall();
        String ret="";

        if (apiLog.isTraceEnabled()) 
        {
            apiLog.info( "getJobInstanceLog(" + path + ", " + firstLine + ", " + lastLine + ") -> " + ret);
        }
        
        Path lpath = new Path(path);
        ret= readLogFile(lpath, firstLine, lastLine);
        return ret;
    }
    
    
    public GraphLogsStructure getGraphLogsStructure( String graphID)
    throws MetaTrackerException
    {
        logApiCall();

        Path logsRoot = null;
        synchronized( stateMgr) 
        {
            validateGraphID(graphID);
            	logsRoot = stateMgr.getCollectedLogsRoot();
        }
    	
        Path path = new Path( logsRoot, graphID);
    	GraphLogsStructure ls=null;
    	try {
    		ls = new GraphLogsStructure(path);
    	} catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	if (ls==null)
    		throw new MetaTrackerException("Invalid GraphID");

        if (apiLog.isTraceEnabled()) 
        {
            apiLog.info( "getGraphLogsSDtructure(" + graphID + ") -> " + ls.toJSON().toString());
        }
    	return ls;
    }

}
