/*
 * Carries a graph id and whether that graph's jobs must stop at once.
 */
package com.ibm.metatracker.statemgr;

public class PauseMetaData {
  String graph_id;
  boolean stopJobsImmediately;

  public PauseMetaData(String graph_id, boolean stopJobsImmediately) {
    this.graph_id = graph_id;
    this.stopJobsImmediately = stopJobsImmediately;
  }

  public String getGraphId() {
    return graph_id;
  }

  public boolean mustStopJobsImmediately() {
    return stopJobsImmediately;
  }

  public int hashCode() {
    return getGraphId().hashCode();
  }

  /**
   * Equal to any String that matches the graph id, and the hash is that String's hash; any other
   * object falls back to identity.
   */
  public boolean equals(Object o) {
    if (o instanceof String) {
      String graphID = (String) o;
      return graphID.equals(this.getGraphId());
    } else {
      return super.equals(o);
    }
  }

  public String toString() {
    return getGraphId();
  }
}
