package com.ibm.metatracker.util;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The size check of crash dumps and the move of job outputs to permanent directories.
 */
public class PathUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void canCopyDirCountsEverySubdirectory() throws Exception {
    File root = tmp.newFolder("tree");
    for (String sub : new String[] { "a", "b" }) {
      new File(root, sub).mkdir();
      Files.write(new File(root, sub + "/part").toPath(), new byte[6000]);
    }
    long dirs = new File(root, "a").length() + new File(root, "b").length();
    Path dir = FSUtils.FileToPath(root);
    Assert.assertTrue(PathUtils.canCopyDir(dir, dirs + 12000));
    Assert.assertFalse(PathUtils.canCopyDir(dir, dirs + 10000));
  }
}
