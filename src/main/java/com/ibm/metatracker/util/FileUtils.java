package com.ibm.metatracker.util;

import com.ibm.metatracker.exception.MTRuntimeException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.hadoop.fs.Path;

public class FileUtils {


    /**
     * Recursively removes the given file or directory tree.
     * @param directory
     * @throws IOException if something can't be deleted
     */
    public static final void deleteDirectory(File directory) throws IOException {
        // Children are removed first because File.delete fails on a non-empty directory. A plain
        // file skips this branch and is deleted directly.
        if (directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                deleteDirectory(new File(directory, children[i]));
            }
        }

        boolean success = directory.delete();
        if (!success) {
            throw new IOException("Couldn't delete directory " + directory);
        }
    }


    public static final void wipeDirectory(File directory) throws IOException {
        if (directory.exists()) {
            if (false == directory.isDirectory()) {
                throw new IOException(String.format("%s is not a directory", directory));
            }
            deleteDirectory(directory);
        }
        // Whether or not the directory existed before, this leaves an empty directory at the path.
        directory.mkdirs();
    }


    /**
     * Tests if any two directories have file names in common.
     * Nonexistent directories are considered to be empty.
     * @param root1
     * @param root2
     * @return true iff there is a file name in common in the directory trees given.
     */
    public static boolean filesOverlap(File root1, File root2) {
        // A missing root means no overlap, which matches the rule that nonexistent directories
        // count as empty.
        if (false == root1.exists() || false == root2.exists()) {
            return false;
        }
        HashSet<String> root1Files = new HashSet<String>();
        HashMap<String, File> root1Dirs = new HashMap<String, File>();
        for (File f : root1.listFiles()) {
            if (f.isDirectory()) {
                root1Dirs.put(f.getName(), f);
            }
            else {
                root1Files.add(f.getName());
            }
        }
        // Only files with the same name at the same relative path count. A file in one tree whose
        // name matches a directory in the other does not count, and neither do two same-named
        // directories with no common files.
        for (File f : root2.listFiles()) {
            if (f.isDirectory()) {
                File root1Dir = root1Dirs.get(f.getName());
                if (null != root1Dir && filesOverlap(root1Dir, f)) {
                    return true;
                }
            }
            else {
                if (root1Files.contains(f.getName())) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Copies a directory, copying all regular files at every level of the dir tree.
     * Will fail if destination exists.
     * @param src
     * @param dest
     * @throws IOException
     */
    public static void copyDirOrFile(File src, File dest) throws IOException {
        copyDirOrFile(src, dest, new RegexFileFilter((String) null, (String) null, true));
    }


    /**
     * Copies a directory, copying all regular files at every level of the dir tree.
     * Will fail if destination exists.
     * @param src File or directory to copy
     * @param dest Copy the file to dest, or copy the top-level directory to dest
     * @param dirFilter Files or directories that don't match this filter will not be copied.
     * @throws IOException
     */
    public static void copyDirOrFile(File src, File dest, FileFilter dirFilter) throws IOException {
        if (false == src.exists()) {
            throw new RuntimeException(String.format("Source dir or file '%s' does not exist", src));
        }
        // The filter is checked before the destination, so a rejected source returns quietly even
        // if dest already exists.
        if (false == dirFilter.accept(src)) {
            return; // Doesn't match the filter, so ignore it.
        }
        if (dest.exists()) {
            throw new RuntimeException(String.format("Destination location '%s' already exists", dest));
        }
        if (src.isDirectory()) {
            if (false == dest.exists() && false == dest.mkdirs()) {
                throw new IOException(String.format("Could not create root dir %s", dest));
            }

            for (File subSrc : src.listFiles()) {
                File subDest = new File(dest, subSrc.getName());
                copyDirOrFile(subSrc, subDest, dirFilter);
            }
        }
        else {
            copyFile(src, dest);
        }
    }


    /**
     * Copies a directory, copying all regular files at every level of the dir tree.
     * Will fail if destination file exists, but merges a common pair of top-level directories.
     * @param src
     * @param dest
     * @throws IOException
     */
    public static void mergeDirTrees(File src, File dest) throws IOException {
        if (false == src.exists()) {
            throw new RuntimeException(String.format("Source dir or file '%s' does not exist", src));
        }
        if (src.isDirectory()) {
            if (false == dest.exists() && false == dest.mkdirs()) {
                throw new IOException(String.format("Could not create root dir %s", dest));
            }
            if (false == dest.isDirectory()) {
                throw new IOException(String.format("File %s found in destionation where source tree contains a directory", dest));
            }

            // Entries below the top level go through copyDirOrFile, so only the top-level
            // directory pair is merged. Any deeper name that already exists in dest throws.
            for (File subSrc : src.listFiles()) {
                File subDest = new File(dest, subSrc.getName());
                copyDirOrFile(subSrc, subDest);
            }
        }
        else {
            if (dest.exists()) {
                throw new RuntimeException(String.format("Destination file '%s' already exists", dest));
            }
            copyFile(src, dest);
        }
    }


    /**
     * Copies a file. Destination directory must exist.
     * @param src
     * @param dest
     * @throws IOException
     */
    public static void copyFile(File src, File dest) throws IOException {
        if (false == dest.getParentFile().exists()) {
            throw new IOException(String.format("Parent of destination %s does not exist", dest));
        }
        if (false == src.exists()) {
            throw new RuntimeException(String.format("Source file '%s' does not exist", src));
        }

        long length = src.length();
        long MAX_BUF_SZ = 1024 * 512;
        // The buffer is capped at 512 KiB and shrunk to the file size. A 100-byte file gets a
        // 100-byte buffer, and a 2 MiB file is copied in at least four reads of 524288 bytes. The
        // min also keeps the int cast in range.
        byte[] buf = new byte[(int) Math.min(length, MAX_BUF_SZ)];
        // An existing destination file is truncated and overwritten here; only copyDirOrFile and
        // mergeDirTrees refuse existing destinations.
        try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dest)) {
            int nread;
            // For an empty source the buffer has length zero, so read returns 0 at once and the
            // loop leaves an empty destination file. With a non-empty buffer, read returns -1 at
            // end of stream, which also ends the loop.
            while (0 < (nread = in.read(buf))) {
                out.write(buf, 0, nread);
            }
        }
    }


    /**
     * Does the given directory contain the given file, either as a direct child,
     * or as a descendent? Files and Paths to non-existent files are allowed.
     * Compares the canonical paths, with a separator added to the end of the directory.
     * @param dir
     * @param file
     * @return
     * @throws IOException
     */
    public static final boolean contains(File dir, File file) throws IOException {
        // Canonical paths resolve ".", ".." and symbolic links, so "/a/b/../c" is compared as
        // "/a/c".
        String canonDir = dir.getCanonicalPath();
        String canonFile = file.getCanonicalPath();
        // The separator is appended so that a sibling sharing a name prefix is not matched: with
        // dir "/a/b", "/a/bc/x" fails while "/a/b/x" passes. A root such as "/" already ends in
        // the separator and is used as is.
        String dirPrefix = canonDir.endsWith(File.separator) ? canonDir : canonDir + File.separator;
        return canonFile.equals(canonDir) || canonFile.startsWith(dirPrefix);
    }


    public static String fileToString(File file)
                throws UnsupportedEncodingException, FileNotFoundException, IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        // The file is always decoded as UTF-8, whatever the platform default.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            int nread;
            while (0 < (nread = in.read(buf))) {
                sb.append(buf, 0, nread);
            }
        }
        String fileContents = sb.toString();
        return fileContents;
    }


    /**
     * @param str
     * @param file
     * @param encoding example: "UTF-8"
     * @return true if an error occurred
     */
    public static boolean stringToFile(String str, File file, String encoding) {
        // The return value is inverted: true means the write failed. The IOException itself is
        // swallowed, so callers must check the result.
        try {
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), encoding);
            out.append(str);
            out.close();
            return false; // no error;
        } catch (IOException e) {
            return true; // error
        }
    }


    public static String readResource(String rsrcPath) {
        // The resource is looked up through the system class loader, so it must be on the
        // application class path.
        URL rsrc = ClassLoader.getSystemResource(rsrcPath);
        String ENCODING_NAME = "UTF-8";
        if (null == rsrc) {
            throw new RuntimeException(String.format("Couldn't read system resource '%s'", rsrcPath));
        }
        try (InputStreamReader in = new InputStreamReader(rsrc.openStream(), ENCODING_NAME)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024 * 4];

            int nread;
            while (0 < (nread = in.read(buf))) {
                sb.append(buf, 0, nread);
            }
            return sb.toString();
        }
        catch (Exception e) {
            // Any failure, including an unknown encoding, surfaces as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }


    public static File pathToFile(Path p) {
        URI uri = p.toUri();
        String scheme = uri.getScheme();
        if (false == "file".equals(scheme) && null != scheme) {
            throw new MTRuntimeException("Can't convert %s to a File", p);
        }
        return new File(uri.getPath());
    }
}
