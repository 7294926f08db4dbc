package com.ibm.metatracker.main;

import com.ibm.jaql.json.type.BufferedJsonArray;
import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.job.JobInstance;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 * Represents job graph's status. Includes a job graph state, as well 
 * as an optional collection of info pertaining to the currently running
 * job instances.
 *
 */
public class JobGraphStatus
{
	private JobGraphState state;
	/**
	 * This is the caller's collection, kept without a copy, so later changes to it show up in
	 * toJSON.
	 */
	private Collection<JobInstance> runningJobInfo;
	public JobGraphState getState()
	{
		return state;
	}
	public Collection<JobInstance> getRunningJobInfo()
	{
		return runningJobInfo;
	}
	
	/**
	 * Constructs the JobGraph status
	 * @param state The JobGraph state
	 * @param runningJobInfo the currently running job instances
	 */
	public JobGraphStatus(JobGraphState state, Collection<JobInstance> runningJobInfo)
	{
		this.state = state;
		// Null becomes an empty list, so toJSON always writes an array.
		if (null == runningJobInfo)
			this.runningJobInfo = new ArrayList<JobInstance>();
		else
			this.runningJobInfo = runningJobInfo;
	}
	
	
	/**
	 * Returns the json representation of the job graph status
	 * @return the json representation
	 */
	public JsonValue toJSON()
	{
		BufferedJsonRecord ret = new BufferedJsonRecord();
		// state must be non-null because toJSON calls toString on it. The key names are
		// capitalized and are part of the output format.
		ret.add(new JsonString("State"), new JsonString(state.toString()));
		BufferedJsonArray jobInstanceInfo = new BufferedJsonArray();
		for (JobInstance instance: runningJobInfo) {
			jobInstanceInfo.add(instance.toJSON());
		}
		ret.add(new JsonString("RunningJobInstances"), jobInstanceInfo);
		return ret;
	}
}
