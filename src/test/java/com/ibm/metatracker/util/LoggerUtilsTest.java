/*
 * Checks that asking LoggerUtils twice for the same graph logger still writes one message to the
 * log file only once.
 */
package com.ibm.metatracker.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void graphLoggerAskedTwiceWritesEachMessageOnce() throws Exception {
    Path logdir = FSUtils.FileToPath(tmp.newFolder("logs"));
    LoggerUtils.getMTGraphLogger("g", "loggerUtilsTest_00001", logdir);
    Log log = LoggerUtils.getMTGraphLogger("g", "loggerUtilsTest_00001", logdir);
    log.error("restarted");
    String text = FileUtils.fileToString(new File(tmp.getRoot(), "logs/loggerUtilsTest_00001.log"));
    // Splitting on the message gives 2 parts when it appears once with text after it; two copies
    // would give 3.
    Assert.assertEquals(text, 2, text.split("restarted").length);
  }
}
