/*
 * Bundles one variable change: the graph and job names, the variable's name and its new JSON
 * value, set once by the constructor and read through getters.
 */
package com.ibm.metatracker.statemgr;

import com.ibm.jaql.json.type.JsonValue;

public class VarChangeMetaData {
  String graphName;

  String jobName;

  String varName;

  /**
   * Stored as passed in, not copied.
   */
  JsonValue newValue;

  public VarChangeMetaData(String graphName, String jobName, String varName,
      JsonValue newValue) {
    this.graphName = graphName;
    this.jobName = jobName;
    this.varName = varName;
    this.newValue = newValue;
  }

  public JsonValue getNewValue() {
    return newValue;
  }

  public String getVarName() {
    return varName;
  }

  public String getJobName() {
    return jobName;
  }

  public String getGraphName() {
    return graphName;
  }
}
