/*
 * Cancels a job graph: the only param is the graph ID, and running the task hands it to the state
 * manager's killGraph with the CANCELED state and the caller's trigger set.
 */
package com.ibm.metatracker.internaltask;

import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.statemgr.StateManager;

import java.util.HashSet;

/**
 * A task to stop a job graph.
 * 
 */
public class StopJobGraphTask
    extends InternalTask {

  private static final String GRAPH_ID_PARAM_NAME = "graphID";

  public StopJobGraphTask(final StateManager stateMgr, final String graphID) {
    super(stateMgr);
    setParam(GRAPH_ID_PARAM_NAME, graphID);
  }

  @Override
  protected String[] getRequiredParams() {
    // With no optional params, fromJSON rejects a record that lacks graphID or has any other key.
    return new String[]{GRAPH_ID_PARAM_NAME};
  }
  
  /**
   * InternalTask requires this constructor so that fromJSON can rebuild the task and then restore
   * the graph ID into params.
   */
  protected StopJobGraphTask(StateManager stateManager) {
    super(stateManager);
  }

  @Override
  public void run(final HashSet<Job> checkTheseTriggers) throws MetaTrackerException {
    // The graph's state is not checked here; it is killed and marked as canceled.
    final String graphID = getStringParam(GRAPH_ID_PARAM_NAME);

    log.info(String.format("Killing job graph %s", graphID));

    getStateManager().killGraph(graphID, JobGraphState.CANCELED, checkTheseTriggers);
  }
}
