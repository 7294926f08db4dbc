package com.ibm.metatracker.trigger;

import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonBool;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.ErrorParsingJobDescException;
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
 * Runs the job once, optionally not before a start time. A job with input directories is only
 * accepted when "allow_inputs" is given.
 */
public class OneTimeTrigger extends Trigger {

	public static final String TYPE_NAME = "once";

	
	private static final JsonString ALLOW_INPUTS_PARAM = new JsonString("allow_inputs");
	
	/**
	 * The name of the JSON parameter for the start time.
	 */
	public static final JsonString START_TIME_PARAM = new JsonString("start_time");
	
	public static final String START_NOW_VALUE = "now";
	
	
	/**
	 * Keep track of whether the job has been triggered or not
	 */
	private boolean hasRun = false;
	
	
	/**
	 * Make the job not start until at least this time.
	 * A value of zero means no time restriction should be applied.
	 */
	private long startTime = 0L; // this is in milliseconds (like Date)
	
	
	/**
	 * @see Trigger
	 */
	public OneTimeTrigger(Job job, BufferedJsonRecord params) 
	throws MetaTrackerException 
	{
		super(job, params);
		
		// Only the presence of "allow_inputs" is checked, not its value, so even false permits
		// inputs.
		if(job.getInputDirNames().size() > 0 && null == params.get(ALLOW_INPUTS_PARAM) ) {
			throw new ErrorParsingJobDescException(String.format("Job '%s' has a one-time trigger, but it also has input directories.", job.getId()));
		}
		
		if(null != params.get(START_TIME_PARAM)) {
			JsonString startTimeJStr = (JsonString) params.get(START_TIME_PARAM);
			String startTimeStr = startTimeJStr.toString();
			
			
			// "now" maps to 0, which means no time restriction and makes this trigger not
			// time-triggered.
			if(START_NOW_VALUE.equalsIgnoreCase(startTimeStr)) {
				this.startTime = 0;
			} else {
				try {
					if(startTimeStr.startsWith("+")) {
						Date startDate = new Date(); // defaults to NOW
						long time = startDate.getTime();
						// "+N" is N seconds after construction; "+60" at T ms gives T + 60000. A
						// malformed number throws NumberFormatException, which is not caught by
						// the ParseException handler below.
						this.startTime = time + Long.valueOf( startTimeStr.substring(1)) * 1000; // relative time is given in seconds, not milliseconds
					} else {
						Date startDate = MetaTrackerConstants.DATE_FORMAT.parse(startTimeStr);
						this.startTime = startDate.getTime();
					}
				} catch (ParseException e) {
					throw new RuntimeException(String.format("Couldn't parse date string '%s' given for %s parameter", startTimeStr, START_TIME_PARAM));
				}
			}
		}
	}
	
	
	@Override
	public boolean isTimeTriggered() {
		return (this.startTime > 0);
	}
	
	

	@Override
	protected boolean runnableImpl(StateManager stateMgr) {
		if(this.hasRun) return false;
		
		
		// A one-time job may have permanent inputs, in which case it should NOT run until
		// there is something in its dynamic ("regular") inputs.
		if(null != dirQueues && false == dirQueues.isEmpty() && false == this.inputQueuesHaveData() ) {
			return false;
		}
		
		
		if( 0 == this.startTime ) return true;
		
		Date now = new Date();
		long timeNow = now.getTime();
		// Strictly after the start time; at exactly startTime the job is not yet runnable.
		return this.startTime < timeNow;
	}


	@Override
	public boolean completeImpl() {
		// My job is done when my one-time job has completed.
		return this.hasRun;
	}

	@Override
	protected JobInstance instantiateJobImpl(DirMetaData workingDir,
			HashMap<String, DirMetaData> outputDirs, StateManager stateMgr)
			throws MetaTrackerException 
	{
		// Set before instantiating, so a failing instantiate still counts as the one run.
		this.hasRun = true;
		
		HashMap<String, JsonValue> addlVars = null;
		// Dynamic queues are not consumed here. The timestamp passed is the start time, or 0 when
		// none was set.
		return job.instantiate(workingDir, this.permanentInputDirs, outputDirs, this.collectVersionInfo(), addlVars, this.startTime);
	}

	

	@Override
	protected JsonValue getExtendedState() {
		// State is a bare boolean, not a record.
		JsonBool ret = JsonBool.make(this.hasRun);
		return ret;
	}


	@Override
	protected void restoreExtendedState(JsonValue extendedState)
	throws MetaTrackerException 
	{
		this.hasRun = JSONUtils.valToBool(extendedState, "hasRun");
	}

	
}
