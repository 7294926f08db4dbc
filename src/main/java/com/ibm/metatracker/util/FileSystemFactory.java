/*
 * Hands out Hadoop FileSystem instances per URI through the shared INSTANCE and caches each one in
 * a registry of FSMetaData entries. getFileSystemFor reduces a URI with getHeaders and returns the
 * first open registry entry that accepts it. If none does, it builds a local file system, an HDFS
 * client from the loaded Hadoop configuration, or an in-process MiniDFSCluster, and registers it.
 * close and closeAll mark entries closed and shut down the mini cluster instead of closing its
 * file system directly; closeAll also empties the registry. The local file system is created and
 * registered when INSTANCE is built.
 */
package com.ibm.metatracker.util;

import com.ibm.metatracker.exception.InvalidFilePathException;
import com.ibm.metatracker.exception.MetaTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.server.namenode.FSNamesystem;
import org.apache.log4j.Level;

public class FileSystemFactory {

	public static final FileSystemFactory INSTANCE = new FileSystemFactory();

	/**
	 * Kept so that close and closeAll can recognise the cluster's file system and shut the whole
	 * cluster down; null when no cluster runs.
	 */
	private MiniDFSCluster miniDFSCluster;

	/**
	 * Searched in insertion order; closed entries stay in the list until closeAll clears it.
	 */
	List<FSMetaData> registry;

	static final String DEFAULT_LOCAL_FS = "file:///";

	static final String[] SUPPORTED_SCHEMES = { "file", "hdfs" };

	URI defaultURI = null;

	FileSystemFactory() {
		registry = new ArrayList<FSMetaData>();
		miniDFSCluster = null;
		try {
			defaultURI = getHeaders(FileSystemFactory.DEFAULT_LOCAL_FS);
			// Registers the local file system up front. Failures are only printed, which can leave
			// defaultURI null and the registry empty.
			getFileSystemFor(defaultURI);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean register(FileSystem fs) {
		FSMetaData fsmd = new FSMetaData(fs);
		// contains relies on FSMetaData.equals, so a second entry for the same FileSystem instance
		// is refused and false is returned.
		if (registry.contains(fsmd))
			return false;
		else
			return registry.add(fsmd);
	}

	FSMetaData findFSMetaData(URI normalizedURI) {
		for (FSMetaData fsmd : this.registry) {
			if (false == fsmd.isClosed()) {
				// The first open entry whose URI accepts the normalized one wins.
				if (fsmd.acceptsURI(normalizedURI)) {
					return fsmd;
				}
			}
		}
		return null;
	}

	public FileSystem getFileSystemFor(URI uri) throws Exception {
		URI normalizedURI = getHeaders(uri);
		if (normalizedURI == null) {
			URI fileURI = new URI("file:" + uri.toString());
			normalizedURI = getHeaders(fileURI);
			if (null == normalizedURI) {
				throw new InvalidFilePathException(uri.toString());
			}
		}
		FSMetaData fsmd = findFSMetaData(normalizedURI);
		if (fsmd != null) {
			return fsmd.getFileSystem();
		}
		FileSystem fs = createFileSystem(normalizedURI);
		// createFileSystem returns null for schemes other than file and hdfs.
		if (null == fs) {
			throw new InvalidFilePathException(uri.toString());
		}
		register(fs);
		return fs;
	}

	protected boolean close(URI uri) throws URISyntaxException, IOException {
		// The URI is matched as given, without getHeaders, so it must already be in a form that
		// some entry accepts.
		FSMetaData fsmd = findFSMetaData(uri);
		if (fsmd == null) {
			return false;
		} else if (fsmd.isClosed()) {
			return false;
		} else {
			FileSystem fs = fsmd.getFileSystem();
			if (null == fs) {
				return false;
			}
			// The mini cluster's file system is released by shutting down the cluster. Clearing
			// the field means a later hdfs URI without authority builds a new cluster.
			if (this.miniDFSCluster != null
					&& this.miniDFSCluster.getFileSystem() == fs) {
				this.miniDFSCluster.shutdown();
				this.miniDFSCluster = null;
			} else {
				fs.close();
			}
			fsmd.close();
			return true;
		}
	}

	public void closeAll() throws IOException {
		for (FSMetaData fsmd : this.registry) {
			if (fsmd.isClosed()) {
				continue;
			}
			FileSystem fs = fsmd.getFileSystem();
			if (this.miniDFSCluster != null
					&& fs == this.miniDFSCluster.getFileSystem()) {
				this.miniDFSCluster.shutdown();
				this.miniDFSCluster = null;
			} else {
				fs.close();
			}
			fsmd.close();
		}
		this.registry.clear();
	}

	/**
	 * Reduces an absolute URI to its scheme alone when it has no authority,
	 * otherwise to its scheme and scheme specific part
	 * 
	 * @param uri
	 * @return the reduced URI, or null if the URI is relative
	 * @throws URISyntaxException
	 */
	public static URI getHeaders(String uri) throws URISyntaxException {
		return getHeaders(URI.create(uri));
	}

	/**
	 * Reduces an absolute URI to its scheme alone when it has no authority,
	 * otherwise to its scheme and scheme specific part
	 * 
	 * @param uri
	 * @return the reduced URI, or null if the URI is relative
	 * @throws URISyntaxException
	 */
	public static URI getHeaders(URI uri) throws URISyntaxException {
		if (uri.isAbsolute()) {
			String scheme = uri.getScheme();
			String authority = uri.getAuthority();
			String ssp = uri.getSchemeSpecificPart();
			if (authority == null) {
				return URI.create(scheme + ":///");
			}
			URI headersOnlyURI = new URI(scheme, ssp, null);
			return headersOnlyURI;
		} else {
			return null;
		}
	}

	/**
	 * Returns the target file system for the specified file system URI
	 * 
	 * @param normalizedURI
	 * @throws Exception
	 */
	FileSystem createFileSystem(URI normalizedURI) throws Exception {
		String scheme = normalizedURI.getScheme();
		String authority = normalizedURI.getAuthority();
		// The scheme comparison is case sensitive. getFileSystemFor only passes URIs that
		// getHeaders returned, so the scheme is never null here.
		if (scheme.equals("file")) {
			return createLocalFileSystem(normalizedURI);
		}
		if (scheme.equals("hdfs")) {
			// hdfs with no authority means an in-process MiniDFSCluster. It is reused while its
			// data node is up; otherwise it is shut down and a new one-node cluster is created
			// under /tmp/metatracker/minidfs.
			if (authority == null) {
				if (this.miniDFSCluster != null
						&& this.miniDFSCluster.isDataNodeUp()) {
					return this.miniDFSCluster.getFileSystem();
				}
				if (this.miniDFSCluster != null) {
					this.miniDFSCluster.shutdown();
				}
				return createMiniDFSCluster("/tmp/metatracker/minidfs", 1);
			} else {
				return createHDFS(normalizedURI);
			}
		}
		return null;
	}

	public static FileSystem createHDFS(URI uri) throws MetaTrackerException,
			IOException {
		// The loaded Hadoop configuration supplies the client settings; uri names the cluster.
		Configuration conf = DefaultHadoopClient.getConfiguration();
		return FileSystem.get(uri, conf);
	}

	public static FileSystem createLocalFileSystem(URI localFileURI)
			throws IOException {
		Configuration conf = new Configuration();
		if (localFileURI == null) {
			conf.set("fs.default.name", DEFAULT_LOCAL_FS);
		} else {
			conf.set("fs.default.name", localFileURI.toString());
		}
		LocalFileSystem localFS = FileSystem.getLocal(conf);
		return localFS;
	}

	FileSystem createMiniDFSCluster(String dir, int numNodes) throws Exception {
		// The data and log directories are set as system properties before the cluster is
		// constructed, so the cluster is built with them in place.
		System.setProperty("test.build.data", dir);
		System.setProperty("hadoop.log.dir", "/tmp/metatracker/logs");
		Configuration conf = new Configuration();
		Log4JLogger log;

		// The casts assume commons-logging is backed by Log4J. Each daemon logger is lowered to
		// ERROR to quiet the cluster.
		log = (Log4JLogger) LogFactory.getLog(DataNode.class.getName());
		if (log != null) {
			log.getLogger().setLevel(Level.ERROR);
		}

		log = (Log4JLogger) LogFactory.getLog(FSNamesystem.class.getName());
		if (log != null) {
			log.getLogger().setLevel(Level.ERROR);
		}

		log = (Log4JLogger) LogFactory.getLog(DFSClient.class.getName());
		if (log != null) {
			log.getLogger().setLevel(Level.ERROR);
		}

		// Formats fresh storage (the true argument) with numNodes data nodes; waitActive then
		// blocks until the cluster is up.
		miniDFSCluster = new MiniDFSCluster(conf, numNodes, true, (String[]) null);
		miniDFSCluster.waitActive();
		FileSystem fs = miniDFSCluster.getFileSystem();
		conf.set("fs.default.name", fs.getUri().toString());
		// Creates the current user's home directory, against which relative paths are qualified.
		Path parentdir = fs.getHomeDirectory();
		fs.mkdirs(parentdir);
		return fs;
	}

	/**
	 * Demonstrates the factory: it obtains HDFS and local file systems, creates and deletes a
	 * local directory, qualifies one relative path in both file systems, then closes everything.
	 */
	public static void main(String[] args) throws Exception {
		URI miniClusterURI = URI.create("hdfs://localhost");
		FileSystem miniClusterFS = FileSystemFactory.INSTANCE
				.getFileSystemFor(miniClusterURI);
		Path hdfsRootDir = new Path("/metatracker");
		URI mcURI = miniClusterFS.getUri();
		URI dirUri = FSUtils.createURI(mcURI, hdfsRootDir);
		FileSystem testFS = FileSystemFactory.INSTANCE.getFileSystemFor(dirUri);
		testFS.mkdirs(hdfsRootDir);
		FileSystem localFS = FileSystemFactory.INSTANCE
				.getFileSystemFor(URI.create(FileSystemFactory.DEFAULT_LOCAL_FS));
		Path localPath = new Path("/tmp/__test");
		localFS.mkdirs(localPath);
		if (localFS.exists(localPath)) {
			System.out.println(localPath + " exists in local file system.");
		}
		localFS.delete(localPath, false);
		if (!localFS.exists(localPath)) {
			System.out.println(localPath
					+ " does not exist in local file system.");
		}

		Path relPath = new Path("tmp/__test");
		FSUtils.createURI(mcURI, relPath);
		Path qualifiedPath1 = miniClusterFS.makeQualified(relPath);
		Path qualifiedPath2 = localFS.makeQualified(relPath);
		System.out.println(qualifiedPath1);
		qualifiedPath1.toUri();
		miniClusterFS.mkdirs(qualifiedPath1);
		localFS.mkdirs(qualifiedPath2);

		FileSystemFactory.INSTANCE.closeAll();
	}
}
