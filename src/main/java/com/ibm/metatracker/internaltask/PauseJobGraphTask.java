package com.ibm.metatracker.internaltask;

import com.ibm.jaql.json.type.JsonBool;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.job.JobInstance;
import com.ibm.metatracker.job.JobState;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.statemgr.StateManager;

import java.util.Collection;
import java.util.HashSet;

/**
 * An internal task that pauses a job graph.
 */
public class PauseJobGraphTask
    extends InternalTask {

  /**
   * This key is "graphID", while DisableTriggerTask and PushDirTask use "graphId". Each class
   * validates only its own names.
   */
  private static final String GRAPH_ID_PARAM_NAME = "graphID";
  
  private static final String STOP_NOW_PARAM_NAME = "stopJobsImmediately";

  /**
   * Constructor.
   * 
   * @param graphID
   *          The ID of the graph to pause.
   * @param stopJobsImmediately
   *          Indicates whether we should kill running jobs immediately (true) or allow them to run to completion
   *          (false).
   * 
   */
  public PauseJobGraphTask(final StateManager stateMgr, final String graphID, final boolean stopJobsImmediately) {
    super(stateMgr);
    setParam(GRAPH_ID_PARAM_NAME, graphID);
    setParam(STOP_NOW_PARAM_NAME, JsonBool.make(stopJobsImmediately));
  }
  
  protected PauseJobGraphTask(StateManager stateManager) {
    super(stateManager);
  }

  @Override
  protected String[] getRequiredParams() {
    return new String[]{GRAPH_ID_PARAM_NAME, STOP_NOW_PARAM_NAME};
  }

  @Override
  public void run(HashSet<Job> checkTheseTriggers) throws MetaTrackerException {
    // The graph's state may have changed since the request was submitted. If it has already
    // finished or been paused, we simply don't pause it.
    final String graphID = getStringParam(GRAPH_ID_PARAM_NAME);

    // Unlike getBoolParam, a value of any other type ends here in a ClassCastException.
    final boolean stopJobsImmediately = ((JsonBool) getParam(STOP_NOW_PARAM_NAME)).get();
    final JobGraphState state = getStateManager().getGraphState(graphID);

    if (null == state) {
      throw new MTRuntimeException("No information about job graph %s", graphID);
    }

    switch (state) {
    case PAUSED:
      log.info(String.format("Not pausing job graph %s because it is already paused", graphID));
      return;
    case FAILED:
    case SUCCEEDED:
    case CANCELED:
      log.info(String.format("Not pausing job graph %s because it is no longer running", graphID));
      return;

    // This branch is reached both when another request began the pause and when this task requeued
    // itself.
    case PAUSING:
      // Already being paused; just check below whether its jobs have stopped.
      break;
    case RUNNING:
      // Flag the graph as to be paused and then kill its jobs if that was requested.
      getStateManager().markGraphToBePaused(graphID);
      if (stopJobsImmediately) {
        Collection<JobInstance> running = getStateManager().getLiveJobInstances(graphID);
        // Kill them and replace them with paused-on-startup versions.
        if (null != running) {
          for (JobInstance ji : running) {
            // Each instance is killed, then restarted in a paused-on-startup form, and only then
            // is the swap reported to the state manager.
            ji.kill();
            JobInstance replacement = ji.restartPaused();
            getStateManager().processJobRestart(ji, replacement);
          }
        }
      }
      
      break;
    default:
      throw new MTRuntimeException("Job graph %s is in unexpected state %s", graphID, state);
    }
    
    // Count the live job instances that are not yet paused.
    Collection<JobInstance> running = getStateManager().getLiveJobInstances(graphID);

    int numRunning = 0;
    if (null != running) {
      for (JobInstance ji : running) {
        JobState jiState = ji.getStatus().getState();
        // Every state other than PAUSED counts as running, including instances still starting.
        if (false == JobState.PAUSED.equals(jiState)) {
          numRunning++;
        }
      }
    }
    
    // For example, with three live instances of which two are PAUSED, numRunning is 1 and the task
    // is requeued. A null or empty list pauses the graph at once.
    if (0 == numRunning) {
      getStateManager().pauseGraph(graphID);
    }
    else {
      // Jobs are still running; requeue this task to check again later.
      getStateManager().enqueueTask(this, null, false);
    }
  }
}
