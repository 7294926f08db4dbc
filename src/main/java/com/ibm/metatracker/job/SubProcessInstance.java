package com.ibm.metatracker.job;

import com.ibm.jaql.json.parser.ParseException;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.ErrorCreatingTempFileException;
import com.ibm.metatracker.exception.ErrorReadingLogFileException;
import com.ibm.metatracker.exception.ErrorSpawningChildException;
import com.ibm.metatracker.exception.JavaNotFoundException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.FileUtils;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * A {@link JobInstance} that runs as some sort of subprocess. It spawns the
 * subprocess, starts a BG thread to watch the subprocess's output streams,
 * reads status updates from the subprocess's log file, and handles subprocess
 * termination (aborted or otherwise).
 *
 */

public abstract class SubProcessInstance extends JobInstance {

  /**
   * Subprocess spawned to run the actual work.
   */
  private Process proc = null;

  /**
   * Location in the working directory where the subprocess will stash its log.
   */
  private Path procLogFile = null;

  /**
   * Offset in {@link #procLogFile} at which to start reading for the next
   * entry.
   */
  private long logFileOffset = 0l;

  /**
   * Set to true as soon as we process a log entry.
   */
  private boolean haveProcessedLogEntry = false;

  /**
   * Unique part of the stdout/stderr capture file names, fixed by this instance's first spawn.
   * Later spawns reuse it, so they overwrite the same pair of files.
   */
  protected String tempFileString = null;

  /**
   * Constructor.
   */

  public SubProcessInstance() {
    super();
  }

  @Override
  protected void startImpl() throws MetaTrackerException {
    // Clean up any left-over log files from a previous run

    FileSystem logFS = hackToGetAHandleOnTheLocalFileSystem();
    // A stale log from an earlier run must go before the offset is reset to 0. Otherwise its old
    // records would be read again as new ones.
    Path logFile = getLogFile();
    if (null != logFile) {
      try {
        if (logFS.exists(logFile)) {
          logFS.delete(logFile, false);
        }
      } catch (Exception e) {
        throw new ErrorSpawningChildException(e);
      }
    }
    logFileOffset = 0l;
    haveProcessedLogEntry = false;

    spawnChildProc(logFile, getEnvironment(), getCommands());
  }

  @Override
  protected void killImpl() throws MetaTrackerException {
    // proc is null only before the first successful spawn.
    if (null == proc) {
      // Vestigial operation... usually indicates that the subclass hasn't
      // had any work to do yet.
      return;
    }

    Log log = getLog();
    if (log.isInfoEnabled()) {
      log.info(String.format("Killing subprocess %s (spawned by %s)",
        proc, this.getClass().getSimpleName()));
    }

    proc.destroy();

    // Wait a little while for the process to exit

    try {
      // Blocks until the destroyed process has exited. An interrupt ends the wait early and is
      // ignored.
      proc.waitFor();
      Thread.sleep(500);
    } catch (InterruptedException e) {
      // Do nothing
    }
  }

  @Override
  protected void updateStatusImpl() throws MetaTrackerException {
    if (null != getLogFile()) {
      // Appended logs are read incrementally from logFileOffset. Rewritten logs are reread whole
      // on each update.
      if (false == procOverwritesLogFile()) {
        FileSystem logFS = hackToGetAHandleOnTheLocalFileSystem();
        Path logFile = getLogFile();

        try {
          // A missing log means the child has not written anything yet. That is not treated as an
          // error.
          if (false == logFS.exists(logFile)) {
            return;
          }

          // Read the entire log file, starting from the last point...

          if (logFS.getFileStatus(logFile).getLen() > logFileOffset) {
            FSDataInputStream in = logFS.open(logFile);
            in.seek(logFileOffset);

            int nread;
            int off = 0;
            byte[] buf = new byte[32768];

            // The buffer grows as soon as it is full, so read is never called with zero length,
            // which would return 0 forever instead of -1.
            while (-1 != (nread = in.read(buf, off, buf.length - off))) {
              off += nread;

              if (off >= buf.length) {
                // Grow the buffer and continue reading

                byte[] newBuf = new byte[buf.length * 2];
                System.arraycopy(buf, 0, newBuf, 0, buf.length);
                buf = newBuf;
              }
            }
            in.close();

            // We read all the data. Look for line terminators. Only handle up to
            // the last one, so that the log file indexing works out properly.

            int numBytes = off;

            int lastCROff = -1;

            for ( int nextCROff = lastCROff + 1; ; nextCROff++){
              // Scanning raw bytes for '\n' is valid for UTF-8, because bytes of multi-byte
              // sequences never equal 0x0A.
              while ((nextCROff < numBytes) && ((char) buf[nextCROff] != '\n'))
                nextCROff++;

              // If we got to the end of the buffer, we're done.

              if (nextCROff >= numBytes)
                break;

              String line = new String(buf, lastCROff + 1, nextCROff - lastCROff
                - 1, "UTF-8");
              // Consecutive newlines produce empty lines, which are skipped.
              if (line.length() > 0) {
                handleLogRecord(line);
              }

              lastCROff = nextCROff;
            }

            // No complete line yet; keep the offset where it is.
            if (lastCROff >= 0) {
              logFileOffset += lastCROff;
            }
          }
        } catch (Exception e) {
          // Failures from handling a record, including MetaTrackerExceptions from subclasses, are
          // also reported as a log read error.
          throw new ErrorReadingLogFileException(logFile, e);
        }
      } else {
        readEntireLogFile();
      }
   }
  }

  private void readEntireLogFile() {
    try {
      // Uses procLogFile, which stays null until spawnChildProc has run.
      String logContents = FileUtils.fileToString(FileUtils.pathToFile(procLogFile));
      // The whole file is handed over as one record string.
      if (false == logContents.contains("\n")) {
        logContents += '\n';
      }

      handleLogRecord(logContents);

      haveProcessedLogEntry = true;
    } catch (FileNotFoundException ex) {
      // Probably the job hasn't started yet; ignore.
    } catch (Exception e) {
      Log log = getLog();
      log.error(String.format("Error reading log file for %s: %s", this, e));
      try {
        log.info(String.format("File contents were:\n%s", FileUtils.fileToString(FileUtils.pathToFile(procLogFile))));
      } catch (Exception e1) {
        log.info(String.format("Couldn't print contents of log file because of exception: %s", e1.toString()));
      }
    }
  }

  /**
   * Handle a single log record. There is most likely only one per call, but
   * this method will handle any number that the subproc has written.
   *
   * @param logRecordStr JSON record with status update for the current state of
   *          the subprocess.
   *
   * @throws MetaTrackerException
   */

  private void handleLogRecord(String logRecordStr) throws MetaTrackerException {
    JsonValue logRecord;

    try {
      // A malformed record is logged and dropped, and the status stays unchanged.
      logRecord = JSONUtils.parseJSONString(logRecordStr);
    } catch (ParseException e) {
      getLog().info(String.format("%s discarding malformed log record: \"%s\"", this, StringUtils.escapeForPrinting(logRecordStr)));
      return;
    }

    JobStatus newStatus = updateStatusForLog(logRecord);
    // On a FAILED record the child is killed before the status is stored.
    if (JobState.FAILED.equals(newStatus.getState())) {
      getLog().info(String.format("Log for %s indicates failure; killing child process.", this));
      killImpl();
    }

    // The subclass returns a complete status, which replaces the current one.
    setStatus(newStatus);

    haveProcessedLogEntry = true;
  }



  // ////////////////////////////////////////////////////////////////
  // Override these to control the behaviors of subprocess
  // management...
  // ////////////////////////////////////////////////////////////////

  /**
   * Generate the command line used to spawn the subprocess.
   *
   * @return Command line for the subprocess.
   */

  protected abstract String[] getCommands() throws MetaTrackerException;

  /**
   * Get the log file pathname, if this subclass uses a log file. Subclasses
   * that don't use log files can return null here.
   *
   * @return Pathname of log file.
   *
   * @throws MetaTrackerException
   */

  protected abstract Path getLogFile() throws MetaTrackerException;

  /**
   * @return Whether the spawned process rewrites its log from scratch each time
   *         there is an update, rather than appending. If the log file pathname
   *         returned by {@link #getLogFile} is null, this value should be
   *         ignored.
   *
   * @throws MetaTrackerException
   */

  protected abstract boolean procOverwritesLogFile() throws MetaTrackerException;

  /**
   * Some subclasses may choose not to send back status updates even if a log
   * file has been specified. Those subclasses should return false here.
   *
   * @return Whether the process must send back a log update at some point.
   */

  protected abstract boolean procMustGenerateLogMsg();

  /**
   * Given a specific new log record, compute the complete updated status for
   * the job.
   *
   * @param logRecord New log record, usually containing a simple status message
   *          (<code>{status: ...message text...}</code>)
   *
   * @return Updated status for the job.
   * @throws MetaTrackerException
   */

  protected abstract JobStatus updateStatusForLog(JsonValue logRecord) throws MetaTrackerException;

  /**
   * Update the status in response to a new message found in the stdout stream from the
   * subprocess.
   *
   * @param line New output that we want to parse
   */

  protected void updateStatusForStdout(String line) {
  }

  /**
   * Update the status in response to a new message found in the stderr stream from the
   * subprocess.
   *
   * @param line New output that we want to parse
   */

  protected void updateStatusForStderr(String line) {
  }

  /**
   * Set the status to reflect the exit of the subprocess.
   *
   * @param exitCode Exit code of the subprocess.
   *
   * @return Updated status for job.
   *
   * @throws MetaTrackerException
   */

  protected abstract JobStatus updateStatusForExit(int exitCode) throws MetaTrackerException;

  // ////////////////////////////////////////////////////////////////
  // The rest of the methods are just helpers for this class and
  // the subclasses.
  // ////////////////////////////////////////////////////////////////

  protected Map<String, String> getEnvironment() throws MetaTrackerException {
    // spawnChildProc clears the builder's environment and copies this map in, so the child sees
    // exactly these variables.
    return System.getenv();
  }

  /**
   * @return Pathname of java executable to use to run tasks, looked up in the
   *         "bin" directory of the running JVM's java.home.
   * @throws MetaTrackerException if no java executable is found there
   */

  public static String getJavaExecPath() throws MetaTrackerException {
    // Names are tried in this order, and the first one present in java.home/bin wins.
    final String[] javaExecNames = { "java", "java.exe", "javaw", "javaw.exe" };

    String javaHome = System.getProperty("java.home");

    File javaBinDir = new File(javaHome, "bin");

    for ( String name : javaExecNames) {
      File javaExec = new File(javaBinDir, name);
      if (javaExec.exists()) {
        try {
          return javaExec.getCanonicalPath();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }

    // Didn't find it

    throw new JavaNotFoundException(javaHome);
  }

  /**
   * Make a temp file, fill it, and return it. It will be marked for deletion on
   * completion.
   *
   * @param prefix Prefix of temp file to create.
   * @param suffix Suffix of temp file to create.
   * @param fileContents String to write to the temp file (encoded in UTF-8).
   * @param deleteOnExit Whether to delete this file on exit from the JVM.
   *
   * @return Handle to temp file.
   *
   * @throws MetaTrackerException
   */

  protected File makeTempFile(String prefix, String suffix, String fileContents,
      boolean deleteOnExit) throws MetaTrackerException {
    try {
      // Created in the default temp directory. deleteOnExit removes it only when the JVM exits.
      File ret = File.createTempFile(prefix, suffix);
      if (deleteOnExit) {
        ret.deleteOnExit();
      }

      OutputStreamWriter out;

      out = new OutputStreamWriter(new FileOutputStream(ret), "UTF-8");

      out.append(fileContents);
      out.close();
      return ret;
    } catch (IOException e) {
      throw new ErrorCreatingTempFileException(e);
    }
  }

  /**
   * Spawn a child process and get ready to watch its output. Only works in situations
   * where the working directory of the process being spawned is a directory in the
   * local filesystem.
   *
   * @param jsonLogFile Handle to a JSON-formatted log file, if any.
   * @param environment Environment variables to set for the child process.
   * @param command Command line for the child process.
   *
   * @throws ErrorSpawningChildException
   */

  private void spawnChildProc(Path jsonLogFile, Map<String,String> environment, String... command)
    throws ErrorSpawningChildException {
    if (null == command) {
      throw new ErrorSpawningChildException("No commands to run");
    }

    // The child's working directory must be a local java.io.File. This check is outside the try,
    // so its MTRuntimeException is not wrapped in ErrorSpawningChildException.
    if (false == getWorkingDir().toUri().getScheme().startsWith("file")) {
      throw new MTRuntimeException("Working dir %s is not a local directory", getWorkingDir());
    }

    try {
      ProcessBuilder pb = new ProcessBuilder(command);

      // Clearing first keeps the parent's own variables out unless the map supplies them.
      pb.environment().clear();
      pb.environment().putAll(environment);

      pb.directory(FSUtils.PathToFile(getWorkingDir()));

      final Log log = getLog();

      if (log.isInfoEnabled()) {
        log.info(String.format("Commands array: %s", pb.command()));
        log.info(String.format("Starting a subprocess to run a job instance.\n" +
          "\tEnvironment variables: %s\n" + "\tWorking directory: %s\n" +
          "\tCommand line: %s", pb.environment(), getWorkingDir(),
          StringUtils.join(pb.command(), " ")));

        if (log.isDebugEnabled()) {
          log.debug(String.format("Environment: %s", pb.environment()));
        }

        log.info(String.format("Logging output(s) to directory %s.",
          getWorkingDir()));
      }

      proc = pb.start();
      if (null == proc) {
        // Vestigial... the contract of start says that it throws an IOException
        // rather than returing null
        throw new RuntimeException("Failed to spawn process");
      }

      // Watch for log file
      log.info(String.format("jsonLogFile: %s", jsonLogFile));
      // Set only after a successful start. readEntireLogFile depends on it.
      procLogFile = jsonLogFile;

      final SubProcessInstance instance = this;

      // Spawn a thread to watch for activity on STDOUT and STDERR,
      // as well as end-of-process.

      Thread monitorThread = new Thread() {
        @Override
        public void run() {
          try {
            // Read stdout and stderr, echoing each complete output line to our own
            // stdout or stderr, as per its type.

            InputStreamReader stdoutReader = new InputStreamReader(proc.getInputStream(), "UTF-8");
            InputStreamReader stderrReader = new InputStreamReader(proc.getErrorStream(), "UTF-8");

            // The stdout log file name comes from createTempFile; the stderr log
            // file reuses the same unique part of the name.
            File stdoutLogFile = null;
            File stderrLogFile = null;

            File workingDirFile = FSUtils.PathToFile(getWorkingDir());

            // createTempFile places a unique string between prefix and suffix. For example,
            // "subProc12345.stdout.log" yields "12345", which also names the matching stderr file.
            if (null == tempFileString) {
              // OK to do this if stdout is printed first
              stdoutLogFile = File.createTempFile("subProc", ".stdout.log", workingDirFile);

              // NB: This mechanism doesn't work if the stream names are changed.
              String filename = stdoutLogFile.getName();
              tempFileString = filename.substring("subProc".length(), filename.length() - ".stdout.log".length());
            } else {
              stdoutLogFile = new File(workingDirFile, "subProc" + tempFileString + ".stdout.log");
            }

            stderrLogFile = new File(workingDirFile, "subProc" + tempFileString + ".stderr.log");

            SubProcessInstanceReaderThread stdoutThread = new SubProcessInstanceReaderThread("stdout", false, stdoutReader, stdoutLogFile, log);
            SubProcessInstanceReaderThread stderrThread = new SubProcessInstanceReaderThread("stderr", true, stderrReader, stderrLogFile, log);

            stdoutThread.start();
            stderrThread.start();

            // Wait for the process to exit

            for (; ; ) {
              try {
                proc.waitFor();
                break;
              } catch (InterruptedException e) {
                // Retry
              }
            }

            // Wait additional amount of time for streams to close

            for (; stdoutThread.isAlive() || stderrThread.isAlive(); ) {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {
              }
            }

            // Process has exited. Did it call setStatus() explicitly before
            // that happened? If not, do it on its behalf.
            handleExit();
          } catch (Exception e) {
            log.error(String.format("Background monitoring thread for %s caught " +
              "exception %s\nStack trace:\n%s", instance, e, StringUtils.stackTraceStr(e)));
            try {
              // If monitoring itself fails, the job is killed rather than left running unwatched.
              instance.kill();
            } catch (MetaTrackerException e1) {
              throw new RuntimeException("Caught MetaTrackerException while attempting to recover from Exception", e);
            }
          }
        }
      };

      // Returns without waiting; exit is handled on the monitor thread.
      monitorThread.start();
    } catch (Exception e) {
      throw new ErrorSpawningChildException(e);
    }
  }

  // Helper for spawnChildProc
  private synchronized void handleExit() throws MetaTrackerException {
    // A final log read runs first, so records written just before exit are handled before the exit
    // status is set.
    updateStatusImpl();

    if (procMustGenerateLogMsg()) {
      // Marks a missing log as FAILED. The status from updateStatusForExit is still set
      // afterwards.
      if (false == haveProcessedLogEntry) {
        JobStatus errorStatus = new JobStatus(JobState.FAILED);
        errorStatus.setErrorMsg("Subprocess did not produce any log entries");
        setStatus(errorStatus);
      }
    }

    // Determine the status for the job.

    JobStatus status = updateStatusForExit(proc.exitValue());
    getLog().info(String.format("Setting status to %s", status));
    setStatus(status);
  }
}
