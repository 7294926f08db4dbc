package com.ibm.metatracker.console;

import org.junit.Assert;
import org.junit.Test;

/**
 * A reader asks for the lines after the last one it read; the logger keeps the newest 100.
 */
public class LoggerTest {

  @Test
  public void getLogAnswersLinesAfterLastRead() {
    Logger logger = new Logger();
    logger.log(new LogString("a\n", StdType.OUT));
    logger.log(new LogString("b\n", StdType.ERR));
    Assert.assertEquals("a\nb\n", logger.getLog(0));
    Assert.assertEquals("b\n", logger.getLog(1));
    Assert.assertEquals("", logger.getLog(2));

    for (int i = 3; i <= 150; i++)
      logger.log(new LogString(i + "\n", StdType.OUT));
    Assert.assertEquals("149\n150\n", logger.getLog(148));
    Assert.assertTrue(logger.getLog(0).startsWith("51\n"));
  }
}
