package com.ibm.metatracker.exception;

import org.junit.Assert;
import org.junit.Test;

/**
 * Messages that are already finished text (a wrapped cause, a subclass's own String.format) may
 * hold a percent sign.
 */
public class MetaTrackerExceptionTest {

  @Test
  public void finishedMessagesKeepPercentSigns() {
    Exception cause = new Exception("disk 100% full");
    Assert.assertEquals(cause.toString(), new MetaTrackerException(cause).getMessage());
    Assert.assertEquals(cause.toString(), new MTRuntimeException(cause).getMessage());
    Assert.assertEquals("Invalid permanent directory path 'my%20dir'",
        new InvalidPermDirectoryException("my%20dir").getMessage());
  }
}
