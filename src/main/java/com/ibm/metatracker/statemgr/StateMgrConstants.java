package com.ibm.metatracker.statemgr;

public class StateMgrConstants {

  /**
   * Derby runs embedded through this JDBC driver; DB_INSTANCE_NAME is the database name.
   */
  public static String DB_DRIVER_NAME = "org.apache.derby.jdbc.EmbeddedDriver";

  public static String DB_INSTANCE_NAME = "MetaTrackerState";

  protected static String PROPERTIES_TABLE_NAME = "Properties";

  static final String WORKING_DIR_PREFIX = "workingDir";

  /**
   * The string we will use to create a one-time trigger
   */
  protected static final String ONE_TIME_TRIGGER_STR = "{ \"type\" : \"once\","
      + "\"params\" : { \"allow_inputs\" : \"True\" } }";

  /**
   * Comment block written at the top of the json file in the dump directory,
   * explaining what the file is for.
   */
  protected static final String DUMP_HEADER_COMMENT = "// This JSON file "
      + "contains information for repeating a job instance\n// that failed "
      + "to execute.  To repeat the execution, pass the name of\n// the "
      + "directory containing this file to the script called\n// "
      + "'repeatFailedJob.sh'.\n";

  /**
   * These four names give the layout of every crash-dump directory. The header starts with //
   * lines, so reading jobConf.json needs a parser that accepts comments, since standard JSON has
   * none.
   */
  public final static String CRASH_DUMP_JSON_FILE_NAME = "jobConf.json";

  public final static String CRASH_DUMP_INPUT_ROOT_NAME = "inputDirs";

  public final static String CRASH_DUMP_ACTUAL_WORKING_DIR_NAME = "actualWorkingDir";

  public final static String CRASH_DUMP_ACTUAL_OUTPUT_ROOT_NAME = "actualOutputDirs";

  public static final String CRASH_DUMP_RUNNER_SCRIPT = "repeatFailedJob.sh";

}
