package com.ibm.metatracker.trigger;

import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonLong;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.job.JobInstance;
import com.ibm.metatracker.main.MetaTrackerConstants;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.statemgr.StateManager;
import com.ibm.metatracker.util.JSONUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

/**
 * Fires at startTime + k * interval, where k is the number of runs already done. An optional
 * iteration limit ends it.
 */
public class PeriodicTrigger extends Trigger {

	
	public static final String TYPE_NAME = "periodic";

	
	/**
	 * The name of the JSON parameter for the start time.
	 */
	public static final JsonString START_TIME_PARAM = new JsonString("start_time");
	
	
	/**
	 * The name of the JSON parameter for the interval in seconds.
	 */
	public static final JsonString INTERVAL_SEC_PARAM = new JsonString("interval_sec");
	
	
	/**
	 * The name of the JSON parameter for the number of iterations.
	 */
	public static final JsonString NUM_ITERATIONS_PARAM = new JsonString("num_iterations");
	
	
	/**
	 * Names of the extra variables handed to each run.
	 */
	public static final String TRIGGERED_TIME_VAR_NAME = "triggered_time";
	
	public static final String PREV_TRIGGERED_TIME_VAR_NAME = "prev_triggered_time";
	
	public static final String ITERATION_NUMBER_VAR_NAME = "trigger_count";
	

	public static final String START_NOW_VALUE = "now";
	
	public static final String INFINITE_ITERATIONS_VALUE = "infinity";
	
	
	public static final int INFINITE_NUM_ITERATIONS = -1;
	
	
	/**
	 * Make the job not start until AFTER this time.
	 * A null value means to start when the job graph starts.
	 * The timezone is implicitly that of the system where the job is running.
	 */
	private Date startTime;
	
	
	/**
	 * Parsed with Integer.parseInt, so it is limited to the int range; 0 puts every trigger at the
	 * start time.
	 */
	private long intervalSec;
	
	
	/**
	 * INFINITE_NUM_ITERATIONS (-1) for no limit.
	 */
	private int numIterations;
	
	
	/**
	 * Keep track of how many times this trigger has resulted in the job running.  
	 * When this value is >= {@link #numIterations}, the job is done running.
	 */
	private int numIterationsDone = 0;
	
	
	public PeriodicTrigger(Job job, BufferedJsonRecord params) 
	throws MetaTrackerException 
	{
		super(job, params);
		
		
		JsonString startTimeJStr = (JsonString) params.get(START_TIME_PARAM);
		// start_time is required; there is no default.
		if(null == startTimeJStr) {
			throw new RuntimeException(String.format("%s parameter not set", START_TIME_PARAM));
		}
		String startTimeStr = startTimeJStr.toString();
		
		
		if(START_NOW_VALUE.equalsIgnoreCase(startTimeStr)) {
			// start time to be figured from the actual start time
			this.startTime = null;
		} else {
			try {
				if(startTimeStr.startsWith("+")) {
					// "+30" means 30 seconds after this trigger is constructed, not after the job
					// graph starts.
					startTime = new Date(); // defaults to NOW
					long time = startTime.getTime();
					long realStartTime = time + Long.valueOf( startTimeStr.substring(1)) * 1000; // relative time is given in seconds, not milliseconds
					startTime.setTime(realStartTime);
				} else {
					startTime = MetaTrackerConstants.DATE_FORMAT.parse(startTimeStr);
				}
			} catch (ParseException e) {
				throw new RuntimeException(String.format("Couldn't parse date string '%s' given for %s parameter", startTimeStr, START_TIME_PARAM));
			}
		}
		
		
		JsonValue intervalVal = params.get(INTERVAL_SEC_PARAM);
		if(null == intervalVal) {
			throw new RuntimeException(String.format("%s parameter not set", INTERVAL_SEC_PARAM));
		}
		String intervalStr = intervalVal.toString();
		this.intervalSec = Integer.parseInt(intervalStr);
		
		
		String numInvocationsStr = JSONUtils.getStrVal(params, NUM_ITERATIONS_PARAM);
		if(INFINITE_ITERATIONS_VALUE.equalsIgnoreCase(numInvocationsStr)) {
			this.numIterations = PeriodicTrigger.INFINITE_NUM_ITERATIONS;
		} else {
			try {
				this.numIterations = Integer.parseInt(numInvocationsStr);
			} catch(NumberFormatException e) {
				throw new MetaTrackerException("Value of '%s' parameter must be an integer or '%s' (params are '%s', value of '%s' is '%s'/'%s')",
						NUM_ITERATIONS_PARAM, 
						PeriodicTrigger.INFINITE_NUM_ITERATIONS,
						params.toString(),
						NUM_ITERATIONS_PARAM,
						JSONUtils.getStrVal(params, NUM_ITERATIONS_PARAM),
						numInvocationsStr
						);
			}
		}
		
		
	}

	
	/**
	 * With an iteration limit, this is complete once that many runs are done; an unlimited trigger
	 * never completes.
	 */
	@Override
	public boolean completeImpl() {
		if(PeriodicTrigger.INFINITE_NUM_ITERATIONS == this.numIterations) return false;
		
		return (this.numIterationsDone >= this.numIterations);
	}

	
	
	@Override
	public boolean isTimeTriggered() {
		return true;
	}




	@Override
	protected JobInstance instantiateJobImpl(DirMetaData workingDir,
											 HashMap<String, DirMetaData> outputDirs,
											 StateManager stateMgr) 
	throws MetaTrackerException 
	{
		
		Date nextTriggerTime = this.getNextTriggerTime();
		String triggerTimeStr = MetaTrackerConstants.DATE_FORMAT.format(nextTriggerTime);
		
		Date prevTriggerTime = this.getPrevTriggerTime();
		
		
		// The timestamp given to the run is the scheduled slot, not the actual wall-clock time.
		long nextTriggerTimestamp = nextTriggerTime.getTime();
		
		HashMap<String, JsonValue> addlVars = new HashMap<String,JsonValue>();
		addlVars.put(TRIGGERED_TIME_VAR_NAME, new JsonString(triggerTimeStr));
		// Zero-based and passed as a string: the first run gets "0".
		addlVars.put(ITERATION_NUMBER_VAR_NAME, new JsonString(Integer.toString(numIterationsDone)));
		if(null != prevTriggerTime) {
			
			if(prevTriggerTime.after(this.getNextTriggerTime())) {
				throw new RuntimeException(String.format("prevTriggerTime (%s) is AFTER next trigger time (%s)", prevTriggerTime, this.getNextTriggerTime()));
			}
			
			String prevTriggerTimeStr = MetaTrackerConstants.DATE_FORMAT.format(prevTriggerTime);
			addlVars.put(PREV_TRIGGERED_TIME_VAR_NAME, new JsonString(prevTriggerTimeStr));
		}

		
		
		// Incremented only after both trigger times are read, so they describe this run's slot k
		// and the slot k - 1 before it.
		numIterationsDone++;

		
		if(PeriodicTrigger.INFINITE_NUM_ITERATIONS != this.numIterations) {
			// Only reachable if instantiation happens while runnableImpl would return false.
			if(numIterationsDone > this.numIterations) {
				throw new RuntimeException("Periodic trigger was triggered too many times");
			}
		}
		
		JobInstance ret = job.instantiate(workingDir, 
										  this.permanentInputDirs,
										  outputDirs, 
										  this.collectVersionInfo(), 
										  addlVars,
										  nextTriggerTimestamp);
		
		
		return ret;
	}



	@Override
	protected boolean runnableImpl(StateManager stateMgr) {
		
		if(this.numIterations != PeriodicTrigger.INFINITE_NUM_ITERATIONS) {
			if(this.numIterationsDone >= this.numIterations) {
				// Then just stop the job from running, since it is
				// done running for the specified number of times
				return false;
			}
		}
		
		
		// A periodic job may have dynamic dirs in addition to its periodic trigger,
		// in which case it should NOT run until there is at least one version in
		// each of its dynamic dirs.
		if(null != dirQueues && false == dirQueues.isEmpty() && false == this.inputQueuesHaveData() ) {
			return false;
		}
		
		Date now = new Date();
		// Slots are not skipped: after downtime, every past slot stays runnable and is run one at
		// a time, each with its own scheduled time.
		return now.after( this.getNextTriggerTime() );
	}

	private Date getNextTriggerTime() {
		
		// A "now" start is fixed lazily to the job graph's start timestamp, and that value is kept
		// for later calls.
		if(null == this.startTime) {
			long timestamp = job.getJobGraph().getStartTimestamp();
			this.startTime = new Date(timestamp);
		}
		
		long startMs = this.startTime.getTime();
		// 1000L forces long arithmetic. Start 1,000,000 ms, interval 60, 3 done gives 1,000,000 +
		// 180,000 = 1,180,000.
		long nextTriggerMs = startMs + (1000L * intervalSec * numIterationsDone);
		return new Date(nextTriggerMs);
	}
	
	
	private Date getPrevTriggerTime() {
		
		if(null == this.startTime) {
			long timestamp = job.getJobGraph().getStartTimestamp();
			this.startTime = new Date(timestamp);
		}
		
		
		// There is no previous slot before the first run.
		if(this.numIterationsDone < 1) return null;
		
		long startMs = this.startTime.getTime();
		long prevTriggerMs = startMs + (1000L * intervalSec * (numIterationsDone-1));
		
		Date ret = new Date(prevTriggerMs);
		return ret;
	}




	@Override
	protected JsonValue getExtendedState() {
		// Only the counter is saved; start time and interval come from the parameters again.
		return new JsonLong(this.numIterationsDone);
	}




	@Override
	protected void restoreExtendedState(JsonValue extendedState) throws MetaTrackerException {
		this.numIterationsDone = (int) JSONUtils.valToLong(extendedState, "numIterationsDone");
	}

	
}
