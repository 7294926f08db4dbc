/*
 * Names a graph, job and link together with the DirMetaData tied to them. The constructor sets all
 * four fields, and the methods here only read them.
 */
package com.ibm.metatracker.statemgr;

public class PushedDirMetaData {
  DirMetaData dir;

  String graphName;

  String jobName;

  String linkName;

  public PushedDirMetaData(String graphName, String jobName, String linkName,
      DirMetaData dir) {
    this.graphName = graphName;
    this.jobName = jobName;
    this.linkName = linkName;
    this.dir = dir;
  }

  public DirMetaData getDir() {
    return dir;
  }

  public String getLinkName() {
    return linkName;
  }

  public String getJobName() {
    return jobName;
  }

  public String getGraphName() {
    return graphName;
  }
}
