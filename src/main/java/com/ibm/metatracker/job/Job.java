/*
 * Turns a JSON job description into a Job and later builds runnable JobInstance objects from it.
 * The constructor reads the id and type, resolves the type to a class, and collects input and
 * output directory names, versioned stores with their read_only flags, variables, the trigger, the
 * restart limit and the failure policy. It turns any parse failure that is not a
 * MetaTrackerException into ErrorParsingJobDescException. instantiate merges run-time variables,
 * computes locks and writes a run record. It then passes that record, with ID-to-metadata maps, to
 * JobInstance.makeInstance and checks the supplied directory names against the declared ones.
 * Output-directory locks come from the JobGraph, so setJobGraph must run before instantiate or
 * those locks are left out.
 */
package com.ibm.metatracker.job;

import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonLong;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.ErrorParsingJobDescException;
import com.ibm.metatracker.exception.InputDirShouldNotExistException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.exception.OutputDirShouldNotExistException;
import com.ibm.metatracker.exception.UnsupportedJobTypeException;
import com.ibm.metatracker.exception.VariableAlreadySetException;
import com.ibm.metatracker.jobdef.ConvertSeqFilesJob;
import com.ibm.metatracker.jobdef.CrawlStubJob;
import com.ibm.metatracker.jobdef.DumpLuceneJob;
import com.ibm.metatracker.jobdef.JaqlJob;
import com.ibm.metatracker.jobdef.LoadLuceneJob;
import com.ibm.metatracker.jobdef.StubJob;
import com.ibm.metatracker.link.Endpoint;
import com.ibm.metatracker.link.Link;
import com.ibm.metatracker.link.PermEndpoint;
import com.ibm.metatracker.main.JobGraph;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.statemgr.LockType;
import com.ibm.metatracker.statemgr.VersionMetaData;
import com.ibm.metatracker.trigger.Trigger;
import com.ibm.metatracker.util.JSONUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A Job is a processing stage described by a JSON record.
 *  A Job specifies its type, a list of zero or more <b>input</b>
 *  directories, a list of <b>output</b> directories, optional versioned
 *  stores, variables in the Job's scope and the Trigger that causes
 *  the Job to be launched. <p>
 *  
 *  The job type is either one of the built-in short-hand names or the
 *  fully qualified name of a {@link JobInstance} class. <p>
 *  
 *  A failed Job may be restarted up to <code>max_restarts</code> times,
 *  and the <code>failure_handling_policy</code> ('fail' or 'pause')
 *  determines what happens to the graph when it fails.
 *  
 */
public class Job {

    /**
     * Keys looked up in the job description record; they are JsonString so they can be passed
     * straight to record lookups.
     */
    public final static JsonString JOB_ID_FIELD_NAME = new JsonString("job_id");
    public final static JsonString JOB_TYPE_FIELD_NAME = new JsonString("job_type");
    public final static JsonString VARS_FIELD_NAME = new JsonString("variables");
    public final static JsonString INPUT_DIRS_FIELD_NAME = new JsonString("input_dirs");
    public final static JsonString OUTPUT_DIRS_FIELD_NAME = new JsonString("output_dirs");
    public final static JsonString VERSIONED_STORES_FIELD_NAME = new JsonString("versioned_stores");
    /**
     * Each versioned_stores entry must hold exactly these two keys, and its type must equal
     * VERSIONED_LUCENE_TYPE_NAME.
     */
    public final static JsonString VERSIONED_TYPE_PARAM_NAME = new JsonString("type");
    public final static String VERSIONED_LUCENE_TYPE_NAME = "lucene";
    public final static JsonString VERSIONED_RO_PARAM_NAME = new JsonString("read_only");
    public final static JsonString TRIGGER_FIELD_NAME = new JsonString("trigger");
    public final static JsonString MAX_RESTARTS_FIELD_NAME = new JsonString("max_restarts");
    public final static JsonString FAILURE_HANDLING_FIELD_NAME = new JsonString("failure_handling_policy");
    public final static String FAIL_GRAPH_POLICY = "fail";
    public final static String PAUSE_GRAPH_POLICY = "pause";
    /**
     * Used when the description has no max_restarts field.
     */
    public final static int DEFAULT_MAX_RESTARTS = 3;

    /**
     * Pairs of shorthand name and fully qualified class name, scanned by getFactoryForJobType; a
     * type name that matches no shorthand is used as a class name as it stands.
     */
    public final static String[][] JOB_CLASS_SHORTHAND = { {
	"convert_seq_files", ConvertSeqFilesJob.class.getName()}, {
	"crawl_stub", CrawlStubJob.class.getName()}, {
	"dump_lucene_store", DumpLuceneJob.class.getName()}, {
	"jaql", JaqlJob.class.getName()}, {
	"load_lucene_store", LoadLuceneJob.class.getName()}, {
	"stub", StubJob.class.getName()}
    };

    private String id;
    private String typeName;
    private int numId;

    private Class<? extends JobInstance> implClass;

    private HashSet<String> inputDirNames = new HashSet<String>();
    private HashSet<String> outputDirNames = new HashSet<String>();
    /**
     * Maps each versioned store name to its read_only flag; instantiate locks only the stores
     * whose flag is false.
     */
    private HashMap<String, Boolean> versionedDirNames = new HashMap<String, Boolean>();
    /**
     * getVariables returns this map itself, so changes a caller makes to the result change the
     * job's variables.
     */
    private HashMap<String, JsonValue> vars = new HashMap<String, JsonValue>();
    private Trigger trigger;
    private int maxRestarts = DEFAULT_MAX_RESTARTS;
    private String failureHandlingPolicy = FAIL_GRAPH_POLICY;
    /**
     * Null until setJobGraph is called; while null, instantiate adds no locks for output
     * destinations.
     */
    private JobGraph jobGraph;

    public int getMaxRestarts() {
	return maxRestarts;
    }
    
    public String getFailureHandlingPolicy() {
	return failureHandlingPolicy;
    }
    
    public Map<String, JsonValue> getVariables() {	
	return vars;
    }

    /**
     * A non-record argument is rejected at once. Inside the try, a value of the wrong JSON type
     * fails its cast, and the catch at the end turns that into ErrorParsingJobDescException.
     */
    public Job(JsonValue json) throws MetaTrackerException {
	if (false == (json instanceof JsonRecord)) {
	    throw new ErrorParsingJobDescException();
	}
	JsonRecord jobRecord = (JsonRecord) json;

	try {
	    id = ((JsonString) jobRecord.get(JOB_ID_FIELD_NAME)).toString();

	    typeName = ((JsonString) jobRecord.get(JOB_TYPE_FIELD_NAME))
		    .toString();
	    // The type is resolved before anything else is parsed, so an unknown job type fails before
	    // any directory or variable is read.
	    implClass = getFactoryForJobType(typeName);

            JsonArray inputDirArray = (JsonArray) jobRecord.get(INPUT_DIRS_FIELD_NAME);
            // Names go into a set, so a repeated entry such as ["a","a"] is stored once.
            for (JsonValue val : inputDirArray) {
                JsonString dirName = (JsonString) val;
                inputDirNames.add(dirName.toString());
            }

            JsonArray outputDirArray = (JsonArray) jobRecord.get(OUTPUT_DIRS_FIELD_NAME);
            for (JsonValue val : outputDirArray) {
                JsonString dirName = (JsonString) val;
                outputDirNames.add(dirName.toString());
            }

            if (jobRecord.containsKey(VERSIONED_STORES_FIELD_NAME)) {
        	JsonRecord versionedDirRecord
        	= JSONUtils.getRecordVal(jobRecord, VERSIONED_STORES_FIELD_NAME);
        	for (Map.Entry<JsonString, JsonValue> entry : versionedDirRecord) {

        	    String name = entry.getKey().toString();
        	    JsonRecord params = (JsonRecord) entry.getValue();

        	    if (versionedDirNames.containsKey(name)) {
        		throw new ErrorParsingJobDescException(
                                String.format(
                                "Found two %s entries for input '%s' of job '%s'.",
                                VERSIONED_STORES_FIELD_NAME.toString(), name, id));
        	    }

        	    // The entry must have exactly two keys, type and read_only; for example
        	    // {type:"lucene", read_only:true} passes, while an extra key or a missing one
        	    // throws.
        	    if (2 != params.size()
        		    || false == params.containsKey(VERSIONED_TYPE_PARAM_NAME)
        		    || false == params.containsKey(VERSIONED_RO_PARAM_NAME)) {
        		throw new ErrorParsingJobDescException(
        			String.format(
        			"In %s entry for '%s' in job '%s', "
        			+ "expected %s and %s parameters but found %s",
        			VERSIONED_STORES_FIELD_NAME, name, id, 
        			VERSIONED_TYPE_PARAM_NAME, 
        			VERSIONED_RO_PARAM_NAME, params));
        	    }

                        String typeStr = JSONUtils.getStrVal(params, VERSIONED_TYPE_PARAM_NAME);
                        if (false == VERSIONED_LUCENE_TYPE_NAME.equals(typeStr)) {
                            throw new ErrorParsingJobDescException(
                                    String.format(
                                    "In %s entry for '%s' in job '%s', " 
                                    + "don't understand versioned store type '%s'",
                                    VERSIONED_STORES_FIELD_NAME, name, id,
                                    typeStr));
                        }

                        boolean readOnly = JSONUtils.getBoolVal(params, VERSIONED_RO_PARAM_NAME);
                	versionedDirNames.put(name, readOnly);
                }
            }

            JsonRecord varsRecord
		    = (JsonRecord) jobRecord.get(VARS_FIELD_NAME);

	    // A variable name that appears twice throws VariableAlreadySetException instead of letting
	    // the later value win.
	    for (Map.Entry<JsonString, JsonValue> field : varsRecord) {
		String varName = field.getKey().toString();
		JsonValue varVal = field.getValue();
		if (vars.containsKey(varName)) {
		    throw new VariableAlreadySetException(varName);
		}
		vars.put(varName, varVal);
	    }

	    // Trigger.makeTrigger receives this partly built job: directories, versioned stores and
	    // variables are already filled in, while maxRestarts and the failure policy still hold
	    // their defaults.
	    BufferedJsonRecord triggerRecord = (BufferedJsonRecord) jobRecord.get(TRIGGER_FIELD_NAME);
	    trigger = Trigger.makeTrigger(this, triggerRecord);

	    if (jobRecord.containsKey(MAX_RESTARTS_FIELD_NAME)) {
		// The long is narrowed to int. Only values below 0 are rejected, so 0 passes.
		maxRestarts = (int) JSONUtils.getLongVal(jobRecord, 
			MAX_RESTARTS_FIELD_NAME);
		if (maxRestarts < 0) {
		    throw new ErrorParsingJobDescException(
			    "Number of retries must be greater than zero."
			    );
		}
	    }
	    
	    // Only the exact strings "fail" and "pause" are accepted; any other value throws, and a
	    // missing field keeps FAIL_GRAPH_POLICY.
	    if (jobRecord.containsKey(FAILURE_HANDLING_FIELD_NAME)) {
		String policy = JSONUtils.getStrVal(jobRecord,
			FAILURE_HANDLING_FIELD_NAME);
		if (policy.equals(FAIL_GRAPH_POLICY)) {
		    failureHandlingPolicy = FAIL_GRAPH_POLICY;
		}
		else if (policy.equals(PAUSE_GRAPH_POLICY)) {
		    failureHandlingPolicy = PAUSE_GRAPH_POLICY;
		}
		else {
		    throw new ErrorParsingJobDescException(
			    String.format("Cannot set %s to '%s'.  Unknown value.",
				    FAILURE_HANDLING_FIELD_NAME.toString(),
				    policy)
				    );
		}
	    }
            
	} catch (MetaTrackerException e) {
	    // MetaTrackerException subclasses pass through unchanged so callers keep the specific
	    // error type; everything else is wrapped below.
	    throw e;
	} catch (Throwable t) {
	    // Some exceptions carry no message, so the exception's class name is used as the error
	    // text instead.
	    if (null == t.getMessage()) {
		throw new ErrorParsingJobDescException(t.getClass().getName());
	    }
	    else {
		throw new ErrorParsingJobDescException(t.getMessage());
	    }
	}
    }

    /**
     * Builds one run of this job. A null triggeredTime means the current clock time is used. The
     * versionedStores map is read with no null check, while inputDirs is read only for this job's
     * declared input names.
     */
    public JobInstance instantiate(DirMetaData workingDir,
	    		HashMap<String, DirMetaData> inputDirs,
	    		HashMap<String, DirMetaData> outputDirs,
	    		HashMap<String, VersionMetaData> versionedStores,
	    		HashMap<String, JsonValue> addlVars,
	    		Long triggeredTime
	) throws MetaTrackerException {
	
	long timestamp;
	if (null != triggeredTime) {
	    timestamp = triggeredTime;
	}
	else {
	    timestamp = System.currentTimeMillis();
	}

	HashMap<String, JsonValue> allVars;
	// Run-time variables override the job's own on equal names; for example vars {x:1} with
	// addlVars {x:2} gives x=2, and vars itself is left unchanged because a copy is merged.
	if (null != addlVars) {
	    HashMap<String, JsonValue> instanceVars = new HashMap<String, JsonValue>();
	    instanceVars.putAll(vars);
	    instanceVars.putAll(addlVars);
	    allVars = instanceVars;
	}
	else {
	    // With no extra variables, the job's own map is put into the record directly.
	    allVars = vars;
	}

	// Permanent input directories get shared locks on their full path.
	// Permanent destinations of output directories get exclusive locks
	// on their full path.
        HashMap<String, JsonString> lockMap = new HashMap<String, JsonString>();
        
        for (String inputName : this.inputDirNames) {
            // A declared input that the caller did not supply is skipped here rather than
            // reported.
            if (false == inputDirs.containsKey(inputName)) {
        	continue;
            }
            DirMetaData meta = inputDirs.get(inputName);
            if (meta.isPermDir()) {
		lockMap.put(meta.getDir().toString(),
			new JsonString(LockType.SHARED.toString()));
	    }
        }

        // Output locks are added after input locks in the same map, so a path that is both a
        // permanent input and an output destination ends up EXCLUSIVE.
        for (String outputName : this.outputDirNames) {
            if (null == this.jobGraph) {
        	continue;
            }
            Link outputLink = this.jobGraph.getDirLink(this, outputName);
            // Every permanent destination of the output's link is locked; destinations that are
            // not PermEndpoint get no lock.
            for (Endpoint endpt : outputLink.getDests()) {
        	if (endpt instanceof PermEndpoint) {
        	    PermEndpoint perm = (PermEndpoint) endpt;
        	    lockMap.put(perm.getFullPath().toString(), 
        		    new JsonString(LockType.EXCLUSIVE.toString()));
        	}
            }
        }

        for (String versionName : this.versionedDirNames.keySet()) {
            boolean readOnly = this.versionedDirNames.get(versionName);
            // Read-only stores take no lock. A writable store is named from the supplied
            // VersionMetaData when present; otherwise the trigger's latest version of that store
            // is used.
            if (false == readOnly) {
                String storeName;
        	if (versionedStores.containsKey(versionName)) {
        	    storeName = versionedStores.get(versionName).getStoreInfo().getName();
        	}
        	else {
        	    storeName = this.trigger.getVersionedStoreLatest(versionName);
        	}
        	        	
                // The lock key comes from getVersionedStoreLockName, so store "idx" is locked
                // under "Versioned store idx".
                lockMap.put(getVersionedStoreLockName(storeName), 
        		    new JsonString(LockType.EXCLUSIVE.toString()));
            }
        }
        
        BufferedJsonRecord record = new BufferedJsonRecord();
        
        record.add(JobInstance.JSON_TIMESTAMP_FIELD,
                new JsonLong(timestamp));
        record.add(JobInstance.JSON_WORKING_DIR_FIELD,
                new JsonString(workingDir.getID()));
        record.add(JobInstance.JSON_INPUT_DIRS_FIELD,
                JobInstance.dirsToJSON(inputDirs));
        record.add(JobInstance.JSON_OUTPUT_DIRS_FIELD,
                JobInstance.dirsToJSON(outputDirs));
        BufferedJsonRecord versionsRecord = new BufferedJsonRecord();
        // Maps each supplied store name to the ID of its chosen version.
        for (Map.Entry<String, VersionMetaData> entry : versionedStores.entrySet()) {
            String storeName = entry.getKey();
            VersionMetaData meta = entry.getValue();
            String versionID = meta.getID();
            versionsRecord.add(new JsonString(storeName), 
        	    new JsonString(versionID));
        }
        record.add(JobInstance.JSON_STORE_VERSIONS_FIELD, versionsRecord);
        record.add(JobInstance.JSON_VARIABLES_FIELD,
                JSONUtils.mapToRecord(allVars));
        record.add(JobInstance.JSON_LOCKS_FIELD,
                JSONUtils.mapToRecord(lockMap));
        
        // Lets the instance turn directory IDs in the record back into metadata; the working
        // directory, inputs and outputs all share one map keyed by ID.
        HashMap<String, DirMetaData> idToDir = new HashMap<String, DirMetaData>();
        
        idToDir.put(workingDir.getID(), workingDir);
        for (DirMetaData meta : inputDirs.values()) {
            idToDir.put(meta.getID(), meta);
        }
        for (DirMetaData meta : outputDirs.values()) {
            idToDir.put(meta.getID(), meta);
        }
        
        HashMap<String, VersionMetaData> idToVersion = new HashMap<String, VersionMetaData>();

        for (VersionMetaData meta : versionedStores.values()) {
            idToVersion.put(meta.getID(), meta);
        }
        
	// The directory-name checks below run only after the instance has been built.
	JobInstance ret = JobInstance.makeInstance(record, this,
		idToDir, idToVersion);
	
	// Looks up, on the new instance, every input the trigger reports as active and every declared
	// output; the returned values are discarded.
	for (String dirName : this.trigger.getActiveInputDirNames()) {
	    ret.getInputDir(dirName);
	}
	
	for (String dirName : this.outputDirNames) {
	    ret.getOutputDir(dirName);
	}
		
	// A supplied directory name that the job does not declare throws, naming the job type rather
	// than the job id.
	for (String dirName : inputDirs.keySet()) {
	    if (false == this.inputDirNames.contains(dirName)) {
		throw new InputDirShouldNotExistException(this.typeName, dirName);
	    }
	}

	for (String dirName : outputDirs.keySet()) {
	    if (false == this.outputDirNames.contains(dirName)) {
		throw new OutputDirShouldNotExistException(this.typeName, dirName);
	    }
	}

	return ret;
    }

    public String getId() {
	return id;
    }
    
    public int getNumId() {
	return numId;
    }
    
    /**
     * Sets the numeric id, which is kept separately from the string id taken from job_id.
     */
    public void setID(int numid) {
	this.numId = numid;
    }

    public String getTypeName() {
	return this.typeName;
    }

    public boolean hasOutputDir(String dirName) {
	return outputDirNames.contains(dirName);
    }

    public boolean hasInputDir(String dirName) {
	return inputDirNames.contains(dirName);
    }

    /**
     * Returns the live set rather than a copy.
     */
    public Set<String> getInputDirNames() {
	return inputDirNames;
    }
    
    public Set<String> getOutputDirNames() {
	return outputDirNames;
    }

    public Set<String> getVersionedStoreNames() {
	return versionedDirNames.keySet();
    }
    
    /**
     * Asking about a store that is not declared throws MTRuntimeException instead of returning a
     * default.
     */
    public boolean getVersionedStoreReadOnly(String name) {
	if (false == versionedDirNames.containsKey(name)) {
	    throw new MTRuntimeException("No versioned store by the name %s", name);
	}
	return versionedDirNames.get(name);
    }

    public Trigger getTrigger() {
	return this.trigger;
    }

    public JobGraph getJobGraph() {
	return jobGraph;
    }

    public void setJobGraph(JobGraph jobGraph) {
	this.jobGraph = jobGraph;
    }

    public static String getVersionedStoreLockName(String storeName) {
	return String.format("Versioned store %s", storeName);
    }
    
    protected Class<? extends JobInstance> getImplClass() {
	return implClass;
    }

    /**
     * Builds a map from each class's public static String constant named constFieldName to that
     * class. If the constant cannot be read, or two classes share a value such as "x", a warning
     * is printed to stderr and ExceptionInInitializerError is thrown.
     */
    public static final HashMap<String, Class<? extends Object>> makeLaunchTable(
	    String constFieldName,
	    Class[] classes) {

	HashMap<String, Class<? extends Object>> ret
		= new HashMap<String, Class<? extends Object>>();

	for (@SuppressWarnings("unchecked")
	Class<? extends Object> c : classes) {
	    String triggerTypeName;
	    try {
		Field typeNameField = c.getField(constFieldName);
		// get(null) reads a static field; if the field is missing, not static, or inaccessible,
		// the exception is caught below.
		triggerTypeName = (String) typeNameField.get(null);
	    } catch (Exception e) {
                String errorMsg = String.format("Could not read %s constant for implementation class %s",
                        constFieldName,
                        c.getName());
                System.err.printf("Warning: %s\n", errorMsg);
		throw new ExceptionInInitializerError(errorMsg);
	    }
	    if (ret.containsKey(triggerTypeName)) {
                String errorMsg = String.format("%s constants in classes %s and %s both have the same value",
                        constFieldName,
                        c.getName(), ret.get(triggerTypeName).getName());
                System.err.printf("Warning: %s\n", errorMsg);
		throw new ExceptionInInitializerError(errorMsg);
	    }
	    ret.put(triggerTypeName, c);
	}
	
	return ret;
    }

    @Override
    public String toString() {
	return String.format("'%s' of type '%s'", id, typeName);
    }

    /**
     * Resolves a shorthand such as "jaql" to JaqlJob's class name and loads that class; any other
     * string is loaded as a fully qualified class name.
     */
    private static Class<? extends JobInstance> getFactoryForJobType(
	    String jobTypeStr) throws UnsupportedJobTypeException {

	// First, do the short-hand lookup if needed.
	for (String[] pair : JOB_CLASS_SHORTHAND) {
	    // The loop does not stop at a match; later pairs compare against the replaced class name,
	    // which matches no shorthand.
	    if (pair[0].equals(jobTypeStr)) {
		jobTypeStr = pair[1];
	    }
	}
	
	try {
	    // A class that cannot be found becomes UnsupportedJobTypeException, carrying the resolved
	    // name rather than the shorthand.
	    return (Class<? extends JobInstance>) Class.forName(jobTypeStr);
	} catch (ClassNotFoundException e) {
	    throw new UnsupportedJobTypeException(jobTypeStr);
	}
    }

    /**
     * Writes only the id, type, directory names and variables, under keys such as "name" that
     * differ from the input field names; trigger, versioned stores, restart limit and policy are
     * left out.
     */
    public JsonValue toJson() {
	HashMap<String, JsonValue> variables = new HashMap<String, JsonValue>();
	variables.put("name", new JsonString(id));
	variables.put("type", new JsonString(typeName));
	variables.put("inputDirs", JSONUtils.setToArray(inputDirNames));
	variables.put("outputDirs", JSONUtils.setToArray(outputDirNames));
	variables.put("variables", JSONUtils.mapToRecord(vars));
	return JSONUtils.mapToRecord(variables);
    }

}
