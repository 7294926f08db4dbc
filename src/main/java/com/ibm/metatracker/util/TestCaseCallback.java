package com.ibm.metatracker.util;

import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.main.JobGraphStatus;
import com.ibm.metatracker.main.MetaTracker;

/**
 * An interface used to run per-iteration callbacks on a test 
 *
 */
public interface TestCaseCallback
{
  /**
   * Called just before iterating begins;  the metatracker instance is
   * set up and the job graph is submitted to the engine to be run.
   */
  public void start();

  /**
   * Called once per test iteration.
   * 
   * @param iterationNum
   *          a monotonically increasing integer from 0 up returned as the
   *          callback loops
   * @param mt
   *          the currently running MetaTracker instance
   * @param jobgraphID
   *          the ID of the job graph
   * @param status
   *          the result of the call to MetaTracker.getJobGraphStatus()
   * @param jgState
   *          the JobGraphState enum extracted from jobGraphStatus
   * @return true to continue calling back during the iteration loop, false to
   *         stop the iteration loop
   * @throws Exception
   *           if there is a problem making the call or an error returned by the
   *           engine
   */
  public boolean iterate(int iterationNum, 
                         MetaTracker mt, 
                         String jobgraphID,
                         JobGraphStatus status, 
                         JobGraphState jgState) throws Exception;
  
  /**
   * Called just after iterating ends
   */  
  public void end();
}
