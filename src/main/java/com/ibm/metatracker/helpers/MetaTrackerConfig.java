/*
 * Holds process-wide configuration that is loaded once, when the class initializes. The properties
 * file is read from the system class path, the six required directory properties are rewritten as
 * fully qualified Hadoop path URIs, and the jar manifest's version section is read. Callers then
 * use initPropsAndDb either to wipe and recreate the directories and database, or to boot the
 * existing embedded Derby database. Callers get one shared static Properties object, so a change
 * made by any caller is seen by all.
 */
package com.ibm.metatracker.helpers;

import com.ibm.metatracker.api.CreateDB;
import com.ibm.metatracker.exception.ErrorLoadingDBException;
import com.ibm.metatracker.statemgr.StateMgrConstants;
import com.ibm.metatracker.util.FileSystemFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Configuration helper class. Loads Metatracker properties, setup embedded
 * derby DB, etc
 */
public class MetaTrackerConfig {
  private static final String METATRACKER_CONFIG_FILE_NAME = "metatracker.properties";
  private static final String MANIFEST_VERSION_INFO = "versioninfo";
  private static final String MANIFEST_VERSION_INFO_VERSION = "Version";
  private static final String MANIFEST_VERSION_INFO_BUILD_TIME = "BuildTime";
  private static Log log = LogFactory.getLog(MetaTrackerConfig.class);

  private static Properties properties = new Properties();
  /**
   * Stays null when the code is not loaded from a jar file, when the manifest lacks the
   * versioninfo section, or when reading fails.
   */
  private static Attributes jarAttributes;

  // dir needed by the metatracker. The values will also be loaded from the
  // corresponding properties file.
  // this list is also useful for creating the dirs if they don't already exist
  final static String[] requiredDirectoriesProperties = { "metatracker.output.dir.root",
          "metatracker.perm.dir.root", "metatracker.working.dir.root", "metatracker.crash.dump.root",
          "metatracker.state.db.root", "metatracker.collected.logs.root" };

  static {
    // Order matters here: qualification reads keys that exist only after the file is loaded, and a
    // RuntimeException thrown here fails class initialization.
    loadMetaTrackerPropertiesFile();
    // try to convert the paths to fully qualified paths
    convertPropertiesToQualifiedPaths();
    loadJarManifest();
  }

  // for testing
  public static void main(String args[]) throws Exception {
    getProperties();
  }

  private static void loadMetaTrackerPropertiesFile() {
    try {
      // getSystemResource returns null when the file is absent; the resulting NullPointerException
      // from openStream is caught below and rethrown.
      URL url = ClassLoader.getSystemResource(METATRACKER_CONFIG_FILE_NAME);
      log.info("Properties file loaded from: " + url);
      try (InputStreamReader reader = new InputStreamReader(url.openStream(), "UTF-8")) {
        properties.load(reader);
      }
    } catch (Exception e) {
      throw new RuntimeException("Required properties file not found", e);
    }
  }

  private static void loadJarManifest() {
    try {
      String fileLocation = MetaTrackerConfig.class.getProtectionDomain().getCodeSource().getLocation().getFile();
      File file = new File(fileLocation);
      if (file.isFile()) {
        JarFile jar = new JarFile(file);
        Manifest mf = jar.getManifest();
        jarAttributes = mf.getAttributes(MANIFEST_VERSION_INFO);
        jar.close();
      }
    } catch (Exception e) {
      log.error("Problem loading manifest from jar", e);
    }
  }

  /**
   * Turns each required directory value into a qualified URI string; for example, a relative value
   * gains the file system's scheme and working directory. A missing key throws before any value
   * changes.
   */
  private static void convertPropertiesToQualifiedPaths() {
    checkForRequiredProperties(requiredDirectoriesProperties, properties);
    for (String prop : requiredDirectoriesProperties) {
      Path path = new Path(properties.getProperty(prop));
      path = makeQualified(path);
      properties.put(prop, path.toUri().toString());
    }
  }

  public static Properties getProperties() throws Exception {
    return properties;
  }

  /**
   * Checks only that each key is present, so a key set to an empty string passes; the first absent
   * key throws.
   */
  public static void checkForRequiredProperties(String[] requiredProps, Properties props) {
    for (String prop : requiredProps) {
      if (false == props.containsKey(prop)) {
        throw new RuntimeException("Required property not found: " + prop);
      }
    }
  }

  /**
   * Assumes the database already exists. derby.system.home is pointed at the state db root before
   * the first connection, so the database name resolves inside it. A failure of any kind becomes
   * ErrorLoadingDBException.
   */
  private static void startEmbeddedDerby() throws Exception {
    File dbRoot = getDbRootFile();
    System.setProperty("derby.system.home", dbRoot.getPath());
    String connectionURL = String.format("jdbc:derby:%s", StateMgrConstants.DB_INSTANCE_NAME);
    try {
      Class.forName(StateMgrConstants.DB_DRIVER_NAME);
      DriverManager.registerDriver(new EmbeddedDriver());
      Connection conn = DriverManager.getConnection(connectionURL);
      conn.setAutoCommit(false);
      conn.close();
    }
    catch (Throwable t) {
      throw new ErrorLoadingDBException(t);
    }
  }

  /**
   * When cleanMetaTrackerDir is true, each required directory that exists is deleted recursively,
   * then all are recreated and CreateDB builds the database. When it is false, nothing on disk
   * changes and the existing database is booted.
   */
  public static Properties initPropsAndDb(boolean cleanMetaTrackerDir) throws Exception {
    Properties p = getProperties();

    if (cleanMetaTrackerDir) {
      for (String dir : requiredDirectoriesProperties) {
        Path path = new Path(p.getProperty(dir));
        FileSystem fs = FileSystemFactory.INSTANCE.getFileSystemFor(path.toUri());
        path = fs.makeQualified(path);
        // delete these directories for start fresh
        try {
          // getFileStatus throws FileNotFoundException for a missing path, and the empty catch
          // treats that as nothing to delete. A path that exists as a plain file is left in place.
          if (fs.getFileStatus(path).isDir()) {
            if (!fs.delete(path, true)) {
              throw new Exception("Delete failed for " + path);
            }
          }
        }
        catch (FileNotFoundException e) {
        }
      }
      // now create all the directories we need
      createDirs(p);
      // load the DB
      CreateDB.run(p);
    }
    else {
      // assume DB already exists and will start embedded DB
      startEmbeddedDerby();
    }
    return p;
  }

  /**
   * Falls back to the local file system when the factory has none for the path's scheme; checked
   * failures are rethrown unchecked.
   */
  private static FileSystem getFileSystem(Path path) {
    try {
      FileSystem fs = FileSystemFactory.INSTANCE.getFileSystemFor(path.toUri());
      if (fs == null) {
        // no file system found for the path's scheme;
        // in this case simply use the local file system
        fs = FileSystemFactory.INSTANCE.getFileSystemFor(URI.create("file:///"));
      }
      return fs;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Path makeQualified(Path path) {
    FileSystem fs = getFileSystem(path);
    return fs.makeQualified(path);
  }

  /**
   * Create all the dirs we need
   */
  private static void createDirs(Properties p) throws Exception {
    for (String dir : requiredDirectoriesProperties) {
      String pathStr = p.getProperty(dir);
      Path path = new Path(pathStr);
      FileSystem fs = getFileSystem(path);
      log.info("Creating " + pathStr);
      // mkdirs runs only for paths that do not exist yet, so existing directories are kept and
      // only a failed creation throws.
      if (false == fs.exists(path) && false == fs.mkdirs(path)) {
        throw new Exception("error creating path: " + path);
      }
    }
  }

  private static File getDbRootFile() throws Exception {
    String stateStoreLoc = MetaTrackerConfig.getProperties().getProperty("metatracker.state.db.root");
    String PATH_URI_PREFIX = "file:";
    String FILE_URI_PREFIX = "file://";
    if (stateStoreLoc.startsWith(FILE_URI_PREFIX)) {
      stateStoreLoc = stateStoreLoc.substring(FILE_URI_PREFIX.length());
    }
    else if (stateStoreLoc.startsWith(PATH_URI_PREFIX)) {
      stateStoreLoc = stateStoreLoc.substring(PATH_URI_PREFIX.length());
    }
    return new File(stateStoreLoc);
  }

  /**
   * Retrieve the version information
   *
   * @return String containing the version information
   */
  public static String getVersion() {
    // When the section exists but lacks a key, getValue returns null and the text shows "null" for
    // that value.
    if (jarAttributes == null) {
      return "version: unknown; no manifest";
    }
    else {
      return "Version: " + jarAttributes.getValue(MANIFEST_VERSION_INFO_VERSION) + "; Build Time: "
              + jarAttributes.getValue(MANIFEST_VERSION_INFO_BUILD_TIME);
    }
  }

}
