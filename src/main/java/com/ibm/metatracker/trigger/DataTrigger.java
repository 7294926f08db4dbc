package com.ibm.metatracker.trigger;

import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonLong;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.InvalidParamNameException;
import com.ibm.metatracker.exception.JSONException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.job.JobInstance;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.statemgr.StateManager;
import com.ibm.metatracker.statemgr.VersionMetaData;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.JSONUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.hadoop.fs.Path;

/**
 * Trigger-on-data. A job with this trigger runs whenever every one of its dynamic inputs
 * has a directory waiting in its queue, using those directories together with any
 * permanent inputs of the job.
 */
public class DataTrigger extends Trigger {
	
	public static final String TYPE_NAME = "data";
	
	/**
	 * JSON encoding for the "aliases" parameter.
	 */
	public static final JsonString ALIASES_PARAM = new JsonString("aliases");
	
	/**
	 * JSON encoding for when this job should keep running while some of its inputs have no contents in them
	 */
	public static final JsonString DISCARD_EMPTY_DIRS_PARAM = new JsonString("discard_empty_dirs");
	
	/**
	 * JSON encoding for when this job should halt the job graph whenever some of its inputs have no contents in them
	 */
	public static final JsonString STOP_ON_EMPTY_DIRS_PARAM = new JsonString("stop_on_empty_dirs");
	
	/**
	 * JSON encoding for the "num_iterations" parameter.
	 */
	public static final JsonString NUM_ITERATIONS_PARAM = PeriodicTrigger.NUM_ITERATIONS_PARAM;

	/**
	 * Value of the numIterations parameter that signifies "go forever"
	 */
	public static final String INFINITE_ITERATIONS_VALUE = "infinity";
	
	
	/**
	 * Number to use for {@link #numIterations} for the case of an "infinite" job (one that just keeps
	 * running when data arrives).
	 */
	public static final int INFINITE_NUM_ITERATIONS = -1;
	
	
	/**
	 * Number of times this job should be run (-1 for infinite)
	 */
	private int numIterations = DataTrigger.INFINITE_NUM_ITERATIONS;
	
	
	/**
	 * Keep track of how many times this trigger has resulted in the job running.  
	 * When this value is >= {@link #numIterations}, the job is done running.
	 */
	private int numIterationsDone = 0;
	
	
	/**
	 * Set of permanent alternative inputs already copied into a temporary dir
	 */
	private HashSet<String> permAltDirsCopied = new HashSet<String>();
	
	/**
	 * When true, empty directories at the head of each dynamic queue are unpinned and dropped
	 * before runnability is decided. This setting takes precedence over stopOnEmptyDirs.
	 */
	private boolean discardEmptyDirs = false;
	
	/**
	 * When true, and discardEmptyDirs is false, an empty head directory blocks the job and makes
	 * completeImpl report done.
	 */
	private boolean stopOnEmptyDirs = false;
	
	
	/**
	 * @see Trigger
	 */
	public DataTrigger(Job job, BufferedJsonRecord params) 
	throws MetaTrackerException 
	{
		super(job, params);
		
		// Process any parameters of the trigger that were specified in the JSON string
		for(Iterator<Map.Entry<JsonString, JsonValue>> itr = params.iterator(); itr.hasNext() ; )
		{
			Map.Entry<JsonString, JsonValue> entry = itr.next();
			JsonString key = entry.getKey();
			JsonValue value = entry.getValue();
			if(ALIASES_PARAM.equals(key)) {
				// Then the user is making an alias for an input directory
				// so that the job can use some directory in HDFS that isn't an
				// input directory
				JsonArray array = (JsonArray) value;
				// Each entry must be a record with "alias" and "dir" string fields.
				for(JsonValue arrValue: array) {
					if(false == arrValue instanceof JsonRecord) {
						throw new JSONException.WrongType(arrValue, "alias", "Record");
					}
					JsonRecord record = (JsonRecord) arrValue;
					String altName = JSONUtils.getStrVal(record, "alias");
					String dirName = JSONUtils.getStrVal(record, "dir");
					this.makeDirAlias(altName, dirName);
				}
				
			}
			else if(NUM_ITERATIONS_PARAM.equals(key)) {
				// "infinity" in any case means no limit. Any other text must parse as an int, or
				// NumberFormatException propagates. A value of 0 makes the job never runnable.
				String numInvocationsStr = value.toString();
				if(INFINITE_ITERATIONS_VALUE.equalsIgnoreCase(numInvocationsStr)) {
					this.numIterations = INFINITE_NUM_ITERATIONS;
				} else {
					this.numIterations = Integer.parseInt(numInvocationsStr);
				}
			}
			else if(DISCARD_EMPTY_DIRS_PARAM.equals(key)) {
				String emptyDirStr = value.toString();
				// Any text other than "true" (ignoring case) yields false.
				this.discardEmptyDirs = Boolean.parseBoolean(emptyDirStr);
			}
			else if(STOP_ON_EMPTY_DIRS_PARAM.equals(key)) {
				String stopOnEmptyDirStr = value.toString();
				this.stopOnEmptyDirs = Boolean.parseBoolean(stopOnEmptyDirStr);
			}
			else {
				// Unknown keys fail construction rather than being ignored.
				throw new InvalidParamNameException(key.toString(), new String[] {
					ALIASES_PARAM.toString(),
					NUM_ITERATIONS_PARAM.toString()
				});
			}
		}
	}

	
	/**
	 * Runnable only while under the iteration limit and when every dynamic dir queue and version
	 * queue has a head. Discarding empty dirs changes the queues even when false is returned.
	 */
	@Override
	protected boolean runnableImpl(StateManager stateMgr) 
	throws MetaTrackerException 
	{
		
		// With numIterations 3, the job stops being runnable once numIterationsDone reaches 3.
		if(DataTrigger.INFINITE_NUM_ITERATIONS != this.numIterations &&
		   this.numIterationsDone >= this.numIterations) 
		{
			// Then just stop the job from running, since it has run the specified number of times
			return false;
		}
		
		
		// For each dynamic input dir, need to check to see if
		// there are any versions available for it.
		for(LinkedList<DirMetaData> q: dirQueues.values()) {
			if(0 == q.size()) {
				if ( log.isDebugEnabled() ) {
					log.debug(String.format("Data trigger for job '%s' returning 'not runnable' because a directory queue is empty\n", job.getId() ));
				}
				return false;
			}
			
			// Empty heads are unpinned before removal, so no dropped directory stays pinned. The
			// loop stops at the first non-empty head.
			if(this.discardEmptyDirs) {
				do {
					DirMetaData inputDir = q.get(0);
					Path inputDirPath = inputDir.getDir();
					
					try {
						if(false == FSUtils.isEmptyDirectory(inputDirPath)) {
							break;
						} else {
							// Then we should ditch this temporary directory!!
							stateMgr.unpinTempDir(inputDir);
							q.remove(0);
						}
						 
					} catch(Exception e) {
						// Filesystem errors are wrapped so callers only see MetaTrackerException.
						throw new MetaTrackerException(e);
					}
				} while(q.size() > 0);
				
				if(0 == q.size()) {
					if ( log.isInfoEnabled() ){
						log.info(String.format("Data trigger for job '%s' returning 'not runnable' because a directory queue is empty.\n", job.getId()));
					}
					return false;
				}
			}
			
			// The head is checked but not removed, so the job stays blocked and completeImpl
			// reports done.
			if(this.stopOnEmptyDirs && !this.discardEmptyDirs) {
				// An empty directory at the head of any input queue keeps this job from running.
				DirMetaData inputDir = q.get(0);
				Path inputDirPath = inputDir.getDir();
				try {
					if(FSUtils.isEmptyDirectory(inputDirPath)) {
						return false;
					}
				} catch(Exception e) {
					throw new MetaTrackerException(e);
				}
			}
		}
		
		
		// Version queues get no empty-content handling; any empty one blocks the run.
		for(LinkedList<VersionMetaData> q: versionQueues.values()) {
			if(0 == q.size()) {
				return false;
			}
		}
		
		
		
		
		return true;
	}

	
	
	/**
	 * Done when the iteration limit is reached, inputDone() holds, or in stop mode an empty head
	 * directory is found.
	 */
	@Override
	public boolean completeImpl() {
		
		if(DataTrigger.INFINITE_NUM_ITERATIONS != this.numIterations &&
		   this.numIterationsDone >= this.numIterations) 
		{
			// Then just stop the job from running, since it has run the specified number of times
			return true;
		}
		
		if(inputDone()) {
			return true;
		}
		
		if(this.stopOnEmptyDirs && false == this.discardEmptyDirs) {
			// Then check to see if any of this job's inputs is empty...
			// and if any one is empty, then we have to signal the job graph
			// to stop!
			for(String dirName: dirQueues.keySet()) {
				LinkedList<DirMetaData> q = dirQueues.get(dirName);
				// An empty queue does not end the job here; only an existing empty head does.
				if(q.size() > 0) {
					DirMetaData inputDir = q.get(0);
					Path inputDirPath = inputDir.getDir();
					try {
						if(FSUtils.isEmptyDirectory(inputDirPath)) {
							return true;
						}
					} catch(Exception e) {
						log.error("Error reading status of " + inputDirPath, e);
						// The input's file system can't be read, so treat the job as done
						return true;
					}
				}
			}
		}
		
		
		return false;
	}
	
	

	/**
	 * Expects runnableImpl to have just returned true; removeFirst on an empty queue throws
	 * NoSuchElementException.
	 */
	@Override
	protected JobInstance instantiateJobImpl(DirMetaData workingDir, HashMap<String, DirMetaData> outputDirs, 
											 StateManager stateMgr) 
	throws MetaTrackerException 
	{
		// Collect the permanent inputs plus the next directory of each dynamic input
		HashMap<String,DirMetaData> inputDirs = new HashMap<String,DirMetaData>();
		// Permanent inputs go in first, so a dynamic input of the same name replaces one.
		inputDirs.putAll(this.permanentInputDirs);
		
		
		for(String inputName: dirQueues.keySet()) {
			LinkedList<DirMetaData> q = dirQueues.get(inputName);
			if(null == q) {
				throw new MTRuntimeException("No queue for input '%s' of job %s", inputName, job);
			}
			// The head is consumed, so each queued directory goes to one run only.
			DirMetaData dirMeta = q.removeFirst();
			inputDirs.put(inputName, dirMeta);
		}
		
		// Counted before instantiate, so a failing instantiate still uses up an iteration.
		this.numIterationsDone++;
		HashMap<String, JsonValue> addlVars = null;
		Long timestamp = null;
		
		JobInstance ret = job.instantiate(workingDir, inputDirs, outputDirs, collectVersionInfo(), addlVars, timestamp);
		
		return ret;
	}

	

	@Override
	protected JsonValue getExtendedState() {
		BufferedJsonRecord ret = new BufferedJsonRecord();
		// Saved as a long and narrowed back to int in restoreExtendedState; both methods must use
		// the same keys.
		ret.add(new JsonString("numIterationsDone"), new JsonLong(numIterationsDone));
		ret.add(new JsonString("permAltDirsCopied"), JSONUtils.setToArray(this.permAltDirsCopied) );
		return ret;
	}

	

	@Override
	protected void restoreExtendedState(JsonValue extendedState)
	throws JSONException 
	{
		JsonRecord stateRecord = JSONUtils.castToRecord(extendedState);
		this.numIterationsDone = (int) JSONUtils.getLongVal(stateRecord, "numIterationsDone");
		this.permAltDirsCopied = JSONUtils.arrayToSet( JSONUtils.getArrayVal(stateRecord, "permAltDirsCopied") );
	}
	
	
}
