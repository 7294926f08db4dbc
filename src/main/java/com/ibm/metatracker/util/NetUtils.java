package com.ibm.metatracker.util;

import com.ibm.metatracker.exception.InvalidFilePathException;
import com.ibm.metatracker.exception.RESTCallFailedException;
import com.ibm.metatracker.server.RESTAPIResponse;
import com.ibm.metatracker.server.ReturnCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class NetUtils {
    public static final String ENCODING = "UTF-8";

    /**
     * Query values are form-encoded as UTF-8, so spaces become '+'. For an http URL,
     * setDoOutput(true) makes the request a POST once the body is written.
     */
    public static URLConnection openDirUploadStream(String baseURL, String graphID, String jobName, String inputName)
            throws Exception {
        String urlStr = baseURL + "/pushDirs";

        urlStr += "?";
        urlStr += "graphID=" + URLEncoder.encode(graphID, ENCODING);
        urlStr += "&jobName=" + URLEncoder.encode(jobName, ENCODING);
        urlStr += "&inputName=" + URLEncoder.encode(inputName, ENCODING);

        URL url = new URL(urlStr);

        URLConnection conn = url.openConnection();
        conn.setRequestProperty("accept", "application/json");
        conn.setRequestProperty("content-type", "application/octet-stream");
        conn.setDoOutput(true);
        return conn;
    }

    /**
     * Packages the contents of the directory as a zip stream and pushes it to
     * the Metatracker server
     * 
     * @param dir -
     *                Path to the directory
     */
    public static void pushDirectory(String baseURL, String graphID, String jobName, String inputName, Path dir)
            throws Exception {
        URLConnection conn = openDirUploadStream(baseURL, graphID, jobName, inputName);
        ZipOutputStream zipOut = new ZipOutputStream(conn.getOutputStream());

        // The queue is drained first-in, first-out, so the zip is written breadth-first.
        LinkedList<String> fileQ = new LinkedList<String>();
        FileSystem fs = FileSystemFactory.INSTANCE.getFileSystemFor(dir.toUri());

        FileStatus rootStatus = fs.getFileStatus(dir);
        if (false == rootStatus.isDir()) {
            throw new InvalidFilePathException(dir.toString(), "not a directory");
        }

        // Append a '/' so the zip entry is a directory entry
        ZipEntry e = new ZipEntry(dir.getName() + "/");
        // ZipEntry.isDirectory is true exactly when the name ends with '/'.
        if (false == e.isDirectory()) {
            throw new RuntimeException("Entry is not a directory; should never happen");
        }
        zipOut.putNextEntry(e);

        // Prime the Q
        for (FileStatus childStatus : fs.listStatus(dir)) {
            String childName = childStatus.getPath().getName();
            String relChildPath = childName;
            fileQ.add(relChildPath);
        }

        // Drain the Q, adding to the Q if you encounter a directory
        while (fileQ.size() > 0) {
            String relPath = fileQ.pollFirst();
            System.err.printf("Processing relative path '%s'\n", relPath);

            Path path = new Path(dir, relPath);
            FileStatus fileStatus = fs.getFileStatus(path);
            if (fileStatus.isDir()) {
                // Add the trailing '/' to paths with directories
                String entryName = dir.getName() + "/" + relPath + "/";
                zipOut.putNextEntry(new ZipEntry(entryName));

                for (FileStatus childStatus : fs.listStatus(path)) {
                    String childName = childStatus.getPath().getName();
                    String relChildPath = relPath + "/" + childName;
                    fileQ.add(relChildPath);
                }

            } else {
                String entryName = dir.getName() + "/" + relPath;
                zipOut.putNextEntry(new ZipEntry(entryName));

                // Write the contents of the file
                byte[] buf = new byte[1 << 20]; // 1MB buffer for reading file system info
                // 1 << 20 is 1,048,576 bytes, used both for the read buffer and the stream buffer.
                try (FSDataInputStream in = fs.open(path, 1 << 20)) {
                    int nread = 0;
                    while (0 < (nread = in.read(buf))) {
                        zipOut.write(buf, 0, nread);
                    }
                }
            }
        }

        zipOut.flush();
        // Closing writes the zip's central directory, and the request body must be complete before
        // the response is read.
        zipOut.close();

        // Wait for the result
        String responseStr = readString(conn.getInputStream());
        RESTAPIResponse response = new RESTAPIResponse(responseStr);
        ReturnCode returnCode = response.getReturnCode();
        // Any return code other than SUCCESS throws with the full server response.
        if (false == ReturnCode.SUCCESS.equals(returnCode)) {
            throw new RESTCallFailedException("/pushDirs", response);
        }
        // Gentle hint to clean up what we can
        System.gc();
    }

    /**
     * Read a string from the input stream
     * 
     * @param in -
     *                input stream
     * @return String assuming the stream is UTF-8
     * @throws IOException -
     *                 for any read errors
     */
    public static String readString(InputStream in) throws IOException {
        // The stream is read to its end in 8192-char chunks, decoded as UTF-8, and then closed.
        char[] cbuf = new char[8192];
        StringBuilder sb = new StringBuilder();
        int nread;
        try (InputStreamReader isr = new InputStreamReader(in, "UTF-8")) {
            while (0 < (nread = isr.read(cbuf)))
                sb.append(cbuf, 0, nread);
        }
        return sb.toString();
    }
}
