package com.ibm.metatracker.internaltask;

import com.ibm.metatracker.exception.InvalidTempDirectoryException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.statemgr.StateManager;

import java.util.HashSet;

import org.apache.hadoop.fs.Path;

/**
 * A task which pushes a directory along a link to a job in a job graph.
 */
public class PushDirTask extends InternalTask {

  /**
   * These keys are persisted, so renaming one breaks tasks already saved.
   */
  private static final String DIR_IS_TEMP_PARAM_NAME = "dirIsTemp";

  private static final String DIR_ID_PARAM_NAME = "dirId";

  private static final String GRAPH_ID_PARAM_NAME = "graphId";

  private static final String JOB_ID_PARAM_NAME = "jobId";

  private static final String LINK_ID_PARAM_NAME = "linkId";

  /**
   * Constructor.
   * 
   * @param stateManager
   *          The state manager instance.
   * @param graphName
   *          The name of the job graph.
   * @param jobName
   *          The name of the job.
   * @param linkName
   *          The name of the link being fired
   * @param dir
   *          The directory being pushed
   */
  public PushDirTask(final StateManager stateManager, final String graphName, final String jobName,
      final String linkName, final DirMetaData dir) {
    super(stateManager);
    setParam(GRAPH_ID_PARAM_NAME, graphName);
    setParam(JOB_ID_PARAM_NAME, jobName);
    setParam(LINK_ID_PARAM_NAME, linkName);
    
    // A permanent dir is stored by its path and rebuilt with makePerm. A temp dir is stored only
    // by its ID and must still be known to the state manager when the task runs.
    if (dir.isPermDir()) {
      setParam(DIR_IS_TEMP_PARAM_NAME, false);
      setParam(DIR_ID_PARAM_NAME, dir.getDir().toString());
    }
    else {
      setParam(DIR_IS_TEMP_PARAM_NAME, true);
      setParam(DIR_ID_PARAM_NAME, dir.getID());
    }
  }
  
  protected PushDirTask(StateManager stateManager) {
    super(stateManager);
  }

  @Override
  protected String[] getRequiredParams() {
    return new String[]{GRAPH_ID_PARAM_NAME, JOB_ID_PARAM_NAME, LINK_ID_PARAM_NAME, DIR_IS_TEMP_PARAM_NAME,
        DIR_ID_PARAM_NAME};
  }

  @Override
  public void run(final HashSet<Job> checkTheseTriggers) throws MetaTrackerException {
    // The push was queued asynchronously, so check the graph's current state first: a pending graph
    // gets the push requeued, an active graph gets it delivered, and any other state discards it.
    final boolean dirIsTemp = getBoolParam(DIR_IS_TEMP_PARAM_NAME);
    final String dirID = getStringParam(DIR_ID_PARAM_NAME);
    final String graphID = getStringParam(GRAPH_ID_PARAM_NAME);
    final String jobID = getStringParam(JOB_ID_PARAM_NAME);
    final String linkID = getStringParam(LINK_ID_PARAM_NAME);

    DirMetaData dir;
    // The dir is resolved before the graph state is checked, so an unknown temp dir throws even
    // when the graph would discard the push.
    if (dirIsTemp) {
      dir = getStateManager().getTempDirInfo(dirID);
      if (null == dir) {
        throw new InvalidTempDirectoryException(dirID);
      }
    }
    else {
      dir = DirMetaData.makePerm(new Path(dirID));
    }
    
    final JobGraphState graphState = getStateManager().getGraphState(graphID);
    if (null == graphState) {
      log.info(String.format("Discarding pushed dir because job graph %s no longer exists", graphID));
      if (dirIsTemp) {
        getStateManager().unpinTempDir(dir);
      }
      return;
    }
    switch (graphState) {
    case PENDING:
      log.info(String.format("Delaying pushed dir because job graph %s is in the %s state", graphID, graphState));
      getStateManager().enqueueTask(this, null, false);
      return;
    case RUNNING:
    case PAUSED:
    case PAUSING:
      final Job job = getStateManager().getJobByID(graphID, jobID);

      // A vanished job or a completed trigger discards the push without raising an error.
      if (null == job) {
        log.info(String.format("Discarding pushed dir because  job %s in job graph %s no longer exists", jobID, graphID));
        if (dirIsTemp) {
          getStateManager().unpinTempDir(dir);
        }
        return;
      }
      else if (job.getTrigger().complete()) {
        log.info(String
            .format("Discarding pushed dir because the trigger for  job %s in job graph %s has marked the job as 'complete'",
                jobID, graphID));
        if (dirIsTemp) {
          getStateManager().unpinTempDir(dir);
        }
        return;
      }

      getStateManager().processPushedDir(graphID, jobID, linkID, dir);

      // Have the job's trigger checked again.
      checkTheseTriggers.add(job);
      break;
    default:
      log.info(String.format("Discarding pushed dir because job graph %s is now in the %s state", graphID, graphState));
      // Only temp dirs are unpinned. Permanent dirs are left alone.
      if (dirIsTemp) {
        getStateManager().unpinTempDir(dir);
      }
    }
  }
}
