package com.ibm.metatracker.internaltask;

import com.ibm.metatracker.exception.InvalidJobIDException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.statemgr.StateManager;

import java.util.HashSet;

/**
 * A task which enables or disables a trigger.
 */
public class DisableTriggerTask extends InternalTask {

  /**
   * These keys are the names stored in the persisted params map. fromJSON rejects missing or
   * unexpected keys, so renaming one breaks tasks already saved under the old name.
   */
  private static final String GRAPH_ID_PARAM_NAME = "graphId";

  private static final String JOB_ID_PARAM_NAME = "jobId";

  private static final String IS_DISABLED_PARAM_NAME = "isDisabled";

  /**
   * Constructor.
   * 
   * @param stateManager
   *          The state manager instance.
   * @param graphName
   *          The name of the job graph.
   * @param jobName
   *          The name of the job.
   * @param disabled
   *          Whether the trigger should now be disabled.
   */
  public DisableTriggerTask(final StateManager stateManager, final String graphName, final String jobName,
      final boolean disabled) {
    super(stateManager);
    setParam(GRAPH_ID_PARAM_NAME, graphName);
    setParam(JOB_ID_PARAM_NAME, jobName);
    setParam(IS_DISABLED_PARAM_NAME, disabled);
  }
  
  /**
   * Only for InternalTask.fromJSON, which calls it by reflection and then fills in the params.
   */
  protected DisableTriggerTask(StateManager stateManager) {
    super(stateManager);
  }

  @Override
  protected String[] getRequiredParams() {
    return new String[]{GRAPH_ID_PARAM_NAME, JOB_ID_PARAM_NAME, IS_DISABLED_PARAM_NAME};
  }

  @Override
  public void run(final HashSet<Job> checkTheseTriggers) throws MetaTrackerException {
    // The request was queued asynchronously, so check the graph's current state first: a pending graph
    // gets the request requeued, an active graph gets it applied, and any other state discards it.
    final String graphID = getStringParam(GRAPH_ID_PARAM_NAME);
    final String jobID = getStringParam(JOB_ID_PARAM_NAME);
    final boolean disabled = getBoolParam(IS_DISABLED_PARAM_NAME);
    
    final JobGraphState graphState = getStateManager().getGraphState(graphID);
    if (null == graphState) {
      log.info(String.format("Discarding trigger enable/disable request because job graph %s no longer exists", graphID));
      return;
    }
    switch (graphState) {
    case PENDING:
      log.info(String
          .format("Delaying trigger enable/disable request  because job graph %s is in the %s state", graphID, graphState));
      // The same instance is requeued with its params unchanged, so it is retried until the graph
      // leaves PENDING.
      getStateManager().enqueueTask(this, null, false);
      return;
    case RUNNING:
    case PAUSED:
    case PAUSING:
      final Job job = getStateManager().getJobByID(graphID, jobID);

      // An unknown job is an error here, whereas PushDirTask silently discards its request.
      if (null == job) {
        throw new InvalidJobIDException(jobID, graphID);
      }

      job.getTrigger().setDisabled(disabled);
      // The trigger is changed in memory first, and then its state is recorded for this job.
      getStateManager().updateTriggerState(graphID, jobID);

      // Have the job's trigger checked again.
      checkTheseTriggers.add(job);
      break;
    default:
      log.info(String.format("Discarding trigger enable/disable request because job graph %s is now in the %s state",
          graphID, graphState));
    }
  }
}
