package com.ibm.metatracker.lucene;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.NoDeletionPolicy;
import org.apache.lucene.index.PersistentSnapshotDeletionPolicy;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * The implementation object representing an existing Lucene index;
 * intended for use as the concrete implementation object for the
 * interface {@link VersionedIndex}.<br/><br/>
 *
 */
public class VersionedIndexImpl implements VersionedIndex {
  private static final String NUMBER_REGEX = 
      "\\d+";

  private File rootDir;
  private Directory dataDir;
  private Directory versionDir;
  private String name;

  /**
   * Opens the versioned index stored under the given root directory.
   * @throws IOException 
   *    if the given root directory looks wrong, or if a read failure
   *    is encountered while creating this object
   */
  protected VersionedIndexImpl(File dir) throws IOException {
    this.rootDir = dir;
    // Verify that the root directory is legit
    if (false==dir.exists()) {
      throw new IOException(String.format(
          "Index directory %s does not exist", dir));
    }
    if (false==dir.isDirectory()) {
      throw new IOException(String.format(
          "Index directory path \'%s\' does not point to a directory", 
          dir));
    }
    // The root must hold exactly three entries: index_data, version_data and metadata.txt. Any
    // extra file, hidden ones included, makes construction fail.
    if (3!=dir.listFiles().length) {
      throw new IOException(String.format(
          "Index directory %s has %d children; expected 3 (children were %s)", 
          dir, dir.listFiles().length, Arrays.toString(dir.listFiles())));
    }
    
    // Verify the validity of the index data directory
    File dataDirFile = new File(dir, "index_data");
    if (
        (false==dataDirFile.exists()) || 
        (false==dataDirFile.isDirectory())) {
      throw new IOException(String.format(
          "Index data directory %s does not exist or is not a directory", 
          dataDirFile));
    }
    
    // Verify the validity of the index version-info directory
    File versionDirFile = new File(dir, "version_data");
    if (
        (false==versionDirFile.exists()) || 
        (false==versionDirFile.isDirectory())) {
      throw new IOException(String.format(
          "Index version info directory %s does not exist or is not a directory", 
          versionDirFile));
    }

    // Verify the validity of the metadata file
    File metaDataFile = new File(dir, "metadata.txt");
    if (
        (false==metaDataFile.exists()) || 
        (false==metaDataFile.isFile())) {
      throw new IOException(String.format(
          "Index metadata file %s does not exist or is not a file", 
          metaDataFile));
    }
    
    // Wrap the index data directory with a Lucene Directory
    this.dataDir = FSDirectory.open(dataDirFile);

    // Read the version-info directory
    this.versionDir = FSDirectory.open(versionDirFile);
    
    // Read and record the index's metadata info
    Properties metaDataProps = new Properties();
    try (InputStreamReader metaDataReader = new InputStreamReader(
        new FileInputStream(metaDataFile), VersionedIndexConstants.ENCODING)) {
      metaDataProps.load(metaDataReader);
    }
    // This is null if metadata.txt has no index_name entry.
    this.name = metaDataProps.getProperty("index_name");
    
    // Make sure that the version information can be read
    openRODelPolicy();
  }

  /* (non-Javadoc)
   * @see com.ibm.metatracker.lucene.VersionedIndex#getRootDir()
   */
  public File getRootDir() {
    return this.rootDir;
  }
  
  /**
   * @return the Lucene {@link Directory} containing this VersionedIndex's actual index data
   */
  public Directory getDataDir() {
    return this.dataDir;
  }

  /* (non-Javadoc)
   * @see com.ibm.metatracker.lucene.VersionedIndex#getName()
   */
  public String getName() {
    return this.name;
  }

  /* (non-Javadoc)
   * @see com.ibm.metatracker.lucene.VersionedIndex#getVersionNames()
   */
  public ArrayList<String> getVersionNames() throws IOException {
    ArrayList<String> ret = new ArrayList<String>();
    SnapshotDeletionPolicy delPolicy = openRODelPolicy();
    // This returns a fresh list of snapshot names, so callers may modify it. The order follows the
    // snapshot map and is not sorted.
    ret.addAll(delPolicy.getSnapshots().keySet());
    return ret;
  }

  /* (non-Javadoc)
   * @see com.ibm.metatracker.lucene.VersionedIndex#createVersion(java.lang.String)
   */
  public String createVersion(String name) throws IOException {
    String nameToUse = name;
    // Each pass rereads the version data from disk and repeats until the millisecond clock gives
    // an unused name, such as "1300000000000".
    if (null==name) {
      // No version name given -- create one by timestamp
      do {
        // Repeat until the timestamp gives us a new version name
        long now = System.currentTimeMillis();
        nameToUse = Long.toString(now);
      } while (this.versionExists(nameToUse));
    }
    PersistentSnapshotDeletionPolicy delPolicy = openDelPolicy();
    try {
      delPolicy.snapshot(nameToUse);
    } finally {
      // Close the read/write policy before the next openDelPolicy call, which opens the version
      // directory again, also when the name is already taken.
      delPolicy.close();
    }
    return nameToUse;
  }
  
  /**
   * Returns true if a version with the given name already exists in this
   * index, false otherwise.
   * @param name the name of the VersionedIndex version to check for
   */
  protected boolean versionExists(String name) throws IOException {
    // This reads the on-disk version data each time it is called.
    SnapshotDeletionPolicy delPolicy = openRODelPolicy();
    boolean ret = delPolicy.isSnapshotted(name);
    return ret;
  }
  
  /**
   * Deletes a snapshot version from the index.  If the deleted version was
   * the most recent one, the newest commit point on disk is replaced by the
   * segments file of the new most recent version.<br/><br/>
   * @param name the name of the version to delete
   */
  protected void deleteVersion(String name) throws IOException {
    // Keep track of whether we're deleting the most recent version or not
    boolean deletingLatestVersion = false;
    // This must be decided before release(), because afterwards the name no longer appears among
    // the snapshots.
    if (name.equals(this.mostRecentVersion())) {
      deletingLatestVersion = true;
    }
    
    // Release the given name
    PersistentSnapshotDeletionPolicy delPolicy = openDelPolicy();
    try {
      delPolicy.release(name);
    } finally {
      delPolicy.close();
    }
    
    if (deletingLatestVersion) {
      // Find the on-disk commit point with the highest generation.  If it no
      // longer belongs to any version, copy the segments_N file of the new
      // most recent version over it, so that this version becomes the one
      // considered current.
      IndexCommit lastCommit = null;
      // Keeps the commit with the strictly highest generation; ties keep the first one seen.
      for (IndexCommit indexCommit : IndexReader.listCommits(this.dataDir)) {
        long gen = indexCommit.getGeneration();
        if (
            (null!=lastCommit) && 
            (gen<=lastCommit.getGeneration())) {
          continue;
        }
        lastCommit = indexCommit;
      }
      // Without any commit on disk there is no segments file to replace.
      if (null==lastCommit) {
        // No commit points on disk; nothing to clean up
        return;
      }
      
      // Compute the set of valid segments_N files to keep around
      HashSet<String> validSegFileNames = new HashSet<String>();
      delPolicy = this.openDelPolicy();
      // Snapshot values are segments file names, one per live version.
      validSegFileNames.addAll(delPolicy.getSnapshots().values());
      delPolicy.close();
      
      // Leave the latest commit alone if it still belongs to a live version
      if (validSegFileNames.contains(lastCommit.getSegmentsFileName())) {
        return;
      }
      
      // Copy over the segments file name of the most recent remaining version
      String newMostRecentVersion = this.mostRecentVersion();
      delPolicy = this.openDelPolicy();
      
      // Look up the segments file name of the newest version to keep
      String versionSegName = delPolicy.getSnapshot(newMostRecentVersion).getSegmentsFileName();
      
      delPolicy.close();
      // Overwrites the newest commit's segments_N file with the contents of the newest remaining
      // version's segments file, so anything that opens the highest generation sees that version.
      this.dataDir.copy(this.dataDir, versionSegName, lastCommit.getSegmentsFileName());
    }
  }

  /**
   * @return the most recent snapshot version for this index
   * @throws IOException 
   */
  protected String mostRecentVersion() throws IOException {
    // A "COMMIT_POINT" version, if present, always counts as the most recent
    if (this.versionExists("COMMIT_POINT")) {
      return "COMMIT_POINT";
    }
    
    SnapshotDeletionPolicy delPolicy = this.openRODelPolicy();
    Map<String, String> versions = delPolicy.getSnapshots();
    // One version is returned even if its name is not numeric.
    if (0==versions.size()) {
      throw new RuntimeException(
          "Index has zero versions; this should never happen");
    } else if (1==versions.size()) {
      // If the index only has one version, then it is 
      // trivially the most recent
      return versions.keySet().iterator().next();
    } else {
      // With two or more versions only all-digit names count. For versions "a", "1300" and "999"
      // the answer is "1300".
      String tsVersion = this.mostRecentTimestampedVersion();
      if (null!=tsVersion) {
        return tsVersion;
      }
    }
    throw new RuntimeException(
        "Index has 2 or more versions, but none of them has a numeric name");
  }

  /**
   * Gets the most recent version name that is timestamp-based, i.e. the
   * largest numeric version name.  Returns null if the index has no
   * timestamp-based versions.
   * @return the latest timestamp-based version name, or null if there 
   *         aren't any
   * @throws IOException 
   */
  protected String mostRecentTimestampedVersion() throws IOException {
    SnapshotDeletionPolicy delPolicy = this.openRODelPolicy();
    Map<String, String> versions = delPolicy.getSnapshots();
    Long lastTs = null;
    for (String versionName : versions.keySet()) {
      // matches() requires the whole name to be digits, so "v1" or "-5" are skipped. A digit
      // string beyond the long range makes parseLong throw NumberFormatException.
      if (versionName.matches(NUMBER_REGEX)) {
        long ts = Long.parseLong(versionName);
        if ((null==lastTs) || (ts>lastTs)) {
          lastTs = Long.valueOf(ts);
        }
      }
    }
    if (null!=lastTs) {
      return lastTs.toString();
    }
    return null;
  }

  /**
   * Workhorse method for converting this {@link VersionedIndex}'s 
   * {@link Directory}s into a {@link SnapshotDeletionPolicy} that 
   * reflects the on-disk state.  This {@link SnapshotDeletionPolicy}
   * is read-only: its mutation methods
   * ({@link SnapshotDeletionPolicy#release(String)}, 
   * {@link SnapshotDeletionPolicy#snapshot(String)}, and 
   * {@link IndexDeletionPolicy#onCommit(List)}) throw an 
   * exception if they are called.
   * @return a SnapshotDeletionPolicy object that reflects the on-disk state
   *         of this VersionedIndex
   * @throws IOException 
   *    if an IO error is encountered while reading data from the Directories
   */
  protected SnapshotDeletionPolicy openRODelPolicy() throws IOException {
    Map<String, String> snapshots = 
        PersistentSnapshotDeletionPolicy.readSnapshotsInfo(this.versionDir);
    IndexDeletionPolicy fallbackPolicy = NoDeletionPolicy.INSTANCE;
    // Every mutator throws and the fallback never deletes anything, so reading versions cannot
    // change the index on disk.
    SnapshotDeletionPolicy sdp = new SnapshotDeletionPolicy(
        fallbackPolicy, snapshots) {
      @Override
      public synchronized void onCommit(
          List<? extends IndexCommit> commits) throws IOException {
        throw new RuntimeException(
            "This method should not be called -- read-only access");
      }
      
      public synchronized IndexCommit snapshot(String id) throws IOException { 
        throw new RuntimeException(
            "This method should not be called -- read-only access");
      }
      
      @Override
      public synchronized void release(String id) throws IOException {
        throw new RuntimeException(
            "This method should not be called -- read-only access");
      }
    };
    // Once we have a SnapshotDeletionPolicy, we need to send it an onInit() 
    // message;  use IndexReader.listCommits() to generate the list 
    // of index commits it's expecting
    ArrayList<IndexCommit> commitPoints = new ArrayList<IndexCommit>();
    commitPoints.addAll(IndexReader.listCommits(this.dataDir));
    // The policy only knows which commit each snapshot refers to after onInit with the current
    // commit list.
    sdp.onInit(commitPoints);
    return sdp;
  }

  /**
   * Opens the index's version information as a read/write
   * {@link PersistentSnapshotDeletionPolicy}.  It is up to the caller
   * to close() the policy.  Note that the fallback policy for any 
   * opened {@link PersistentSnapshotDeletionPolicy} will be
   * {@link KeepOnlyLastCommitDeletionPolicy}.
   * @return the {@link PersistentSnapshotDeletionPolicy} for this index
   * @throws IOException 
   *    from the underlying Lucene code, if an error is encountered
   */
  @SuppressWarnings("deprecation")
  protected PersistentSnapshotDeletionPolicy openDelPolicy() 
      throws IOException {
    // This fallback lets the writers opened below delete on-disk commits that no snapshot holds,
    // keeping only the newest, so merely opening this policy can remove unreferenced commit points
    // from index_data.
    IndexDeletionPolicy fallbackPolicy = 
        new KeepOnlyLastCommitDeletionPolicy();
    PersistentSnapshotDeletionPolicy ret = 
        new PersistentSnapshotDeletionPolicy(
        fallbackPolicy, this.versionDir, IndexWriterConfig.OpenMode.APPEND, 
        VersionedIndexConstants.REQUIRED_LUCENE_VERSION);

    // Open and close a writer with the policy installed, so that the policy
    // is initialized with the index's commit points
    IndexWriterConfig writeCfg = 
      new IndexWriterConfig(
          Version.LUCENE_31, null);
    writeCfg.setIndexDeletionPolicy(ret);
    // Opening and closing a writer with the policy installed calls its onInit with the index's
    // commits. No documents are added, so the null analyzer is never used.
    IndexWriter writer = 
        new IndexWriter(this.dataDir, writeCfg);
    writer.close();
    
    // Do the same again with the required Lucene version
    Analyzer analyzer = null;
      
    IndexWriterConfig analyzedWriteCfg = new IndexWriterConfig(
        VersionedIndexConstants.REQUIRED_LUCENE_VERSION, analyzer);
    analyzedWriteCfg.setIndexDeletionPolicy(ret);
    IndexWriter analyzedWriter = new IndexWriter(this.dataDir, analyzedWriteCfg);
    analyzedWriter.close();

    return ret;
  }

}
