package com.ibm.metatracker.internaltask;

import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.main.JobGraph;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.statemgr.StateManager;

import java.util.HashSet;

/**
 * An internal task that starts a job graph.
 */
public class StartJobGraphTask
    extends InternalTask {

  private static final String GRAPH_ID_PARAM_NAME = "graphID";

  public StartJobGraphTask(final StateManager stateMgr, final JobGraph graph) {
    super(stateMgr);
    setParam(GRAPH_ID_PARAM_NAME, graph.getID());
  }

  @Override
  protected String[] getRequiredParams() {
    return new String[]{GRAPH_ID_PARAM_NAME};
  }
  
  protected StartJobGraphTask(StateManager stateManager) {
    super(stateManager);
  }

  @Override
  public void run(final HashSet<Job> checkTheseTriggers) throws MetaTrackerException {
    // The graph's state may have changed since the request was submitted, so check it first.
    final String graphID = getStringParam(GRAPH_ID_PARAM_NAME);
    
    final JobGraphState state = getStateManager().getGraphState(graphID);

    if (null == state) {
      throw new MTRuntimeException("No information about job graph %s", graphID);
    }

    switch (state) {
    // The task is dropped without being requeued, so this request never starts the graph.
    case PAUSED:
      // The user asked us to pause this job before we got around to starting it.
      log.info(String.format("Not starting job graph %s because it has been paused", graphID));
      return;
    case PENDING: {
      final JobGraph graph;
      try {
        // Mark the pending graph as active.
        graph = getStateManager().activatePendingGraph(getStringParam(GRAPH_ID_PARAM_NAME));
      }
      catch (MetaTrackerException e) {
        log.error(String.format("Error starting job graph %s: %s", graphID, e));
        log.error("Attempting to cancel 'add graph' request.");
        getStateManager().cancelPendingGraph(graphID);
        log.error("Successfully cancelled 'add graph' request.");
        // Caught AND handled. Keep MetaTracker running.
        return;
      }

      // Every job's trigger is checked once, right after activation.
      for (Job j : graph.getJobs()) {
        checkTheseTriggers.add(j);
      }

      return;
    }
    default:
      // Any other state, including RUNNING when the graph has already been started, is treated as
      // an error.
      throw new MTRuntimeException("Job graph %s is in unexpected state %s", graphID, state);
    }
  }
}
