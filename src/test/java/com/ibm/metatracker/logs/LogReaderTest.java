/*
 * Tests LogReader line ranges, its ordering and whether it releases file handles. file() writes a
 * temp file and returns it as a Hadoop Path built from its file: URI. openFiles() reads this
 * process's open descriptor count through the JVM's Unix OS bean, so that cast works only on
 * Unix-like JVMs.
 */
package com.ibm.metatracker.logs;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import com.sun.management.UnixOperatingSystemMXBean;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogReaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String NL = System.getProperty("line.separator");

  private Path file(String name, String text) throws Exception {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return new Path(f.toURI().toString());
  }

  private static long openFiles() {
    return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
  }

  @Test
  public void wholeFileOfOneByte() throws Exception {
    LogReader r = new LogReader(file("one.log", "x"));
    // A one-byte file with no trailing newline still comes back as one line ending in the platform
    // separator, for index 0 as well as 1.
    Assert.assertEquals("x" + NL, r.readLines(0, 0));
    Assert.assertEquals("x" + NL, r.readLines(1, 1));
  }

  @Test
  public void compareToIsAntisymmetric() throws Exception {
    LogReader a = new LogReader(file("a.log", "1\n2\n"));
    LogReader b = new LogReader(file("b.log", "1\n2\n"));
    // Readers of identical text must still order in one direction: the signs are opposite and
    // never zero.
    Assert.assertEquals(-Integer.signum(a.compareTo(b)), Integer.signum(b.compareTo(a)));
    Assert.assertNotEquals(0, a.compareTo(b));
  }

  /** Reopening a file to go back, and evicting a reader from the cache, close the old handle. */
  @Test
  public void handlesAreClosed() throws Exception {
    Path p = file("lines.log", "1\n2\n3\n4\n5\n");
    LogReader r = new LogReader(p);
    LogLRU lru = new LogLRU();
    long before = openFiles();
    for (int i = 0; i < 30; i++) {
      // Reading 3–4 and then 2–3 moves back in the file on every round.
      Assert.assertEquals("3" + NL + "4" + NL, r.readLines(3, 4));
      Assert.assertEquals("2" + NL + "3" + NL, r.readLines(2, 3));
      lru.readFile(file("f" + i + ".log", "x\n"), 1, 1);
    }
    // Thirty rounds each reopen a file and push a new file through the cache, so a leaked handle
    // per round would add about 30.
    Assert.assertTrue(openFiles() - before < 10);
  }
}
