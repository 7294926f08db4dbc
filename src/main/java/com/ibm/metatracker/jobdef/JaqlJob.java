/*
 * Runs Jaql scripts by launching the Jaql command-line shell as a subprocess. getCommands first
 * has buildVarsJaql turn the job's input and output directories, directory metadata, versioned
 * stores and pass-through variables into Jaql assignments. It writes them to a file in the working
 * directory, placed on the command line ahead of the job's Jaql files. getCommands and
 * getEnvironment both read the Hadoop mode from getHadoopMode, which selects the cluster flag and
 * the Hadoop environment variables. When the process exits, exit code 0 gives COMPLETE, optionally
 * after copying input directory metadata onto every output directory, and any other code gives
 * FAILED.
 */
package com.ibm.metatracker.jobdef;

import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.JSONException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.exception.VariableCantBeParsedException;
import com.ibm.metatracker.exception.VariableNotSetException;
import com.ibm.metatracker.exception.VariablesConflictException;
import com.ibm.metatracker.job.JobState;
import com.ibm.metatracker.job.JobStatus;
import com.ibm.metatracker.job.SubProcessInstance;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.util.FileUtils;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.Path;

/**
 * Represents a job that executes Jaql. Expects to run in target environment where
 * Jaql command-line client is already installed.
 *
 */
public class JaqlJob extends SubProcessInstance {
    /**
     * Required by getEnvironment, which appends the local-mode and temp-dir flags to this value
     * before passing it as JAQL_JAVA_OPTS.
     */
    public static final String JVM_FLAGS_VAR = "jvm.flags";
    public static final String JAQL_HOME_VAR = "jaql.home";
    public static final String JARS_ROOT_VAR = "jars.root";
    public static final String JARS_LIST_VAR = "jars.list";
    public static final String JAQL_FILES_ROOT_VAR = "jaql.files.root";
    public static final String JAQL_FILES_LIST_VAR = "jaql.files.list";
    
    
    /**
     * Boolean form of the mode: true maps to distributed, false to local; it may not be set
     * together with HADOOP_MODE_VAR.
     */
    public static final String DIST_MODE_VAR = "jaql.distributed.mode";
    
    /**
     * String form of the mode; it must match a HadoopMode constant name exactly, e.g.
     * "minicluster".
     */
    public static final String HADOOP_MODE_VAR = "jaql.hadoop.mode";
    
    public static final String HADOOP_HOME_VAR = "jaql.hadoop.home";
    public static final String HADOOP_CONF_DIR_VAR = "jaql.hadoop.conf.dir";
    public static final String ADDL_ARGS_VAR = "jaql.addl.cmdline.args";
    public static final String PROPAGATE_DIR_META_VAR = "jaql.propagate.dir.metadata";
    public static final String PROPAGATE_ENV_VAR = "jaql.propagate.env.vars";
    
    
    /**
     * The mode decides whether --cluster is passed to JaqlShell and whether HADOOP_HOME and
     * HADOOP_CONF_DIR are set.
     */
    public static enum HadoopMode {
        local,
        minicluster,
        distributed
    };    


    /**
     * Variables kept out of the pass-through record in buildVarsJaql; any variable not listed
     * here, such as JARS_ROOT_VAR or ADDL_ARGS_VAR, is handed to the Jaql script.
     */
    public static final String[] INTERNAL_JOB_VARS_ARRAY = {
        JVM_FLAGS_VAR,
        JAQL_HOME_VAR,
        JARS_LIST_VAR,
        JAQL_FILES_LIST_VAR,
        DIST_MODE_VAR,
        HADOOP_MODE_VAR,
        HADOOP_HOME_VAR,
        JAQL_FILES_ROOT_VAR,
        JaqlJob.PROPAGATE_DIR_META_VAR
    };

    /**
     * Set form of INTERNAL_JOB_VARS_ARRAY, filled by the static block below, for membership tests
     * while building the pass-through record.
     */
    public final static HashSet<String> INTERNAL_JOB_VARS = new HashSet<String>();
    static {
        for (String varName : INTERNAL_JOB_VARS_ARRAY) {
            INTERNAL_JOB_VARS.add(varName);
        }
    }
    
    // Jaql declarations

    public static final String INPUT_DIRS_JAQL_VAR_NAME = "$MetaTrackerInputDirs";
    /**
     * Names of the Jaql variables assigned in the generated vars file; scripts read their inputs,
     * outputs and settings through them.
     */
    public static final String INPUT_DIR_META_JAQL_VAR_NAME = "$MetaTrackerInputDirMetaData";
    public static final String OUTPUT_DIRS_JAQL_VAR_NAME = "$MetaTrackerOutputDirs";
    public static final String VERSIONS_JAQL_VAR_NAME = "$MetaTrackerVersionedDirs";
    public static final String PASSTHRU_VARS_JAQL_VAR_NAME = "$MetaTrackerJaqlVars";
    
    
    public static final String JOB_TYPE_STR = "jaql";
    
    /**
     * Resolved against the working directory in getLogFile.
     */
    private static final String LOG_FILE_NAME = "jaql_log.json";

    /**
     * Get variable JaqlJob.HADOOP_MODE_VAR or JaqlJob.DIST_MODE_VAR (backward compatible).
     * Exactly one of the two must be set.
     */
    protected HadoopMode getHadoopMode() throws MetaTrackerException {
        HadoopMode ret;
        if (false == haveVariable(JaqlJob.DIST_MODE_VAR)
         && false == haveVariable(JaqlJob.HADOOP_MODE_VAR)) {
            throw new VariableNotSetException(JaqlJob.HADOOP_MODE_VAR);
        }
        if (haveVariable(JaqlJob.DIST_MODE_VAR)
         && haveVariable(JaqlJob.HADOOP_MODE_VAR)) {
            throw new VariablesConflictException(JaqlJob.DIST_MODE_VAR,JaqlJob.HADOOP_MODE_VAR);
        }
        // DIST_MODE_VAR takes precedence only because the conflict check above already rules out
        // both being set.
        if (haveVariable(JaqlJob.DIST_MODE_VAR)) {
            boolean val = getBooleanVariable(JaqlJob.DIST_MODE_VAR);
            if (val) {
                ret = HadoopMode.distributed;
            } else {
                ret = HadoopMode.local;
            }
        } else {
            String val = getStrVariable(JaqlJob.HADOOP_MODE_VAR);
            try {
                // valueOf is case-sensitive, so "Local" or "LOCAL" fails and is reported as an
                // unparseable HADOOP_MODE_VAR.
                ret = HadoopMode.valueOf(val);
            } catch (IllegalArgumentException e) {
                throw new VariableCantBeParsedException(JaqlJob.HADOOP_MODE_VAR);
            }
        }
        
        return ret;
    }
    
    @Override
    protected String[] getCommands() throws MetaTrackerException {
        String jaqlHome = getJaqlHome();
        // Script paths from JAQL_FILES_LIST_VAR, read together with JAQL_FILES_ROOT_VAR; they go
        // last on the command line, in list order.
        ArrayList<String> jaqlFiles = getPathArrayVariable(JAQL_FILES_LIST_VAR, JAQL_FILES_ROOT_VAR);
        String jaqlCmd = jaqlHome + "/bin/jaql";
        String jarsStr = null;
        if (haveVariable(JARS_LIST_VAR)) {
            // All jars become one comma-separated argument to --jars, e.g. a.jar,b.jar; without
            // JARS_LIST_VAR the option is omitted.
            jarsStr = StringUtils.join(getPathArrayVariable(JARS_LIST_VAR, JARS_ROOT_VAR), ",");
        }
        String varsStr = buildVarsJaql();    
        HadoopMode hadoopMode = getHadoopMode();
        
        // Write jaql variable declarations to a temporary file
        // Allow multiple JaqlJobs to execute in parallel by adding a
        // random string to the file name.
        File varsTmp;
        File workingDirFile = FileUtils.pathToFile(getWorkingDir());
        
        try {
            // On the first call createTempFile picks a unique name, so parallel jobs sharing a
            // directory don't collide; the random middle part is kept in tempFileString. For
            // "vars12345.jaql" it keeps "12345", so later calls rebuild the same name and
            // overwrite that file.
            if (null == tempFileString) {
                varsTmp = File.createTempFile("vars", ".jaql", workingDirFile);
                String filename = varsTmp.getName();
                
                tempFileString = filename.substring("vars".length(), filename.length()- ".jaql".length());
            } else {
                varsTmp = new File(workingDirFile, "vars" + tempFileString + ".jaql");
            }
            // FileOutputStream truncates an existing file, so a reused vars file holds only the
            // latest declarations.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(varsTmp), "UTF-8");
            try {
                out.append(varsStr);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new MetaTrackerException("Error creating temp file");
        }
        Log log = getLog();
        if (log.isInfoEnabled()) {
            log.info(String.format("Wrote variables into temp file %s", varsTmp));
        }
        
        // Resulting shape: <jaqlHome>/bin/jaql JaqlShell [--jars list] [--cluster] --batch [extra
        // args] <vars file> <jaql files...>.
        ArrayList<String> cmdLine = new ArrayList<String>();
        cmdLine.add(jaqlCmd);
        cmdLine.add("JaqlShell");
        if (null != jarsStr) {
            cmdLine.add("--jars");
            cmdLine.add(jarsStr);
        }
        // Both distributed and local add --cluster; local mode is narrowed further by the
        // jaql.mapred.mode flag set in getEnvironment.
        switch (hadoopMode) {
            case distributed:
            case local:
                cmdLine.add("--cluster");
                break;
            case minicluster:
                // Use the Jaql default
                break;
            default:
                throw new MTRuntimeException("Unexpected mode %s", hadoopMode);
        }
        cmdLine.add("--batch");
        if (haveVariable(ADDL_ARGS_VAR)) {
            // ADDL_ARGS_VAR is a JSON array; each element is cast to a string and becomes one
            // argument, placed after --batch and before the vars file.
            JsonArray addlArgsArray = JSONUtils.castToArray(getVariable(ADDL_ARGS_VAR));
            for (JsonValue jsonValue : addlArgsArray) {
                cmdLine.add(JSONUtils.castToString(jsonValue).toString());
            }
        }
        cmdLine.add(varsTmp.getAbsolutePath());
        for (int i = 0; i < jaqlFiles.size(); i++) {
            cmdLine.add(jaqlFiles.get(i));
        }
        String[] ret = new String[cmdLine.size()];
        return cmdLine.toArray(ret);
    }
    
    @Override
    protected Map<String, String> getEnvironment() throws MetaTrackerException {
        // The child environment is built from scratch, so only the entries put below reach the
        // Jaql process.
        HashMap<String,String> ret = new HashMap<String,String>();
        
        // Propagate the listed environment variables of this process, if they are set
        if (isVariableSet(JaqlJob.PROPAGATE_ENV_VAR)) {
            // Names not set in this process are skipped silently, while a non-string entry in the
            // list raises CantParse.
            JsonArray varNames = getArrayVariable(JaqlJob.PROPAGATE_ENV_VAR);
            for (JsonValue nameVal : varNames) {
                if (false == nameVal instanceof JsonString) {
                    throw new JSONException.CantParse(nameVal, "String");
                }
                String name = nameVal.toString();
                String value = System.getenv(name);
                if (null != value) {
                    ret.put(name, value);
                }
            }
        }
        
        // Entries put from here on replace propagated values of the same name, so listing
        // JAQL_HOME or PATH in PROPAGATE_ENV_VAR has no effect.
        ret.put("JAQL_HOME", getJaqlHome());
        // Points Jaql at the Java installation running this process.
        ret.put("JAVA_HOME", System.getProperty("java.home"));
        
        String jvmFlags = getStrVariable(JVM_FLAGS_VAR);
        HadoopMode hadoopMode = getHadoopMode();
        if (HadoopMode.local == hadoopMode) {
            jvmFlags += " -Djaql.mapred.mode=local";
        }
        
        // Require Java to use this job's working directory for temporary files, so
        // that it gets cleaned up easily.
        File workingDirFile = FileUtils.pathToFile(getWorkingDir());
        // Example: flags "-Xmx1g" in local mode with working dir /work/j1 become "-Xmx1g
        // -Djaql.mapred.mode=local -Djava.io.tmpdir=/work/j1".
        jvmFlags += " -Djava.io.tmpdir=" + workingDirFile.getPath();
        
        ret.put("JAQL_JAVA_OPTS", jvmFlags);
        
        switch (hadoopMode) {
            case distributed:
            case minicluster:
                // Distributed and minicluster modes need HADOOP_HOME_VAR; the config dir defaults
                // to <hadoop home>/conf unless HADOOP_CONF_DIR_VAR is set.
                String hadoopHome = getFileVariable(HADOOP_HOME_VAR).getPath();
                ret.put("HADOOP_HOME", hadoopHome);
                String hadoopConfDir = hadoopHome + "/conf";
                if (isVariableSet(HADOOP_CONF_DIR_VAR)) {
                    hadoopConfDir = getFileVariable(HADOOP_CONF_DIR_VAR).getPath();
                }
                ret.put("HADOOP_CONF_DIR", hadoopConfDir);
                break;
            case local:
                break;
            default:
                throw new MTRuntimeException("Unexpected mode %s", hadoopMode);
        }
        
        
        // Default this to whatever was in environment.
        ret.put("PATH", System.getenv("PATH"));
        
        // Prevent non-english versions of tools from messing JSON parsing up.
        ret.put("LANG", String.format("en_US.%s", "UTF-8"));
                
        return ret;
    }

    
    /**
     * The JAQL_HOME environment variable is used only when the job variable is unset; when both
     * are present, the job variable wins.
     */
    private String getJaqlHome() throws MetaTrackerException {
        Map<String,String> env = System.getenv();
        if (env.containsKey("JAQL_HOME") && (false == isVariableSet(JAQL_HOME_VAR))) {
            return env.get("JAQL_HOME");
        } else {
            return getFileVariable(JaqlJob.JAQL_HOME_VAR).getPath();
        }
    }
    
    @Override
    protected Path getLogFile() throws MetaTrackerException {
        // Fixed name inside the working directory, so each job's working directory holds one Jaql
        // log.
        Path logFile = new Path(getWorkingDir(), LOG_FILE_NAME);
        return logFile;
    }
    
    @Override
    protected boolean procOverwritesLogFile() throws MetaTrackerException {
        return false;
    }

    @Override
    /**
     * Called once Jaql returns. Either produces a
     * COMPLETE or FAILED status depending on
     * the exit code.
     */
    protected JobStatus updateStatusForExit(int exitCode) throws MetaTrackerException {
        Log log = getLog();
        if (log.isInfoEnabled()) {
            log.info(String.format("Jaql process completed with exit code %d", exitCode));
        }
        if (0 == exitCode) {
            
            // Propagate input directory metadata to output directories here.
            // Metadata will be propagated to multiple outputs.
            // Garbage output is possible if multiple input directories have
            // metadata with the same key name.  There is no coordination among
            // them.
            if (haveVariable(JaqlJob.PROPAGATE_DIR_META_VAR)) {
                // parseBoolean enables propagation only for "true", ignoring case; any other text,
                // including "yes", leaves it off.
                String val = getStrVariable(JaqlJob.PROPAGATE_DIR_META_VAR);
                boolean propagate = Boolean.parseBoolean(val);
                if (propagate) {
                    // Every key of every input directory is written to every output directory: 2
                    // inputs with 3 keys each and 2 outputs give 12 addDirMetadata calls.
                    for (DirMetaData inputMeta : getInputDirs().values()) {
                        for (String outDirName : getOutputDirs().keySet()) {
                            for (String key : inputMeta.getKeys()) {
                                JsonValue value = inputMeta.get(key);
                                addDirMetadata(outDirName, key, value);
                            }
                        }
                    }
                }
            }
            // Only exit code 0 counts as success; any other value, negative ones included, gives
            // FAILED.
            return new JobStatus(JobState.COMPLETE);
        } else {
            log.error("     Setting job state to FAILED");
            return new JobStatus(JobState.FAILED);
        }
    }

    @Override
    /**
     * Called when new data is given to us from the Jaql process.
     */
    protected JobStatus updateStatusForLog(JsonValue record) {
        // If process is giving us data, then it must be in RUNNING state by difinition
        return new JobStatus(JobState.RUNNING);
    }

    @Override
    protected boolean procMustGenerateLogMsg() {
        return false;
    }
    
    
    
    /**
     *  Generate the jaql variable assignments that are written to the file given to
     *  JaqlShell. Each JSON value is encoded into a single line.
     */
    private String buildVarsJaql() throws MetaTrackerException {
        // Always writes all five assignments in a fixed order, even when a record is empty ({}).
        StringBuilder sb;
        // Three records keyed by directory name: input paths, output paths, and per-input metadata
        // as a nested record.
        BufferedJsonRecord inputDirsRecord;
        BufferedJsonRecord outputDirsRecord;
        BufferedJsonRecord inputDirMetaRecord;
        
        inputDirsRecord = new BufferedJsonRecord();
        for (Map.Entry<String, DirMetaData> entry : getInputDirs().entrySet()) {
            String dirName = entry.getKey();
            DirMetaData dirMeta = entry.getValue();
            // The record stores the directory path as a string, not the DirMetaData.
            String path = dirMeta.getDir().toString();
            
            inputDirsRecord.add(new JsonString(dirName), new JsonString(path));
        }
        outputDirsRecord = new BufferedJsonRecord();
        for (Map.Entry<String, DirMetaData> entry : getOutputDirs().entrySet()) {
            String dirName = entry.getKey();
            DirMetaData dirMeta = entry.getValue();
            String path = dirMeta.getDir().toString();
            
            outputDirsRecord.add(new JsonString(dirName), new JsonString(path));
        }
        
        inputDirMetaRecord = new BufferedJsonRecord();
        for (Map.Entry<String, DirMetaData> entry : getInputDirs().entrySet()) {
            String dirName = entry.getKey();
            DirMetaData dirMeta = entry.getValue();
            BufferedJsonRecord keyValueRecord = new BufferedJsonRecord();
            for (String key : dirMeta.getKeys()) {
                keyValueRecord.add(new JsonString(key), dirMeta.get(key));
            }
            inputDirMetaRecord.add(new JsonString(dirName), keyValueRecord);
        }

        BufferedJsonRecord versionsRecord = new BufferedJsonRecord();
        // Maps each versioned store name of the job to the URI getVersionURI gives for it, so
        // scripts can find the current version.
        for (String versionName : getJob().getVersionedStoreNames()) {
            String versionURI = getVersionURI(versionName);
            versionsRecord.add(new JsonString(versionName), new JsonString(versionURI));
        }

        // Pass variables through to jaql
        BufferedJsonRecord varsRecord = new BufferedJsonRecord();
        for (Map.Entry<String, JsonValue> entry : getVars().entrySet()) {
            String varName = entry.getKey();
            JsonValue varValue = entry.getValue();
            // Internal settings are filtered out; every other job variable is copied unchanged.
            if (false == INTERNAL_JOB_VARS.contains(varName)) {
                varsRecord.add(new JsonString(varName), varValue);
            }
        }
        
        sb = new StringBuilder();
        // Each line has the form $Name = <record>; and the order matches the Jaql variable names
        // declared above.
        sb.append(String.format("%s = %s;\n", INPUT_DIRS_JAQL_VAR_NAME, inputDirsRecord.toString()));
        sb.append(String.format("%s = %s;\n", INPUT_DIR_META_JAQL_VAR_NAME, inputDirMetaRecord.toString()));
        sb.append(String.format("%s = %s;\n", OUTPUT_DIRS_JAQL_VAR_NAME, outputDirsRecord.toString()));
        sb.append(String.format("%s = %s;\n", VERSIONS_JAQL_VAR_NAME, versionsRecord.toString()));
        sb.append(String.format("%s = %s;\n", PASSTHRU_VARS_JAQL_VAR_NAME, varsRecord.toString()));
        String ret = sb.toString();
        return ret;
    }
}
