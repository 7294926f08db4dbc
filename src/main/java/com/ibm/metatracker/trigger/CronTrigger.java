/*
 * Time-based trigger that fires on a cron-style schedule taken from the schedule parameter, either
 * without end or a set number of times. runnableImpl works out the next due time from the last
 * firing, or from the job graph start time. Once the current time is past it, runnableImpl records
 * the firing moment and the due time after it. instantiateJobImpl then passes that moment and the
 * iteration index to the job as variables and as a timestamp. Only one live instance may run at a
 * time, and when directory queues exist they must hold data. The next due time, last firing time
 * and iteration count are saved and restored as a three-element array.
 */
package com.ibm.metatracker.trigger;

import com.ibm.jaql.json.type.BufferedJsonArray;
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
import com.ibm.metatracker.trigger.util.CronEntry;
import com.ibm.metatracker.trigger.util.CronState;
import com.ibm.metatracker.util.JSONUtils;

import java.util.Date;
import java.util.HashMap;

/**
 * A time-based trigger that runs on a schedule similar
 * to the "cron" unix daemon.
 */
public class CronTrigger extends Trigger
{
  public static final String TYPE_NAME = "cron";
  
  public static final JsonString SCHEDULE_PARAM        = new JsonString("schedule");
  public static final JsonString NUM_ITERATIONS_PARAM  = new JsonString("num_iterations"); 

  public static final String TRIGGERED_TIME_VAR_NAME = "triggered_time";
  public static final String PREV_TRIGGERED_TIME_VAR_NAME = "prev_triggered_time";
  public static final String ITERATION_NUMBER_VAR_NAME = "trigger_count";


  public static final String INFINITE_ITERATIONS_VALUE = "infinity";
  public static final int    INFINITE_NUM_ITERATIONS   = -1;

  /**
   * Parsed schedule, used to compute each due time from a given date.
   */
  CronState cronState;
  
  /**
   * Null until the first readiness check. It then holds the job graph start time, and after each
   * firing the actual firing moment.
   */
  private Date lastTimeTriggered;
  // next trigger time, computed when the trigger fires
  private Date computedNextTriggerTime;
  /**
   * -1 means unlimited. Otherwise this is the total number of firings allowed.
   */
  private int  numIterations;
  private int  numIterationsDone = 0;
  
  public CronTrigger(Job myJob, BufferedJsonRecord params) throws MetaTrackerException
  {
    super(myJob, params);

    
    // A missing schedule fails with a RuntimeException. A value that is not a string fails at this
    // cast.
    JsonString cronScheduleStr = (JsonString)params.get(SCHEDULE_PARAM);
    if (null == cronScheduleStr)
    {
      throw new RuntimeException(String.format("%s parameter not set", SCHEDULE_PARAM));
    }
    String cronScheduleLine = cronScheduleStr.toString();
    CronEntry cronEntry = new CronEntry(cronScheduleLine);
    cronState = new CronState(cronEntry);
    
    lastTimeTriggered = null;
    // computedNextTriggerTime is set the first time the trigger fires,
    // so leave it null here
    computedNextTriggerTime      = null;
    
    // Read as a string, so "infinity" in any letter case means unlimited. Any other value must
    // parse as an integer.
    String numInvocationsStr = JSONUtils.getStrVal(params, NUM_ITERATIONS_PARAM);

    if (INFINITE_ITERATIONS_VALUE.equalsIgnoreCase(numInvocationsStr))
    {
      numIterations = INFINITE_NUM_ITERATIONS;
    }
    
    else
    {
      try
      {
        numIterations = Integer.parseInt(numInvocationsStr);
      }
      
      catch (NumberFormatException e)
      {
        // A non-integer value is wrapped into a MetaTrackerException that shows the raw
        // parameters.
        throw new MetaTrackerException(
            "Value of '%s' parameter must be an integer or '%s' (params are '%s', value of '%s' is '%s'/'%s')",
             NUM_ITERATIONS_PARAM, INFINITE_NUM_ITERATIONS, (params), 
             NUM_ITERATIONS_PARAM, JSONUtils.getStrVal(params, NUM_ITERATIONS_PARAM), numInvocationsStr);
      }
    }
    
    
  }
  
  @Override public boolean completeImpl()
  {
    // An unlimited trigger never completes. With a limit of 5, it completes once numIterationsDone
    // reaches 5.
    if (INFINITE_NUM_ITERATIONS == numIterations)
    {
      return false;
    }
    
    else
    {
      return numIterationsDone >= numIterations;
    }
  }

  @Override public boolean isTimeTriggered()
  {
    return true;
  }

  @Override protected JobInstance instantiateJobImpl(DirMetaData workingDir, HashMap<String, DirMetaData> outputDirs, StateManager stateMgr) throws MetaTrackerException
  {
    // runnableImpl has just set lastTimeTriggered to the firing moment, which is the time this
    // instance was triggered.
    Date nextTriggerTime    = lastTimeTriggered;
    String triggerTimeStr   = MetaTrackerConstants.DATE_FORMAT.format(nextTriggerTime);
    long nextTriggerTimestamp = nextTriggerTime.getTime();
    
    HashMap<String, JsonValue> addlVars = new HashMap<String, JsonValue>();
    addlVars.put(TRIGGERED_TIME_VAR_NAME, new JsonString(triggerTimeStr));
    // Zero-based and passed as a string: the first firing gets "0" and the second "1".
    addlVars.put(ITERATION_NUMBER_VAR_NAME, new JsonString(Integer.toString(numIterationsDone)));
    
    numIterationsDone++;
    // Counted after the variables are built. Going past the limit is treated as a runtime error.
    if (INFINITE_NUM_ITERATIONS != numIterations
        && numIterationsDone > numIterations)
    {
      throw new RuntimeException("Periodic trigger was triggered too many times");
    }
    
    // Only permanent inputs are passed. Queued directories are not handed to the job here.
    JobInstance ret = job.instantiate(workingDir, permanentInputDirs, outputDirs, 
        collectVersionInfo(), addlVars, nextTriggerTimestamp);
    return ret;
  }

  @Override protected boolean runnableImpl(StateManager stateMgr)
  {
    if (INFINITE_NUM_ITERATIONS != numIterations
        && numIterationsDone >= numIterations)
    {
      return false;
    }
    
    // Waits while any instance of this job is still live, so firings never overlap.
    if (numLiveInstances > 0)
    {
      return false;
    }
    
    // wait on data if trigger has active queues
    if (null != dirQueues && false == dirQueues.isEmpty() && false == inputQueuesHaveData())
    {
      return false;
    }
    
    // On the first call this also sets lastTimeTriggered to the job graph start time.
    Date next = getNextTriggerTime();
    Date now = new Date();
    
    // Strictly after: a check at exactly the due time waits for a later check.
    boolean runNow = now.after(next);
    if (runNow)
    {
      // The reported next check time comes from the due time just passed. The next due time used
      // by runnableImpl comes from the actual firing moment stored in lastTimeTriggered.
      computedNextTriggerTime = cronState.getNextTriggerTime(next);
      lastTimeTriggered = now;
      
      if (log.isInfoEnabled())
      {
        log.info(String.format("Cron trigger firing: now=%s, trigger time=%s, next=%s", 
            now, lastTimeTriggered, computedNextTriggerTime));
      }
    }
    
    return runNow;
  }
  
  @Override public Date getNextCheckTime()
  {
    // Null until the trigger first fires or the state is restored.
    return computedNextTriggerTime;
  }


  /*
   *  Falls back to the job graph's start time when the trigger
   *  has not fired yet.
   */
  private Date getNextTriggerTime()
  {
    // Falling back to the start time means that a schedule point between the graph start and now
    // makes the first check fire at once.
    if (null == lastTimeTriggered)
    {
      long timestamp = 
          job.getJobGraph().getStartTimestamp();
      lastTimeTriggered = new Date(timestamp);
    }
    
    // get the next time-based trigger point after the last triggered one
    Date nextTriggerDate = cronState.getNextTriggerTime(lastTimeTriggered);
    return nextTriggerDate;
  }
  
  @Override protected JsonValue getExtendedState()
  {
    // extended state is (next trigger time, last trigger time, num iterations done)
    BufferedJsonArray stateArray = new BufferedJsonArray();
    
    // Null times are stored as JSON null, so each value keeps its position in the array.
    if (computedNextTriggerTime == null)
    {
      stateArray.add(null);
    }
    
    else
    {
      stateArray.add(new JsonLong(computedNextTriggerTime.getTime()));
    }
    
    if (lastTimeTriggered == null)
    {
      stateArray.add(null);
    }
    
    else
    {
      stateArray.add(new JsonLong(lastTimeTriggered.getTime()));
    }
    
    stateArray.add(new JsonLong(numIterationsDone));
    
    return stateArray;
  }

  @Override protected void restoreExtendedState(JsonValue extendedState) throws MetaTrackerException
  {
    // Reads positions 0, 1 and 2 in the order getExtendedState writes them. Any value other than a
    // BufferedJsonArray fails at this cast.
    BufferedJsonArray stateArray = (BufferedJsonArray)extendedState;
    
    JsonLong time = (JsonLong)stateArray.get(0L);
    computedNextTriggerTime = (time == null) ? null : new Date(time.get());
    
    time = (JsonLong)stateArray.get(1L);
    lastTimeTriggered = (time == null) ? null : new Date(time.get());
    
    JsonLong num = (JsonLong)stateArray.get(2L);
    // Stored as a JSON long and narrowed back to int.
    numIterationsDone = (int)num.get();
  }
}
