package com.ibm.metatracker.job;

import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonLong;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.ErrorCreatingJobInstanceException;
import com.ibm.metatracker.exception.InputDirNotSetException;
import com.ibm.metatracker.exception.InternalErrorException;
import com.ibm.metatracker.exception.InvalidFilePathException;
import com.ibm.metatracker.exception.JSONException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.exception.OutputDirNotSetException;
import com.ibm.metatracker.exception.VariableCantBeParsedException;
import com.ibm.metatracker.exception.VariableNotSetException;
import com.ibm.metatracker.exception.VersionNotSetException;
import com.ibm.metatracker.main.JobGraph;
import com.ibm.metatracker.main.MetaTrackerConstants;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.statemgr.Lock;
import com.ibm.metatracker.statemgr.LockState;
import com.ibm.metatracker.statemgr.LockType;
import com.ibm.metatracker.statemgr.VersionMetaData;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.LoggerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RawLocalFileSystem;

/**
 * <p>Records information about a concrete run of a job.  Internally,
 * this information is used for, among other things, tracking the state
 * that a job is in and setting all parameters necessary for the run of
 * the job, such as locking (and setting) version parameters and locking
 * the relevant directories.  Externally, this information is used to set
 * variables that are accessible to the job during its run.  This includes
 * data directories that are available to the job, log directories, and
 * other such information.</p>
 * <p>Instances of this class are created using the static factory method
 * <code>makeInstance(JsonRecord, Job, HashMap, HashMap)</code>.</p>
 * 
 */
public abstract class JobInstance implements Cloneable {
	public static final JsonString JSON_WORKING_DIR_FIELD = 
		new JsonString("working_dir");
	public static final JsonString JSON_INPUT_DIRS_FIELD = 
		new JsonString("input_dirs");
	public static final JsonString JSON_OUTPUT_DIRS_FIELD = 
		new JsonString("output_dirs");
	public static final JsonString JSON_STORE_VERSIONS_FIELD = 
		new JsonString("versioned_stores");
	public static final JsonString JSON_VARIABLES_FIELD = 
		new JsonString("variables");
	public static final JsonString JSON_TIMESTAMP_FIELD =
		new JsonString("start_time");
	public static final JsonString JSON_LOCKS_FIELD =
		new JsonString("locks");
	
	/** Indicates that this job instance has no valid ID number yet. */
	private static final int NOT_AN_ID = -1;
	
	/** The original JSON that was used to generate this job instance. */
	private JsonRecord origJSON;
	
	/**
	 * Time (in millis since the epoch) when this instance was created.
	 * Used as the timestamp of the locks held by this instance.
	 */
	private long startTimestamp;
	
	/** The job of which this is an instance. */
	private Job job;
	
	/** An ID that uniquely identifies this instance. */
	private int id = NOT_AN_ID;

	/** 
	 * Any variables whose values were specified in the configuration file,
	 * as a map from variable name to JSON value.
	 */
	private Map<String, JsonValue> vars = new HashMap<String, JsonValue>();
	
	/** The working directory of the job. */
	private DirMetaData workingDir = null;
	
	/** 
	 * The input directories to the job. 
	 * A map from the name of the input directory to its meta-data. 
	 */
	private HashMap<String, DirMetaData> inputDirs = null;
	
	/** 
	 * The complete set of output directories to the job. 
	 * A map from the name of an output directory to its meta-data. 
	 */
	private HashMap<String, DirMetaData> outputDirs = null;
	
	/** 
	 * The versions of all of the input stores used by the job. 
	 * A map from store name to the version meta-data for that store.
	 */
	private Map<String, VersionMetaData> storeVersions = null;
	
	/** Locks that this job has on resources, indexed by resource name. */
	private HashMap<String, Lock> locks = new HashMap<String, Lock>();
	
	/** A job-specific logger. */
	private Log log = null;
	
	/** The current status of the job instance. */
	private JobStatus status = null;
	
	/** 
	 * String form of the last status the job instance 
	 * was in.  Only used for printing status updates. 
	 */
	private String statusStr = "";
	
	/** Number of times the job instance has been restarted. */
	private int numRestarts = 0;
	
	/** 
	 * (output dir name) -> (metadata key name) -> (metadata field) 
	 * mappings for property maps that the job asked to be added to
	 * output directories.
	 */
	private HashMap<String, HashMap<String, JsonValue>> metadataToAdd = 
		new HashMap<String, HashMap<String, JsonValue>>();
	
	/**
	 * Creates a new job instance in the NOT_STARTED state.
	 */
	protected JobInstance() {
		status = new JobStatus(JobState.NOT_STARTED);
	}
	
	/**
	 * Returns a clone of this job instance that is in the NOT_STARTED state,
	 * with its restart count incremented.
	 * @return			the restarted clone
	 * @throws MetaTrackerException
	 */
	public JobInstance restart() throws MetaTrackerException {
		JobInstance ret = null;
		try {
			// Unless a subclass overrides clone(), Object.clone() copies fields as they are. The
			// clone therefore shares the maps, locks, log and ID of this instance; only the status
			// and restart count are changed below.
			ret = (JobInstance) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(
					String.format("Job type %s does not support Cloneable API",
							      getClass()));
		}
		ret.status = new JobStatus(JobState.NOT_STARTED);
		// Only restart() counts a restart; restartPaused() keeps the count unchanged.
		ret.numRestarts++;
		return ret;
	}
	
	/**
	 * Returns a clone of this job instance that is in the PAUSED state.
	 */
	public JobInstance restartPaused() throws MetaTrackerException {
		JobInstance ret = null;
		try {
			ret = (JobInstance) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(
					String.format("Job type %s does not support Cloneable API",
							      getClass()));
		}
		ret.status = new JobStatus(JobState.PAUSED);
		return ret;
	}
	
	/**
	 * Moves the job instance from the PAUSED state to the NOT_STARTED state.
	 */
	public void resume() {
		// Only a PAUSED instance, such as one made by restartPaused(), may be resumed. Any other
		// state is treated as a programming error.
		if (false == JobState.PAUSED.equals(status.getState())) {
			throw new MTRuntimeException("Attempted to resume a job instance "
					+ "that was not in the PAUSED state");
		}
		status = new JobStatus(JobState.NOT_STARTED);
	}
	
	/**
	 * Returns (output dir name) -> (metadata key name) -> (metadata field)
	 * mappings for property maps that the job asked to be added to
	 * output directories.
	 */
	public HashMap<String, HashMap<String, JsonValue>> getMetadataToAdd() {
		return metadataToAdd;
	}
	
	/**
	 * Returns a string representation of this job instance.
	 */
	@Override
	public String toString() {
		String idStr = null;
		String graphID = null;
		String jobID = null;
		
		if (NOT_AN_ID == id) {
			idStr = "ID not yet set";
		} else {
			idStr = String.format("ID %d", id);
		}
		
		if (null == job) {
			graphID = "<no job, so no graph>";
		} else if (null == job.getJobGraph()) {
			graphID = "<no graph>";
		} else {
			graphID = job.getJobGraph().getID();
		}
		
		if (null == job) {
			jobID = "<no job>";
		} else {
			jobID = job.getId();
		}
		
		return String.format("%s->%s (%s)", graphID, jobID, idStr);
	}
	
	/** 
	 * <p>Sets the id of the job instance, and creates the log for it if
	 * no log has been set yet.</p>
	 * @param id 			the unique number assigned to this job instance
	 */
	public void setId(int id) {
		this.id = id;
		// The log is created only on the first call, so a later ID change keeps the first log. The
		// job and its graph must be set beforehand, since the log name is built from them.
		if (null == log) {
			JobGraph graph = job.getJobGraph();
			log = LoggerUtils.getMTJobInstanceLogger(graph.getName(),
					 graph.getID(), job.getId(), id,
					 graph.getLogDir());
		}
	}
	
	/**
	 * Returns the ID of this JobInstance.
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Returns the log for this job.  Will throw an error if the log
	 * has not been setup correctly, because this is a programmer error.
	 */
	public Log getLog() {
		if (null == log) {
			throw new NullPointerException("Request for log, but it has " +
					"not been initialized in this environment.");
		}
		return log;
	}
	
	/**
	 * Create a default log for use during testing.  Fails if a log has
	 * already been set.
	 */
	public void setDefaultLogForTests() {
		if (null != log) {
			throw new RuntimeException("setDefaultLogForTests(): " +
					"log was not null");
		}
		log = LoggerUtils.getMTDefaultTestLogger(getClass());
	}
	
	/**
	 * Returns the job of which this is an instance.
	 */
	public Job getJob() {
		return job;
	}
	
	/**
	 * Returns the number of times the job has been restarted.
	 * @return			the number of times the job has been restarted
	 */
	public int getNumRestarts() {
		return(numRestarts);
	}
	
	/**
	 * Sets the number of times the job has been restarted.
	 * @param numRestarts	the number of times the job has been restarted
	 */
	public void setNumRestarts(int numRestarts) {
		this.numRestarts = numRestarts;
	}
	
	/** Returns the paths of the log files in the working directory. */
	public Path[] getLogPaths() {
		Path[] result = null;
		
		try {
			FileStatus[] logs = FSUtils.listStatus(workingDir.getDir(), 
										  new PathFilter() {
			public boolean accept(Path path) {
				String name = path.getName();
				// Skips hidden names, then accepts "log" in any case, "*.log", or "*log.json".
				// Those suffix checks are case-sensitive: "run.log" and "mylog.json" match,
				// ".run.log" and "RUN.LOG" do not.
				boolean result = false == name.startsWith(".")
				&& (true == name.equalsIgnoreCase("log")
						|| true == name.endsWith(".log")
						|| true == name.endsWith("log.json"));			
				return(result);
			}
			});
			
			// A null listing stays null, not an empty array, so callers must handle both.
			if (logs == null) {
				result = null;
			} else {
				result = new Path[logs.length];
				for (int i=0; i<logs.length; i++) {
					result[i] = logs[i].getPath();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(String.format("Error finding Paths " +
					"to log files for %s; should never happen", job.getId()), 
					e);
		}
		
		return(result);
	}
	
	/** Accessor for vars. */
	public void setVars(Map<String, JsonValue> vars) {
		this.vars = vars;
	}
	
	/** Accessor for vars. */
	protected Map<String, JsonValue> getVars() {
		return vars;
	}
	
	public final boolean haveVariable(String key) {
		return vars.containsKey(key);
	}
	
	public Collection<String> getAvailVarNames() {
		return(getVars().keySet());
	}
	/** 
	 * Gets the value of a variable that was given in the config file. 
	 * @return                     the JsonValue that is a value of this 
	 *                             variable
	 * @throws VariableNotSetException	if the variable is not set
	 */
	public final JsonValue getVariable(String key) 
		throws VariableNotSetException {
		
		if (false == vars.containsKey(key)) {
			throw new VariableNotSetException(key);
		}
		
		return(vars.get(key));
	}
	
	public final boolean isVariableSet(String key) {
		return(vars.containsKey(key));
	}

	/** 
	 * Returns the value of the array variable, if it was set. 
	 * @return                     the array that is set to this variable
         * @throws                     MetaTrackerException
	 */
	public final JsonArray getArrayVariable(String key)
		throws MetaTrackerException {

		JsonValue jval = getVariable(key);
		if (false == jval instanceof JsonArray) {
			throw new VariableCantBeParsedException(this, key, jval);
		}
		return((JsonArray) jval);
	}

	/** Returns the value of a string variable, if it was set. */
	public final String getStrVariable(String key)
		throws MetaTrackerException {

		JsonValue jval = getVariable(key);
		if (false == jval instanceof JsonString) {
			throw new VariableCantBeParsedException(this, key, jval);
		}
		return(jval.toString());
	}

	/** Returns the value of a file variable, if it was set. */
	public final File getFileVariable(String key)
		throws MetaTrackerException {
		
		String strVal = getStrVariable(key);
		try {
			File f = new File(strVal);
			// A relative path is resolved against the process working directory, and "." and ".."
			// are removed; for example "/a/./b/../c" becomes "/a/c".
			return(f.getCanonicalFile());
		} catch (IOException e) {
			throw new InvalidFilePathException(strVal);
		}
	}
	
	/** Returns the value of a date variable, if it was set. */
	public final Date getDateVariable(String key) 
		throws MetaTrackerException {
		String dateStr = getStrVariable(key);
		try {
			return(MetaTrackerConstants.DATE_FORMAT.parse(dateStr));
		} catch (ParseException e) {
			throw new InternalErrorException(e,
				"Couldn't parse date string '%s'", dateStr);
		}
	}
	
	/** Returns the value of a boolean variable, if it was set. */
	public final boolean getBooleanVariable(String key) 
		throws MetaTrackerException {
		String boolStr = getStrVariable(key);
		// Boolean.valueOf() gives true only for "true" in any case; "yes", "1" or any other text
		// gives false.
		return(Boolean.valueOf(boolStr));
	}
	
	/** Returns the value of a long variable, if it was set. */
	public final long getLongVariable(String key)
		throws MetaTrackerException {
		JsonValue jval = getVariable(key);
		// Accepts either a JSON number or a decimal string, such as "42". A string like "4.2" or
		// "x" is reported as a variable that can't be parsed.
		if (jval instanceof JsonString) {
			try {
				return(Long.valueOf(jval.toString()));
			} catch (Throwable t) {
				throw new VariableCantBeParsedException(this, key, jval);
			}
		} else if (jval instanceof JsonLong) {
			return(((JsonLong) jval).get());
		} else {
			throw new VariableCantBeParsedException(this, key, jval);
		}
	}
	
	/** Returns the value of a String array variable, if it was set. */
	public final ArrayList<String> getStrArrayVariable(String key)
		throws MetaTrackerException {

		JsonValue jval = getVariable(key);
		if (false == jval instanceof JsonArray) {
			throw new VariableCantBeParsedException(key);
		}
		JsonArray array = (JsonArray) jval;
		
		ArrayList<String> ret = new ArrayList<String>();
		// An empty array gives an empty list. Every element must be a string, or the whole
		// variable is rejected.
		for (int i = 0; i < array.count(); i++) {
			JsonValue v;
			try {
				v = array.get(i);
			} catch (Exception e) {
				throw new VariableCantBeParsedException(key);
			}
			if (false == v instanceof JsonString) {
				throw new VariableCantBeParsedException(key);
			}
			ret.add(v.toString());
		}
		
		return(ret);
	}
	
	public final ArrayList<String> getPathArrayVariable(
						String key, String rootVar) 
		throws MetaTrackerException {
		
		ArrayList<String> relPaths = getStrArrayVariable(key);
		
		String root = null;
		if (null != rootVar) {
			// A null or unset root variable leaves the paths relative to the process working
			// directory. A root that is set but is not a string fails in getStrVariable().
			if (vars.containsKey(rootVar)) {
				root = getStrVariable(rootVar);
			}
		}
		
		ArrayList<String> ret = new ArrayList<String>();
		for (String relPath : relPaths) {
			File f = null;
			if (null != root) {
				// For example, root "/data" and "x/../y" give "/data/y".
				f = new File(root, relPath);
			} else {
				f = new File(relPath);
			}
			
			try {
				ret.add(f.getCanonicalPath());
			} catch (IOException e) {
				throw new InvalidFilePathException(relPath);
			}
		}
		
		return(ret);
	}

	/** Sets the current working directory. */
	public final void setWorkingDir(DirMetaData workingDir) {
		this.workingDir = workingDir;
	}

	/** 
	 * Returns the current working directory. 
	 * This wraps the call to getDir() in the working directory's meta-data. 
	 */
	public final Path getWorkingDir() {
		return(workingDir.getDir());
	}

	public final DirMetaData getWorkingDirMeta() {
		return(workingDir);
	}
	
	/** Returns input directories. */
	public HashMap<String, DirMetaData> getInputDirs() {
		return(inputDirs);
	}

	/** 
	 * <p>Returns a single input directory. </p>
	 * @param dirName	the name of the input directory
	 * @return			a pathname pointing to the input directory dirName
	 * @throws InputDirNotSetException	if there is no such input directory
	 */
	public final Path getInputDir(String dirName)
		throws InputDirNotSetException {
		
		if (false == inputDirs.containsKey(dirName)) {
			throw new InputDirNotSetException(dirName, this);
		}
		
		return(inputDirs.get(dirName).getDir());
	}
	
	public final DirMetaData getInputDirMeta(String dirName)
		throws InputDirNotSetException {
		
		if (false == inputDirs.containsKey(dirName)) {
			throw new InputDirNotSetException(dirName, this);
		}
		
		return(inputDirs.get(dirName));
	}
	
	public final JsonValue getInputDirMeta(String dirName, String key)
		throws InputDirNotSetException {
		
		if (false == inputDirs.containsKey(dirName)) {
			throw new InputDirNotSetException(dirName, this);
		}
		
		return(inputDirs.get(dirName).get(key));
	}	

	/** Returns output directories. */
	public HashMap<String, DirMetaData> getOutputDirs() {
		return(outputDirs);
	}

	/** 
	 * <p>Returns a single output directory.</p>
	 * @param dirName	the name of the output directory
	 * @return 			a path pointing to the output directory
	 * @throws OutputDirNotSetException	if there is no such output directory
	 */
	public final Path getOutputDir(String dirName)
		throws OutputDirNotSetException {
		
		if (false == outputDirs.containsKey(dirName)) {
			throw new OutputDirNotSetException(dirName);
		}
		
		return(outputDirs.get(dirName).getDir());
	}
	
	public final DirMetaData getOutputDirMeta(String dirName) 
		throws OutputDirNotSetException {
		
		if (false == outputDirs.containsKey(dirName)) {
			throw new OutputDirNotSetException(dirName);
		}
		
		return(outputDirs.get(dirName));
	}
	
	/** 
	 * Returns the URI to the desired version of a store. 
	 */
	public String getVersionURI(String hfsLabel) 
		throws VersionNotSetException {
		// Whether the store is read-only comes from the job definition and decides the form of the
		// URI.
		boolean readOnly = job.getVersionedStoreReadOnly(hfsLabel);
		return(getVersionMeta(hfsLabel).toURI(readOnly));
	}
	
	/** 
	 * Returns the meta-data about a requested version of a store. 
	 * @throws VersionNotSetException 
	 */
	public VersionMetaData getVersionMeta(String name) 
		throws VersionNotSetException {
		if (false == haveVersionMeta(name)) {
			throw new VersionNotSetException(name, this);
		}
		return(storeVersions.get(name));
	}

	/** Returns true if meta-data for the requested version is available. */
	public boolean haveVersionMeta(String name) {
		return(storeVersions.containsKey(name));
	}
	
	/** 
	 * <p>Starts the job. </p>
	 * <p>Basically, this just wraps a child's default implementation of
	 * startImpl() and then controls how we change states.</p>
	 */
	public void start()
		throws MetaTrackerException {
		
		try {
			// RUNNING is set only after startImpl() returns, so a failed start never shows as
			// RUNNING. The state is assigned directly rather than through setStatus(), so this
			// change is not logged. The log must already exist, from setId() or
			// setDefaultLogForTests().
			startImpl();
			status = new JobStatus(JobState.RUNNING);
		} catch (MetaTrackerException e) {
			log.info(String.format("Could not start job instance %s:\n%s", 
								   this, e));
			if (null != e.getCause()) {
				log.info(String.format("Error caused by %s; stack trace follows.",
									   e.getCause()));
				log.info(stackTraceAsString(e));
			}
			
			if (e instanceof VersionNotSetException) {
				throw(new MetaTrackerException(e, 
						"Fatal error starting job instance %s", this));
			} else {
				status = new JobStatus(JobState.FAILED);
			}
		}
	}
	
	/** 
	 * <p>Kills the job. </p>
	 * <p>Basically, this just wraps a child's default implementation of
	 * killImpl() and then controls how we change states.</p>
	 * @throws MetaTrackerException 
	 */
	public void kill()
		throws MetaTrackerException {
		
		killImpl();
		status = new JobStatus(JobState.KILLED);
	}
	
	/** 
	 * <p>Marks a COMPLETE job instance as FAILED. </p>
	 * @throws MetaTrackerException 
	 */
	public synchronized void fail()
		throws MetaTrackerException {
		
		JobStatus prevStatus = getLastStatus();
		// Only a COMPLETE instance can be failed. This lets a finished job be rejected after the
		// fact without touching running ones.
		if (false == prevStatus.getState().equals(JobState.COMPLETE)) {
			//only a COMPLETE instance can be failed
			throw new RuntimeException(
					String.format("Invalid call to fail() when status is %s",
								  prevStatus.getState()));
		}

		status = new JobStatus(JobState.FAILED);
	}
	
	/** 
	 * Returns the current status of the job. 
	 * This calls updateStatusImpl() while RUNNING, and returns the status. 
	 * @throws MetaTrackerException 
	 */
	public synchronized JobStatus getStatus()
		throws MetaTrackerException {
		
		JobStatus prevStatus = getLastStatus();
		// Only RUNNING needs polling. Because this method is synchronized, updateStatusImpl() runs
		// under the instance lock, so the synchronized setStatus() it calls re-enters without
		// blocking.
		switch (prevStatus.getState()) {
		case NOT_STARTED:
		case KILLED:
		case FAILED:
		case PAUSED:
		case COMPLETE:
			//done; we don't need to bother checking anything
			break;
		case RUNNING:
			updateStatusImpl();
			break;
		default:
			throw new RuntimeException(String.format(
					"Don't know how to handle state %s", 
					prevStatus.getState()));
		}
		
		return(status);
	}
	
	/** Returns the JSON that this JobInstance was made from. */
	public JsonRecord toJSON() {
		return(origJSON);
	}
	
	/** 
	 * <p>Returns a JobInstance object that is consistent with this
	 * JSON environment. </p>
	 * <p>This is a static factory method, because we don't want to allow
	 * JobInstances to be constructed without a JsonRecord.</p>
	 * @param json		the JSON that was logged
	 * @param job		the job of which this is an instance
	 * @param idToDir	instances of DirMetaData that have already been 
	 * 				    created, indexed by their IDs.  (Must be passed
	 * 					instead of created here so that the same objects
	 *  				are shared for input and output directories.)
	 * @param idToVersion	ditto, but for versions
	 * @return			the new job instance
	 */
	public static JobInstance makeInstance(JsonRecord json, Job job,
			HashMap<String, DirMetaData> idToDir,
			HashMap<String, VersionMetaData> idToVersion)
	throws MetaTrackerException {
		JobInstance ret = null;
		try {
			// getConstructor() finds only a public no-argument constructor, so every
			// implementation class needs one. Any reflection failure is reported as
			// ErrorCreatingJobInstanceException.
			ret = (JobInstance) job.getImplClass().getConstructor().newInstance();
		} catch (Exception e) {
			throw new ErrorCreatingJobInstanceException(e);
		} 
		// The job must be set first, because setStoreVersions() reads job.getId() for its error
		// message.
		ret.setJob(job);
		// The timestamp must be read before the locks are built, because every Lock below takes it
		// as its timestamp.
		ret.startTimestamp = JSONUtils.getLongVal(json, 
												  JSON_TIMESTAMP_FIELD);
		
		JsonRecord varsRecord = JSONUtils.getRecordVal(json, 
				JSON_VARIABLES_FIELD);
		ret.setVars(JSONUtils.recordToMap(varsRecord));
		
		String workingDirID = JSONUtils.getStrVal(json, 
												  JSON_WORKING_DIR_FIELD);
		if (false == idToDir.containsKey(workingDirID)) {
			throw new MTRuntimeException("Can't find working dir '%s' in map",
										 workingDirID);
		}
		
		ret.setWorkingDir(idToDir.get(workingDirID));
				
		JsonRecord inputDirsRecord = JSONUtils.getRecordVal(json, 
														JSON_INPUT_DIRS_FIELD);
		ret.setInputDirs(jsonToDirs(inputDirsRecord, idToDir));
				
		try {
			JsonRecord outputDirsRecord = JSONUtils.getRecordVal(json,
				JSON_OUTPUT_DIRS_FIELD);
			ret.setOutputDirs(jsonToDirs(outputDirsRecord, idToDir));
		} catch (IOException e) {
			throw new MetaTrackerException(e, "Error setting output dirs");
		}
		
		JsonRecord versionsRecord = JSONUtils.getRecordVal(json,
				JSON_STORE_VERSIONS_FIELD);
		ret.setStoreVersions(jsonToVersions(versionsRecord, idToVersion));
		
		JsonRecord locksRecord = JSONUtils.getRecordVal(json, JSON_LOCKS_FIELD);
		for (JsonString key : locksRecord.asMap().keySet()) {
			String resourceName = key.toString();
			// LockType.valueOf() needs the exact constant name. Any other spelling throws
			// IllegalArgumentException.
			LockType lockType = LockType.valueOf(
									JSONUtils.getStrVal(locksRecord, key));
			Lock lock = new Lock(resourceName, lockType, 
								 ret.startTimestamp, ret);
			// A JSON record should not repeat a key, but a repeated resource is still refused so
			// that one lock can never silently replace another.
			if (ret.locks.containsKey(resourceName)) {
				throw new MTRuntimeException("Two locks on same resource; " +
											 "should never happen");
			}
			ret.locks.put(resourceName, lock);
		}
		
		// Set last, so toJSON() hands back exactly the record this instance was built from.
		ret.setOrigJSON(json);
		return(ret);
	}
	
	/** Returns a JSON record describing the state of the lock instances. */
	public JsonRecord getLockStateJSON() {
		BufferedJsonRecord ret = new BufferedJsonRecord();
		for (Lock lock : locks.values()) {
			JsonString key = new JsonString(lock.getResourceName());
			JsonString value = new JsonString(lock.getState().toString());
			ret.add(key, value);
		}
		return(ret);
	}
	
	/**
	 * Restores the state of the locks on this particular job instance
	 * based on the contents of the given JsonRecord.
	 * 
	 * @param json	the record to restore lock state from
	 * @throws JSONException 
	 */
	public void restoreLockStateFromJSON(JsonRecord json) 
		throws JSONException {
		
		for (JsonString key : json.asMap().keySet()) {
			String resourceName = key.toString();
			LockState state = LockState.valueOf(
					JSONUtils.getStrVal(json, key));
			// Only locks created in makeInstance() can be restored. This method never adds a new
			// lock, and state names must match LockState constants exactly.
			if (false == locks.containsKey(resourceName)) {
				throw new MTRuntimeException("Tried to restore state of " +
						 "nonexistent lock on resource '%s' in job " +
						 "instance '%s'", resourceName, toString());
			}
		
			locks.get(resourceName).setState(state);
		}
	}
	
	/**
	 * Restores the state of the latest versions map for this particular
	 * job instance.
	 * 
	 * @param versionArray		the JsonArray of version objects to
	 * 							set for this job.  Each element is a JSON
	 * 							object that maps version names (the
	 * 							key in the map) to version IDs (the value in
	 * 							the map).
	 * @param idToVersion		a map from version IDs to the version meta-data
	 * 							objects
	 * @throws JSONException
	 */
	public void restoreLatestVersionStateFromJSON(JsonArray versionArray,
								HashMap<String, VersionMetaData> idToVersion)
		throws JSONException {
		for (int i=0; i<versionArray.count(); i++) {
			JsonValue val = null;
			try {
				val = versionArray.get(i);
			} catch (Exception e) {
				throw new MTRuntimeException(e);
			}
			JsonRecord record = JSONUtils.castToRecord(val);
			for (Map.Entry<JsonString, JsonValue> entry : 
									record.asMap().entrySet()) {
				// A version name that appears in more than one element ends with the value of the
				// last element.
				String versionedInputName = entry.getKey().toString();
				String versionID = 
					JSONUtils.castToString(entry.getValue()).toString();
				VersionMetaData versionMeta = idToVersion.get(versionID);
				if (null == versionMeta) {
					throw new MTRuntimeException("No information about " +
							"version ID %s (map is %s)", versionID,
							idToVersion);
				}
				
				// storeVersions must already exist, as it does after makeInstance(). A name that
				// is already present is overwritten, not merged.
				storeVersions.put(versionedInputName, versionMeta);
			}
		}
	}
	
	/** Returns the names of all of the resources that this instance locks. */
	public Collection<String> getResourcesLocked() {
		return(locks.keySet());
	}
	
	/** Returns a particular lock this instance has on a resource. */
	public Lock getLock(String resourceName) {
		if (false == locks.containsKey(resourceName)) {
			throw new MTRuntimeException("JobInstance %s has no locks on " +
										 "resource '%s'", toString(),
										 resourceName);
		}
		return(locks.get(resourceName));
	}

	/** Returns true if all of our locks are LOCKED. */
	public boolean acquiredAllLocks() {
		// An instance with no locks counts as holding all of them. Any state other than LOCKED or
		// PENDING is treated as a broken invariant.
		for (Lock lock : locks.values()) {
			switch(lock.getState()) {
			case LOCKED:
				//good
				break;
			case PENDING:
				//we haven't acquired this lock yet
				return(false);
			default:
				throw new MTRuntimeException("Unexpect lock state '%s'",
					lock.getState());
			}
		}
		return(true);
	}
	
	/**
	 * <p>Updates the key/value pairs that should be recorded a metadata
	 * for an output directory.  This method will throw an exception
	 * if there is no output directory with the given name.</p> 
	 * @param outDirName	the name of the output direcotry
	 * @param key			the key of this pair of values
	 * @param value			the values of this pair of values
	 * @throws MetaTrackerException	if there is no such output directory
	 */
	protected void addDirMetadata(String outDirName, String key, JsonValue value)
		throws MetaTrackerException {
		
		if (false == outputDirs.containsKey(outDirName)) {
			throw(new OutputDirNotSetException(outDirName));
		}
		
		// Creates the per-directory map the first time; a later value for the same key replaces
		// the earlier one.
		if (false == metadataToAdd.containsKey(outDirName)) {
			metadataToAdd.put(outDirName, new HashMap<String, JsonValue>());
		}
		
		HashMap<String, JsonValue> map = metadataToAdd.get(outDirName);
		map.put(key, value);
	}
	
	
	////////////////////////////////////////////////////////
	// Methods for children to implement
	////////////////////////////////////////////////////////
	
	/** 
	 * Method used by child classes to actually determine the current state
	 * of their job.  This is only called by getStatus() when the job is in
	 * the RUNNING state, from within a synchronized method. 
	 * @throws MetaTrackerException 
	 */
	protected abstract void updateStatusImpl() throws MetaTrackerException;

	/** 
	 * Starts the job--implementation specific details 
	 * @throws MetaTrackerException 
	 */
	protected abstract void startImpl() throws MetaTrackerException;

	/** 
	 * Kills the job--implementation specific details 
	 * @throws MetaTrackerException 
	 */
	protected abstract void killImpl() throws MetaTrackerException;
	
	/** 
	 * <p>Checks the input to the job. This should be overriden to do a
	 * basic syntactic check on the arguments passed to the job.</p>
	 * @throws MetaTrackerException	if the inputs are invalid
	 */
	protected void validateInputs()
		throws MetaTrackerException {
		//default implementation is to assume that everything is fine
	}
	
	protected synchronized JobStatus getLastStatus() 
		throws MetaTrackerException {

		return(status);
	}
	
	/** 
	 * <p>Changes the current state of status (must hold synchronization 
	 * lock), logging the change if the status string differs. </p>
	 * <p>Can be overridden by a child, but if it is, it must call this
	 * parent's status setting method.</p>
	 * @param status	 the new status to set
	 */
	protected synchronized void setStatus(JobStatus status) {
		
		// statusStr starts empty, so the first status set is logged. After that, only changes in
		// the string form are logged. The log must already be set.
		String newStatusStr = status.toString();
		if (false == newStatusStr.equals(statusStr)) {
			log.info(String.format("%s:\n   --> status changed to %s",
								   this, newStatusStr));
			statusStr = newStatusStr;
		}
		
		this.status = status;
	}
	
	/**
	 * Returns a stack trace as a string, without trailing line breaks.
	 * 
	 * @param t		the Throwable that was thrown and has a stack trace
	 * @return		that stack trace, as a string
	 */
	protected String stackTraceAsString(Throwable t) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		t.printStackTrace(pw);
		pw.flush();
		String result = baos.toString();
		
		int realLen = 0;
		// Walks back from the end past every trailing '\r' and '\n', so "...at
		// Foo.run(Foo.java:10)\r\n" loses its last two characters and a caller can append its own
		// line break.
		for (realLen = result.length(); 
			 true == "\r\n".indexOf(result.charAt(realLen-1)) >= 0;
			 realLen--)
			;
		result = result.substring(0, realLen);
		
		return(result);
	}
	
	/**
	 * <p>DirMetaData is used by JobInstances to store pointers to 
	 * input and output directories that they work with.  This method
	 * turns HashMaps of (key -> DirMetaData) into a form that can be stored
	 * in the JSON database.</p> 
	 * @param dirs	the directories, indexed by name
	 * @return		a record mapping each name to its directory ID
	 */
	protected static JsonRecord dirsToJSON(HashMap<String, DirMetaData> dirs) {
		BufferedJsonRecord ret = new BufferedJsonRecord();
		// Stores each directory's ID, not its path; jsonToDirs() turns these IDs back into the
		// same objects through idToDir.
		for (String key : dirs.keySet()) {
			String value = dirs.get(key).getID();
			ret.add(new JsonString(key), new JsonString(value));			
		}
		return(ret);
	}
	
	/**
	 * <p>DirMetaData is used by JobInstances to store pointers to 
	 * input and output directories that they work with.  This method
	 * converts the JSON representation of these objects so that they
	 * are again HashMaps indexed by the same keys that were used before
	 * storage in the database.</p>
	 * <p>Note: an ID that is not in idToDir is treated as a path, and
	 * a permanent directory is made for it.</p>
	 */
	private static HashMap<String, DirMetaData> jsonToDirs(JsonRecord json,
					HashMap<String, DirMetaData> idToDir)
		throws MetaTrackerException {
		
		HashMap<String, DirMetaData> ret = new HashMap<String, DirMetaData>();
		
		for (Map.Entry<JsonString, JsonValue> field : json) {
			String dirName = field.getKey().toString();
			String dirID = field.getValue().toString();
			
			DirMetaData meta = null;
			// An ID missing from idToDir is taken to be a literal path and wrapped as a permanent
			// directory. Output from an earlier run can therefore be named directly by its path.
			if (false == idToDir.containsKey(dirID)) {
				Path permDir = new Path(dirID);
				meta = DirMetaData.makePerm(permDir);
			} else {
				meta = idToDir.get(dirID);
			}
			
			ret.put(dirName, meta);
		}
		
		return(ret);
	}
	
	/**
	 * <p>Turns a JSON record of names and version IDs to a HashMap from version
	 * names to the VersionMetaData for the versions that were identified by
	 * those IDs.</p> 
	 * @param 	json			the JSON that was previously created
	 * @param	idToVersion		a table from version IDs to objects in the DB
	 * @return					a map from version names to version meta-data
	 */
	private static HashMap<String, VersionMetaData> jsonToVersions(JsonRecord json,
			HashMap<String, VersionMetaData> idToVersion) throws MetaTrackerException {
		HashMap<String, VersionMetaData> ret =
			new HashMap<String, VersionMetaData>();
		
		for (Map.Entry<JsonString, JsonValue> field : json) {
			String versionName = field.getKey().toString();
			String versionID = field.getValue().toString();
			// Unlike directories, an unknown version ID is never guessed at, and fails the whole
			// build.
			if (false == idToVersion.containsKey(versionID)) {
				throw(new MetaTrackerException("No version found for version " +
						"ID '%s' (JSON was '%s', known IDs are %s)",
						versionID, json.toString(), idToVersion.keySet()));
			}
			
			ret.put(versionName, idToVersion.get(versionID));
		}
		
		return(ret);
	}
	
	/**
	 * Sets the job that this is an instance of.
	 * @param job
	 */
	private void setJob(Job job) {
		this.job = job;
	}
	
	/** Sets the input directories for this instance. */
	protected void setInputDirs(HashMap<String, DirMetaData> dirs) {
		// The entries are copied into a new map, so later changes to the caller's map do not show
		// up here. The DirMetaData objects themselves are still shared.
		inputDirs = new HashMap<String, DirMetaData>();
		for (String name : dirs.keySet()) {
			inputDirs.put(name, dirs.get(name));
		}
	}

	/** Sets the output directories for this instance. */
	public void setOutputDirs(HashMap<String, DirMetaData> dirs)
		throws IOException {
		
		// The entries are copied the same way as for input dirs; the DirMetaData objects stay
		// shared with the caller.
		outputDirs = new HashMap<String, DirMetaData>();
		for (String name : dirs.keySet()) {
			outputDirs.put(name, dirs.get(name));
		}
	}
	
	/** Sets the names and IDs of the stores that are used by this instance. */
	protected void setStoreVersions(Map<String, VersionMetaData> versions) {
		// Generic types are erased at run time, so a raw or unchecked map could hold other
		// objects. Each value is checked here so that no cast fails later, far from its cause.
		for (Object obj : versions.values()) {
			if (false == (obj instanceof VersionMetaData)) {
				//This is actually a programmer error, not a user error.
				throw new MTRuntimeException("Instance of job '%s' given " +
						"%s (of type %s) instead of VersionMetaData object",
						job.getId(), obj, obj.getClass().getName());
			}
		}
		// The caller's map is kept, not copied, so restoreLatestVersionStateFromJSON() writes into
		// that same map.
		this.storeVersions = versions;
	}

	/** Sets the details of the JSON object that generated this job. */
	private void setOrigJSON(JsonRecord origJSON) {
		this.origJSON = origJSON;
	}
	
	/**
	 * Returns a RawLocalFileSystem initialized on file:///, which can be
	 * used to perform basic read/write operations on local files.
	 * 
	 * @return		a reference to a RawLocalFileSystem
	 */
	protected static FileSystem hackToGetAHandleOnTheLocalFileSystem() {
		Configuration c = new Configuration();
		
		// Sets the local block size to 32768 bytes (32 KB) in the configuration before it is used
		// to initialize the file system.
		c.setLong("fs.local.block.size", 32768);
		// RawLocalFileSystem reads and writes files directly, without the checksum files that the
		// checksummed LocalFileSystem keeps.
		RawLocalFileSystem fs = new RawLocalFileSystem();
		fs.setConf(c);
		
		try {
			URI fsURI = new URI("file:///");
			fs.initialize(fsURI, c);
		} catch (Exception e) {
			throw new MTRuntimeException(e);
		}
		
		return(fs);
	}
}
