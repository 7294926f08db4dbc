package com.ibm.metatracker.statemgr;

import com.ibm.jaql.json.parser.JsonParser;
import com.ibm.jaql.json.type.BufferedJsonArray;
import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.api.RepeatFailedJob;
import com.ibm.metatracker.exception.FileManagerException;
import com.ibm.metatracker.exception.InputDirNotSetException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.exception.OutputDirNotSetException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.job.JobInstance;
import com.ibm.metatracker.main.JobGraph;
import com.ibm.metatracker.util.CheckSumPathFilter;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.LoggerUtils;
import com.ibm.metatracker.util.PathUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * Static helpers that commit job directories into permanent locations, copy job log files, and
 * write crash dumps for failed job instances.
 */
public class FileMgmt {

  private static Log log = LoggerUtils.getMTLogger(FileMgmt.class);

  /**
   * Encodes a directory name so that it can be used as a single path
   * component.
   */
  public static String sanitizeDirName(String dirName) {
    // URL-encode the name, which also escapes file separators
    try {
      // URL-encoding escapes '/' as %2F and spaces as '+', so "in/a b" becomes "in%2Fa+b" and
      // stays one path component. UTF-8 is always supported by the JVM, so the catch is
      // unreachable.
      return URLEncoder.encode(dirName, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      throw new RuntimeException("Should never happen");
    }
  }

  /**
   * Pre-flight checks for mergePermDir. Fails if the source is missing, the two trees overlap, or
   * the target is not writable. A MetaTrackerException is rethrown as is so its message is not
   * wrapped twice; any other exception is wrapped.
   */
  public static void mergePermDirCheck(Path dirInstance, Path targetDir)
      throws MetaTrackerException {

    try {
      // Check that source directory exists
      if (false == FSUtils.exists(dirInstance)) {
        throw new FileManagerException("Source directory %s doesn't exist",
            dirInstance);
      }

      // Check that source directory and target directory don't overlap
      if (PathUtils.filesOverlap(dirInstance, targetDir)) {
        throw new FileManagerException(String.format(
            "Trees rooted at %s and %s contain overlapping files.",
            dirInstance, targetDir));
      }

      // Check that we have permissions to replace the contents of the target
      // directory.
      if (false == FSUtils.canWrite(targetDir)) {
        throw new FileManagerException(String.format(
            "Do not have permission to write to directory %s.", targetDir));
      }
    } catch (MetaTrackerException me) {
      throw me;
    } catch (Exception e) {
      throw new FileManagerException(String.format(
          "Error replacing permanent directory %s with %s", targetDir,
          dirInstance), e);
    }
  }

  /**
   * Merges the source tree into the target. Only the overlap check is done here; source existence
   * and write permission are checked by mergePermDirCheck. Any Throwable, including Errors, is
   * printed and wrapped as a FileManagerException.
   */
  public static void mergePermDir(Path dirInstance, Path targetDir)
      throws MetaTrackerException {

    try {
      // Check that source directory and target directory don't overlap
      if (PathUtils.filesOverlap(dirInstance, targetDir)) {
        throw new FileManagerException(String.format(
            "Trees rooted at %s and %s contain overlapping files.",
            dirInstance, targetDir));
      }

      // Commit the new version of the directory.
      PathUtils.mergeDirTrees(dirInstance, targetDir);
    } catch (Throwable e) {
      e.printStackTrace();
      throw new FileManagerException(String.format(
          "Error merging %s into %s", dirInstance, targetDir), e);
    }
  }

  /**
   * Pre-flight checks for replacePermDir. The source must exist and be a directory, the target
   * must be a directory if it exists, and the target must be writable.
   */
  public static void replacePermDirCheck(Path dirInstance, Path targetDir,
      boolean move) throws MetaTrackerException {

    try {
      // Check that source directory exists
      if (false == FSUtils.exists(dirInstance)) {
        throw new FileManagerException(String.format(
            "Source directory %s doesn't exist", dirInstance));
      }

      // Check that source directory is actually a directory
      if (false == FSUtils.isDirectory(dirInstance)) {
        throw new FileManagerException(String.format(
            "Source directory %s is not a directory", dirInstance));
      }

      // Check that the target directory is actually a directory, in case it
      // exists
      if (true == FSUtils.exists(targetDir)
          && false == FSUtils.isDirectory(targetDir)) {
        throw new FileManagerException(String.format(
            "Target directory %s is not a directory", targetDir));
      }

      // Check that we have permissions to replace the contents of the target
      // directory.
      if (false == FSUtils.canWrite(targetDir)) {
        throw new FileManagerException(String.format(
            "Do not have permission to write to directory %s.", targetDir));
      }
    } catch (MetaTrackerException me) {
      throw me;
    } catch (Exception e) {
      throw new FileManagerException(String.format(
          "Error replacing permanent directory %s with %s", targetDir,
          dirInstance), e);
    }
  }

  /**
   * Replaces the target directory with the contents of the source. Steps run in this order: fill a
   * staging directory beside the target, rename the old target aside, rename staging to the
   * target, then delete the old copy. The target name is unoccupied only between the two renames.
   * A failed copy or move leaves the old target untouched.
   */
  public static void replacePermDir(Path dirInstance, Path targetDir,
      boolean move) throws MetaTrackerException {

    // Generate a temp name in the parent directory of the target
    // Move or copy the contents of the source into the temp
    // Rename the temp to the name of the target

    try {
      // Check that source directory exists
      if (false == FSUtils.exists(dirInstance)) {
        throw new FileManagerException("Source directory %s doesn't exist",
            dirInstance);
      }

      // Create the parent of the target if it doesn't exist yet.
      if (false == FSUtils.exists(targetDir.getParent())) {
        FSUtils.mkdirs(targetDir.getParent());
      }

      // Must be read before any rename, because after the first rename the target no longer
      // exists.
      boolean targetDirExisted = FSUtils.exists(targetDir);

      // For target /data/foo, the old contents are parked at /data/__foo_orig.
      String targetDirTmpName = String.format("__%s_orig", targetDir.getName());

      // Generate a temporary directory in the same parent directory as the
      // target and fill it with the contents of the source directory
      Path stagingDir = PathUtils.makeTempDir(targetDir.getParent(),
          "__copyTemp");

      // Copy or move errors get a message naming the operation. The outer handler rethrows that
      // exception unchanged.
      try {
        // Move or copy each entry of the source into the staging directory
        for (FileStatus s : FSUtils.listStatus(dirInstance)) {
          if (move) {
            PathUtils.moveDirOrFile(s.getPath(), new Path(stagingDir, s
                .getPath().getName()));
          } else {
            PathUtils.copyDirOrFile(s.getPath(), new Path(stagingDir, s
                .getPath().getName()));
          }
        }
      } catch (Exception e) {
        throw new FileManagerException(e, "Error %s from %s to %s",
            (move) ? ("MOVING") : ("COPYING"), dirInstance, stagingDir);
      }

      // Move the existing target out of the way via a rename.
      if (targetDirExisted) {
        // The old target is renamed rather than deleted, so its contents survive until the new
        // version is in place.
        Path targetDirTmp = new Path(targetDir.getParent(), targetDirTmpName);
        FSUtils.rename(targetDir, targetDirTmp);
      }

      // stagingDir, the new version, has all the originally named files,
      // so just rename it to the target.
      FSUtils.rename(stagingDir, targetDir);

      // Rename succeeded. Delete the temp directory with the original files in
      // it.
      if (targetDirExisted) {
        Path targetDirTmp = new Path(targetDir.getParent(), targetDirTmpName);
        // A failed delete is reported even though the new target is already committed.
        try {
          PathUtils.deleteDirectory(targetDirTmp);
        } catch (IOException e) {
          throw new FileManagerException(String.format("Error deleting %s",
              targetDirTmp), e);
        }
      }
    } catch (MetaTrackerException me) {
      throw me;
    } catch (Exception e) {
      throw new FileManagerException(String.format(
          "Error replacing permanent directory %s with %s", targetDir,
          dirInstance), e);
    }
  }

  /**
   * Create a unique instance directory and copy the log files to it.
   */
	public static void copyLogFiles(JobInstance ji, Path baseTargetDir) {
    // Never throws: every failure is logged to this class's log and to the graph's log, and the
    // job goes on. The layout is baseTargetDir/<graphID>/<jobName>.<jobID as at least 3
    // digits>.<n>.
    try {
      // Find target dir
      Path workingDir = ji.getWorkingDir();

      // Check that the source directory exists
      if (false == FSUtils.exists(workingDir)) {
        throw new FileManagerException("Working directory %s doesn't exist",
            workingDir);
      }

      // Get job graph and job info
      int jobID = ji.getId();
      Job job = ji.getJob();
      String jobName = job.getId();
      JobGraph jobGraph = job.getJobGraph();
      String graphID = jobGraph.getID();

      Path targetGraphDir = new Path(baseTargetDir, graphID);
      if (false == FSUtils.exists(targetGraphDir)) {
        FSUtils.mkdirs(targetGraphDir);
      }

      String jobLogDir;
      int unique = 0;
      Path targetDir;
      // Tries suffixes 0, 1, 2, ... until a name is free. For job "load" with id 7 this gives
      // "load.007.0", then "load.007.1".
      do {
        jobLogDir = String.format("%s.%03d.%d", jobName, jobID, unique);
        targetDir = new Path(targetGraphDir, jobLogDir);
        if (false == FSUtils.exists(targetDir)) {
          FSUtils.mkdirs(targetDir);
          break;
        }
        unique++;
      } while (true);

      info("    Copying log files for job %s(%d) of graph %s to directory %s",
          jobName, jobID, graphID, targetDir);

      Path[] logs = ji.getLogPaths();
      // The first failing log aborts the loop, so later logs in the array are not copied. The
      // error is logged with the target path.
      try {
        for (Path p : logs) {
          PathUtils.copyDirOrFile(p, new Path(targetDir, p.getName()));
        }
      } catch (Exception e) {
        // Logging itself may throw; that is swallowed so copying logs never fails the job.
        try {
          String msg = String
              .format(
                  "Error detected while copying log file(s) for job instance %s to path %s. Files may not have been copied; error ignored.",
                  ji, targetDir);
          log.error(msg, e);
          Log jobLog = job.getJobGraph().getLog();
          jobLog.error(msg, e);
        } catch (Exception e2) {
          // do not fail job;
        }
      }
    } catch (Exception e) {
      try {
        String msg = String
            .format(
                "Error detected while copying log file(s) for job instance %s. Files may not have been copied; error ignored.",
                ji);
        log.error(msg, e);
        Log jobLog = ji.getJob().getJobGraph().getLog();
        jobLog.error(msg, e);
      } catch (Exception e2) {
        // do not fail job;
      }
    }
  }

  /**
   * Prefixes the message with the caller's method name. stack[0] is info itself and stack[1] is
   * the direct caller, so calling it through another helper would name the wrong method. The early
   * return skips the stack walk when info logging is off.
   */
  private static void info(String format, Object... args) {
    if (!log.isInfoEnabled()) {
      return;
    }

    StackTraceElement[] stack = new Throwable().getStackTrace();
    String callingMethodName = stack[1].getMethodName();
    Object[] objectList = new Object[1 + args.length];
    objectList[0] = callingMethodName;
    for (int i = 0; i < args.length; i++) {
      objectList[i + 1] = args[i];
    }
    log.info(String.format("%s: " + format, objectList));
  }

  /**
   * Copy crucial instance writable directories to a per-instance directory under failedRoot.
   * 
   * @param ji Failed job instance.
   * @param failedRoot The root directory for all failed job directories.
   * @param maxCopyByteCount The maximum number of bytes to copy. Larger directories are replaced with empty stubs.
   * @return The path of this instance's failure root directory.
   */
  public static Path dumpFailedJobInstance(JobInstance ji, Path failedRoot,
      long maxCopyByteCount) {
    // Writes jobConf.json describing a one-time repeat of the instance, then copies the inputs,
    // working directory and outputs. Copy failures are logged and skipped. If inputDirs or
    // actualOutputDirs cannot be created, the method returns early with a partial dump. Any other
    // exception becomes a RuntimeException.
    try {
      // Make a unique directory for this particular instance
      Path dir = PathUtils.makeTempDir(failedRoot, "failedJob");

      Job job = ji.getJob();

      // Build the json object
      BufferedJsonRecord jobRecord = new BufferedJsonRecord();

      // First deal with the easy stuff
      String jobIDStr = String.format(
          "Repeat of %s (original job '%s' in job graph '%s')", ji.toString(),
          job.getId(), job.getJobGraph().getName());
      jobRecord.add(Job.JOB_ID_FIELD_NAME, new JsonString(jobIDStr));
      jobRecord.add(Job.JOB_TYPE_FIELD_NAME, new JsonString(job.getTypeName()));

      BufferedJsonArray inputDirs = new BufferedJsonArray();
      for (String dirName : job.getInputDirNames()) {
        inputDirs.add(new JsonString(dirName));
      }
      jobRecord.add(Job.INPUT_DIRS_FIELD_NAME, inputDirs);

      BufferedJsonArray outputDirs = new BufferedJsonArray();
      for (String dirName : job.getOutputDirNames()) {
        outputDirs.add(new JsonString(dirName));
      }
      jobRecord.add(Job.OUTPUT_DIRS_FIELD_NAME, outputDirs);

      BufferedJsonRecord versionedStores = new BufferedJsonRecord();
      for (String storeName : job.getVersionedStoreNames()) {
        boolean readOnly = job.getVersionedStoreReadOnly(storeName);

        BufferedJsonRecord storeRecord = new BufferedJsonRecord();

        // Every versioned store is recorded with type "lucene". read_only is written as the string
        // "true" or "false", not as a JSON boolean.
        storeRecord.add(new JsonString("type"), new JsonString("lucene"));
        storeRecord.add(new JsonString("read_only"), new JsonString(
            readOnly ? "true" : "false"));

        versionedStores.add(new JsonString(storeName), storeRecord);
      }
      jobRecord.add(Job.VERSIONED_STORES_FIELD_NAME, versionedStores);

      BufferedJsonRecord versionHandlesRecord = new BufferedJsonRecord();
      // A second pass over the same store names records the version each store was at.
      for (String name : job.getVersionedStoreNames()) {
        VersionedStoreInfo info = ji.getVersionMeta(name).getStoreInfo();
        String versionName = ji.getVersionMeta(name).getVersionName();
        BufferedJsonRecord versionRecord = new BufferedJsonRecord();
        versionRecord
            .add(RepeatFailedJob.VERSION_ROOT_DIR_FIELD, new JsonString(info
                .getRootDir().getDir().toString()));
        versionRecord.add(RepeatFailedJob.VERSION_NAME_FIELD, new JsonString(
            versionName));
        versionHandlesRecord.add(new JsonString(name), versionRecord);
      }
      jobRecord.add(RepeatFailedJob.VERSION_HANDLES_FIELD, versionHandlesRecord);

      // Set JobInstance's trigger to a new one: ie one-time
      JsonParser parser = new JsonParser();
      // The trigger is replaced with a one-time trigger, so the repeat runs once rather than on
      // the original schedule.
      JsonValue triggerJSON = parser
          .parse(StateMgrConstants.ONE_TIME_TRIGGER_STR);
      jobRecord.add(Job.TRIGGER_FIELD_NAME, triggerJSON);

      // Set JobInstance's variables
      BufferedJsonRecord varsRecord = new BufferedJsonRecord();
      for (String varName : ji.getAvailVarNames()) {
        JsonValue varVal = ji.getVariable(varName);
        varsRecord.add(new JsonString(varName), varVal);
      }
      jobRecord.add(Job.VARS_FIELD_NAME, varsRecord);

      // Write the json object to the file
      Path jsonFile = new Path(dir, StateMgrConstants.CRASH_DUMP_JSON_FILE_NAME);
      FSDataOutputStream out = null;
      try {
        // The dump directory is new, so normally a file is created. If the file exists, the header
        // and record are appended after its content. A failed write is only logged, and the
        // directory copying still goes ahead.
        if (FSUtils.exists(jsonFile)) {
          out = FSUtils.append(jsonFile);
          out.writeBytes(StateMgrConstants.DUMP_HEADER_COMMENT);
          out.writeBytes(jobRecord.toString());
          out.close();
        } else {
          out = FSUtils.create(jsonFile);
          out.writeBytes(StateMgrConstants.DUMP_HEADER_COMMENT);
          out.writeBytes(jobRecord.toString());
          out.close();
        }
      } catch (Exception ioe) {
        IOUtils.closeStream(out);
        // Print out a warning and go on with copying the directories.
        log.warn(String.format("%s. Could not create or append to "
            + "the json file %s when creating a crash dump. Aborting.", ioe,
            jsonFile));
      }

      // Copy inputs
      Path inputDirsRoot = new Path(dir, StateMgrConstants.CRASH_DUMP_INPUT_ROOT_NAME);
      try {
        FSUtils.mkdirs(inputDirsRoot);
      } catch (Exception ioe) {
        // Print out an error and do not attempt to copy any input directories
        // or create an empty stub. Leave well enough alone.
        log.warn(String.format("Could not create the input directory %s when "
            + "creating a crash dump.  Aborting.", inputDirsRoot), ioe);
        return dir;
      }
      // Each input is copied under its URL-encoded name. A directory over maxCopyByteCount is
      // replaced by an empty stub, so the dump still contains every name. An input that was never
      // set is logged and skipped.
      for (String dirName : job.getInputDirNames()) {
        // Get the original directory
        Path origDir;
        try {
          origDir = ji.getInputDir(dirName);
        } catch (InputDirNotSetException idnse) {
          // Print out an error and continue. Nothing can be done about a lack
          // of input dirs.
          log.error(String
              .format("Could not dump original directory %s.", dirName), idnse);
          continue;
        }

        String sanitizedName = sanitizeDirName(dirName);
        Path dirCopy = new Path(inputDirsRoot, sanitizedName);
        if (PathUtils.canCopyDir(origDir, maxCopyByteCount)) {
          try {
            PathUtils.copyDirOrFile(origDir, dirCopy, new CheckSumPathFilter());
          } catch (Exception copyException) {
            // Print error, note that the dirs weren't copied, and continue.
            log.error(String.format("Failed to copy input directory %s during"
                + " crash dump for job %s", origDir, job.getId()), copyException);
          }
        } else {
          try {
            FSUtils.mkdirs(dirCopy);
            log.warn(String.format("MetaTracker aborted copy of '%s' on failed "
                + "job '%s'.", origDir, job.getId()));
            log.warn(String.format("Created empty stub directory '%s' instead.",
                dirCopy));
          } catch (Exception ioe) {
            // Print an error and continue.
            log.error(String.format("Could not create an empty stub "
                + "directory %s.", dirCopy), ioe);
          }
        }
        inputDirs.add(new JsonString(dirName));
      }

      // Copy the working directory
      Path workingDirDest = new Path(dir, StateMgrConstants.CRASH_DUMP_ACTUAL_WORKING_DIR_NAME);
      // The working directory is copied with no size limit and no path filter.
      try {
        PathUtils.copyDirOrFile(ji.getWorkingDir(), workingDirDest);
      } catch (Exception copyException) {
        // Print error, note that the dir wasn't copied, and continue.
        log.error(String.format("Failed to copy directory %s when creating a "
            + "crash dump.", ji.getWorkingDir()), copyException);
      }

      // Copy outputs
      Path outputDirsRoot = new Path(dir, StateMgrConstants.CRASH_DUMP_ACTUAL_OUTPUT_ROOT_NAME);
      try {
        FSUtils.mkdirs(outputDirsRoot);
      } catch (Exception ioe) {
        // Print out an error and do not attempt to copy any output directories
        // or create an empty stub. Leave well enough alone.
        log.error(String.format("Could not create the output directory %s when"
            + " creating a crash dump.  Aborting.", outputDirsRoot), ioe);
        return dir;
      }
      // Output directories get the same treatment as inputs: encoded names, an empty stub over the
      // limit, and unset ones skipped.
      for (String dirName : job.getOutputDirNames()) {
        // Get the original directory
        Path origDir;
        try {
          origDir = ji.getOutputDir(dirName);
        } catch (OutputDirNotSetException odnse) {
          // Print out an error and continue. Nothing can be done about a lack
          // of output dirs.
          log.error(String
              .format("Could not dump original directory %s.", dirName), odnse);
          continue;
        }

        String sanitizedName = sanitizeDirName(dirName);
        Path dirCopy = new Path(outputDirsRoot, sanitizedName);
        if (PathUtils.canCopyDir(origDir, maxCopyByteCount)) {
          try {
            PathUtils.copyDirOrFile(origDir, dirCopy, new CheckSumPathFilter());
          } catch (Exception copyException) {
            // Print error, note that the dirs weren't copied, and continue.
            log.error(String.format("Failed to copy input directory %s during"
                + " crash dump for job %s", origDir, job.getId()), copyException);
          }
        } else {
          try {
            FSUtils.mkdirs(dirCopy);
            log.warn(String.format("MetaTracker aborted copy of '%s' on failed "
                + "job '%s'.", origDir, job.getId()));
            log.warn(String.format("Created empty stub directory '%s' instead.",
                dirCopy));
          } catch (Exception ioe) {
            // Print an error and continue.
            log.error(String.format("Could not create an empty stub "
                + "directory %s.", dirCopy), ioe);
          }
        }
      }
      return dir;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error writing crash "
          + "dump for job instance %s; should never happen", ji), e);
    }
  }
}
