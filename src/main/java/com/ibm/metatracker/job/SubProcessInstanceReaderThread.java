package com.ibm.metatracker.job;

import com.ibm.metatracker.exception.ErrorSpawningChildException;
import com.ibm.metatracker.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;

/**
 * Helper for {@link SubProcessInstance}.
 *
 */

public class SubProcessInstanceReaderThread extends Thread {

  /**
   * Maximum number of characters in a line before we roll it over onto another
   * line when printing it.
   */
  private static final int LOG_MAX_LINE_LEN = 1000;

  /**
   * Stream being read.
   */
  private InputStreamReader streamReader;

  /**
   * Base name of the stream being read (eg., "stdout")
   */
  private String baseStream;

  /**
   * {@link #baseStream}, converted to upper case.
   */
  private String baseStreamUC;

  /**
   * Whether this is some sort of error stream.
   */
  private boolean errorStream;

  /**
   * Package-private, unlike the other fields.
   */
  Log log;

  /**
   * Output stream for writing out the complete content of the subprocess
   * {@link #streamReader}.
   */
  private OutputStreamWriter stdxxxLog;

  /**
   * Constructor.
   *
   * @param baseStream Base name of the stream being read (eg., "stdout")
   * @param errorStream Whether it's actually an error stream or not
   * @param streamReader Stream being read
   * @param stdxxxLogFile Log file for dumping the complete contents of the
   *          stream
   * @param log Handle to the log instance to use for logging within the thread
   *          body.
   *
   * @throws ErrorSpawningChildException
   */

  public SubProcessInstanceReaderThread(String baseStream, boolean errorStream,
      InputStreamReader streamReader, File stdxxxLogFile, Log log)
      throws ErrorSpawningChildException {
    this.baseStream = baseStream;
    this.baseStreamUC = baseStream.toUpperCase();
    this.errorStream = errorStream;
    this.streamReader = streamReader;
    try {
      // Opening the file here makes a failure appear on the spawning thread before this thread
      // starts. An existing file is truncated.
      stdxxxLog = new OutputStreamWriter(new FileOutputStream(stdxxxLogFile),
        "UTF-8");
    } catch (IOException e) {
      throw new ErrorSpawningChildException(e);
    }
    this.log = log;
  }

  /**
   * Main body of thread.
   */

  @Override
  public void run() {
    StringBuilder sb = new StringBuilder();
    Boolean overflow = null;

    try {
      if (log.isTraceEnabled()) {
        log.trace(String.format(
          "Background monitoring thread for %s starting.", baseStream));
      }
      // readLine returns null only at EOF with nothing read, which ends the loop.
      while (null != (overflow = readLine(streamReader, sb, LOG_MAX_LINE_LEN))) {
        String line = sb.toString();

        stdxxxLog.append(line);
        // A chunk cut at the length limit gets no newline, so the capture file rejoins long lines.
        // Carriage returns are still dropped.
        if (false == overflow) {
          stdxxxLog.append('\n');
        }

        // stderr lines are always logged at error level. stdout lines appear only when info is
        // enabled.
        if (true == errorStream) {
          log.error(String.format("%s: %s", baseStreamUC, line));
        } else {
          if (log.isInfoEnabled()) {
            log.info(String.format("  %s: %s", baseStreamUC, line));
          }
        }
      }
    } catch (IOException e) {
      log.error(String.format(
        "Background monitoring thread for %s caught exception; exiting.\n"
          + "Exception was: %s\nStack trace was: %s", baseStream, e,
        StringUtils.stackTraceStr(e)));
    } finally {
      try {
        // Runs after both normal EOF and an IOException.
        stdxxxLog.close();
      } catch (IOException e) {
      }
    }

    if (log.isTraceEnabled()) {
      log.trace(String.format("Background monitoring thread for %s done.",
        baseStream));
    }
  }

  /**
   * Read a string until the next newline or EOF. \r's are dropped, to allow
   * processes on different OS's to run without oddness.
   *
   * @param reader Reader for the stream.
   * @param sb Output string. Will be cleared before reading.
   * @param maxLen Length beyond which the line is cut off.
   *
   * @return True if the read ended because the line was too big; false if it
   *         ended otherwise; null if the EOF was reached with no new output.
   *
   * @throws IOException
   */

  private static Boolean readLine(InputStreamReader reader, StringBuilder sb, int maxLen)
      throws IOException {
    sb.setLength(0);

    int nextInt = reader.read();
    if (-1 == nextInt) {
      return null;
    }

    char nextChar = (char) nextInt;
    // The terminating '\n' is consumed but never stored.
    while ('\n' != nextChar) {
      if ('\r' != nextChar) {
        sb.append(nextChar);
      }

      // The check runs after appending, so a chunk holds maxLen+1 characters, for example 1001.
      // The next call continues the same line.
      if (sb.length() > maxLen) {
        return true;
      }

      nextInt = reader.read();
      if (-1 == nextInt) {
        // An unterminated last line is still returned as a normal line, and the following call
        // returns null.
        return false;
      }

      nextChar = (char) nextInt;
    }

    return false;
  }
}
