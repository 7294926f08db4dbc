package com.ibm.metatracker.trigger;

import com.ibm.jaql.json.type.BufferedJsonArray;
import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonBool;
import com.ibm.jaql.json.type.JsonLong;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.ErrorParsingJobDescException;
import com.ibm.metatracker.exception.InvalidInputDirNameException;
import com.ibm.metatracker.exception.JSONException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.job.JobInstance;
import com.ibm.metatracker.link.Endpoint;
import com.ibm.metatracker.link.Link;
import com.ibm.metatracker.link.TempEndpoint;
import com.ibm.metatracker.link.VersionEndpoint;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.statemgr.StateManager;
import com.ibm.metatracker.statemgr.VersionMetaData;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.LoggerUtils;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.Path;

/**
 * Base for all trigger types. It keeps the input dir and version queues, aliases, live-instance
 * count and disabled flag, and saves and restores them as JSON. Subclasses decide when to run,
 * when they are complete, and how to build an instance.
 */
public abstract class Trigger
{
    /**
     * Queue length at which the queue contents are logged at info level. With 2, logging starts
     * once a second entry is pending.
     */
    private static final int Q_ECHO_SIZE = 2;
    private static final String TRIGGER_IMPL_TYPE_FIELD = "TYPE_NAME";
    public static final JsonString TRIGGER_TYPE_FIELD_NAME = new JsonString("type");
    public static final JsonString TRIGGER_PARAMS_FIELD_NAME = new JsonString("params");
    private static final String MAX_LIVE_PARAM_NAME = "max_live_instances";
    private static final String START_DISABLED_PARAM_NAME = "start_disabled";
    private static final String MAX_OUTPUT_Q_LEN_PARAM_NAME = "max_output_queue_len"; // See longestOutputQueueLen().

    // Names used as keys in persistent state:
    private static final JsonString DIR_QUEUES_STATE_KEY = new JsonString("dirQueues");
    private static final JsonString   DIR_IS_TEMP_STATE_KEY = new JsonString("isTemp");
    private static final JsonString      DIR_ID_STATE_KEY = new JsonString("id"); // Used if 'isTemp' is true.
    private static final JsonString      DIR_PATH_STATE_KEY = new JsonString("path"); // Used if 'isTemp' is false.
    private static final JsonString CLOSED_DIRS_STATE_KEY = new JsonString("closedDirs");
    private static final JsonString VERSION_QUEUES_STATE_KEY = new JsonString("versionQueues");
    private static final JsonString CLOSED_VERSIONS_STATE_KEY = new JsonString("closedVersions");
    private static final JsonString NUM_LIVE_JOB_INSTANCES_KEY = new JsonString("numLiveInstances");
    private static final JsonString IS_DISABLED_KEY = new JsonString("isDisabled");
    private static final JsonString EXTENDED_STATE_KEY = new JsonString("extendedState");


    // *****************************************************
    // * STATIC MEMBER VARIABLES
    // *****************************************************

    // TRIGGER IMPLEMENTATION REGISTRATION
    private static final Class[] TRIGGER_IMPL_CLASSES = {
        CoalescingTrigger.class,
        CronTrigger.class,
        DataTrigger.class,
        OneTimeTrigger.class,
        PeriodicTrigger.class
    };
    /**
     * Maps each class's TYPE_NAME value to the class. A trigger class not listed in
     * TRIGGER_IMPL_CLASSES cannot be built by makeTrigger.
     */
    private static final HashMap<String, Class<? extends Object>> TYPE_STR_TO_IMPL =
        Job.makeLaunchTable(TRIGGER_IMPL_TYPE_FIELD, TRIGGER_IMPL_CLASSES);

    // How to talk to subclass constructor parameters:
    public static final Class[] SUBCLASS_CONSTRUCTOR_PARAMS = { Job.class, BufferedJsonRecord.class };


    // *****************************************************
    // * PROTECTED MEMBER VARIABLES
    // *****************************************************
    protected Job job; // The Job associated with this trigger.

    // The permanent input directories for this job:
    protected HashMap<String, DirMetaData> permanentInputDirs = new HashMap<String, DirMetaData>();

    // The following hashmap controls the behavior of makeDirAlias().  For any entry, A -> B in the
    // map, input directory name A will be treated as an alias for input directory name B.  I.e:
    //
    // - any directories provided for name A should feed in as if they came in for name B.
    private HashMap<String, String> aliasToInputDir = new HashMap<String, String>();
    // The set of input dir names that are still active in this trigger.  Includes all input names
    // from the Job that were not aliased away.  See makeDirAlias().
    private HashSet<String> activeInputDirNames = null;

    // Used for logging
    protected Log log;
    // MAX_LIVE_INSTANCES: if not null, then runnable() will not return true unless the trigger is
    // maintaining fewer than the specified number of instances.
    //
    // There is no currently support for changing the value for this parameter after trigger
    // creation!
    private Long maxLiveInstances = null;

    // If non-null, then the trigger will return true from runnable() only if the longest of the
    // queues fed by this job's outputs is shorter than the specified parameter.
    private Long maxOutputQLen = null;

    // The input directory queues for this trigger.  For each active input directory name, the list
    // contains instances of the directory (i.e. DirMetaData objects) that have not yet been
    // assigned to started instances of the associated job.
    protected HashMap<String, LinkedList<DirMetaData>> dirQueues = new HashMap<String, LinkedList<DirMetaData>>();
    // The set of entries in the dir queue keys that are done and thus will not receive any further
    // directories.  This can persist even after the directory queue is empty.
    protected HashSet<String> closedDirs = new HashSet<String>();

    // Queues for versioned inputs/outputs.  This is basically the same thing as the
    // directory queues.
    protected HashMap<String, LinkedList<VersionMetaData> > versionQueues = new HashMap<String, LinkedList<VersionMetaData> >();
    // The set of 'versioned store connections' that currently have
    // the latest version folded in.
    protected HashMap<String, String> latestVersionInputs = new HashMap<String, String>();
    // The set of entries in the versioned store queue that are done, and thus will not receive
    // any further versions, just as closedDirs store done directories.
    protected HashSet<String> closedVersions = new HashSet<String>();


    // The number of instances of this trigger that are created but not yet complete.
    protected int numLiveInstances = 0;

    // See getDisabled().
    protected boolean disabled = false;


    // *****************************************************
    // * 'STATIC' PUBLIC MEMBER FUNCTIONS
    // *****************************************************

    // Constructs a Trigger from a JSON record holding the trigger type and its params.
    public static Trigger makeTrigger(Job job, JsonRecord json) throws MetaTrackerException
    {
        JsonRecord jsonCopy;
        // Work on a copy because extractSuperclassParams strips the shared parameters out of the
        // params record in place. Without the copy, the caller's trigger description would lose
        // max_live_instances, max_output_queue_len and start_disabled.
        try { jsonCopy = json.getCopy(null); }
        catch (Exception e1) { throw new ErrorParsingJobDescException("Couldn't make a copy of trigger JSON %s", json); }
        // Get the trigger type name.
        JsonValue typeItem = jsonCopy.get(TRIGGER_TYPE_FIELD_NAME);
        if (typeItem == null) throw new ErrorParsingJobDescException("No trigger type for job '%s'",
                                                                     job.getId());
        // The type value must be a JSON string.
        String typeStr = ((JsonString)typeItem).toString();
        // Now get the params.
        JsonValue paramsItem = jsonCopy.get(TRIGGER_PARAMS_FIELD_NAME);
        if (paramsItem == null) throw new ErrorParsingJobDescException("No trigger params for job '%s'",
                                                                       job.getId());
        // The params value must be a buffered record, matching the subclass constructor signature.
        BufferedJsonRecord paramsRecord = (BufferedJsonRecord) paramsItem;
        // Now use the type name to get the class of the trigger implementation.
        Class<? extends Object> implClass = TYPE_STR_TO_IMPL.get(typeStr);
        if (null == implClass)
            throw new ErrorParsingJobDescException("Trigger type '%s', " +
                                                   "specified for job '%s', not found.",
                                                   typeStr,
                                                   job.getId());
        // Construct the trigger corresponding to the type.
        try {
            // getConstructor only finds a public constructor. Every registered class therefore
            // needs a public (Job, BufferedJsonRecord) constructor. Any failure, including an
            // exception thrown by that constructor, is rewrapped as ErrorParsingJobDescException.
            Constructor<? extends Object> c = implClass.getConstructor(Trigger.SUBCLASS_CONSTRUCTOR_PARAMS);
            return (Trigger) c.newInstance(job, paramsRecord);
        } catch(Exception e) {
            throw new ErrorParsingJobDescException(e, "Couldn't create trigger for job '%s'",
                                                   job.getId());
        }
    } // public static Trigger makeTrigger(Job job, JsonRecord json)


    // *****************************************************
    // * PUBLIC MEMBER FUNCTIONS
    // *****************************************************

    // This function handles the 'path version' of inputs.  It is notified
    // by the metatracker that a supplier output is now a path version input.
    public final void inputDirPermanent(String dirName, DirMetaData permanentDir)
    {
        if (log.isDebugEnabled()) {
            log.debug(String.format("%s Trigger: inputDirPermanent(%s, %s)",
                                    job.getId(),
                                    dirName,
                                    permanentDir.getDir()));
        }

        // Handle the alias if there is one.
        if (aliasToInputDir.containsKey(dirName)) {
            // For an aliased name, the permanent dir becomes one more entry in the real input's
            // queue. It does not close that queue.
            String realDirName = aliasToInputDir.get(dirName);
            dirQueues.get(realDirName).add(permanentDir);
        }
        else {
            // For an unaliased name, the input stops being queued. inputDirReady for this name
            // then throws, and inputQueuesHaveData and inputDone no longer look at it. A later
            // makeDirAlias moves this entry onto the target's queue.
            permanentInputDirs.put(dirName, permanentDir);
            dirQueues.remove(dirName); // Remove this dir from queue -- no more versions.
        }
    } // public final void inputDirPermanent(String dirName, DirMetaData permanentDir)


    /**
     * Connect a versioned store connection to the latest version of a versioned store.
     * @param versionName name of the versioned input/output being connected
     * @param storeName name of the store whose latest version is read
     */
    public final void storeIsLatest(String versionName, String storeName)
    {
        /*
         * Verify that the connection currently has a queue
         */
        if (false == versionQueues.containsKey(versionName)) {
            throw new MTRuntimeException(
                    "Got a request to connect versioned input/output %s of job %s " +
                    "to a latest version link, but there is " +
                    "no version queue by that name",
                    versionName,
                    job);
        }
        // Removing the queue takes the name out of collectVersionInfo, inputDone and
        // getCurrentState. A second call for the same name throws, because the queue is already
        // gone.
        versionQueues.remove(versionName);
        latestVersionInputs.put(versionName, storeName);
    }


    /**
     * Get the name of the store whose latest version a connection reads
     * @param versionName name of the connection from the store to a reader
     * @return either null if the readers reads at any version other than the most recent version
     * or the name of the store the reader reads from.
     */
    public final String getVersionedStoreLatest(String versionName)
    {
        // A name is in one of three states: connected to latest (returns the store name), still
        // queued (returns null), or unknown (throws).
        if (latestVersionInputs.containsKey(versionName)) {
            return latestVersionInputs.get(versionName);
        }
        else if (false == versionQueues.containsKey(versionName)) {
            throw new MTRuntimeException(
                    "Got a request for versioned input/output %s of job %s, but " +
                    "there is no input/output by that name",
                    versionName,
                    job);
        }
        else {
            return null;
        }
    }

    /**
     * Default implementation of method handled by time triggers.
     */
    public boolean isTimeTriggered()
    {
        // Time-based subclasses override this to return true.
        return false;
    }

    /**
     * Is there a job instance that should be run right now, subject probably to the availability of
     * open processing slots?
     *
     * @param stateMgr JobInstanceTriggers that require remote data (especially the TimeTrigger
     * family)
     *
     * @return True if this trigger thinks an instance should be run now.
     *
     * @throws MetaTrackerException
     */
    public boolean runnable(StateManager stateMgr) throws MetaTrackerException
    {
        if (disabled) return false;
        // The stored Long is unboxed for the compare. With max_live_instances 2, it stops once two
        // instances are live, until instanceComplete lowers the count.
        if ((null != maxLiveInstances) && (numLiveInstances >= maxLiveInstances)) return false;
        // The limit compares with >=. With max_output_queue_len 1, the trigger runs only while
        // every downstream queue it feeds is empty, and a value of 0 never runs.
        if ((null != maxOutputQLen) && (this.longestOutputQueueLen() >= maxOutputQLen)) return false;
        // subclass method in the normal subclass framework.
        return runnableImpl(stateMgr);
    } // public boolean runnable(StateManager stateMgr)
    // Implemented by subclasses.
    protected abstract boolean runnableImpl(StateManager stateMgr) throws MetaTrackerException;


    /**
     * Check that both this trigger and enough upstream data is done to have created all of the
     * instances that this trigger will create.
     *
     * @return True if this trigger and the metadata of all of its input directories is done.
     * @throws MetaTrackerException
     */
    public final boolean complete() throws MetaTrackerException
    {
        return this.completeImpl();
    }
    // Implemented by subclasses.
    protected abstract boolean completeImpl() throws MetaTrackerException;
    // Returns true if every list in the map dirQueues is nonempty: i.e. all inputs have at
    // least one unassigned directory pending.
    protected boolean inputQueuesHaveData()
    {
        // Returns true when there are no dir queues at all, for example when every input is
        // permanent or aliased away.
        for (LinkedList<DirMetaData> q : dirQueues.values()) {
            if (0 == q.size()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Trigger for job '%s' returning 'not runnable' " +
                                            "because a directory queue is empty\n",
                                            job.getId()));
                }
                return false;
            }
        }
        return true;
    } // protected boolean inputQueuesHaveData()

    /**
     * Create the DAG for a new job instance.  Take whatever steps necessary to get it launched or
     * scheduled.  Called whenever a new instance must be created.
     *
     * @throws MetaTrackerException
     */
    public JobInstance instantiateJob(DirMetaData workingDir,
                                      HashMap<String, DirMetaData> outputDirs,
                                      StateManager stateMgr)
        throws MetaTrackerException
    {
        // Incremented once the subclass has built the instance, so a failed build leaves it as it
        // was. Only instanceComplete lowers it again.
        JobInstance ret = instantiateJobImpl(workingDir, outputDirs, stateMgr);
        ++numLiveInstances; // to keep runnable() working.

        // Log any directory queues that have grown long.
        for (String dirName : dirQueues.keySet()) {
            LinkedList<DirMetaData> q = dirQueues.get(dirName);
            // Runs after instantiateJobImpl, so the sizes logged reflect the directories the new
            // instance consumed.
            if (q.size() >= Q_ECHO_SIZE) {
                info("Directory queue for input '%s' in job %s now has %d elements:\n        %s",
                     dirName,
                     job,
                     q.size(),
                     StringUtils.join(q, "\n        "));
            }
        }

        return ret;
    } // public JobInstance instantiateJob(DirMetaData workingDir, HashMap<String, DirMetaData> outputDirs, StateManager stateMgr)
    // Implemented by subclasses.
    // Called from instantiateJob().
    protected abstract JobInstance instantiateJobImpl(DirMetaData workingDir,
                                                      HashMap<String, DirMetaData> outputDirs,
                                                      StateManager stateMgr)
        throws MetaTrackerException;



    // Called by an upstream job link whenever one of its instances creates an input directory.  (Or
    // by a time trigger to simulate the creation of an input.)  Triggers of downstream jobs can
    // assume that any data associated with the version of this directory has been fully created
    // and remains unchanged.
    public void inputDirReady(String dirName, DirMetaData dirInstance) throws Exception
    {
        // make sure to convert any input names that have been aliased for this job:
        String realInputDir = aliasToInputDir.get(dirName);
        // Aliases always point at a real input, so after this step the lookup uses the name that
        // owns the queue.
        if (null != realInputDir) dirName = realInputDir;

        // Get the queue for this name
        LinkedList<DirMetaData> q = dirQueues.get(dirName);
        // There is no queue for a name the job lacks, or for one already made permanent.
        if (null == q)
            throw new RuntimeException(String.format("Got data for dir name '%s' " +
                                                     "for job '%s', but job has no active input " +
                                                     "dir by that name.",
                                                     dirName,
                                                     job));

        // Add the pending directory id to the queue
        if (log.isDebugEnabled()) {
            log.debug(String.format("%s Trigger: inputDirReady(%s, %s)",
                                    job.getId(),
                                    dirName,
                                    dirInstance.getDir()));
        }

        // The queue is FIFO. Subclasses take from the front, so the oldest directory is assigned
        // first.
        q.add(dirInstance);

        if (q.size() >= Q_ECHO_SIZE) {
            info("Directory queue for input '%s' in job %s now has %d elements:\n        %s",
                 dirName,
                 job,
                 q.size(),
                 StringUtils.join(q, "\n        "));
        }
    } // public void inputDirReady(String dirName, DirMetaData dirInstance)
    public final void inputVersionReady(String versionedStoreName, VersionMetaData version)
    {
        // Get the queue for this name
        LinkedList<VersionMetaData> q = versionQueues.get(versionedStoreName);
        if (null == q)
            throw new RuntimeException(String.format("Got data for versioned store name '%s' " +
                                                     "for job '%s', but job has no active " +
                                                     "versioned input/output by that name.",
                                                     versionedStoreName,
                                                     job));
        // The version is queued before logging, so the size check below includes it.
        q.add(version);
        if (log.isDebugEnabled()) {
            log.debug(String.format("%s Trigger: inputVersionReady(%s, %s)",
                                    job.getId(),
                                    versionedStoreName,
                                    version.getID()));
        }

        if (q.size() >= Q_ECHO_SIZE) {
            info("Queue for versioned input/output '%s' in job %s now has %d elements:\n        %s",
                 versionedStoreName,
                 job,
                 q.size(),
                 StringUtils.join(q, "\n        "));
        }
    } // public final void inputVersionReady(String versionedStoreName, VersionMetaData version)


    // called when there will never be any new data on a given input name.
    public void inputDirDone(String dirName)
    {
        if (log.isDebugEnabled()) {
            log.debug(String.format("%s Trigger: inputDirDone(%s)",
                                    job.getId(),
                                    dirName));
        }

        // Repeated calls for the same name have no further effect.
        if (closedDirs.contains(dirName)) return;
        closedDirs.add(dirName);
    } // public void inputDirDone()

    public void inputVersionDone(String versionedStoreName)
    {
        // The name need not have a queue. inputDone only looks at closed names that still have
        // one.
        closedVersions.add(versionedStoreName);
    } // public void inputVersionDone()

    // Should be called whenever an instance started by this trigger completes.
    public final void instanceComplete(JobInstance ji)
    {
        // There is no lower bound. Each call should match exactly one instantiateJob.
        --numLiveInstances;
    }


    // Returns next time instanceTrigger should be consulted.
    // If not applicable return null
    public Date getNextCheckTime()
    {
        // null tells callers there is no scheduled check time.
        return null;
    }


    // Determines whether or not the trigger should currently avoid activation.
    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }
    public boolean getDisabled()
    {
        return disabled;
    }


    // Returns a version of this trigger's state that can be used to reinitialize an identical
    // instance if the metatracker daemon fails.
    public JsonValue getCurrentState()
    {
        // Temporary dirs are saved by id and resolved again through the StateManager on restore.
        // Permanent dirs are saved by path. permanentInputDirs, latestVersionInputs and aliases
        // are not written to this record.
        BufferedJsonRecord ret = new BufferedJsonRecord();

        // *** Record information about outstanding directory inputs:
        BufferedJsonRecord dirQueuesRecord = new BufferedJsonRecord();
        for (Map.Entry<String, LinkedList<DirMetaData>> entry : dirQueues.entrySet()) {
            String dirName = entry.getKey();
            LinkedList<DirMetaData> q = entry.getValue();
            BufferedJsonArray qArray = new BufferedJsonArray();
            for (Iterator<DirMetaData> itr = q.iterator(); itr.hasNext(); ) {
                DirMetaData dirMetaData = itr.next();
                BufferedJsonRecord dirRecord = new BufferedJsonRecord();
                // Permanent dirs are identified by path, temporary ones by the id the StateManager
                // knows.
                if (dirMetaData.isPermDir()) {
                    dirRecord.add(DIR_IS_TEMP_STATE_KEY, JsonBool.FALSE);
                    dirRecord.add(DIR_PATH_STATE_KEY, new JsonString(dirMetaData.getDir().toString()));
                }
                else {
                    dirRecord.add(DIR_IS_TEMP_STATE_KEY, JsonBool.TRUE);
                    dirRecord.add(DIR_ID_STATE_KEY, new JsonString(dirMetaData.getID()));
                }
                qArray.add(dirRecord);
            } // for (Iterator<DirMetaData> itr = q.iterator(); itr.hasNext(); )
            dirQueuesRecord.add(new JsonString(dirName), qArray);
        } // for (Map.Entry<String, LinkedList<DirMetaData>> entry : dirQueues.entrySet())
        ret.add(DIR_QUEUES_STATE_KEY, dirQueuesRecord);

        // *** Record information about versioned inputs
        BufferedJsonRecord versionQueuesRecord = new BufferedJsonRecord();
        for (Map.Entry<String, LinkedList<VersionMetaData>> entry : versionQueues.entrySet()) {
            String versionedStoreName = entry.getKey();
            LinkedList<VersionMetaData> q = entry.getValue();
            BufferedJsonArray qArray = new BufferedJsonArray();
            for (Iterator<VersionMetaData> itr = q.iterator(); itr.hasNext(); ) {
                VersionMetaData metaData = itr.next();
                // Versions are saved by id only and looked up through stateMgr.getVersionInfo on
                // restore.
                qArray.add(new JsonString(metaData.getID()));
            }
            versionQueuesRecord.add(new JsonString(versionedStoreName), qArray);
        }
        ret.add(VERSION_QUEUES_STATE_KEY, versionQueuesRecord);

        // *** Record information about closed directories:
        BufferedJsonArray closedDirsArray = new BufferedJsonArray();
        for (String dirName : closedDirs) {
            closedDirsArray.add(new JsonString(dirName));
        }
        ret.add(CLOSED_DIRS_STATE_KEY, closedDirsArray);
        
        // *** Record information about closed versions:
        BufferedJsonArray closedVersionsArray = new BufferedJsonArray();
        for (String name : closedVersions) {
            closedVersionsArray.add(new JsonString(name));
        }
        ret.add(CLOSED_VERSIONS_STATE_KEY, closedVersionsArray);

        // *** Record the number of undone instances:
        ret.add(NUM_LIVE_JOB_INSTANCES_KEY, new JsonLong(numLiveInstances));

        // Record whether or not this trigger is disabled.
        ret.add(IS_DISABLED_KEY, JsonBool.make(disabled));


        // *** Record any subclass-specific state:
        JsonValue extendedState = getExtendedState();
        // The key is omitted when there is no subclass state, and restoreState skips the restore
        // step in that case.
        if (null != extendedState) {
            ret.add(EXTENDED_STATE_KEY, extendedState);
        }

        return ret;
    } // public JsonValue getCurrentState()
    // Implemented by subclasses -- return the subclass specific state, that when added to JSON
    // record by getCurrentState(), will enable restoration of subclass-specific instance state by
    // restoreExtendedState().
    protected abstract JsonValue getExtendedState();


    // Sets the trigger's internal state to match the contents of an object previously returned by
    // getCurrentState.
    public void restoreState(JsonValue dynamicState, StateManager stateMgr)
    {
        try {
            // Fields are updated in place as each section is read. A failure partway leaves the
            // earlier sections restored and is rethrown as a RuntimeException.
            JsonRecord stateRecord = (JsonRecord) dynamicState;

            // *** Restore information about directory queues
            JsonRecord dirQueuesRecord = JSONUtils.getRecordVal(stateRecord, DIR_QUEUES_STATE_KEY);
            for (Map.Entry<JsonString, JsonValue> field : dirQueuesRecord) {
                JsonString key = field.getKey();
                LinkedList<DirMetaData> q = new LinkedList<DirMetaData>();
                JsonArray qArray = JSONUtils.getArrayVal(dirQueuesRecord, key);
                for (JsonValue val : qArray) {
                    JsonRecord record = JSONUtils.castToRecord(val);
                    boolean isTemp = JSONUtils.getBoolVal(record, DIR_IS_TEMP_STATE_KEY);
                    if (isTemp) {
                        String dirID = JSONUtils.getStrVal(record, DIR_ID_STATE_KEY);
                        DirMetaData dirMeta = stateMgr.getTempDirInfo(dirID);
                        q.add(dirMeta);
                    }
                    else {
                        String pathStr = JSONUtils.getStrVal(record, DIR_PATH_STATE_KEY);
                        DirMetaData dirMeta = DirMetaData.makePerm(new Path(pathStr));
                        q.add(dirMeta);
                    }
                }
                // put replaces the empty queue the constructor allocated, and it also adds names
                // that have no constructor queue. Names missing from the saved record keep
                // whatever queue is already present.
                dirQueues.put(key.toString(), q);
            }

            // *** Restore information about version queues
            JsonRecord versionQueuesRecord = JSONUtils.getRecordVal(stateRecord, VERSION_QUEUES_STATE_KEY);
            for (Map.Entry<JsonString, JsonValue> field : versionQueuesRecord) {
                JsonString key = field.getKey();
                LinkedList<VersionMetaData> q = new LinkedList<VersionMetaData>();
                JsonArray qArray = JSONUtils.getArrayVal(versionQueuesRecord, key);
                for (JsonValue val : qArray) {
                    JsonString jstr = (JsonString)val;
                    String id = jstr.toString();
                    VersionMetaData meta = stateMgr.getVersionInfo(id);
                    q.add(meta);
                }
                String keyStr = key.toString();
                // A saved queue is only kept for a name that still has a queue. A name unknown to
                // the job, or one already connected through storeIsLatest, is dropped with a
                // warning. Dir queues below get no such check.
                if (false == versionQueues.containsKey(keyStr)) {
                    log.warn(String.format("Serialized trigger state contains a version queue " +
                                           "for versioned input/output %s, but there should be " +
                                           "no queue by that name.  Ignoring the serialized queue " +
                                           "information.",
                                           keyStr));
                }
                else {
                    versionQueues.put(keyStr, q);
                }
            }
    
            // *** Restore information about closed directories
            JsonArray closedDirsArray = JSONUtils.getArrayVal(stateRecord, CLOSED_DIRS_STATE_KEY);
            for (JsonValue val : closedDirsArray) {
                JsonString jstr = (JsonString)val;
                String dirName = jstr.toString();
                closedDirs.add(dirName);
            }

            // *** Restore information about closed versions, if recorded
            if (null != stateRecord.get(CLOSED_VERSIONS_STATE_KEY)) {
                JsonArray closedVersionsArray = JSONUtils.getArrayVal(stateRecord, CLOSED_VERSIONS_STATE_KEY);
                for (JsonValue val : closedVersionsArray) {
                    JsonString jstr = (JsonString)val;
                    closedVersions.add(jstr.toString());
                }
            }

            // *** Restore the number of live instances
            numLiveInstances = (int) JSONUtils.getLongVal(stateRecord, NUM_LIVE_JOB_INSTANCES_KEY);

            // Restore whether or not this trigger is disabled.
            disabled = JSONUtils.getBoolVal(stateRecord, IS_DISABLED_KEY);

            // *** Restore any subclass-specific state:
            JsonValue extendedState = stateRecord.get(EXTENDED_STATE_KEY);
            // Called only when the record holds subclass state.
            if (null != extendedState) restoreExtendedState(extendedState);
        } catch(Exception e) {
            throw new RuntimeException("Error restoring trigger state", e);
        }
    } // public void restoreState(JsonValue dynamicState, StateManager stateMgr)
    // Implemented by subclasses.  Recover the subclass-specific instance state recorded in a JSON
    // Value object returned by getExtendedState().
    protected abstract void restoreExtendedState(JsonValue extendedState) throws MetaTrackerException;

    /**
     * Returns the live set. Aliases made afterward are reflected in it.
     */
    public Set<String> getActiveInputDirNames()
    {
        return activeInputDirNames;
    }

    // *****************************************************
    // * PROTECTED MEMBER FUNCTIONS
    // *****************************************************
    public Trigger(Job job, BufferedJsonRecord params) throws MetaTrackerException
    {
        // getClass() names the logger after the concrete subclass.
        this.log = LoggerUtils.getMTLogger(this.getClass());

        // Keep a link to the Job -- needed to access input directory names.
        this.job = job;

        // Next, remove all parameters that appy to all trigger types from the params record, and
        // process them:
        HashMap<String, JsonValue> superclassParams = extractSuperclassParams(params);
        applySuperclassParams(superclassParams);

        // Allocate an entry in the directory queue hash map for each input.
        for (String inputName : job.getInputDirNames()) {
            // One empty queue per input. makeDirAlias and inputDirPermanent may remove entries
            // later.
            dirQueues.put(inputName, new LinkedList<DirMetaData>());
        }

        // Allocate an entry for the versioned store connections that will
        // have updates.
        for (String name : job.getVersionedStoreNames()) {
            versionQueues.put(name, new LinkedList<VersionMetaData>());
        }

        // Kept as a separate set so removing aliases does not alter the job's own name collection.
        activeInputDirNames = new HashSet<String>(); // Initialize to all input dir names.
        activeInputDirNames.addAll(job.getInputDirNames());
    } // public Trigger(Job job, BufferedJsonRecord params)


    protected void makeDirAlias(String altName, String dirName) throws MetaTrackerException
    {
        // Each alternate name can be aliased only once.
        if (aliasToInputDir.containsKey(altName)) {
            throw new MetaTrackerException("Attempted to make dir name %s an alias twice", altName);
        }

        if (false == job.getInputDirNames().contains(altName))
            throw new InvalidInputDirNameException(altName, job);
        if (false == job.getInputDirNames().contains(dirName))
            throw new InvalidInputDirNameException(dirName, job);
        // An alias to itself would remove the name's own queue.
        if  (dirName.equals(altName))
            throw new MetaTrackerException("Cannot make input dir %s an alias for itself", dirName);

        aliasToInputDir.put(altName, dirName);
        // The alias name is no longer an active input of its own.
        activeInputDirNames.remove(altName);
        // Since a directory queue was allocated at construction time for altName, make sure to get
        // rid of it.  (It should be empty anyway.)  In addition, if there is metadata in the input
        // list for altName corresponding to a permanent directory (i.e. path version), then make
        // sure to add the metadata to dirName's directory queue.
        if (permanentInputDirs.containsKey(altName)) {
            dirQueues.get(dirName).add(permanentInputDirs.get(altName));
            permanentInputDirs.remove(altName);
        }
        else {
            dirQueues.remove(altName);
        }
    } // protected void makeDirAlias(String altName, String dirName)

    protected HashMap<String, VersionMetaData> collectVersionInfo()
    {
        HashMap<String, VersionMetaData> ret = new HashMap<String, VersionMetaData>();
        // Takes the head of every version queue, so each one needs at least one entry. A throw
        // partway leaves the queues visited earlier already shortened, so callers check first.
        for (String versionedStoreName : versionQueues.keySet()) {
            LinkedList<VersionMetaData> q = versionQueues.get(versionedStoreName);
            if (0 == q.size()) {
                throw new MTRuntimeException(
                        "Queue for versioned input/output %s is empty",
                        versionedStoreName);
            }
            ret.put(versionedStoreName, q.removeFirst());
        }
        return ret;
    }


    protected void info(String format, Object... args)
    {
        if (log.isInfoEnabled()) {
            // stack[0] is this method and stack[1] is its caller. From inputDirReady, info("has
            // %d", 3) logs "inputDirReady: has 3".
            StackTraceElement[] stack = (new Throwable()).getStackTrace();
            String callingMethodName = stack[1].getMethodName();

            // The caller's method name is placed first so it fills the leading "%s: " of the
            // format.
            Object[] objectList = new Object[1 + args.length];
            objectList[0] = callingMethodName;
            for (int i=0; i < args.length; ++i) objectList[i+1] = args[i];

            log.info(String.format("%s: " + format, objectList));
        }
    } // protected void info(String format, Object... args)

    /**
     * Returns true as soon as any closed input, dir or versioned, has an empty queue.
     * inputQueuesHaveData needs every dir queue nonempty, so such an input cannot be refilled.
     * Closed names that have no queue are ignored.
     */
    protected boolean inputDone()
    {
        if (log.isTraceEnabled()) log.trace("IN inputDone()");
        for (String dirName : dirQueues.keySet()) {
            if (closedDirs.contains(dirName)) {
                LinkedList<DirMetaData> q = dirQueues.get(dirName);
                if (0 == q.size()) {
                    if (log.isDebugEnabled()) log.debug("returning true because an input is done and has an empty queue.");
                    if (log.isTraceEnabled()) log.trace("OUT inputDone()");
                    return true;
                }
            }
        }
        for (String name : versionQueues.keySet()) {
            if (closedVersions.contains(name)) {
                LinkedList<VersionMetaData> q = versionQueues.get(name);
                if (0 == q.size()) {
                    if (log.isDebugEnabled()) {
                        log.debug("returning true because a versioned input is closed " +
                                  "and its queue is empty.");
                    }
                    if (log.isTraceEnabled()) log.trace("OUT inputDone()");
                    return true;
                } // if (0 == q.size())
            } // if (closedVersions.contains(name))
        } // for (String name : versionQueues.keySet())
        if (log.isTraceEnabled()) log.trace("OUT inputDone()");
        return false;
    } // protected boolean inputDone()


    // *****************************************************
    // * PRIVATE MEMBER FUNCTIONS
    // *****************************************************

    // Removes all attributes from the JSON record extracted from a trigger definition that apply to
    // all trigger implementations.  Packages them into an object of type HashMap, and returns a
    // reference.  The input is modified.
    private static HashMap<String, JsonValue> extractSuperclassParams(BufferedJsonRecord paramsRecord)
    {
        // These are the JSON field names for the relevant paradigms.
        final JsonString[] SUPERCLASS_PARAM_NAMES = new JsonString[] {
            new JsonString(MAX_LIVE_PARAM_NAME),
            new JsonString(MAX_OUTPUT_Q_LEN_PARAM_NAME),
            new JsonString(START_DISABLED_PARAM_NAME)
        };

        // Keys are removed from paramsRecord. makeTrigger passes a copy, so the original
        // description is untouched.
        HashMap<String, JsonValue> ret = new HashMap<String, JsonValue>();
        // Extract all params that should be handled in the superclass.
        for (JsonString name : SUPERCLASS_PARAM_NAMES) {
            if (paramsRecord.containsKey(name)) {
                ret.put(name.toString(), paramsRecord.get(name));

                // remove the parameter from the JSON trigger definition passed to a trigger
                // implementation.
                JSONUtils.removeHack(paramsRecord, name);
            }
        }
        return ret;
    }


    // Interpets all params that we exposed for handling in the superclass.
    private void applySuperclassParams(HashMap<String, JsonValue> params) throws MetaTrackerException
    {
        if (params.containsKey(MAX_LIVE_PARAM_NAME)) {
            JsonValue val = params.get(MAX_LIVE_PARAM_NAME);
            // Only a JSON integer is accepted. No range check is made, so 0 or a negative value
            // means runnable() never returns true.
            if (false == (val instanceof JsonLong)) {
                throw new JSONException.WrongType(val, "value of 'max_live_instances' parameter", "integer");
            }
            JsonLong longVal = (JsonLong) val;
            maxLiveInstances = longVal.get();
        }

        if (params.containsKey(MAX_OUTPUT_Q_LEN_PARAM_NAME)) {
            JsonValue val = params.get(MAX_OUTPUT_Q_LEN_PARAM_NAME);
            // Only a JSON integer is accepted. Values of 0 or less make runnable() always false
            // while the limit is set.
            if (false == (val instanceof JsonLong)) {
                throw new JSONException.WrongType(val, "value of 'max_output_queue_len' parameter", "integer");
            }
            JsonLong longVal = (JsonLong) val;
            maxOutputQLen = longVal.get();
        }

        if (params.containsKey(START_DISABLED_PARAM_NAME)) {
            JsonValue val = params.get(START_DISABLED_PARAM_NAME);
            // Only a JSON boolean is accepted. This sets the starting value of the disabled flag.
            if (false == (val instanceof JsonBool)) {
                throw new JSONException.WrongType(val, "value of 'start_disabled' parameter", "boolean");
            }
            JsonBool boolVal = (JsonBool) val;
            disabled = boolVal.get();
        }
    } // private void applySuperclassParams(HashMap<String, JsonValue> params)


    /**
     * Returns the largest backlog among downstream triggers fed by this job. It returns 0 when
     * there are none, so a limit of 1 or more does not block a job without consumers.
     */
    private int longestOutputQueueLen()
    {
        int maxLen = 0;
        // Examine the length of any output queues that feed other instances of the job:
        for (String outputName : job.getOutputDirNames()) {
            Link link = job.getJobGraph().getDirLink(job, outputName);
            for (Endpoint endpt : link.getDests()) {
                // Only temporary-dir destinations have a queue to measure. Other endpoint kinds
                // are skipped.
                if (endpt instanceof TempEndpoint) {
                    TempEndpoint te = (TempEndpoint) endpt;
                    Job targetJob = te.getJob();
                    // Self-loops are skipped so the job's own input backlog does not stop it from
                    // running.
                    if (job.equals(targetJob)) continue; // Ignore self-loops.
                    String targetInput = te.getDirName();
                    // An input name the downstream trigger aliased feeds the queue of the input
                    // it stands for, as in inputDirReady.
                    String realInput = targetJob.getTrigger().aliasToInputDir.get(targetInput);
                    if (null != realInput) targetInput = realInput;
                    int qlen = targetJob.getTrigger().dirQueues.get(targetInput).size();
                    if (qlen > maxLen) maxLen = qlen;
                }
            }
        }

        // Examine the length of any versioned output queues that feed other instances of the job:
        for (String versionName : job.getVersionedStoreNames()) {
            Link link = job.getJobGraph().getVersionLink(job, versionName);
            // A versioned store may have no link. Dir outputs above are assumed to always have
            // one.
            if (null == link) continue;
            for (Endpoint endpt : link.getDests()) {
                if (endpt instanceof VersionEndpoint) {
                    VersionEndpoint ve = (VersionEndpoint) endpt;
                    Job targetJob = ve.getJob();
                    if (job.equals(targetJob)) continue; // Ignore self-loops.
                    String targetInput = ve.getVersionName();
                    int qlen = targetJob.getTrigger().versionQueues.get(targetInput).size();
                    if (qlen > maxLen) maxLen = qlen;
                }
            }
        }

        return maxLen;
    } // private int longestOutputQueueLen()
} // public abstract class Trigger
