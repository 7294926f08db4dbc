/*
 * Re-runs a job recorded in a dump directory on the local file system and waits for it to finish.
 * main checks the dump directory and its inputDirs subdirectory, then builds a Job from
 * jobConf.json. It maps each input and output directory name to a dummy DirMetaData and rebuilds
 * version metadata from the versionHandles record. It then instantiates and starts the job
 * instance, polling its status until it leaves RUNNING. Output and working directories live inside
 * the dump directory and are wiped on each run, but input directories are only read.
 */
package com.ibm.metatracker.api;

import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.job.JobInstance;
import com.ibm.metatracker.job.JobState;
import com.ibm.metatracker.job.JobStatus;
import com.ibm.metatracker.job.SubProcessInstance;
import com.ibm.metatracker.lucene.VersionedIndex;
import com.ibm.metatracker.lucene.VersionedIndexAdmin;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.statemgr.FileMgmt;
import com.ibm.metatracker.statemgr.VersionMetaData;
import com.ibm.metatracker.statemgr.VersionedStoreInfo;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.FileSystemFactory;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/*
 * Re-runs a job from a dump directory in a dev environment.
 * 
 * The dump directory holds:
 * 
 * 1. The job specification, saved in json (jobConf.json), including
 *    the version handles (name and root dir) of the input versions
 *      
 * 2. Input directories for the job (inputDirs)
 * 
 * Output and working directories are recreated inside the dump directory.
 */

public class RepeatFailedJob 
{
	/**
	 * Subdirectory names under the dump directory that main wipes and rebuilds on every run.
	 */
	private static final String OUTPUT_ROOT_DIR_NAME = "outputDirs";
	private static final String WORKING_DIR_NAME = "workingDir";
	/**
	 * jobConf.json keys: versionHandles is a record whose entries each hold a rootDir and a
	 * versionName.
	 */
	public static final JsonString VERSION_HANDLES_FIELD = new JsonString("versionHandles");
	public static final JsonString VERSION_ROOT_DIR_FIELD = new JsonString("rootDir");
	public static final JsonString VERSION_NAME_FIELD = new JsonString("versionName");

	public static void main(String[] args) throws Exception 
	{
		String USAGE = String.format("USAGE: %s %s %s", 
				                     SubProcessInstance.getJavaExecPath(),
				                     RepeatFailedJob.class.getName(),
				                     "<dump dir>");
		// The local file system is used for every check and mkdir, so the dump directory must be
		// local.
		URI localURI = URI.create("file:///");
		FileSystem localFS = FileSystemFactory.INSTANCE.getFileSystemFor(localURI);

		if (1 != args.length)
		{
			System.err.printf("%s\n", USAGE);
			return;
		}
		
		String dumpDirName = args[0];
		
		// Qualifying resolves a relative argument against the local file system, so later paths
		// built from it are absolute.
		Path dumpDir = new Path(dumpDirName).makeQualified(localFS);
		validateDir(localFS, dumpDir, "dump directory");
		
		Path jobConfigPath = new Path(dumpDir, "jobConf.json");
		File jobConfigFile = FSUtils.PathToFile(jobConfigPath);
		// The cast throws ClassCastException if the top-level JSON value is not a record.
		JsonRecord jobConfigJSON = (JsonRecord) JSONUtils.fileToJSON(jobConfigFile);
		
		Job job = new Job(jobConfigJSON);
		
		Path inputDirsRoot = new Path(dumpDir, "inputDirs");
		validateDir(localFS, inputDirsRoot, "input directories root");
		
		HashMap<String, DirMetaData> inputDirs = new HashMap<String, DirMetaData>();
		String sanitizedName;
		for (String inputDirName : job.getInputDirNames())
		{
			// Directories sit on disk under their sanitized names, but the map is keyed by the
			// original name the job uses. For example, input name X resolves to
			// inputDirs/sanitizeDirName(X).
			sanitizedName = FileMgmt.sanitizeDirName(inputDirName);
			Path inputDir = new Path(inputDirsRoot, sanitizedName);
			validateDir(localFS,  inputDir, 
					String.format("directory instance for input directory %s", 
							inputDirName));
			// An input directory missing from the dump stops the run here, before any output or
			// working directory is touched.
			inputDirs.put(inputDirName, DirMetaData.makeDummy(inputDir));
		}
		
		Path outputDirsRoot = new Path(dumpDir, OUTPUT_ROOT_DIR_NAME);
		PathUtils.wipeDirectory(outputDirsRoot);
		HashMap<String, DirMetaData> outputDirs = new HashMap<String, DirMetaData>();
		for (String outputDirName : job.getOutputDirNames())
		{
			sanitizedName = FileMgmt.sanitizeDirName(outputDirName);
			Path outputDir = new Path(outputDirsRoot, sanitizedName);
			localFS.mkdirs(outputDir);
			// Mode 0777 gives read, write and execute to owner, group and others.
			FsPermission rwx3Way = new FsPermission((short)0777);
			localFS.setPermission(outputDir, rwx3Way);
			outputDirs.put(outputDirName, DirMetaData.makeDummy(outputDir));
		}
		
		Path workingDir = new Path(dumpDir, WORKING_DIR_NAME);
		PathUtils.wipeDirectory(workingDir);
		DirMetaData workingDirMeta = DirMetaData.makeDummy(workingDir);
		
		
		HashMap<String, VersionMetaData> versionMap = new HashMap<>();

		JsonRecord versionRecord = JSONUtils.getRecordVal(jobConfigJSON, 
                VERSION_HANDLES_FIELD);
		// Each entry's key is the handle name the job refers to. Its rootDir is wrapped as a
		// versioned index only to read the index name that VersionedStoreInfo needs.
		for (Map.Entry<JsonString, JsonValue> entry : versionRecord)
		{
			String name = entry.getKey().toString();
			JsonRecord infoRecord = (JsonRecord) entry.getValue();
			String versionName = JSONUtils.getStrVal(infoRecord, VERSION_NAME_FIELD);
			String rootDirPathStr = JSONUtils.getStrVal(infoRecord, VERSION_ROOT_DIR_FIELD);
			Path rootDirPath = new Path(rootDirPathStr);
			DirMetaData rootDirMeta = DirMetaData.makeDummy(rootDirPath);
			VersionedIndex index = VersionedIndexAdmin.wrapVersionedIndex(rootDirMeta);
			VersionedStoreInfo info = new VersionedStoreInfo(rootDirMeta, index.getName(), versionName);
			// this dummy has very little information in it.
			VersionMetaData dummyMetaData = new VersionMetaData(info, versionName, 1);
			versionMap.put(name, dummyMetaData);
		}
		
		JobInstance jobInstance = job.instantiate(workingDirMeta, inputDirs, outputDirs, versionMap, null, null);
		jobInstance.setDefaultLogForTests();
		System.err.printf("Starting job instance %s.\n", jobInstance);
		System.err.printf("Outputs of the job instance can be found in %s\n", outputDirsRoot);
		System.err.printf("Working directory for the job instance is %s\n", workingDir);
		jobInstance.start();
		
		JobStatus status = jobInstance.getStatus();
		// Checks every 5 seconds and stops at the first state other than RUNNING, whether success
		// or failure.
		while (JobState.RUNNING.equals(status.getState()))
		{
			try {
				Thread.sleep(5 * 1000);
			} catch(InterruptedException e)
			{
				// do nothing
			}
			status = jobInstance.getStatus();
			System.err.printf("Polling for completion.  Current status is %s.\n", status);
		}
		System.err.printf("Final job instance state is %s.\n", status);
	}
	
	/**
	 * Returns only when the file system reports that dir exists. Otherwise it throws
	 * MetaTrackerException, with name describing the directory's role in the message.
	 */
	private static void validateDir(FileSystem fs, Path dir, String name) 
			throws MetaTrackerException, IOException
	{
		if (false != fs.exists(dir))
		{
			if (false != fs.exists(dir))
			{
				return;
			}
		}
		throw new MetaTrackerException("Cannot access %s at %s", name, dir);
	}

}
