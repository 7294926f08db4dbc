package com.ibm.metatracker.internaltask;

import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.main.JobGraph;
import com.ibm.metatracker.statemgr.StateManager;

import java.util.HashSet;

/**
 * An internal task that resumes a job graph.
 */
public class ResumeJobGraphTask
    extends InternalTask {

  private static final String GRAPH_ID_PARAM_NAME = "graphID";

  /**
   * Constructor.
   * 
   * @param graphID
   *          The ID of the graph to resume.
   * 
   */
  public ResumeJobGraphTask(final StateManager stateMgr, final String graphID) {
    super(stateMgr);
    setParam(GRAPH_ID_PARAM_NAME, graphID);
  }
  
  /**
   * Only for InternalTask.fromJSON, which calls it by reflection and then fills in the params.
   */
  protected ResumeJobGraphTask(StateManager stateManager) {
    super(stateManager);
  }

  @Override
  protected String[] getRequiredParams() {
    return new String[]{GRAPH_ID_PARAM_NAME};
  }

  @Override
  public void run(HashSet<Job> checkTheseTriggers) throws MetaTrackerException {
    // The graph's state may have changed since the request was submitted; only resume it if it
    // is still paused.
    final String graphID = getStringParam(GRAPH_ID_PARAM_NAME);
    // A graph that is no longer paused, for example because an earlier resume already ran, is left
    // alone.
    if (false == getStateManager().graphIsPaused(graphID)) {
      log.info(String.format("Not resuming job graph %s because it is no longer paused", graphID));
      return;
    }

    // Resume the graph and have the triggers of all its jobs checked again.
    JobGraph graph = getStateManager().resumePausedGraph(graphID);
    // Every job of the graph is added, not only those with new input, since any of them may be
    // ready once the graph resumes.
    for (Job j : graph.getJobs()) {
      checkTheseTriggers.add(j);
    }
  }
}
