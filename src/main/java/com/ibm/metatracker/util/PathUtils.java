package com.ibm.metatracker.util;

import com.ibm.metatracker.exception.ErrorCreatingTempFileException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * This class contains static methods that help with managing directories and
 * files.
 */
public class PathUtils
{
    private static Log log = LoggerUtils.getMTLogger(PathUtils.class);

    /**
     * This is the default size cap for canCopyDir(Path): 100,000,000 bytes, about 95 MiB.
     */
    public static final long          MAX_COPY_DATA_SIZE = 100000000;
    public static final int           MAX_DIR_NAME_SUFFIX = 65535;

    /**
     * Deletes the given directory and all content below it.
     * @throws Exception 
     */
    public static final void deleteDirectory(Path dir) throws Exception
    {
        // The recursive delete reports failure by its return value, which is turned into an
        // exception here.
        boolean success = FSUtils.delete(dir, true);
        if (false == success)
        {
            throw new IOException("Couldn't delete directory " +dir);
        }
    }
    
    /**
     * If <code>dir</code> exists, then delete all files from it. Otherwise
     * create <code>dir</code> as an empty directory.
     * @throws Exception if <code>dir</code> exists, but is not a directory
     */
    public static final void wipeDirectory(Path dir) throws Exception
    {
        // There are three outcomes. An existing non-directory throws, an existing directory is
        // emptied but kept, and a missing path is created.
        if (    (true == FSUtils.exists(dir)) &&
                (false == FSUtils.getFileStatus(dir).isDir())
        )
        {
            throw new IOException(String.format("%s is not a directory", dir));
        }
        else if (    (true == FSUtils.exists(dir)) &&
                     (true  == FSUtils.getFileStatus(dir).isDir())
        )
        {
            deleteDirContent(dir);
        }
        else
        {
            FSUtils.mkdirs(dir);
        }
    }
    
    /**
     * Determine whether two directories contain any files with the same base name.
     * Note that this function is only reliable if the two directories do not
     * contain symbolic links.
     */
    public static boolean filesOverlap(Path root1, Path root2) throws Exception
    {
        // A missing root means there is nothing to overlap, so false is returned rather than an
        // exception.
        if (   (false == FSUtils.exists(root1))
            || (false == FSUtils.exists(root2))
        )
        {
            return false;
        }
        
        HashSet<String> root1Files = new HashSet<String>();
        HashMap<String, Path> root1Dirs = new HashMap<String, Path>();
        
        for (FileStatus s : FSUtils.listStatus(root1))
        {
            if (s.isDir())
            {
                // Files and directories are indexed separately, so a file in one tree and a
                // directory of the same name in the other do not count as an overlap.
                root1Dirs.put(s.getPath().getName(), s.getPath());
            }
            else
            {
                root1Files.add(s.getPath().getName());
            }
        }
        
        for (FileStatus s : FSUtils.listStatus(root2))
        {
            if (s.isDir())
            {
                // Only directories with the same name at the same relative position are compared,
                // by recursing into both.
                Path root1Dir = root1Dirs.get(s.getPath().getName());
                
                if (    (null != root1Dir) &&
                        (true == filesOverlap(root1Dir, s.getPath()))
                )
                {
                    return true;
                }
            }
            else if (true == root1Files.contains(s.getPath().getName()))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns true if the directory exists and its total size does not exceed
     * {@link #MAX_COPY_DATA_SIZE} bytes.
     */
    public static boolean canCopyDir(Path dir)
    {
        try
        {
            // Any exception from the existence check is logged and reported as "cannot copy"
            // instead of being thrown.
            if (false == FSUtils.exists(dir))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            log.warn(String.format("%s when checking size of directory %s",
                                   e, dir));
            return false;
        }
        return safeToCopy(dir, new long[] {0L}, MAX_COPY_DATA_SIZE);
    }

    /**
     * Returns true if the total size of the directory does not exceed
     * <code>maxAllowedByteCount</code> bytes.
     */
    public static boolean canCopyDir(Path dir, long maxAllowedByteCount)
    {
        return safeToCopy(dir, new long[] {0L}, maxAllowedByteCount);
    }

    /**
     * 
     * This is a "helper" function used to walk through a tree of directories,
     * counting up file sizes.  To avoid the need to keep state outside
     * the recursive invocations, we use the trick of keeping a 
     * "current size" argument that the entire chain of recursive
     * invocations shares, so the sizes counted below a subdirectory
     * stay in the total.  <code>currentSizeBytes[0]</code> will
     * be 0 in the base-level call.
     * @param dir
     * @param currentSizeBytes
     * @param maxAllowedByteCount
     * @return false if the size limit is exceeded or the directory
     * could not be read, true otherwise
     */
    static boolean safeToCopy(Path dir, long[] currentSizeBytes, long maxAllowedByteCount)
    {
        try
        {
            for (FileStatus file : FSUtils.listStatus(dir))
            {
                // Sizes add up in the shared total, across subdirectories too. The check runs
                // after every addition, so the walk stops at the first entry that pushes the sum
                // over the limit. With a limit of 100 and files of 60 and 50 bytes, the sum
                // reaches 110 at the second file and the method returns false.
                currentSizeBytes[0] += file.getLen();
                // The test is strictly greater, so a sum exactly equal to the limit still passes.
                if (currentSizeBytes[0] > maxAllowedByteCount)
                {
                    return false;
                }
                
                if (file.isDir())
                {
                    boolean isSafe =
                        safeToCopy(file.getPath(),
                                   currentSizeBytes, maxAllowedByteCount);
                    if (false == isSafe)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        catch (Exception e)
        {
            // Any failure while listing is logged and read as "not safe to copy".
            log.warn(String.format("%s when checking size of directory %s",
                                   e, dir));
            return false;
        }
    }
    
    /**
     * Recursively copies a directory
     * @param src The directory to copy. Must exist.
     * @param dest The location to copy to. Must not exist.
     * @throws Exception 
     */
    public static void copyDirOrFile(Path src, Path dest) throws Exception
    {
    	// A null filter copies everything.
    	copyDirOrFile(src, dest, null);
    }

    public static void copyDirOrFile(Path src, Path dest, PathFilter dirFilter) throws Exception
    {
        if(false == FSUtils.exists(src))
        {
            throw new RuntimeException(String
                    .format("Source dir or file '%s' does not exist", src));
        }
        
        // The filter is applied to src itself, including the top-level call, and to every file and
        // directory below it. A rejected entry is skipped with its whole subtree. This runs before
        // the destination check, so an existing dest is no error for a rejected entry.
        if (dirFilter != null && !dirFilter.accept(src))
        {
        	return;
        }
        
        // Every level requires a fresh destination, so this copy never overwrites or merges.
        if(FSUtils.exists(dest))
        {
            throw new RuntimeException(String.format(
                    "Destination location '%s' already exists", dest));
        }

        if(FSUtils.getFileStatus(src).isDir())
        {
            if(false == FSUtils.exists(dest) && false == FSUtils.mkdirs(dest))
            {
                throw new IOException(String.format(
                        "Could not create root dir %s", dest));
            }
            
            for(FileStatus s : FSUtils.listStatus(src))
            {
                Path subSrc = s.getPath();
                Path subDest = new Path(dest, subSrc.getName());

                copyDirOrFile(subSrc, subDest, dirFilter);
            }
        }
        else
        {
            copyFile(src, dest);
        }
    }
    
    /**
     * Recursively moves a directory
     * @param src The directory to move. Must exist.
     * @param dest The location to move to. Must not exist.
     */
    public static void moveDirOrFile(Path src, Path dest) throws Exception
    {
        FileSystem srcFS = FileSystemFactory.INSTANCE.getFileSystemFor(
                src.toUri());
        FileSystem destFS = FileSystemFactory.INSTANCE.getFileSystemFor(
                dest.toUri());

        if(destFS.exists(dest))
        {
            throw new RuntimeException(String.format(
                    "Destination location '%s' already exists", dest));
        }
        
        if(false == srcFS.exists(src))
        {
            throw new RuntimeException(String
                    .format("Source directory '%s' does not exist", src));
        }

        // Rename is tried only when both file systems are of the same class. An IOException from
        // rename is treated like a false result and falls through to the copy path.
        if(srcFS.getClass().equals(destFS.getClass()))
        {
            boolean success = false;

            try
            {
                success = srcFS.rename(src, dest);
            }
            catch(IOException e)
            {
                // ignore
            }

            if(success)
            {
                return;
            }
        }
        
        // This is the fallback when rename is not tried or fails. The children are copied into a
        // temp directory beside dest, which is then renamed to dest, so dest appears only after
        // the copy. A file src is listed as itself, so its copy in the temp directory is what is
        // renamed to dest. The parent of dest must already exist, or makeTempDir throws.
        Path destParent = dest.getParent();
        Path tempDir = makeTempDir(destParent, "copyTemp");
        for(FileStatus s : srcFS.listStatus(src))
        {
            Path subSrc = s.getPath();
            Path subDest = new Path(tempDir, subSrc.getName());

            copyDirOrFile(subSrc, subDest);
        }

        Path tempCopy = srcFS.getFileStatus(src).isDir()
                ? tempDir : new Path(tempDir, src.getName());
        boolean renamed = destFS.rename(tempCopy, dest);
        // What is left of the temp directory goes: all of the copy when the rename failed.
        destFS.delete(tempDir, true);
        if(false == renamed)
        {
            throw new IOException(String.format("Could not rename %s to %s", tempCopy, dest));
        }
        // The source is deleted only after the copy and rename, so an exception while copying
        // or a failed rename leaves the source in place.
        srcFS.delete(src, true);
    }


    /**
     * Move the contents of source directory to destination directory, which
     * could already exist. If both directories contain files or directories
     * with the same name, name conflicts are resolved by overwriting the
     * content with contents from the source directory.
     * 
     * @param srcDir
     *            Source directory path.
     * @param destDir
     *            Destination directory path. If directory does not exist, it
     *            will be created.
     * 
     * @throws Exception
     *             source directory does not exist or source is not a
     *             directory; destination exists but is not a directory.
     */
    public static void moveContents(Path srcDir, Path destDir) throws Exception {
      // make sure we have a valid source
      if (!FSUtils.exists(srcDir)) {
        throw new IOException("Source directory '" + srcDir.toString()
            + "' does not exist.");
      }

      if (!FSUtils.isDirectory(srcDir)) {
        throw new IOException("Source '" + srcDir.toString()
            + "' is not a directory.");
      }

      // if destination exists, it must be a directory; otherwise, we create
      // as a side effect.
      if (FSUtils.exists(destDir) && !FSUtils.isDirectory(destDir)) {
        throw new IOException("Destination '" + destDir.toString()
            + "' is not a directory.");
      }

      // move all files to their new locations, overwriting as needed.
      FSUtils.mkdirs(destDir); // create destination
      for (FileStatus childStatus : FSUtils.listStatus(srcDir)) {
        Path srcChildPath = childStatus.getPath();
        Path dstChildPath = new Path(destDir, srcChildPath.getName());
        // Children are moved one by one, so a failure partway leaves some in destDir and the rest
        // in srcDir. srcDir itself is never removed.
        FSUtils.rename(srcChildPath, dstChildPath);
      }
    }    
    
    /**
     * Recursively copies a directory tree into a destination that may already
     * contain directories of the same names. Files that already exist in the
     * destination cause an exception. To use this as a move for a directory
     * containing files, combine with deleting the source.
     * @param src The directory to copy. Must exist.
     * @param dest The location to copy to. Must exist or must be creatable.
     * @throws Exception 
     */
    public static void mergeDirTrees(Path src, Path dest) throws Exception
    {
        if(false == FSUtils.exists(src))
        {
            throw new RuntimeException(String
                    .format("Source dir or file '%s' does not exist", src));
        }

        if(FSUtils.getFileStatus(src).isDir())
        {
            if(false == FSUtils.exists(dest) && false == FSUtils.mkdirs(dest))
            {
                throw new IOException(String.format(
                        "Could not create root dir %s", dest));
            }

            // An existing file where the source has a directory stops the merge, and subtrees
            // already merged stay in dest.
            if(false == FSUtils.getFileStatus(dest).isDir())
            {
                throw new IOException(String
                        .format("File %s found in destination where source tree contains a directory",
                                dest));
            }

            for(FileStatus s : FSUtils.listStatus(src))
            {
                Path subSrc = s.getPath();
                Path subDest = new Path(dest, subSrc.getName());

                mergeDirTrees(subSrc, subDest);
            }
        }
        else
        {
            // Existing files are never overwritten. A clash throws, and any earlier siblings that
            // were already copied stay in dest.
            if(FSUtils.exists(dest))
            {
                throw new RuntimeException(String.format(
                        "Destination file '%s' already exists", dest));
            }

            copyFile(src, dest);
        }
    }

    /**
     * Copies a single file
     * @param src The file to copy. Must exist.
     * @param dest The location to copy to. Must not exist, but parent must.
     * @throws Exception 
     */
    public static void copyFile(Path src, Path dest) throws Exception
    {
        // The parent is checked before the source, so a missing parent is reported even when the
        // source is missing too.
        if(false == FSUtils.exists(dest.getParent()))
        {
            throw new IOException(String.format("Parent of destination %s does not exist", dest));
        }
        
        if(false == FSUtils.exists(src))
        {
            throw new RuntimeException(String.format(
                    "Source file '%s' does not exist", src));
        }

        long length = FSUtils.getFileStatus(src).getLen();
        long MAX_BUF_SZ = 1024 * 512;
        // The buffer is the file length capped at 512 KiB. A 1000-byte file gets a 1000-byte
        // buffer, and a 2 MB file gets 524288 bytes. The cap keeps the int cast in range. For an
        // empty file the buffer has length zero, read returns 0 and the loop ends at once, leaving
        // an empty destination file.
        byte[] buf = new byte[(int)Math.min(length, MAX_BUF_SZ)];
        int nread;

        try (FSDataInputStream in = FSUtils.open(src); FSDataOutputStream out = FSUtils.create(dest))
        {
            while(0 < (nread = in.read(buf)))
            {
                out.write(buf, 0, nread);
            }
        }
    }

    /**
     * Checks whether the given directory contains the given file.
     * A file is said to be contained in a directory if the path string
     * of the file begins with the path string of the directory.
     *
     * Note that in the case of symlinks, etc., this could be inaccurate!
     *
     * @param dir   Directory path
     * @param file  File path
     *
     * @return      True if <tt>file</tt> is in <tt>dir</tt>
     */
    public static final boolean contains(Path dir, Path file) throws IOException {
      // The test is a raw string prefix. So /data/a also counts as containing /data/ab/x, and
      // every path contains itself.
      String dirStr  = dir.toString();
      String fileStr = file.toString();
      return fileStr.startsWith(dirStr);
    }
    
    /**
     * Creates a temporary directory in <code>parentDir</code> whose
     * name begins with <code>prefix</code> followed by an underscore,
     * followed by 4 hex digits.
     * @param parentDir path to a directory in which to create
     * the new temporary directory.
     * @param prefix a string with which our new temp directory name
     * will begin
     * @return the path to the newly created temp dir
     */
    public static final Path makeTempDir(Path parentDir, String prefix)
    throws ErrorCreatingTempFileException
    {
        return makeTempDir(parentDir, prefix, new String[0]);
    }
    
    /**
     * Creates a temporary directory in <code>parentDir</code> whose
     * name begins with <code>prefix</code> followed by an underscore,
     * followed by 4 hex digits.
     * @param parentDir path to a directory in which to create
     * the new temporary directory.
     * @param prefix a string with which our new temp directory name
     * will begin
     * @param reservedNames a list of names that this function must not
     * return; they are "taken". 
     * @return the path to the newly created temp dir
     */
    public static final Path makeTempDir(Path parentDir, String prefix,
                                         String [] reservedNames)
    throws ErrorCreatingTempFileException
    {
        boolean parentExists;
        try
        {
            parentExists = FSUtils.exists(parentDir);
        }
        catch (Exception e)
        {
            throw new ErrorCreatingTempFileException(e);
        }
        if (false == parentExists)
        {
            throw new ErrorCreatingTempFileException(
                    "Attempted to create a temp file in dir %s, but parent dir does not exist.",
                    parentDir);
        }
        
        // The suffix starts at a random value in 0..65534 and then goes up by one until a free,
        // unreserved name turns up. With prefix "copyTemp" and a start of 0x1a2b, the candidates
        // are copyTemp_1a2b, then copyTemp_1a2c, and so on.
        Random r = new Random();
        int randNum = r.nextInt(MAX_DIR_NAME_SUFFIX);
        Path ret;
        boolean tempExists;
        
        do
        {
            String dirName = String.format("%s_%04x", prefix, randNum++);
            ret = new Path(parentDir, dirName);
            try
            {
                tempExists = FSUtils.exists(ret);
            }
            catch (Exception e)
            {
                throw new ErrorCreatingTempFileException(e);
            }

            // If 'tempExists' is false, we should only
            // complete the while loop when we have found a directory
            // name that isn't reserved.
            for (String name : reservedNames)
            {
                // Reserved names are compared with the full directory name, prefix and suffix
                // included, not only the suffix.
                if (dirName.equals(name))
                {
                    tempExists = true;
                }
            }
        } while (false != tempExists);
        
        boolean succeeded;
        try
        {
            succeeded = FSUtils.mkdirs(ret);
        }
        catch (Exception e)
        {
            throw new ErrorCreatingTempFileException(e);
        }

        if (false == succeeded)
        {
            throw new ErrorCreatingTempFileException(
                    "Error: Could not create temporary directory %s", ret);
        }
        return ret;
    }
    
    /**
     * Deletes all files in rootFile directory on HDFS.
     * @return False if can't delete some files in the directory. True otherwise.
     * @throws Exception 
     */
    public static boolean deleteDirContent(Path rootFile) throws Exception
    {
        // The loop stops at the first child that cannot be deleted and leaves the rest in place.
        // rootFile itself is kept, and an empty directory returns true.
        FileStatus[] children = FSUtils.listStatus(rootFile);
        boolean success = true;
        for (int i = 0; i < children.length; i++)
        {
            success = FSUtils.delete(children[i].getPath(),true);
            if(!success)
                return false;
        }
        return success;
    }
    
    /**
     * Returns a string representation of the contents of a file
     * @param path The path to a file
     * @return the contents of the file as a string
     * @throws Exception 
     */
    public static String filePathToString(Path path) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[1024];
        int nread;
        FSDataInputStream in = FSUtils.open(path);
        while(0 < (nread = in.read(buf)))
        {
            // Bytes are decoded with the platform default charset.
            sb.append(new String(buf, 0, nread));
        }
        in.close();
        String fileContents = sb.toString();
        return fileContents;
    }
}
