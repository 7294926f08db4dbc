package com.ibm.metatracker.job;

import com.ibm.jaql.json.parser.JsonParser;
import com.ibm.jaql.json.parser.ParseException;
import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.JSONException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.exception.VersionNotSetException;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.util.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 
 * Subclass for executing instances of Jobs that execute normal Java
 * code in a child process.
 * 
 * JavaJobInstance works by assuming that subclasses have a default
 * constructor, so only stateless Jobs and Tasks can be represented.  It
 * is up to implementers to ensure that in practice, Jobs and Tasks
 * really only do what the framework is telling them to do from one
 * invocation of run to the next.
 * 
 */
public abstract class JavaJobInstance extends SubProcessInstance {

    /**
     * Environment keys that carry the job from getEnvironment() in the parent to main() in the
     * child; both sides must agree on names and value formats.
     */
    private static final String CLASS_NAME_ENV_VAR = "class_name";
    private static final String INPUT_DIRS_ENV_VAR = "input_dirs";
    private static final String OUTPUT_DIRS_ENV_VAR = "output_dirs";
    private static final String WORKING_DIR_ENV_VAR = "working_dir";
    private static final String STORE_VERSIONS_ENV_VAR = "store_versions";
    private static final String VARS_ENV_VAR = "job_variables";
    private static final String NUM_RESTARTS_ENV_VAR = "num_restarts";

    /**
     * The implementation of this method is the main method invoked in the
     * child process until the job/task completes, crashes, or gets
     * interrupted before it can complete on its own.
     *
     * @param fs [hack] a FileSystem for interacting with the job's
     *            directories, handed in by the caller.
     */
    protected abstract void run(FileSystem fs)
            throws MetaTrackerException, Exception;

    @Override
    protected String[] getCommands() throws MetaTrackerException {
        // The child starts this class's main(), not the subclass; the subclass name arrives
        // through CLASS_NAME_ENV_VAR.
        String[] ret = {
            getJavaExecPath(),
            "-cp", canonClassPath(),
            JavaJobInstance.class.getCanonicalName()
        };
        return ret;
    }

    /**
     * Assembles the Java classpath from the canonical paths of those
     * elements of the current classpath that exist, as checked with
     * File.exists().
     */
    private String canonClassPath() {
        String origClassPath = System.getProperty("java.class.path");
        String[] entries = origClassPath.split(java.io.File.pathSeparator);
        ArrayList<String> canonEntries = new ArrayList<String>();
        for(String origEntry : entries) {
            File origFile = new File(origEntry);
            // Entries that don't exist are dropped and the rest are made absolute, so the child
            // resolves them from any working directory.
            if (origFile.exists()) {
                try {
                    canonEntries.add(origFile.getCanonicalPath());
                } catch (IOException e) {
                    // Should never happen - we already checked for existence
                    throw new MTRuntimeException(e, "Should never happen");
                }
            }
        }
        // Empty if no classpath entry exists.
        return StringUtils.join(canonEntries, java.io.File.pathSeparator);
    }

    /**
     * Assemble an environment map to pass jobs into subprocesses.
     * NOTE: IF YOU CHANGE THIS SIGNATURE, MAKE SURE YOU FIX AND TEST THE CHILD
     * PROCESS main() METHOD BELOW.
     */
    @Override
    protected final Map<String, String> getEnvironment() {
        HashMap<String, String> ret = new HashMap<String, String>();
        // Pass in everything we get.  That's very conservative.
        ret.putAll(System.getenv());
        ret.put(CLASS_NAME_ENV_VAR, getClass().getName());
        // Each value is the JSON text of a record mapping name to path, parsed back by
        // jsonPathsToDirs in main().
        ret.put(INPUT_DIRS_ENV_VAR, dirsToJSONPaths(getInputDirs()).toString());
        ret.put(OUTPUT_DIRS_ENV_VAR, dirsToJSONPaths(getOutputDirs()).toString());
        ret.put(STORE_VERSIONS_ENV_VAR, storesToJSON().toString());
        // main() reads this text back as a Path.
        ret.put(WORKING_DIR_ENV_VAR, getWorkingDirMeta().toString());
        // Need to convert the map to a JsonRecord
        BufferedJsonRecord varsRecord = new BufferedJsonRecord();
        for (Entry<String, JsonValue> entry : getVars().entrySet()) {
            varsRecord.add(new JsonString(entry.getKey()), entry.getValue());
        }
        ret.put(VARS_ENV_VAR, varsRecord.toString());
        // Decimal text, parsed with Integer.valueOf in main().
        ret.put(NUM_RESTARTS_ENV_VAR, Integer.toString(getNumRestarts()));
        return ret;
    }
    
    /**
     * In this implementation, the getVersionURI method is only called on the
     * Java child process side, where the version URIs are passed into this
     * class in a map.
     */
    private Map<String, String> versionURIs = null;
    
    /**
     * Returns the versionURI string for a given store name.  Throws a
     * VersionNotSetException when no version URI was passed in for that
     * name.  It is sufficient for implementing code to propagate this
     * exception.
     */
    @Override
    public String getVersionURI(String name)
    throws VersionNotSetException {
        // Only main() in the child sets versionURIs, so in the parent this always throws.
        if (null == versionURIs)
            throw new MTRuntimeException("versionURIs not set; should never happen");
        if (false == versionURIs.containsKey(name))
            throw new VersionNotSetException(name, this);
        return versionURIs.get(name);
    }

    @Override
    protected Path getLogFile() throws MetaTrackerException {
        return new Path(getWorkingDir(), "log.json");
    }

    @Override
    protected boolean procOverwritesLogFile() throws MetaTrackerException {
        // Each status record from the child is appended to the log rather than replacing it.
        return false;
    }

    @Override
    protected boolean procMustGenerateLogMsg() {
        // main() logs RUNNING before calling run(), so a log record exists unless startup fails.
        return true;
    }

    /**
     * Called back by the running job; appends a serialized JobStatus instance to
     * the log file, one record per line, so that this status gets reflected in
     * the uplevel Java instance.
     */
    protected final synchronized void logStatusUpdate(JobStatus status) {
        FileSystem fs = hackToGetAHandleOnTheLocalFileSystem();
        try {
          Path logFile = getLogFile();
          // Created empty first so that append has an existing file to open.
          if (false == fs.exists(logFile)) {
            fs.create(logFile).close();
          }
          FSDataOutputStream out = fs.append(getLogFile());
          // Make sure the JSON record is all on one line
          String line = status.toJSON().toString();
          // The parent reads the log one record per line, so a newline inside the JSON would split
          // one record into two broken lines.
          line = line.replace('\n', ' ');
          line = line.replace('\r', ' ');
          line = line + "\n";

          byte[] bytes = line.getBytes("UTF-8");
          out.write(bytes);
          out.close();
        } catch (Exception e) {
           throw new MTRuntimeException(e);
        }
    }

    @Override
    protected JobStatus updateStatusForExit(int exitCode) throws MetaTrackerException {
        JobStatus lastStatus = getStatus();
        // A FAILED status the child logged takes precedence over the exit code.
        if (null != lastStatus && JobState.FAILED.equals(lastStatus.getState())) {
            // We already logged a failure; let's just use it.
            return lastStatus;
        }
        // A child that crashed or exited with a non-zero code without logging FAILED has failed too.
        if (0 != exitCode) {
            return new JobStatus(JobState.FAILED);
        }
        return new JobStatus(JobState.COMPLETE);
    }

    @Override
    protected JobStatus updateStatusForLog(JsonValue record) {
        try {
            return JobStatus.fromJSON(record);
        } catch (JSONException e) {
            System.err.println(String.format("Couldn't understand log record: %s", record));
            // This is very non-fatal, really.  We just treat the job as
            // still running.
            return new JobStatus(JobState.RUNNING);
        }
    }

    public static void main(String[] args) {
        JavaJobInstance impl = null;
        try {
            // Order matters: the instance must be fully set up before logStatusUpdate, which uses
            // the working directory, and before run().
            String className = System.getenv(CLASS_NAME_ENV_VAR);
            System.out.println("Child process running an instance of " + className);
            // These calls should quickly fail if we've managed to pass
            // in the wrong string.
            impl = (JavaJobInstance)Class.forName(className).newInstance();
            String inputDirsJSON = System.getenv(INPUT_DIRS_ENV_VAR);
            String outputDirsJSON = System.getenv(OUTPUT_DIRS_ENV_VAR);
            impl.setInputDirs(jsonPathsToDirs(inputDirsJSON));
            impl.setOutputDirs(jsonPathsToDirs(outputDirsJSON));
            String versionedStoresJSON = System.getenv(STORE_VERSIONS_ENV_VAR);
            // Set directly so getVersionURI works in the child.
            impl.versionURIs = jsonToStores(versionedStoresJSON);
            String workingDirURIStr = System.getenv(WORKING_DIR_ENV_VAR);
            // Only the path is known in the child, so the directory metadata is a placeholder
            // around it.
            impl.setWorkingDir(DirMetaData.makeDummy(new Path(workingDirURIStr)));
            String variablesJSON = System.getenv(VARS_ENV_VAR);
            // Need to create a JsonRecord from the toString value
            JsonRecord variablesRecord = (JsonRecord)JSONUtils.parseJSONString(variablesJSON);
            impl.setVars(JSONUtils.recordToMap(variablesRecord));
            String numRestartsStr = System.getenv(NUM_RESTARTS_ENV_VAR);
            // A missing or non-numeric value throws NumberFormatException, which ends in the catch
            // below.
            impl.setNumRestarts(Integer.valueOf(numRestartsStr));
            // Log here that we've successfully created an instance so that
            // the client side can distinguish between an error in this
            // main method vs. one in a call out to run().
            impl.logStatusUpdate(new JobStatus(JobState.RUNNING));
            impl.run(hackToGetAHandleOnTheLocalFileSystem());
        } catch (Throwable t) {
            // The parent learns of this failure through a FAILED status in the log.
            t.printStackTrace();
            if (null != impl) {
                impl.logStatusUpdate(new JobStatus(JobState.FAILED));
            }
        }
    }

    /**
     * Convert a map of directory names to directories into a JSON record
     * mapping each name to the directory's path.
     */
    private JsonValue dirsToJSONPaths(HashMap<String, DirMetaData> dirs) {
        BufferedJsonRecord ret = new BufferedJsonRecord();
        for (String dirName : dirs.keySet()) {
            Path path = dirs.get(dirName).getDir();
            ret.add(new JsonString(dirName), new JsonString(path.toString()));
        }
        return ret;
    }

    /**
     * Convert the given JSON string of named paths to the corresponding map
     * of directory names to non-persistent directory metadata.
     */
    private static HashMap<String, DirMetaData> jsonPathsToDirs(String json)
    		throws ParseException, MetaTrackerException {
        JsonParser parser = new JsonParser();
        JsonValue root = parser.parse(json);
        // The cast throws if the text is not a JSON record.
        BufferedJsonRecord record = (BufferedJsonRecord)root;
        HashMap<String, DirMetaData> ret = new HashMap<String, DirMetaData>();
        for(Iterator<Entry<JsonString, JsonValue>> it = record.iterator(); it.hasNext(); ) {
            Entry<JsonString, JsonValue> field = it.next();
            String key = field.getKey().toString();
            String valueStr = field.getValue().toString();
            Path dir = new Path(valueStr);
            // The ID and pin count aren't used in the child process, so
            // placeholder values are set.
            final String dummyID = "Non-persistent";
            final int dummyPinCount = 1;
            DirMetaData dirMeta = new DirMetaData(dir, dummyID, dummyPinCount);
            ret.put(key, dirMeta);
        }
        return ret;
    }

    /** Creates and returns a JSON object for a set of versionURIs. */
    private JsonValue storesToJSON() {
        BufferedJsonRecord ret = new BufferedJsonRecord();
        // Every store the job declares must already have a version in the parent, hence the
        // rethrow below.
        for (String storeName : getJob().getVersionedStoreNames()) {
            String uriStr;
            try {
                // The superclass lookup is used because this class's own getVersionURI works only
                // in the child.
                uriStr = super.getVersionURI(storeName);
            } catch (VersionNotSetException e) {
                throw new MTRuntimeException(e, "Should never happen");
            }
            ret.add(new JsonString(storeName), new JsonString(uriStr));
        }
        return ret;
    }

    private static Map<String, String> jsonToStores(String json)
    	throws ParseException, MetaTrackerException {
        JsonParser parser = new JsonParser();
        JsonValue root = parser.parse(json);
        BufferedJsonRecord record = (BufferedJsonRecord)root;
        // Each field must map a store name to its version URI string.
        return JSONUtils.recordToStringMap(record);
    }
}
