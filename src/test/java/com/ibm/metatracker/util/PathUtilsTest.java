package com.ibm.metatracker.util;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.apache.hadoop.fs.FileSystem;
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
    // Each directory's own size, as the local file system reports it, is part of the total that
    // canCopyDir compares with the limit.
    long dirs = new File(root, "a").length() + new File(root, "b").length();
    Path dir = FSUtils.FileToPath(root);
    Assert.assertTrue(PathUtils.canCopyDir(dir, dirs + 12000));
    // The two 6000-byte files make 12000, so the limit is met with 12000 and falls short with
    // 10000.
    Assert.assertFalse(PathUtils.canCopyDir(dir, dirs + 10000));
  }

  @Test
  public void moveDirOrFileMovesAFileAcrossFileSystems() throws Exception {
    File src = tmp.newFile("part");
    Files.write(src.toPath(), "data".getBytes("UTF-8"));
    FileSystem hdfs = FileSystemFactory.INSTANCE.getFileSystemFor(URI.create("hdfs:///"));
    try {
      Path dest = hdfs.makeQualified(new Path("/pathUtilsTest/part"));
      hdfs.mkdirs(dest.getParent());
      PathUtils.moveDirOrFile(FSUtils.FileToPath(src), dest);
      Assert.assertTrue(hdfs.isFile(dest));
      Assert.assertEquals(1, hdfs.listStatus(dest.getParent()).length);
      // The move leaves one file at the destination and none at the source.
      Assert.assertFalse(src.exists());
    } finally {
      FileSystemFactory.INSTANCE.closeAll();
    }
  }
}
