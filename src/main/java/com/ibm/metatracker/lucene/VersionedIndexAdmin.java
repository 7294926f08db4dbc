package com.ibm.metatracker.lucene;

import com.ibm.metatracker.exception.ErrorCreatingVersionException;
import com.ibm.metatracker.exception.ErrorDeletingVersionException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.PersistentSnapshotDeletionPolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Creates versioned indexes and their versions, and translates between versions and version
 * handles: strings of the form {@code <index root dir>/<version name>@<ro|rw>}, which open a
 * version from any process.
 */
public class VersionedIndexAdmin {
  private static final String READ_ONLY = "ro";
  private static final String WRITEABLE = "rw";

  public static VersionedIndex wrapVersionedIndex(DirMetaData rootDir) {
    File root = FileUtils.pathToFile(rootDir.getDir());
    try {
      return new VersionedIndexImpl(root);
    } catch (IOException e) {
      throw new MTRuntimeException(e, "Error opening versioned index at %s", root);
    }
  }

  /**
   * Lays out an empty versioned index under the (empty) root directory, with a first version
   * named INITIAL_STATE.
   */
  public static void createVersionedIndex(DirMetaData rootDir, String name)
      throws IOException, MetaTrackerException {
    File root = FileUtils.pathToFile(rootDir.getDir());
    File dataDirFile = new File(root, "index_data");
    File versionDirFile = new File(root, "version_data");
    if (false == dataDirFile.mkdirs() || false == versionDirFile.mkdirs()) {
      throw new IOException(String.format("Couldn't create the directories of index %s under %s", name, root));
    }
    Properties metaData = new Properties();
    metaData.setProperty("index_name", name);
    try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(root, "metadata.txt")),
        VersionedIndexConstants.ENCODING)) {
      metaData.store(w, null);
    }

    // An empty first commit of the data, and an empty store of version information
    IndexWriterConfig cfg = new IndexWriterConfig(VersionedIndexConstants.REQUIRED_LUCENE_VERSION, null);
    cfg.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
    new IndexWriter(FSDirectory.open(dataDirFile), cfg).close();
    new PersistentSnapshotDeletionPolicy(new KeepOnlyLastCommitDeletionPolicy(), FSDirectory.open(versionDirFile),
        IndexWriterConfig.OpenMode.CREATE, VersionedIndexConstants.REQUIRED_LUCENE_VERSION).close();

    new VersionedIndexImpl(root).createVersion("INITIAL_STATE");
  }

  /** Makes the index's current state a new version and returns its name. */
  public static String createVersion(VersionedIndex index) throws MetaTrackerException {
    try {
      return index.createVersion(null);
    } catch (IOException e) {
      throw new ErrorCreatingVersionException(e, index.getName());
    }
  }

  public static void deleteVersion(VersionedIndex index, String versionName) throws MetaTrackerException {
    try {
      ((VersionedIndexImpl) index).deleteVersion(versionName);
    } catch (Exception e) {
      throw new ErrorDeletingVersionException(e, index.getName());
    }
  }

  /**
   * Discards the changes made to the index since its latest version, so that its current state is
   * that version again.
   */
  public static void rollback(VersionedIndex index) throws MetaTrackerException {
    VersionedIndexImpl impl = (VersionedIndexImpl) index;
    try {
      IndexCommit latest = impl.openRODelPolicy().getSnapshot(impl.mostRecentVersion());
      IndexCommit head = Collections.max(IndexReader.listCommits(impl.getDataDir()));
      if (head.getSegmentsFileName().equals(latest.getSegmentsFileName())) {
        return;
      }
      // A writer opened on an older commit commits that commit's state as the newest one on close
      IndexWriterConfig cfg = new IndexWriterConfig(VersionedIndexConstants.REQUIRED_LUCENE_VERSION, null);
      openWriter(impl, latest, cfg).close();
    } catch (IOException e) {
      throw new MetaTrackerException(e, "Error rolling back changes to versioned index %s", index.getName());
    }
  }

  public static String createVersionHandle(VersionedIndex index, String versionName, boolean writeable) {
    return String.format("%s/%s@%s", index.getRootDir().getAbsolutePath(), versionName,
        writeable ? WRITEABLE : READ_ONLY);
  }

  /** The inverse of {@link #createVersionHandle(VersionedIndex, String, boolean)}. */
  public static IndexVersion createIndexVersion(String handle) throws IOException {
    int slash = handle.lastIndexOf('/');
    int at = handle.lastIndexOf('@');
    if (slash < 0 || at < slash) {
      throw new IOException(String.format("'%s' is not a version handle", handle));
    }
    String mode = handle.substring(at + 1);
    if (false == READ_ONLY.equals(mode) && false == WRITEABLE.equals(mode)) {
      throw new IOException(String.format("'%s' is not a version handle", handle));
    }
    VersionedIndexImpl index = new VersionedIndexImpl(new File(handle.substring(0, slash)));
    return new IndexVersion(index, handle.substring(slash + 1, at), WRITEABLE.equals(mode));
  }

  /**
   * Opens a writer on the index's data, starting from the given commit, whose deletion policy keeps
   * every commit that a version holds.
   */
  static IndexWriter openWriter(final VersionedIndexImpl index, IndexCommit start, IndexWriterConfig cfg)
      throws IOException {
    final Directory versionDir = FSDirectory.open(new File(index.getRootDir(), "version_data"));
    cfg.setOpenMode(IndexWriterConfig.OpenMode.APPEND);
    cfg.setIndexCommit(start);
    cfg.setIndexDeletionPolicy(new IndexDeletionPolicy() {
      public void onInit(List<? extends IndexCommit> commits) throws IOException {
        onCommit(commits);
      }

      public void onCommit(List<? extends IndexCommit> commits) throws IOException {
        Collection<String> kept = PersistentSnapshotDeletionPolicy.readSnapshotsInfo(versionDir).values();
        for (IndexCommit commit : commits.subList(0, commits.size() - 1)) {
          if (false == kept.contains(commit.getSegmentsFileName())) {
            commit.delete();
          }
        }
      }
    });
    return new IndexWriter(index.getDataDir(), cfg);
  }
}
