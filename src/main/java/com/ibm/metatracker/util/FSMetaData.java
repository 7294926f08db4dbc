/*
 * Records a FileSystem together with the URI it was registered under, its scheme and a closed
 * flag. FileSystemFactory keeps these in a registry, routes URIs to an open entry through
 * acceptsURI and skips duplicates through equals. Closing an entry only flips the flag, and
 * shutting down the file system itself is left to the caller. main prints sample URI resolutions.
 */
package com.ibm.metatracker.util;

import java.net.URI;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public class FSMetaData {

	String scheme;
	FileSystem fileSystem;
	URI uri;
	boolean isClosed;

	public FSMetaData(FileSystem fs) {
		this(fs.getUri(), fs);
	}

	public FSMetaData(URI uri, FileSystem fs) {
		this.uri = uri;
		this.fileSystem = fs;
		isClosed = false;
		scheme = uri.getScheme();
	}

	public boolean isLocal() {
		return (fileSystem instanceof LocalFileSystem);
	}

	public boolean isHdfs() {
		return (this.fileSystem instanceof DistributedFileSystem);
	}

	public URI getURI() {
		return this.uri;
	}

	public FileSystem getFileSystem() {
		return fileSystem;
	}

	public boolean acceptsURI(URI userURI) {
		if (userURI.isAbsolute()) {
			return (userURI.toString().startsWith(this.uri.toString()));
		} else {
			URI relativeURI = this.uri.relativize(userURI);
			return (relativeURI != null);
		}
	}

	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Does not close the FileSystem; callers do that before marking the entry.
	 */
	protected void close() {
		isClosed = true;
	}

	public boolean equals(Object o) {
		// Two entries are equal when both wrap the same FileSystem instance, otherwise when both
		// hold the identical URI object; URI.equals is not used.
		FSMetaData otherFSM = (FSMetaData) o;
		if (otherFSM.getFileSystem() == this.getFileSystem())
			return true;
		else
			return (otherFSM.getURI() == this.getURI());
	}

	public int hashCode() {
		return this.getFileSystem().hashCode();
	}

	public static void main(String[] args) {
		URI u1 = URI.create("hdfs://localhost:45800");
		URI u2 = FSUtils.createURI(u1, "/metatracker");
		URI u3 = FSUtils.createURI(u2, "/tmp");
		URI u4 = FSUtils.createURI(u1, new Path("/user/testuser"));
		URI u5 = URI.create("hdfs://localhost:45800/metatracker/tmp");
		URI u6 = FSUtils.createURI(u1, u5);
		URI u7 = FSUtils.createURI(u5, u1);
		System.out.println("u1=" + u1);
		System.out.println("u2=" + u2);
		System.out.println("u3=" + u3);
		System.out.println("u4=" + u4);
		System.out.println("u5=" + u5);
		System.out.println("u6=" + u6);
		System.out.println("u7=" + u7);
		URI u8 = URI.create("file:///");
		URI u9 = FSUtils.createURI(u8, "tmp");
		System.out.println("u8=" + u8);
		System.out.println("u9=" + u9);

		URI u10 = u1.relativize(u5);
		System.out.println("u10=" + u10);
		URI u11 = u1.relativize(u8);
		System.out.println("u11=" + u11);

	}

}
