package com.ibm.metatracker.util;

import java.io.File;
import java.net.URI;
import java.util.Random;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * Static helpers that pick the FileSystem for each path by its scheme and authority through
 * FileSystemFactory.INSTANCE. A path with no scheme is treated as a local file.
 */
public class FSUtils {

	private static final Random random = new Random();

	/**
	 * checks if path exists in the file system determined by its scheme and
	 * authority
	 * 
	 * @param qualifiedPath
	 * @return true if path exists in that file system, false otherwise
	 */
	public static boolean exists(final Path qualifiedPath) throws Exception {
		FileSystem fs = FileSystemFactory.INSTANCE
				.getFileSystemFor(qualifiedPath.toUri());
		return fs.exists(qualifiedPath);
	}

	/**
	 * deletes path from its file system
	 * 
	 * @param qualifiedPath
	 * @return true deletion was successful, false deletion was not successful
	 */
	public static boolean delete(final Path qualifiedPath,
			final boolean isRecursive) throws Exception {
		FileSystem fs = FileSystemFactory.INSTANCE
				.getFileSystemFor(qualifiedPath.toUri());
		return fs.delete(qualifiedPath, isRecursive);
	}

	/**
	 * mkdirs qualifiedPath in its file system
	 * 
	 * @param qualifiedPath
	 * @return true if operation was successful, false otherwise
	 */
	public static boolean mkdirs(final Path qualifiedPath) throws Exception {
		FileSystem fs = FileSystemFactory.INSTANCE
				.getFileSystemFor(qualifiedPath.toUri());
		return fs.mkdirs(qualifiedPath);
	}

	/**
	 * determines if path can be read by the current user
	 * 
	 * @param qualifiedPath
	 * @return true if path can be read by the current user, false otherwise
	 */
	public static boolean canRead(final Path qualifiedPath) {
		boolean result;
		try {
			FileSystem fs = FileSystemFactory.INSTANCE
					.getFileSystemFor(qualifiedPath.toUri());
			// Readability is proven by opening and closing the file. Any failure, including a
			// missing path, returns false.
			if (false == fs.exists(qualifiedPath)) {
				result = false;
			} else {
				FSDataInputStream inputStream = fs.open(qualifiedPath);
				inputStream.close();
				result = true;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * determines if path can be written by the current user
	 * 
	 * @param qualifiedPath
	 * @return true if path can be written by the current user, false otherwise
	 */
	public static boolean canWrite(final Path qualifiedPath) {
		boolean result = false;
		try {
			FileSystem fs = FileSystemFactory.INSTANCE
					.getFileSystemFor(qualifiedPath.toUri());
			// Opening for append and closing at once checks write access on an existing file
			// without changing its content.
			if (true == fs.exists(qualifiedPath) && true == fs.isFile(qualifiedPath)) {
				FSDataOutputStream outputStream = fs.append(qualifiedPath);
				outputStream.close();
				result = true;
			}
			if (false == result) {
				// probe the nearest existing ancestor by creating a temporary file
				Path parent = qualifiedPath;
				// Walks up to the nearest existing path. If none exists, getFileStatus fails on
				// null and the result is false.
				while (null != parent && false == fs.exists(parent)) {
					parent = parent.getParent();
				}
				if (true == fs.getFileStatus(parent).isDir()) {
					// The probe name is x plus a random int, for example x-42. More x's are
					// appended until the name is unused, so no existing file is touched.
					String probeName = "x" + String.valueOf(random.nextInt());
					while (true) {
						Path target = new Path(parent, probeName);
						if (false == exists(target)) {
							if (true == fs.createNewFile(target)) {
								result = true;
								// The probe file is removed at once, since success is already
								// recorded.
								fs.delete(target, true);
							}
							break;
						}
						probeName = probeName.concat("x");
					}
				} else {
					result = false;
				}
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * determines if path is a directory
	 * 
	 * @param qualifiedPath
	 * @return true if path is an existing directory, false otherwise
	 */
	public static boolean isDirectory(final Path qualifiedPath) throws Exception {
		boolean result = false;
		// Errors are caught and reported as false, although the method declares Exception.
		try {
			FileSystem fs = FileSystemFactory.INSTANCE
					.getFileSystemFor(qualifiedPath.toUri());
			if (true == fs.exists(qualifiedPath)) {
				result = fs.getFileStatus(qualifiedPath).isDir();
			} else {
				result = false;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * determines if path is a file
	 * 
	 * @param qualifiedPath
	 * @return true if path is an existing file, false otherwise
	 */
	public static boolean isFile(final Path qualifiedPath) throws Exception {
		boolean result = false;
		try {
			FileSystem fs = FileSystemFactory.INSTANCE
					.getFileSystemFor(qualifiedPath.toUri());
			if (true == fs.exists(qualifiedPath)) {
				result = fs.isFile(qualifiedPath);
			} else {
				result = false;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * gets file status for path in its file system
	 * 
	 * @param path
	 */
	public static FileStatus getFileStatus(final Path path) throws Exception {
		FileSystem fs = FileSystemFactory.INSTANCE.getFileSystemFor(path.toUri());
		return fs.getFileStatus(path);
	}

	/**
	 * lists statuses for all files in a directory
	 * 
	 * @param path
	 * @throws Exception
	 */
	public static FileStatus[] listStatus(final Path path) throws Exception {
		// A null filter lists every entry, including .crc and hidden ones.
		return listStatus(path, null);
	}

	/**
	 * lists statuses for all files in a directory
	 * 
	 * @param path
	 * @throws Exception
	 */
	public static FileStatus[] listStatus(final Path path,
			PathFilter pathFilter) throws Exception {
		FileSystem fs = FileSystemFactory.INSTANCE.getFileSystemFor(path.toUri());
		return (null == pathFilter) ? fs.listStatus(path) : fs.listStatus(path,
				pathFilter);
	}

	/**
	 * resolves a relative URI against a base URI
	 * 
	 * @param baseURI
	 * @param relativeURI
	 *            a relative URI
	 * @return the resolved URI
	 */
	public static URI createURI(URI baseURI, URI relativeURI) {
		return baseURI.resolve(relativeURI);
	}

	/**
	 * creates a URI based on the string representation of a relative URI
	 * 
	 * @param baseURI
	 * @param relativeURI
	 *            string representation of a relative URI
	 * @return the resolved URI
	 */
	public static URI createURI(URI baseURI, String relativeURI) {
		return createURI(baseURI, URI.create(relativeURI));
	}

	/**
	 * creates a URI based on a relative path
	 * 
	 * @param baseURI
	 * @param path
	 *            a path of a relative URI
	 * @return the resolved URI
	 */
	public static URI createURI(URI baseURI, Path path) {
		return createURI(baseURI, path.toUri());
	}

	/**
	 * converts a Path to a local File using the path component of its URI
	 * 
	 * @param path
	 */
	public static File PathToFile(Path path) {
		URI pathURI = path.toUri();
		String filename = pathURI.getPath();
		return new File(filename);
	}

	/**
	 * converts a local File to a Path built from its URI
	 * 
	 * @param localFile
	 */
	public static Path FileToPath(File localFile) {
		// The URI of a File is absolute, for example file:/tmp/a.
		Path filePath = new Path(localFile.toURI().toString());
		return filePath;
	}

	/**
	 * renames a path in its file system
	 * 
	 * @param src
	 * @param dst
	 * @return true if operation was successful false otherwise
	 * @throws Exception
	 */
	public static boolean rename(final Path src, final Path dst)
			throws Exception {
		// The file system is chosen from src alone, and dst is resolved by that same file system.
		FileSystem fs = FileSystemFactory.INSTANCE.getFileSystemFor(src.toUri());
		return fs.rename(src, dst);
	}

	/**
	 * opens a file in its file system
	 * 
	 * @param path
	 * @throws Exception
	 */
	public static FSDataInputStream open(final Path path) throws Exception {
		FileSystem fs = FileSystemFactory.INSTANCE.getFileSystemFor(path.toUri());
		return fs.open(path);
	}

	/**
	 * creates a file in its file system
	 * 
	 * @param path
	 * @throws Exception
	 */
	public static FSDataOutputStream create(final Path path) throws Exception {
		FileSystem fs = FileSystemFactory.INSTANCE.getFileSystemFor(path.toUri());
		return fs.create(path);
	}

	/**
	 * opens an existing file for appending
	 * 
	 * @param path
	 * @throws Exception
	 */
	public static FSDataOutputStream append(final Path path) throws Exception {
		FileSystem fs = FileSystemFactory.INSTANCE.getFileSystemFor(path.toUri());
		return fs.append(path);
	}

	/**
	 * determines if a directory is empty
	 * 
	 * @param path
	 * @return true if directory contains no non-hidden, non-checksum files
	 * @throws Exception
	 */
	public static boolean isEmptyDirectory(final Path path) throws Exception {
		FileSystem fs = FileSystemFactory.INSTANCE.getFileSystemFor(path.toUri());
		// A file is never an empty directory. A missing path throws from getFileStatus.
		if (false == fs.getFileStatus(path).isDir()) {
			return false;
		}
		// Same rule as CheckSumPathFilter, so a directory holding only .crc or dot files counts as
		// empty.
		FileStatus[] children = fs.listStatus(path, new PathFilter() {
			public boolean accept(Path path) {
				String name = path.getName();
				return false == (name.startsWith(".") || name.endsWith(".crc"));
			}
		});
		return (children.length == 0);
	}
}
