package com.ibm.metatracker.util;

import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.main.MetaTracker;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.After;

/**
 * Tests that open a state store: Derby is shut down after each, so the next can open its own.
 */
public abstract class StateStoreTest extends MetaTrackerTest {

  @After
  public void shutdownDerby() {
    try {
      DriverManager.getConnection("jdbc:derby:;shutdown=true");
    } catch (SQLException e) {
      // Derby reports a clean shutdown as an exception
    }
  }

  /** Polls the graph every second until it has ended, and gives its final state. */
  protected static JobGraphState finalState(MetaTracker mt, String id) throws Exception {
    JobGraphState state;
    while ((state = mt.getGraphStatus(id).getState()) == JobGraphState.PENDING || state == JobGraphState.RUNNING) {
      Thread.sleep(1000);
    }
    return state;
  }
}
