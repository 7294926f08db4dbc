/*
 * Keeps the scheduler's runtime state in memory and mirrors it in database tables over one JDBC
 * connection with auto-commit turned off. That state covers job graphs by lifecycle stage, live
 * and paused jobs and job instances, pinned temp directories, versioned stores and their versions,
 * resource locks, queued variable changes and internal to-do tasks. A constructor opens the
 * connection and loadMirroredState rebuilds every map from the tables; initialize() must then be
 * called once to check and create the root directories. Mutating methods change the maps first and
 * then issue SQL on the shared connection. Many of them end with commitPersistentState, while
 * others leave the commit to a later caller, and on SQLException they roll back the whole open
 * transaction. Temp directories and store versions are reference-counted by pins: a directory is
 * deleted when its count reaches zero, and unpinned versions other than a store's latest are
 * garbage-collected.
 */
package com.ibm.metatracker.statemgr;

import com.ibm.jaql.json.parser.JsonParser;
import com.ibm.jaql.json.type.BufferedJsonArray;
import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.ErrorAccessingDBException;
import com.ibm.metatracker.exception.ErrorCreatingVersionedStoreException;
import com.ibm.metatracker.exception.ErrorDeletingVersionException;
import com.ibm.metatracker.exception.ErrorLoadingDBException;
import com.ibm.metatracker.exception.ErrorStoppingDBException;
import com.ibm.metatracker.exception.ErrorWipingDirectoryException;
import com.ibm.metatracker.exception.InternalErrorException;
import com.ibm.metatracker.exception.InvalidGraphIDException;
import com.ibm.metatracker.exception.InvalidJobIDException;
import com.ibm.metatracker.exception.InvalidPermDirectoryException;
import com.ibm.metatracker.exception.InvalidStoreNameException;
import com.ibm.metatracker.exception.InvalidTempDirectoryException;
import com.ibm.metatracker.exception.InvalidVersionNameException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.exception.PropertyNotSetException;
import com.ibm.metatracker.exception.VersionNotWriteableException;
import com.ibm.metatracker.internaltask.InternalTask;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.job.JobInstance;
import com.ibm.metatracker.job.JobState;
import com.ibm.metatracker.link.BootstrapEndpoint;
import com.ibm.metatracker.link.Endpoint;
import com.ibm.metatracker.link.Link;
import com.ibm.metatracker.link.PermEndpoint;
import com.ibm.metatracker.link.VersionEndpoint;
import com.ibm.metatracker.lucene.IndexVersion;
import com.ibm.metatracker.lucene.VersionedIndexAdmin;
import com.ibm.metatracker.main.JobGraph;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.main.VersionedStoreType;
import com.ibm.metatracker.trigger.Trigger;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.FileSystemFactory;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.LoggerUtils;
import com.ibm.metatracker.util.Pair;
import com.ibm.metatracker.util.PathUtils;
import com.ibm.metatracker.util.Triple;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * The class as a whole is not synchronized. Only changeJobVariable and the blocks inside
 * killGraph, copyToPerm and copyToPermCheck lock on this object. The two job-completion methods
 * check that the caller already holds the monitor, but only when debug logging is enabled.
 */
public class StateManager {

	private static final boolean debugPins = false;

	private Log log = LoggerUtils.getMTLogger(StateManager.class);

	/**
	 * The single connection used by every method. Because auto-commit is off, a commit or rollback
	 * covers every statement issued since the previous one, including statements from methods that
	 * leave committing to their caller. shutdown() sets it to null.
	 */
	private Connection conn;


	/**
	 * First-in first-out queue of graphs to kill: enqueueKillRequest appends and popKillRequest
	 * takes from the head, so requests are served in arrival order. It lives only in memory and is
	 * empty after a restart.
	 */
	private LinkedList<JobGraph> graphsToKill = new LinkedList<JobGraph>();


	// Job objects, keyed by (graph ID, job ID).
	private HashMap<Pair<String,String>,Job> jobObjs = new HashMap<Pair<String,String>,Job>();


	/**
	 * Read and set only by initialize(), which uses it to reject a second call.
	 */
	private boolean initialized = false;

	/**
	 * The five roots are read from the Properties table during loadMirroredState. Perm endpoint
	 * paths resolve against permRoot, job working directories are created under workingRoot, and
	 * output directories and versioned store roots are created under outputRoot.
	 */
	private Path permRoot = null;
	private Path workingRoot = null;
	private Path outputRoot = null;
	/**
	 * Returned by getCrashDumpRoot; initialize() creates it if it is absent.
	 */
	private Path failedJobRoot = null;
	/**
	 * saveLogFiles and killJobInstance copy an instance's log files here before its directories
	 * are wiped or unpinned.
	 */
	private Path collectedLogsRoot = null;



	/**
	 * Tasks ordered by InternalTask's natural ordering, with the head returned by peekToDoItem.
	 * enqueueTask never adds here directly; new tasks arrive through prioritizeToDoItems, and
	 * reloaded tasks arrive from loadMirroredState.
	 */
	private PriorityQueue<InternalTask> toDoList = new PriorityQueue<InternalTask>();


	private LinkedList<InternalTask> toAddToToDoList = new LinkedList<InternalTask>();

	/**
	 * Graphs in the PENDING, RUNNING or PAUSING states, keyed by string ID. The transition methods
	 * remove a graph from one of this map, pausedJobGraphs and completedJobGraphs when they add it
	 * to another. getGraphState searches the three maps in that order.
	 */
	private HashMap<String, JobGraph> activeJobGraphs = new HashMap<String, JobGraph>();

	// Maps the numeric graph ID to the graph ID string
	private HashMap<Integer, String> jobGraphsIDMap = new HashMap<Integer, String>();

	/**
	 * Finished graphs keep only their final state and no JobGraph object, so getJobGraph returns
	 * null for them while getGraphState still answers.
	 */
	private HashMap<String, JobGraphState> completedJobGraphs = new HashMap<String, JobGraphState>();
	/**
	 * Paused graphs keyed by string ID. pauseGraph fills it and resumePausedGraph empties it
	 * again.
	 */
	private HashMap<String, JobGraph> pausedJobGraphs = new HashMap<String, JobGraph>();


	/**
	 * Per graph, the IDs of jobs not yet marked done. processGraphCompletion requires this set to
	 * exist and be empty. pausedJobs holds the same set objects while their graph is paused.
	 */
	private HashMap<String, HashSet<String>> liveJobs = new HashMap<String, HashSet<String>>();
	private HashMap<String, HashSet<String>> pausedJobs = new HashMap<String, HashSet<String>>();



	/**
	 * Per graph, the job instances not yet completed, killed or removed. pauseGraph and
	 * resumePausedGraph move whole sets between this map and pausedJobInstances by reference.
	 */
	private HashMap<String, HashSet<JobInstance>> liveJobInstances = new HashMap<String, HashSet<JobInstance>>();
	private HashMap<String, HashSet<JobInstance>> pausedJobInstances = new HashMap<String, HashSet<JobInstance>>();

	/**
	 * Every managed temp directory, keyed by its ID, with its pin count. unpinTempDir removes an
	 * entry when the count drops to zero, and makeTempDir collects the directory names held here
	 * so that a new directory avoids them.
	 */
	private HashMap<String, DirMetaData> tempDirMeta = new HashMap<String, DirMetaData>();

	/**
	 * Versioned stores keyed by store name; each entry holds the store's versions and the name of
	 * its latest version.
	 */
	private HashMap<String, VersionedStoreInfo> versionedLuceneStores = new HashMap<String, VersionedStoreInfo>();


	/**
	 * Created lazily by getVariableChanges. processVariableChange removes from the front, so
	 * changes are applied in the order they were queued.
	 */
	private List<VarChangeMetaData> varChangesQueue = null;

	/**
	 * Per resource name, lock requests that are still waiting; lockHolders holds the granted ones.
	 * A resource has a key in lockHolders only while it has at least one holder, because
	 * removeLocks and breakDeadlock drop emptied sets. exclusiveLockAvail depends on that to
	 * decide availability.
	 */
	private HashMap<String, PriorityQueue<Lock>> lockQueues = new HashMap<String, PriorityQueue<Lock>>();
	private HashMap<String, HashSet<Lock>> lockHolders = new HashMap<String, HashSet<Lock>>();

	/**
	 * Sets the derby.system.home property to dbRoot's absolute path before connecting, so the
	 * embedded Derby engine resolves the database name under that directory.
	 */
	public StateManager(File dbRoot) throws MetaTrackerException {
		System.setProperty("derby.system.home", dbRoot.getAbsolutePath());

		String driver = StateMgrConstants.DB_DRIVER_NAME;
		String dbName = StateMgrConstants.DB_INSTANCE_NAME;
		String connectionURL = String.format("jdbc:derby:%s",dbName);

		try {
			Class.forName(driver);
			// Any Throwable raised while loading the driver class, registering it or connecting,
			// errors included, is wrapped as ErrorLoadingDBException.
			DriverManager.registerDriver(new EmbeddedDriver());
			conn = DriverManager.getConnection(connectionURL);
			// Changes are committed explicitly.
			conn.setAutoCommit(false);
		}
		catch(Throwable t) {
			throw new ErrorLoadingDBException(t);
		}

		// Must come after the connection is opened, because every property and table read goes
		// through conn.
		loadMirroredState();

		//Rollback any uncommited version change
		for (VersionedStoreInfo info : versionedLuceneStores.values()) {
			// Runs after loadMirroredState because the store list comes from the LuceneStores rows
			// it reads; each store's handle is passed to VersionedIndexAdmin.rollback.
			VersionedIndexAdmin.rollback(info.getHandle());
		}

	}

	/**
	 * Takes the connection from a DataSource instead. No system property is set and no driver is
	 * registered; the rest matches the File constructor.
	 */
	public StateManager(DataSource ds) throws MetaTrackerException {
		try {
			conn = ds.getConnection();
			conn.setAutoCommit(false);
		}
		catch(SQLException e) {
			throw new ErrorLoadingDBException(e);
		}

		loadMirroredState();

		// Rollback any uncommited version change
		for (VersionedStoreInfo info : versionedLuceneStores.values()) {
			VersionedIndexAdmin.rollback(info.getHandle());
		}
	}

	/**
	 * Rebuilds every map from the tables in an order the lookups depend on. Graphs come first so
	 * that jobObjs can resolve Job objects for later rows. Temp directories come before stores
	 * because a store's root is looked up by dir_id. Versions come before instances because
	 * instances resolve pinned versions by ID. Any exception in the table pass rolls back and
	 * becomes ErrorAccessingDBException; otherwise the read transaction is committed.
	 */
	private void loadMirroredState() throws MetaTrackerException {
		// Load the in-memory state from the database.
		workingRoot = new Path(readProperty( "metatracker.working.dir.root" ));
		outputRoot = new Path(readProperty ( "metatracker.output.dir.root" ));
		permRoot = new Path(readProperty( "metatracker.perm.dir.root" ));
		failedJobRoot = new Path(readProperty( "metatracker.crash.dump.root" ));
		collectedLogsRoot = new Path(readProperty( "metatracker.collected.logs.root" ));

		// One parser is reused for every JSON column read in this method.
		JsonParser parser = new JsonParser();
		try {
			// One Statement runs each query in turn, and every result set is closed before the
			// next query executes.
			Statement stmt;

			ResultSet rs;
			String sql;

			// Load active job graphs
			stmt = conn.createStatement();
			sql = "select graph_id, \n" + "description_json, \n"
					+ "number_id, \n" + "submit_timestamp, \n" + "state \n"
					+ " from ActiveJobGraphs";
			stmt.execute(sql);


			rs = stmt.getResultSet();
			while (rs.next()) {
				String graphIdStr = rs.getString(1);
				String jsonStr = rs.getString(2);
				int numberid =  rs.getInt(3);

				long submitTimestamp = rs.getLong(4);
				String stateStr = rs.getString(5);
				// valueOf throws IllegalArgumentException for an unknown state name; the outer
				// catch turns it into ErrorAccessingDBException.
				JobGraphState state = JobGraphState.valueOf(stateStr);
				JsonValue json = parser.parse(jsonStr);

				// The graph is rebuilt from its stored description JSON. Its perm links and
				// latest-version links are then reattached and its log is opened under the
				// collected-logs root.
				JobGraph graph = new JobGraph(json, submitTimestamp, getPermDirRoot(), state);
				graph.setID(graphIdStr);
				graph.setnumID(numberid);
				graph.hookUpPermLinks(getPermDirRoot());
				graph.hookUpLatestVersionLinks();
				graph.initLog(getCollectedLogsRoot());

				// The numeric ID map records graphs of every stage, so the getJobGraphIDsByState
				// methods can enumerate active, paused and completed graphs alike.
				activeJobGraphs.put(graphIdStr, graph);
				jobGraphsIDMap.put(numberid, graphIdStr);


				// Register the graph's job objects.
				for (Job job : graph.getJobs()) {
					// Registering the jobs here lets the instance and trigger rows read further
					// down find their Job through getJobObj.
					jobObjs.put(new Pair<String, String>(graph.getID(), job
							.getId()), job);
				}

				// Starts empty. Rows from LiveJobInstances are added to it further down, and that
				// step needs the set to already exist for the row's graph.
				liveJobInstances.put(graphIdStr, new HashSet<JobInstance>());

				Log graphLog = graph.getLog();
				if (graphLog.isInfoEnabled()) {
					graphLog.info(String.format(
							"MetaTracker restarted; re-queued graph, %s, as ACTIVE.",
							graph.getID()));
				}
			}
			rs.close();

			//Load PAUSED job graphs
			String sql1;
			ResultSet rs1;
			sql1 = "select graph_id, \n"
					+ "description_json, \n"
					+ "number_id, \n"
					+ "submit_timestamp, \n"
					+ "state \n"
					+ " from PausedJobGraphs";

			stmt.execute(sql1);

			rs1 = stmt.getResultSet();
			while (rs1.next()) {
				String graphIdStr = rs1.getString(1);
				String jsonStr = rs1.getString(2);
				int numberid =  rs1.getInt(3);
				long submitTimestamp = rs1.getLong(4);
				String stateStr = rs1.getString(5);
				JobGraphState state = JobGraphState.valueOf(stateStr);
				JsonValue json = parser.parse(jsonStr);

				// Paused graphs are rebuilt exactly like active ones but are placed in the paused
				// maps.
				JobGraph graph = new JobGraph(json, submitTimestamp, getPermDirRoot(), state);
				graph.setID(graphIdStr);
				graph.setnumID(numberid);
				graph.hookUpPermLinks(getPermDirRoot());
				graph.hookUpLatestVersionLinks();
				graph.initLog(getCollectedLogsRoot());

				pausedJobGraphs.put(graphIdStr, graph);
				jobGraphsIDMap.put(numberid, graphIdStr);


				// Register the graph's job objects.
				for(Job job : graph.getJobs()) {
					jobObjs.put(new Pair<String,String>(graph.getID(), job.getId()), job);
				}

				// Filled by the PausedJobInstances pass below.
				pausedJobInstances.put(graphIdStr, new HashSet<JobInstance>());


				Log graphLog = graph.getLog();
				if(graphLog.isInfoEnabled()) {
					graphLog.info(String.format("MetaTracker restarted; re-queued graph, %s, as PAUSED.", graph.getID()));
				}
			}
			rs1.close();

			// Load job graph completion states
			String sql2;
			ResultSet rs2;
			sql2 = "select graph_id, final_state, number_id from CompletedJobGraphs";
			stmt.execute(sql2);
			rs2 = stmt.getResultSet();
			while (rs2.next()) {
				String graphIdStr = rs2.getString(1);
				String stateStr = rs2.getString(2);
				int numberid =  rs2.getInt(3);

				JobGraphState finalState = JobGraphState.valueOf(stateStr);
				if (null == finalState) {
					throw new MetaTrackerException(
							"Don't understand state value %s", stateStr);
				}
				// Completed graphs get no JobGraph and no Job objects, only their final state and
				// an entry in the numeric ID map.
				completedJobGraphs.put(graphIdStr, finalState);
				jobGraphsIDMap.put(numberid, graphIdStr);
			}
			rs2.close();

			// Load the live job IDs
			String sql3;
			ResultSet rs3;
			sql3 = "select graph_id, job_id from LiveJobs";
			stmt.execute(sql3);
			rs3 = stmt.getResultSet();
			while (rs3.next()) {
				String graphIdStr = rs3.getString(1);
				String jobIdStr = rs3.getString(2);

				// A graph's set is created at its first LiveJobs row. A graph with no rows
				// therefore has no entry in liveJobs, and getLiveJobs(graphID) throws for it.
				if (false == liveJobs.containsKey(graphIdStr)) {
					System.err.printf("Adding empty live jobs set for '%s'\n",
							graphIdStr);

					liveJobs.put(graphIdStr, new HashSet<String>());
				}
				HashSet<String> jobIdSet = liveJobs.get(graphIdStr);
				jobIdSet.add(jobIdStr);
			}
			rs3.close();

			// Load the paused job IDs
			String sql4 = "select graph_id,job_id from PausedJobs";
			ResultSet rs4 = stmt.executeQuery(sql4);
			while (rs4.next()) {
				String graphIdStr = rs4.getString(1);
				String jobIdStr = rs4.getString(2);
				// Same grouping as for live jobs, but with a get-then-put instead of containsKey.
				HashSet<String> pauseSet = pausedJobs.get(graphIdStr);
				if (null == pauseSet) {
					pauseSet = new HashSet<String>();
					pauseSet.add(jobIdStr);

					pausedJobs.put(graphIdStr, pauseSet);
				} else {
					pauseSet.add(jobIdStr);
				}
			}
			rs4.close();


			// Load the temp directory metadata
			String sql5;
			ResultSet rs5;
			sql5 = "select dir_id, fs_type, path, pin_count, metadata from TempDirMeta";
			stmt.execute(sql5);
			rs5 = stmt.getResultSet();
			while (rs5.next()) {
				String dirIdStr = rs5.getString(1);
				// The fs_type column is read but not used; every directory is handled as a Hadoop
				// Path built from the path column.
				rs5.getString(2);
				String pathStr = rs5.getString(3);
				int pinCount = rs5.getInt(4);
				String jsonStr = rs5.getString(5);
				JsonValue json = parser.parse(jsonStr);

				// The stored pin count is restored first, then the metadata key/value pairs from
				// the JSON column.
				DirMetaData meta = new DirMetaData(new Path(pathStr), dirIdStr, pinCount);
				meta.reloadPairs(json);

				tempDirMeta.put(dirIdStr, meta);
			}


			rs5.close();

			String sql6;
			ResultSet rs6;
			sql6 = "select name, dir_id, latest_version_name from LuceneStores";
			stmt.execute(sql6);
			rs6 = stmt.getResultSet();
			while (rs6.next()) {
				String storeName = rs6.getString(1);
				String rootDirId = rs6.getString(2);
				String latestVersionName = rs6.getString(3);

				// The root directory object is the same one held in tempDirMeta, so pin changes
				// made through either reference are seen by both.
				DirMetaData rootDir = tempDirMeta.get(rootDirId);

				VersionedStoreInfo info = new VersionedStoreInfo(rootDir,
						storeName, latestVersionName);

				versionedLuceneStores.put(storeName, info);
			}
			rs6.close();

			String sql7;
			ResultSet rs7;
			sql7 = "select version_name, store_name, pin_count, metadata from LuceneStoreVersions";
			stmt.execute(sql7);
			rs7 = stmt.getResultSet();
			while (rs7.next()) {
				String versionName = rs7.getString(1);
				String storeName = rs7.getString(2);
				int pinCount = rs7.getInt(3);
				String metadataStr = rs7.getString(4);

				// Versions attach to the store objects created in the pass just above.
				VersionedStoreInfo storeInfo = versionedLuceneStores
						.get(storeName);
				VersionMetaData version = new VersionMetaData(storeInfo,
						versionName, pinCount);

				JsonValue json = parser.parse(metadataStr);
				version.reloadPairs(json);

				storeInfo.addVersion(versionName, version);
			}
			rs7.close();



			// Maps version IDs to version objects so that instance JSON and latest-version arrays
			// can name their pinned versions by ID.
			HashMap<String, VersionMetaData> idToVersion = new HashMap<String, VersionMetaData>();
			for (VersionedStoreInfo info : versionedLuceneStores.values()) {
				for (VersionMetaData meta : info.getVersions()) {
					idToVersion.put(meta.getID(), meta);
				}
			}

			String sql8;
			ResultSet rs8;
			sql8 = "select graph_id, job_id, instance_id, json, \n"
					+ "lock_state, latest_versions_pinned\n"
					+ "from LiveJobInstances";
			stmt.execute(sql8);
			rs8 = stmt.getResultSet();
			while (rs8.next()) {
				String graphIdStr = rs8.getString(1);
				String jobIdStr = rs8.getString(2);
				int instanceId = rs8.getInt(3);
				String jsonStr = rs8.getString(4);
				String lockStateStr = rs8.getString(5);
				String latestVersionsStr = rs8.getString(6);


				JsonValue json = parser.parse(jsonStr);
				JsonRecord record = JSONUtils.castToRecord(json);

				JsonValue lockJson = parser.parse(lockStateStr);
				JsonRecord lockRecord = JSONUtils.castToRecord(lockJson);

				JsonArray versionArray = null;
				if (null != latestVersionsStr) {
					JsonValue versionJson = parser.parse(latestVersionsStr);
					versionArray = JSONUtils.castToArray(versionJson);
				}
				// getJobObj throws MTRuntimeException if the instance's job was not registered by
				// the graph passes above.
				Job job = getJobObj(graphIdStr, jobIdStr);

				// The instance is given the loaded temp directory map and the version map, so it
				// resolves the directories and versions named in its JSON against those objects.
				JobInstance instance = JobInstance.makeInstance(record, job, tempDirMeta, idToVersion);
				instance.setId(instanceId);

				// Restore the lock states; they determine which locks are
				// queued and which are held.
				instance.restoreLockStateFromJSON(lockRecord);

				// The pinned latest versions may be absent.
				if (null != versionArray) {
					instance.restoreLatestVersionStateFromJSON(versionArray,
							idToVersion);
				}

				// Lock queues and holders have no table of their own; they are rebuilt from each
				// instance's saved lock states. Held locks are re-added with updateMirroredState
				// false because the row already records them. addLockHolder still checks
				// availability, though, so conflicting saved holders of one resource make loading
				// throw.
				for (String resourceName : instance.getResourcesLocked()) {
					Lock lock = instance.getLock(resourceName);

					switch (lock.getState()) {
					case PENDING:
						enqueueLockRequest(resourceName, lock);
						break;
					case LOCKED:
						addLockHolder(resourceName, lock, false);
						break;
					case RELEASED:
						// Released locks need no restoring.
						break;
					default:
						throw new MTRuntimeException(
								"Unexpected state %s", lock.getState());
					}
				}

				// The previous run's logs are copied to the collected-logs root before the wipe
				// below removes the instance's directories' contents.
				saveLogFiles(instance);

				// Wipe output directories in an attempt to not leave the on disk
				// state in a confused state.
				cleanOutputDirs(instance);

				// This set was created in the ActiveJobGraphs pass, keyed by the same graph ID.
				HashSet<JobInstance> jobInstanceSet = liveJobInstances.get(graphIdStr);
				jobInstanceSet.add(instance);
			}
			rs8.close();

			HashMap<String, VersionMetaData> idToVersion1 = new HashMap<String, VersionMetaData>();
			for (VersionedStoreInfo info : versionedLuceneStores.values()) {
				for (VersionMetaData meta : info.getVersions()) {
					idToVersion1.put(meta.getID(), meta);
				}
			}

			String sql9;
			ResultSet rs9;
			sql9 = "select graph_id, job_id, instance_id, json, \n"
					+ "lock_state, latest_versions_pinned\n"
					+ "from PausedJobInstances";
			stmt.execute(sql9);
			rs9 = stmt.getResultSet();
			while (rs9.next()) {
				String graphIdStr = rs9.getString(1);
				String jobIdStr = rs9.getString(2);
				int instanceId = rs9.getInt(3);
				String jsonStr = rs9.getString(4);
				String lockStateStr = rs9.getString(5);
				String latestVersionsStr = rs9.getString(6);


				JsonValue json = parser.parse(jsonStr);
				JsonRecord record = JSONUtils.castToRecord(json);

				JsonValue lockJson = parser.parse(lockStateStr);
				JsonRecord lockRecord = JSONUtils.castToRecord(lockJson);

				JsonArray versionArray = null;
				if (null != latestVersionsStr) {
					JsonValue versionJson = parser.parse(latestVersionsStr);
					versionArray = JSONUtils.castToArray(versionJson);
				}
				Job job = getJobObj(graphIdStr, jobIdStr);

				JobInstance instance = JobInstance.makeInstance(record, job, tempDirMeta, idToVersion1);
				instance.setId(instanceId);

				// Restore the lock states; they determine which locks are
				// queued and which are held.
				instance.restoreLockStateFromJSON(lockRecord);

				// The pinned latest versions may be absent.
				if (null != versionArray) {
					instance.restoreLatestVersionStateFromJSON(versionArray,
							idToVersion1);
				}

				for (String resourceName : instance.getResourcesLocked()) {
					Lock lock = instance.getLock(resourceName);

					switch (lock.getState()) {
					case PENDING:
						enqueueLockRequest(resourceName, lock);
						break;
					case LOCKED:
						addLockHolder(resourceName, lock, false);
						break;
					case RELEASED:
						// Released locks need no restoring.
						break;
					default:
						throw new MTRuntimeException(
								"Unexpected state %s", lock.getState());
					}
				}

				saveLogFiles(instance);

				// Wipe output directories in an attempt to not leave the on disk
				// state in a confused state.
				cleanOutputDirs(instance);

				// This set was created in the PausedJobGraphs pass; paused instances are restored
				// exactly like live ones, locks included.
				HashSet<JobInstance> jobInstanceSet = pausedJobInstances.get(graphIdStr);
				jobInstanceSet.add(instance);
			}
			rs9.close();

			String sql10;
			ResultSet rs10;
			sql10 = "select graph_id, job_id, state from TriggerState";
			stmt.execute(sql10);
			rs10 = stmt.getResultSet();
			while(rs10.next()) {
				String graphIdStr = rs10.getString(1);
				String jobIdStr = rs10.getString(2);
				String jsonStr = rs10.getString(3);

				JsonValue json = parser.parse(jsonStr);

				// The stored JSON replaces the trigger state that was built when the graph was
				// rebuilt; the trigger receives this manager as a parameter.
				Job job = getJobObj(graphIdStr, jobIdStr);
				Trigger trigger = job.getTrigger();
				trigger.restoreState(json, this);

			}
			rs10.close();


			// load change variable requests and put them in the queue
			String sql11;
			ResultSet rs11;
			sql11 ="select graph_id, job_id, var_name, new_value from ChangedVariables";
			stmt.execute(sql11);
			rs11 = stmt.getResultSet();
			while(rs11.next()) {
				String graphName = rs11.getString(1);
				String jobName = rs11.getString(2);
				String varName = rs11.getString(3);
				String newValueStr = rs11.getString(4);
				JsonValue newValue = JSONUtils.parseJSONString(newValueStr);

				// Reloaded changes go only into the in-memory queue. Their rows stay in
				// ChangedVariables until processVariableChange deletes them, so a change still
				// unprocessed at the next restart is loaded again.
				enqueueVariableChange(graphName, jobName, varName, newValue);
			}

			// load the todolist in memory and put them into the priority queue
			String sql12;
			ResultSet rs12;
			sql12="select task_id, when, json from ToDoList";
			stmt.execute(sql12);
			rs12 = stmt.getResultSet();
			while(rs12.next()) {
				int taskID =  rs12.getInt(1);
				Long when = rs12.getLong(2);
				String jsonStr = rs12.getString(3);
				JsonValue newValue = JSONUtils.parseJSONString(jsonStr);
				InternalTask task = InternalTask.fromJSON(this, newValue);
				task.setId(taskID);
				task.setWhen(when);
				toDoList.add(task);
			}

		} catch(Exception e) {
			// Ends the open transaction before rethrowing. Entries already placed in the maps are
			// not cleared.
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		// Only reads were issued above; the commit ends that transaction.
		commitPersistentState();
	}

	// Returns null if the property is not set
	public String getPropertyValue(String key) throws MetaTrackerException {
		// Only PropertyNotSetException is turned into null; a database error still propagates as
		// ErrorAccessingDBException.
		try {
			return readProperty( key );
		}
		catch(PropertyNotSetException e) {
			return null;
		}
	}

	// Checks the root directories and creates the missing ones.
	public void initialize() throws MetaTrackerException, Exception {
		// A second call throws a plain RuntimeException. The flag is set only at the very end, so
		// a call that failed partway can be repeated.
		if (initialized) {
			throw new RuntimeException("initialize() called twice");
		}

		if (null == permRoot) {
			throw new MTRuntimeException(
					"Permanent root directory not set!");
		}

		// Every existing root is checked before any directory is created, so a plain file in place
		// of a root fails the call with nothing created. Each of these checks throws
		// InvalidPermDirectoryException, even for the working and output roots.
		if (true == FSUtils.exists(permRoot) && (false == FSUtils.getFileStatus(permRoot).isDir())) {
			throw new InvalidPermDirectoryException(permRoot.toString());
		}

		if (true == FSUtils.exists(workingRoot) && (false == FSUtils.getFileStatus(workingRoot).isDir())) {
			throw new InvalidPermDirectoryException(workingRoot.toString());
		}

		if (true == FSUtils.exists(outputRoot) && (false == FSUtils.getFileStatus(outputRoot).isDir())) {
			throw new InvalidPermDirectoryException(outputRoot.toString());
		}

		if (true == FSUtils.exists(failedJobRoot) && (false == FSUtils.getFileStatus(failedJobRoot).isDir())) {
			throw new InvalidPermDirectoryException(failedJobRoot.toString());
		}

		if (true == FSUtils.exists(collectedLogsRoot) && (false == FSUtils.getFileStatus(collectedLogsRoot).isDir())) {
			throw new InvalidPermDirectoryException(collectedLogsRoot.toString());
		}

		// mkdirs reports failure through its return value rather than by throwing, hence the
		// check. Working and output roots failing here raise InvalidTempDirectoryException.
		if (false == FSUtils.exists(workingRoot)) {
			boolean succeeded = FSUtils.mkdirs(workingRoot);
			if (false == succeeded) {
				throw new InvalidTempDirectoryException(workingRoot.toString());
			}
		}

		if (false == FSUtils.exists(outputRoot)) {
			boolean succeeded = FSUtils.mkdirs(outputRoot);
			if (false == succeeded) {
				throw new InvalidTempDirectoryException(outputRoot.toString());
			}
		}

		// Runs once both temp roots are known to exist and before the permanent roots are created.
		removeUnusedDirs(workingRoot);
		removeUnusedDirs(outputRoot);

		if (false == FSUtils.exists(permRoot)) {
			boolean succeeded = FSUtils.mkdirs(permRoot);
			if (false == succeeded) {
				throw new InvalidPermDirectoryException(permRoot.toString());
			}
		}

		if (false == FSUtils.exists(failedJobRoot)) {
			boolean succeeded = FSUtils.mkdirs(failedJobRoot);
			if (false == succeeded) {
				throw new InvalidPermDirectoryException(failedJobRoot.toString());
			}
		}

		if (false == FSUtils.exists(collectedLogsRoot)) {
			boolean succeeded = FSUtils.mkdirs(collectedLogsRoot);
			if (false == succeeded) {
				throw new InvalidPermDirectoryException(collectedLogsRoot.toString());
			}
		}

		initialized = true;
	}

	public void shutdown() throws MetaTrackerException {
		// A repeated call returns at once, because conn is set to null after a successful close.
		if(null == conn) {
			return;
		}

		// The rollback first discards any statements from methods that left committing to their
		// caller. A failure is logged and rethrown, and conn then stays non-null.
		try {
			// Uncommitted changes are discarded.
			conn.rollback();
			conn.close();
		} catch(java.sql.SQLException e) {
			log.error("Caught exception stopping state store DB",e);
			throw new ErrorStoppingDBException(e);
		}

		conn= null;
	}

	public Path getCrashDumpRoot() {
		return failedJobRoot;
	}

	/**
	 * Get the path to where log files are collected after a job instance is done with.
	 * @return
	 */
	public Path getCollectedLogsRoot() {
		return collectedLogsRoot;
	}

	public boolean graphIsPending(String graphID) {
		// Only activeJobGraphs is consulted, since a pending graph is kept there until
		// activatePendingGraph switches it to RUNNING.
		JobGraph graph = activeJobGraphs.get(graphID);

		if(null == graph) {
			return false;
		}

		if(JobGraphState.PENDING.equals( graph.getState() )) {
			return true;
		}

		return false;
	}



	public boolean graphIsPaused(String graphID) {
		return pausedJobGraphs.containsKey(graphID);
	}

	public boolean graphHasCompleted(String graphID) {
		return completedJobGraphs.containsKey(graphID);
	}

	/**
	 * This method will return a JobGraph object from the ID
	 * @param graphID
	 * @return Returns the JobGraph related to the graphID
	 */
	public JobGraph getJobGraph(String graphID) {
		// Only active or paused graphs
		JobGraph graph = null;
		// Completed graphs yield null here, because only their final state is kept.
		if (activeJobGraphs.containsKey(graphID)) {
			graph = activeJobGraphs.get(graphID);
		} else if(pausedJobGraphs.containsKey(graphID)) {
			graph = pausedJobGraphs.get(graphID);
		}
		return graph;
	}

	/**
	 * This method will return the state of a graph
	 * @param graphID
	 * @return Returns the JobGraphState of the requested JobGraph
	 */
	public JobGraphState getGraphState(String graphID) {
		JobGraph graph = null;
		// A null result means the ID is in none of the active, paused or completed maps.
		if (activeJobGraphs.containsKey(graphID)) {
			graph = activeJobGraphs.get(graphID);
		} else if(pausedJobGraphs.containsKey(graphID)) {
			graph = pausedJobGraphs.get(graphID);
		} else if(completedJobGraphs.containsKey(graphID)) {
			return completedJobGraphs.get(graphID);
		}

		if(null == graph) {
			return null;
		}

		return graph.getState();
	}

	public void addPendingGraph(JobGraph graph) throws MetaTrackerException {
		// The graph must be new, with no ID yet, and in the PENDING state; each violation throws a
		// plain RuntimeException.
		if(null != graph.getID()) {
			throw new RuntimeException("Graph already has an ID.");
		}

		if(false == JobGraphState.PENDING.equals(graph.getState())) {
			throw new RuntimeException("Graph not in pending state");
		}




		// The numeric ID comes from the shared persistent counter. Its increment is part of the
		// same transaction as the insert below.
		int id = getNextID();

		// The string ID is the graph name followed by the counter value padded to five digits. For
		// example, name "etl" and counter 42 give "etl_00042"; values above 99999 simply take more
		// digits.
		String idStr = String.format("%s_%05d",graph.getName(),id);

		graph.setID(idStr);

		graph.setnumID(id);
		jobGraphsIDMap.put(id,idStr);

		activeJobGraphs.put(idStr, graph);

		try {
			String sql = "insert into ActiveJobGraphs(\n"
					+"graph_id, \n"
					+"number_id, \n"
					+"submit_timestamp, \n"
					+"state, \n"
					+"description_json) \n"
					+"values (?,?,?,?,?)";

			PreparedStatement ps = conn.prepareStatement(sql);

			ps.setString(1, graph.getID());
			ps.setInt(2, graph.getnumID());
			ps.setLong(3, graph.getStartTimestamp());
			ps.setString(4, graph.getState().toString());
			ps.setString(5, graph.toJSON().toString());

			ps.execute();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		commitPersistentState();
	}

	public JobGraphState getCompletedGraphState(String graphID) {
		return completedJobGraphs.get(graphID);
	}



	/**
	 * Enqueue a request to kill a job graph
	 * @param graphID the ID of the job graph to kill
	 */
	public void enqueueKillRequest (String graphID)
	{
		// Only graphs in activeJobGraphs may be queued, that is PENDING, RUNNING or PAUSING ones;
		// a paused or unknown ID throws. The same graph can be queued twice, and killGraph returns
		// early for a graph that has already reached a final state.
		JobGraph graph = activeJobGraphs.get(graphID);
		if(null == graph) {
			throw new RuntimeException("Invalid graph ID");
		}
		graphsToKill.add(graph);
	}

	/**
	 * Check whether there are kill requests in the queue
	 * @return true if at least one job graph has been requested to kill
	 */
	public boolean haveQueuedKillRequest() {
		return graphsToKill.size() > 0;
	}


	/**
	 * Pop a JobGraph object to kill.
	 * @return one JobGraph object or null if there are no more
	 */
	public JobGraph popKillRequest()
	{
		// pollFirst returns null on an empty queue rather than throwing.
		return graphsToKill.pollFirst();
	}



	public void cancelPendingGraph(String graphID) throws MetaTrackerException {
		// Cancels a graph that was never activated. It has no live jobs, instances or trigger rows
		// yet, so only its graph row moves from ActiveJobGraphs to CompletedJobGraphs, and one
		// commit covers the move.
		if(false == graphIsPending(graphID)) {
			throw new RuntimeException("Graph is not pending");
		}

		JobGraph graph = activeJobGraphs.remove(graphID);
		graph.setState(JobGraphState.CANCELED);
		completedJobGraphs.put(graphID, graph.getState());

		// persist changes
		try {

			String sql = 	  "insert into CompletedJobGraphs\n"
					+ "(graph_id, number_id, final_state) \n"
					+ "values (?, ?, ?)";

			PreparedStatement ps = conn.prepareStatement(sql);

			ps.setString(1, graphID);
			ps.setInt(2, graph.getnumID());
			ps.setString(3, graph.getState().toString());
			ps.execute();

			ps = conn.prepareStatement("delete from ActiveJobGraphs where graph_id = ?");
			ps.setString(1, graphID);
			ps.execute();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		commitPersistentState();
	}

	public void pausePendingGraph(String graphID) throws MetaTrackerException
	{
		// Pauses a pending graph by activating it first, which creates its live sets and trigger
		// rows, and then moving it into the paused maps. activatePendingGraph does not commit, so
		// its writes are committed together with pauseGraph's.
		if(false == graphIsPending(graphID))
		{
			throw new InvalidGraphIDException(graphID, "Called the method for pausing a pending graph, but graph is not in the PENDING state");
		}

		//activate the pending job graph
		activatePendingGraph(graphID);

		//pause the job graph.
		pauseGraph(graphID);

		info("After pausing pending graph %s, state of graph is %s," +
				"and graphIsPaused() returns %s",
				graphID, getGraphState(graphID), graphIsPaused(graphID));

	}

	/**
	 * Starts a pending graph. It validates the graph, sets RUNNING, hands the latest version of
	 * each bootstrap store to the link's destination jobs, registers the jobs and creates their
	 * live sets, and then writes the new state, the LiveJobs rows and the initial TriggerState
	 * rows. There is no commit here, so these writes persist only with the caller's next commit.
	 */
	public JobGraph activatePendingGraph(String id) throws MetaTrackerException {
		// Modifiers:
		// activeJobGraphs
		// liveJobs
		// liveJobInstances

		if(false == graphIsPending(id)) {
			throw new RuntimeException("Graph does not exist or is not pending");
		}

		// Alter the graph state
		JobGraph graph = activeJobGraphs.get(id);
		// Validate the graph against this StateManager before running it
		graph.validateAgainstStateMgr(this);
		graph.setState(JobGraphState.RUNNING);


		// Pass the latest version of each bootstrap store to the destination
		// jobs.
		for(Link bootLink : graph.getBootstrapLinks()) {
			// The casts assume bootstrap link sources are BootstrapEndpoints and their
			// destinations are VersionEndpoints; anything else throws ClassCastException.
			BootstrapEndpoint src = (BootstrapEndpoint) bootLink.getSrc();


			String storeName = src.getStoreName();

			if(false == versionedLuceneStores.containsKey( storeName )) {
				throw new InvalidStoreNameException(storeName, "name referenced from bootstrap link");
			}

			VersionedStoreInfo info = versionedLuceneStores.get(storeName);

			// Every destination receives the same latest version, and passVersionToJob adds one
			// pin per destination. A link with three destination jobs therefore raises that
			// version's pin count by three.
			VersionMetaData meta = info.getVersion(info.getLatestVersionName());

			// Each destination endpoint is a job.
			for(Endpoint endpt : bootLink.getDests())
			{
				VersionEndpoint vendpt = (VersionEndpoint)endpt;

				passVersionToJob(meta, vendpt);
			}
		}

		// Activate the graph
		for(Job j : graph.getJobs()) {
			// Re-registers each job under the graph's ID so that getJobObj can resolve it from
			// live job IDs.
			setJobObj(graph.getID(), j.getId(), j);
		}

		HashSet<String> activeJobIDs = new HashSet<String>();
		for(Job j : graph.getJobs()) {
			activeJobIDs.add(j.getId());
		}

		// At activation every job of the graph is live; markJobAsDone removes them one by one.
		liveJobs.put(graph.getID(), activeJobIDs);
		liveJobInstances.put(graph.getID(), new HashSet<JobInstance>());


		// Write to DB

		try {
			String sql =   ""
					+ "update ActiveJobGraphs \n"
					+ "set state = ? where graph_id = ?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1,graph.getState().toString());
			ps.setString(2, graph.getID());
			ps.execute();

			String sql1 =   "insert into LiveJobs(graph_id,job_id) "
					+ "values ( ?, ? )";
			PreparedStatement ps1 = conn.prepareStatement(sql1);
			for(Job j : graph.getJobs()) {
				ps1.setString(1,graph.getID());
				ps1.setString(2, j.getId());
				ps1.execute();
			}

			// Save the initial trigger states.
			String sql2 = "insert into TriggerState(graph_id,job_id,state)"
					+ " values ( ?, ?, ? )";
			PreparedStatement ps2 = conn.prepareStatement(sql2);
			for(Job j : graph.getJobs()) {
				ps2.setString(1,graph.getID());
				ps2.setString(2, j.getId());
				// Each job's trigger state is inserted here; updateTriggerState later only updates
				// these rows and never inserts.
				ps2.setString(3, j.getTrigger().getCurrentState().toString());
				ps2.execute();
			}
		}

		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}


		return graph;
	}


	public void markGraphToBePaused(String graphID) throws MetaTrackerException {
		// Only marks a RUNNING graph as PAUSING, in memory and in its ActiveJobGraphs row. The
		// graph stays in the active maps until pauseGraph moves it, and nothing is committed here.
		JobGraphState state = getGraphState(graphID);

		if(null == state) {
			throw new InvalidGraphIDException(graphID);
		}

		if( false == JobGraphState.RUNNING.equals(state) ) {
			throw new InvalidGraphIDException(graphID, "Graph is not in the RUNNING state");
		}

		JobGraph graph = activeJobGraphs.get(graphID);
		graph.setState(JobGraphState.PAUSING);

		try {
			String sql =     ""
					+ "update ActiveJobGraphs \n"
					+ "set state = ? where graph_id = ?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1,graph.getState().toString());
			ps.setString(2, graphID);
			ps.execute();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}
	}

	public void pauseGraph(String graphID) throws MetaTrackerException {
		// Moves a graph, its live job set and its live instance set into the paused maps by
		// reference. It then copies the matching rows into the Paused tables and deletes the live
		// rows, all in one committed transaction. The graph must be in activeJobGraphs; the
		// instances themselves are not paused here.
		JobGraph graph = activeJobGraphs.get(graphID);
		graph.setState(JobGraphState.PAUSED);
		pausedJobGraphs.put(graphID, graph);

		activeJobGraphs.remove(graphID);
		// The same set objects are moved across, so no job or instance is copied.
		pausedJobs.put(graphID, liveJobs.get(graphID));
		liveJobs.remove(graphID);

		pausedJobInstances.put(graphID, liveJobInstances.get(graphID));
		liveJobInstances.remove(graphID);

		// Copy to paused graphs
		try {
			// The select * copies depend on each Paused table having the same columns, in the same
			// order, as its Active or Live counterpart.
			String sql =   ""
					+ "insert into PausedJobGraphs \n"
					+ "select * from ActiveJobGraphs where graph_id = ?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, graphID);
			ps.execute();


			// Force the state of the new record to PAUSED.
			String sql1 =     ""
					+ "update PausedJobGraphs \n"
					+ "set state = ? where graph_id = ?";

			PreparedStatement ps1 = conn.prepareStatement(sql1);
			ps1.setString(1,graph.getState().toString());
			ps1.setString(2, graphID);

			ps1.execute();

			// Delete the entry in active graphs
			String sql2 =   ""
					+ "delete from ActiveJobGraphs where graph_id = ?";
			PreparedStatement ps2 = conn.prepareStatement(sql2);
			ps2.setString(1, graphID);
			ps2.execute();

			// Copy the live job and job instance info
			String sql3 =   ""
					+ "insert into PausedJobs \n"
					+ "select * from LiveJobs where graph_id = ?";
			PreparedStatement ps3 = conn.prepareStatement(sql3);
			ps3.setString(1,graphID);
			ps3.execute();

			String sql4 =   ""
					+ "insert into PausedJobInstances \n"
					+ "select * from LiveJobInstances where graph_id = ?";
			PreparedStatement ps4 = conn.prepareStatement(sql4);
			ps4.setString(1,graphID);
			ps4.execute();

			// Delete old live job and job instance info
			String sql5 =   ""
					+ "delete from LiveJobInstances where graph_id = ?";
			PreparedStatement ps5 = conn.prepareStatement(sql5);
			ps5.setString(1, graphID);
			ps5.execute();

			String sql6 =   ""
					+ "delete from LiveJobs where graph_id = ?";
			PreparedStatement ps6 = conn.prepareStatement(sql6);
			ps6.setString(1, graphID);
			ps6.execute();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		commitPersistentState();
	}

	public JobGraph resumePausedGraph(String graphID) throws MetaTrackerException {
		// Reverses pauseGraph. It sets RUNNING, moves the graph and its sets back to the live
		// maps, resumes each instance, and moves the rows from the Paused tables back to the
		// Active and Live tables under one commit.
		if( false == pausedJobGraphs.containsKey(graphID)) {
			throw new MTRuntimeException("Tried to resume a graph that was not paused.");
		}

		JobGraph graph = pausedJobGraphs.get(graphID);

		if(null == graph) {
			throw new InvalidGraphIDException(graphID);
		}

		// Set graph to running state
		graph.setState(JobGraphState.RUNNING);

		// Reposition in maps
		activeJobGraphs.put(graphID, graph);
		pausedJobGraphs.remove(graphID);

		liveJobs.put(graphID, pausedJobs.get(graphID));
		pausedJobs.remove(graphID);

		HashSet<JobInstance> jobInstances = pausedJobInstances.get(graphID);
		// Only instances whose status is PAUSED are resumed; instances in any other state are
		// moved back as they are.
		for(JobInstance ji : jobInstances) {
			if(JobState.PAUSED.equals(ji.getStatus().getState())) {
				ji.resume();
			}

		}

		liveJobInstances.put(graph.getID(), jobInstances);

		pausedJobInstances.remove(graphID);

		// Update persistently
		try {

			// Push entry from paused to live
			String sql =   ""
					+ "insert into ActiveJobGraphs \n"
					+ "select * from PausedJobGraphs \n"
					+ "where graph_id = ?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, graphID);
			ps.execute();


			// Force the state of the new record to RUNNING.
			String sql1 =     ""
					+ "update ActiveJobGraphs \n"
					+ "set state = ? where graph_id = ?";

			PreparedStatement ps1 = conn.prepareStatement(sql1);
			ps1.setString(1,graph.getState().toString());
			ps1.setString(2, graphID);

			ps1.execute();

			// Delete entry from paused graphs
			String sql2 =   ""
					+ "delete from PausedJobGraphs where graph_id = ?";
			PreparedStatement ps2 = conn.prepareStatement(sql2);
			ps2.setString(1, graphID);
			ps2.execute();


			// Insert new rows for live jobs
			String sql3 =   ""
					+ "insert into LiveJobs select * from PausedJobs where graph_id = ?";
			PreparedStatement ps3 = conn.prepareStatement(sql3);
			ps3.setString(1, graphID);
			ps3.execute();

			// Insert new rows for live job instances
			String sql4 =   ""
					+ "insert into LiveJobInstances select * from PausedJobInstances where graph_id = ?";
			PreparedStatement ps4 = conn.prepareStatement(sql4);
			ps4.setString(1,graphID);
			ps4.execute();


			// Delete rows for the paused jobs and job instances
			String sql5 = "delete from PausedJobInstances where graph_id = ?";
			PreparedStatement ps5 = conn.prepareStatement(sql5);
			ps5.setString(1, graphID);
			ps5.execute();

			String sql6 = "delete from PausedJobs where graph_id = ?";
			PreparedStatement ps6 = conn.prepareStatement(sql6);
			ps6.setString(1, graphID);
			ps6.execute();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		commitPersistentState();

		return graph;
	}


	public void markJobAsDone(Job j)
	{
		// Removes the job from its graph's in-memory live set only. Its LiveJobs row remains until
		// processGraphCompletion deletes every row for the graph. A graph with no live set, or a
		// job already removed, throws.
		String graphID = j.getJobGraph().getID();
		HashSet<String> liveSet = liveJobs.get(graphID);
		if(null == liveSet) {
			throw new RuntimeException("No live set for graph ID " + graphID);
		}

		if(false == liveSet.contains(j.getId())) {
			throw new MTRuntimeException(
					"Attemped to mark a non-live job %s as done", j);
		}

		liveSet.remove(j.getId());
	}

	// Note that this returns a new list, not the live one.
	public Collection<Job> getLiveJobs(String graphID) {
		// Throws for pending, paused or unknown graphs, since only activated and not-yet-paused
		// graphs have a set in liveJobs.
		HashSet<String> liveSet = liveJobs.get(graphID);
		if(null == liveSet) {
			throw new MTRuntimeException(
					"Invalid graph ID '%s', or that graph is not in running state",
					graphID);
		}

		ArrayList<Job> ret = new ArrayList<Job>();
		for(String jobID : liveSet)
		{
			ret.add( getJobObj( graphID, jobID ) );
		}

		return ret;
	}

	public Collection<Job> getLiveJobs() {
		ArrayList<Job> ret = new ArrayList<Job>();

		for(String graphID : liveJobs.keySet()) {
			HashSet<String> set = liveJobs.get(graphID);
			for(String jobID : set) {
				ret.add( getJobObj( graphID, jobID ) );
			}
		}

		return ret;
	}

	public Collection<JobInstance> getLiveJobInstances(String graphID) {
		// Returns null rather than an empty list when the graph has no live set, for example when
		// it is paused. getJobInstances and getJobs check for that.
		HashSet<JobInstance> liveSet = liveJobInstances.get(graphID);

		if(null == liveSet) {
			return null;
		}

		ArrayList<JobInstance> ret = new ArrayList<JobInstance>();
		ret.addAll(liveSet);

		return ret;
	}


	public Collection<JobInstance> getLiveJobInstances() {
		// Flattens every graph's live instances into one new list.
		ArrayList<JobInstance> ret = new ArrayList<JobInstance>();
		for(HashSet<JobInstance> set : liveJobInstances.values()) {
			ret.addAll(set);
		}
		return ret;
	}

	public void processGraphCompletion(String graphID, JobGraphState finalState) throws MetaTrackerException {
		// Modified elements:
		// liveJobs (copy removed)
		// liveJobInstances (copy removed)
		// activeJobGraphs (copy removed)
		// completedJobGraphs (copy added)

		info("State store marking job graph %s as done", graphID);

		// Graph has no live jobs?
		if (null == liveJobs.get(graphID)) {
			throw new RuntimeException("No live jobs for graph ID");
		}

		if (0 != getLiveJobs(graphID).size()) {
			throw new RuntimeException(
					"Tried to mark a graph as done while it still has live jobs");
		}

		JobGraphState curState = getGraphState(graphID);

		switch (curState) {
		case RUNNING:
		case PAUSED:
		case PAUSING:
			break;
		default:
			throw new MTRuntimeException(
					"Graph %s in unexpected state %s", graphID, curState);
		}


		// The graph object is read from activeJobGraphs; only its numeric ID is needed for the
		// CompletedJobGraphs row.
		JobGraph graph = activeJobGraphs.get(graphID);

		liveJobs.remove(graphID);
		liveJobInstances.remove(graphID);
		activeJobGraphs.remove(graphID);

		completedJobGraphs.put(graphID, finalState);

		try {
			String sql = ""
					+ "insert into CompletedJobGraphs(\n"
					+ "graph_id, number_id, final_state) \n"
					+ "values (?, ?, ?) ";

			PreparedStatement ps = conn.prepareStatement(sql);

			ps.setString(1, graphID);
			ps.setInt(2, graph.getnumID());
			ps.setString(3, finalState.toString());
			ps.execute();

			String sql1 = "delete from ActiveJobGraphs where graph_id = ?";
			PreparedStatement ps1 = conn.prepareStatement(sql1);
			ps1.setString(1, graphID);
			ps1.execute();

			String sql2 = "delete from LiveJobInstances where graph_id = ?";
			PreparedStatement ps2 = conn.prepareStatement(sql2);
			ps2.setString(1, graphID);
			ps2.execute();

			String sql3 = "delete from TriggerState where graph_id = ?";
			PreparedStatement ps3 = conn.prepareStatement(sql3);
			ps3.setString(1, graphID);
			ps3.execute();

			String sql4 = "delete from LiveJobs where graph_id = ?";
			PreparedStatement ps4 = conn.prepareStatement(sql4);
			ps4.setString(1, graphID);
			ps4.execute();
		} catch (SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		commitPersistentState();
	}

	public Collection<String> getRunningGraphIDs() {
		ArrayList<String> ret = new ArrayList<String>();
		ret.addAll(activeJobGraphs.keySet());
		return ret;
	}


	/**
	 * Creates the next instance of a job. It makes a working directory and the output directories,
	 * lets the trigger build the instance, gives the instance a counter ID, adds it to the live
	 * set and queues its lock requests without granting them. Finally it inserts the instance row,
	 * updates the trigger state and commits. The graph must be running, since the live instance
	 * set is looked up directly.
	 */
	public JobInstance processJobInstantiation(Job job) throws MetaTrackerException, IOException
	{

		// Modifiers:
		// liveJobInstances
		// lockQueues
		//

		DirMetaData workingDir = makeWorkingDir();

		HashMap<String,DirMetaData> outputDirs = new HashMap<String,DirMetaData>();
		for(String dirName : job.getOutputDirNames()) {
			int pinCount = 1;
			Link link = job.getJobGraph().getDirLink(job, dirName);

			// One extra pin for each temp destination of the link.
			pinCount += link.getNumTempDests();

			// Each output directory starts with one pin for this instance, released by
			// unpinJobDirectories when it ends, plus one per temp destination of the link. A link
			// with two temp destinations therefore gives three pins.
			outputDirs.put(
					dirName,
					makeManagedTempDir("outputDir", pinCount)
					);
		}

		// The trigger receives the directories and this manager and returns the instance it
		// builds.
		JobInstance instance = job.getTrigger().instantiateJob(
				workingDir,
				outputDirs,
				this);

		// Create a numeric ID for the job instance

		int id = getNextID();
		instance.setId(id);



		String graphID = job.getJobGraph().getID();

		liveJobInstances.get(graphID).add(instance);

		for (String resourceName : instance.getResourcesLocked()) {
			Lock lock = instance.getLock(resourceName);

			// Requests are only queued here; processLockRequests decides later which of them are
			// granted.
			enqueueLockRequest(resourceName, lock);
		}

		try {
			// latest_versions_pinned is left NULL. loadMirroredState accepts that, and
			// connectLatestVersionLinks fills the column later.
			String sql = "insert into LiveJobInstances \n"
					+ "(graph_id, job_id, instance_id, json, lock_state) \n"
					+ "values ( ?, ?, ?, ?, ? )";

			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, graphID);
			ps.setString(2, job.getId());
			ps.setInt(3, instance.getId());
			ps.setString(4, instance.toJSON().toString());
			ps.setString(5, instance.getLockStateJSON().toString());

			ps.execute();

			updateTriggerState(job.getJobGraph().getID(), job.getId());
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		commitPersistentState();
		return instance;
	}



	public void removeJobInstance(JobInstance ji)
	{
		// Removes the instance from the in-memory live set only. Its LiveJobInstances row, its
		// locks and its pins stay as they are.
		String graphID =ji.getJob().getJobGraph().getID();
		liveJobInstances.get(graphID).remove(ji);
	}





	// Checks that the copies to permanent locations can be done
	public void processJobCompletionCheck(
			JobInstance ji,
			ArrayList<Triple<Job,String, DirMetaData>> dataTriggers,
			HashMap<VersionMetaData, Pair<Boolean, ArrayList<Pair<Job,String> >>> versionTriggers,
			ArrayList<Pair<PermEndpoint, DirMetaData>> copyOperations,
			ArrayList<Pair<PermEndpoint, DirMetaData>> moveOperations)
					throws MetaTrackerException
	{
		// The monitor check runs only when debug logging is enabled.
		if (log.isDebugEnabled() && false == Thread.holdsLock(this)) {
			MTRuntimeException e = new MTRuntimeException("This method must hold a lock on the StateManager, but it does not!");

			log.error(e);
			throw e;
		}


		try {
			// For each copy target, calls the check variant of the FileMgmt operation that
			// copyToPerm will use later, with the endpoint's own policy. Any exception is wrapped
			// as MetaTrackerException.
			for (Pair<PermEndpoint, DirMetaData> pair : copyOperations) {
				PermEndpoint endpt = pair.first;
				DirMetaData dirMeta = pair.second;
				copyToPermCheck(endpt, dirMeta);
			}
		} catch(Exception ioe) {
			throw new MetaTrackerException(ioe);
		}

	}



	/**
	 * Applies a finished instance's results in a fixed order: metadata onto its output
	 * directories, ready directories to downstream triggers, versions to version-link targets,
	 * then the job's own trigger. After that it releases locks and version pins, removes the
	 * instance from the live set, copies or moves directories to permanent locations and unpins
	 * the instance's directories. All table updates come last and are sealed by one commit. The
	 * caller must hold the StateManager monitor.
	 */
	public void processJobCompletion(
			JobInstance ji,
			ArrayList<Triple<Job,String, DirMetaData>> dataTriggers,
			HashMap<VersionMetaData, Pair<Boolean, ArrayList<Pair<Job,String> >>> versionTriggers,
			ArrayList<Pair<PermEndpoint, DirMetaData>> copyOperations,
			ArrayList<Pair<PermEndpoint, DirMetaData>> moveOperations)
					throws MetaTrackerException
	{

		if (log.isDebugEnabled() && false == Thread.holdsLock(this)) {
			MTRuntimeException e = new MTRuntimeException("This method must hold a lock on the StateManager, but it does not!");

			log.error(e);
			throw e;
		}

		Job job = ji.getJob();
		JobGraph graph = job.getJobGraph();
		String graphID = graph.getID();

		// The instance's graph must still be running and the instance must still be in its live
		// set; otherwise a plain RuntimeException is thrown before anything changes.
		HashSet<JobInstance> liveSet = liveJobInstances.get(graphID);
		if(null == liveSet) {
			throw new RuntimeException("Invalid graph ID, or graph is not in running state");
		}
		if(false == liveSet.contains(ji)) {
			throw new RuntimeException(String.format("%s is not in the set of live job instances (%s)", ji, liveSet));
		}

		// Collects each job whose trigger saw an event. Being a set, it makes each job's
		// TriggerState row be written once at the end.
		HashSet<Job> triggersChanged = new HashSet<Job>();

		// Apply metadata changes to the output directories.

		for(Map.Entry<String , HashMap<String, JsonValue>> entry : ji.getMetadataToAdd().entrySet()) {
			// Metadata pairs are applied in memory here; the same directories' rows in TempDirMeta
			// are rewritten near the end.
			String outDirName = entry.getKey();
			HashMap<String, JsonValue> pairs = entry.getValue();
			DirMetaData dirMeta = ji.getOutputDirMeta(outDirName);
			for(Map.Entry<String, JsonValue> pair : pairs.entrySet()) {
				dirMeta.put(pair.getKey(), pair.getValue());
			}
		}

		// Notify the triggers of the jobs that receive the output directories.
		for(Triple<Job, String, DirMetaData> triple : dataTriggers) {
			Job destJob = triple.first;
			String destDirName = triple.second;
			DirMetaData dirMeta = triple.third;
			try {
				// Any exception from a downstream trigger stops the method here, wrapped as
				// MetaTrackerException.
				destJob.getTrigger().inputDirReady(destDirName, dirMeta);
			} catch (Exception e) {
				throw new MetaTrackerException(e);
			}
			triggersChanged.add(destJob);
		}

		ArrayList<VersionMetaData> versionsCreated = new ArrayList<VersionMetaData>();
		// Pass versions to the linked jobs, creating a new version for
		// writable stores
		for(VersionMetaData oldVersion : versionTriggers.keySet()) {
			Pair<Boolean, ArrayList<Pair<Job, String>>> p = versionTriggers.get(oldVersion);
			boolean readOnly = p.first;
			ArrayList<Pair<Job,String>> linkTargets = p.second;

			VersionMetaData versionPassed;
			// A read-only link passes the existing version as it is. A writable one asks
			// VersionedIndexAdmin for a new version, registers it with a pin count of 0 and makes
			// it the store's latest; its row is inserted at the end.
			if(readOnly) {
				versionPassed = oldVersion;
			} else {
				VersionedStoreInfo info = oldVersion.getStoreInfo();
				String newVersionName = VersionedIndexAdmin.createVersion(info.getHandle());
				versionPassed = new VersionMetaData(info,newVersionName,0);
				versionsCreated.add(versionPassed);
				info("Created version %s of versioned store \"%s\"",
						newVersionName, info.getName());

				// Add the new version to the lists
				info.addVersion(newVersionName, versionPassed);
				info.setLatestVersionName(newVersionName);
			}


			// One pin per link target
			int pinCountDelta = linkTargets.size();
			// One pin per link target. For three target jobs, a newly created version goes from 0
			// to 3 pins.
			updateVersionPinCount(versionPassed, pinCountDelta);

			info("Added %d to pin count of versioned store '%s'; new pin count is %d",
					pinCountDelta,
					versionPassed.getStoreInfo().getName(),
					versionPassed.getPinCount());

			for(Pair<Job, String> target : linkTargets) {
				Job destJob = target.first;
				String versionedStoreName = target.second;
				destJob.getTrigger().inputVersionReady(versionedStoreName, versionPassed);

				triggersChanged.add(destJob);
			}
		}


		// Complete the job to update internal state.
		job.getTrigger().instanceComplete(ji);

		// The job's own trigger gets instanceComplete only after its outputs have reached the
		// downstream triggers, and its TriggerState row is written too.
		triggersChanged.add(job);

		// Removes this instance's locks from holders or queues. Waiting requests are not granted
		// here; that happens in the next processLockRequests.
		removeLocks(ji);

		// Release all pinned versions of the instance
		unpinUsedVersionedStores(ji);

		// The version pins were released on the line above; unpinUsedVersionedStores may
		// garbage-collect versions that are now unpinned and are not the latest.
		liveJobInstances.get(graphID).remove(ji);

		// Copy or move the directories that go to permanent locations.
		try {
			// Copies go through copyToPerm, which applies the endpoint's merge or replace policy.
			for(Pair<PermEndpoint, DirMetaData> pair : copyOperations) {
				PermEndpoint endpt = pair.first;
				DirMetaData dirMeta = pair.second;
				copyToPerm(endpt, dirMeta);
			}

			// Moves always use replacePermDir with its flag set to true, whatever the endpoint's
			// policy. copyToPerm passes false to the same operation.
			for(Pair<PermEndpoint, DirMetaData> pair : moveOperations) {
				PermEndpoint endpt = pair.first;
				DirMetaData dirMeta = pair.second;
				FileMgmt.replacePermDir(dirMeta.getDir(),endpt.getFullPath(),true);
			}

			// With failed false, each directory loses only this instance's single pin. Pins held
			// for downstream consumers stay on the output directories.
			unpinJobDirectories(ji, false);
		} catch(Exception ioe) {
			throw new MetaTrackerException(ioe);
		}

		try {
			// The row is deleted by instance ID alone.
			String sql0 =   		  "delete from LiveJobInstances where instance_id = ?";
			PreparedStatement ps0 = conn.prepareStatement(sql0);
			ps0.setInt(1, ji.getId());
			ps0.execute();
			ps0.close();

			String sql1 =     ""
					+ "update TempDirMeta set metadata = ? where dir_id = ?";

			PreparedStatement ps1 = conn.prepareStatement(sql1);

			// Only the output directories that received metadata from this instance are rewritten.
			for(Map.Entry<String , HashMap<String, JsonValue>> entry : ji.getMetadataToAdd().entrySet()) {
				DirMetaData dirMeta = ji.getOutputDirMeta(entry.getKey());
				ps1.setString(1, dirMeta.pairsToJSON().toString());
				ps1.setString(2, dirMeta.getID());
				ps1.execute();
			}

			ps1.close();

			// Writes each changed trigger's current state; updateTriggerState looks in active and
			// then paused graphs.
			for(Job j : triggersChanged) {
				updateTriggerState(j.getJobGraph().getID(), j.getId());
			}


			// Add any new versions
			String sql2 = "insert into LuceneStoreVersions(version_name, store_name, pin_count, metadata) values (?,?,?,?)";
			PreparedStatement ps2 = conn.prepareStatement(sql2);

			// The new rows carry the pin count reached above, so a reload restores the pins held
			// by the link targets.
			for(VersionMetaData meta : versionsCreated) {
				ps2.setString(1, meta.getVersionName());
				ps2.setString(2, meta.getStoreInfo().getName());
				ps2.setInt(3, meta.getPinCount());
				ps2.setString(4, meta.pairsToJSON().toString());

				ps2.execute();
			}
			ps2.close();

			String sql3 = "update LuceneStores set latest_version_name = ? where name = ? ";
			PreparedStatement ps3 = conn.prepareStatement(sql3);
			// Points each store that got a new version at that version, matching
			// setLatestVersionName in memory.
			for(VersionMetaData meta : versionsCreated) {
				ps3.setString(1, meta.getVersionName());
				ps3.setString(2, meta.getStoreInfo().getName());
				ps3.execute();
			}
			ps3.close();
		} catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		commitPersistentState();
	}



	public void unpinTempDir(DirMetaData tempDir) throws MetaTrackerException
	{
		// Removes one pin. When that was the last pin, the directory is deleted and forgotten.
		// There is no commit.
		unpinTempDir(tempDir, 1);
	}




	public void processJobRestart(JobInstance ji, JobInstance restarted) throws MetaTrackerException {
		// Prepares for a restarted instance. It saves the old instance's logs, wipes its working
		// and output directories and rolls back its writable store changes. It then swaps the old
		// instance for the new one in the in-memory live set. Pins, locks and the instance row are
		// left untouched, and nothing is committed.
		saveLogFiles(ji);

		cleanOutputDirs(ji);

		// Roll back the changes in the versioned stores
		rollbackVersionedStoreChanges(ji);

		// Replace the original JobInstance with the restarted one

		String graphId = ji.getJob().getJobGraph().getID();
		// The graph must have a live instance set, so a restart is only possible while its graph
		// is running.
		HashSet<JobInstance> liveSet = liveJobInstances.get(graphId);
		liveSet.remove(ji);
		liveSet.add(restarted);

	}



	private void saveLogFiles(JobInstance ji) throws MetaTrackerException
	{
		// Any failure while copying the logs is wrapped as MetaTrackerException.
		try {
			FileMgmt.copyLogFiles(ji,collectedLogsRoot);
		}
		catch(Exception e) {
			throw new MetaTrackerException(e);
		}
	}



	// Wipes the working directory and the output directories of the instance.
	private void cleanOutputDirs(JobInstance ji) throws MetaTrackerException
	{
		// The first failure stops the remaining wipes and is wrapped. The directories are wiped
		// rather than unpinned, so their pin counts and TempDirMeta rows still refer to the same
		// paths.
		try {
			FileManager.wipeDirHack(ji.getWorkingDir());
			for(DirMetaData outDir : ji.getOutputDirs().values()) {
				FileManager.wipeDirHack(outDir.getDir());
			}
		}
		catch(Exception e) {
			throw new MetaTrackerException(e);
		}
	}

	public Path getPermDirRoot() {
		return permRoot;
	}

	public void wipePermDir(String relativePath)
			throws MetaTrackerException
	{
		// relativePath is resolved against the permanent root, and a failure is reported with that
		// full path.
		Path dirToWipe = new Path(getPermDirRoot(), relativePath);

		try {
			PathUtils.wipeDirectory(dirToWipe);
		}
		catch(Exception e) {
			throw new ErrorWipingDirectoryException(dirToWipe, e);
		}
	}

	public void createVersionedLuceneStore(String name)
			throws MetaTrackerException {
		// Creates a store. Its root is an output-root temp directory with one pin, which
		// dropVersionedStore releases. The index is created there, and the store is registered
		// with a single version, INITIAL_STATE, with a pin count of 0, which is also its latest.
		// The store rows are committed together with the TempDirMeta row and counter update
		// written by makeTempDir.
		if (versionedStoreExists(name)) {
			throw new ErrorCreatingVersionedStoreException(name, "A versioned store by that name already exists");
		}

		// Create the base directory
		DirMetaData rootDir;

		// The store starts with an empty version named "INITIAL_STATE"
		VersionMetaData firstVersionMeta;

		try {
			// If the index cannot be created, the directory made here stays registered in
			// tempDirMeta and its row stays uncommitted; the exception is wrapped with the store
			// name.
			rootDir = makeManagedTempDir("versionedLuceneStore", 1);

			VersionedIndexAdmin.createVersionedIndex(rootDir,name);

			// Versions created later get their names from VersionedIndexAdmin.createVersion; only
			// this first one is named here.
			String firstVersionName = "INITIAL_STATE";
			VersionedStoreInfo store = new VersionedStoreInfo(rootDir,name, firstVersionName);

			firstVersionMeta = new VersionMetaData(store, firstVersionName, 0);

			store.addVersion(firstVersionName, firstVersionMeta);

			versionedLuceneStores.put(name, store);
		} catch (MetaTrackerException e) {
			throw new ErrorCreatingVersionedStoreException(e, name);
		} catch (IOException ioe) {
			throw new ErrorCreatingVersionedStoreException(ioe, name);
		}

		// Update persistent memory

		try {
			String sql =     ""
					+ "insert into LuceneStores (name, dir_id,latest_version_name) "
					+ "values (?, ?, ?)";

			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, name);
			ps.setString(2, rootDir.getID());
			ps.setString(3, firstVersionMeta.getVersionName());

			ps.execute();

			String sql1 =     ""
					+ "insert into LuceneStoreVersions (version_name, store_name, pin_count, metadata) "
					+ "values (?, ?, ?, ?)";

			ps = conn.prepareStatement(sql1);
			ps.setString(1, firstVersionMeta.getVersionName());
			ps.setString(2, name);
			ps.setInt(3, firstVersionMeta.getPinCount());
			ps.setString(4, firstVersionMeta.pairsToJSON().toString());
			ps.execute();
		} catch (SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		commitPersistentState();
	}

	public void dropVersionedStore(String name) throws MetaTrackerException {
		// Make sure it exists
		if (false == versionedLuceneStores.containsKey(name)) {
			throw new InvalidStoreNameException(name,
			"no store by that name found");
		}

		VersionedStoreInfo info = versionedLuceneStores.get(name);

		// No version may be pinned
		for (VersionMetaData metadata : info.getVersions()) {
			if (0 != metadata.getPinCount()) {
				throw new ErrorDeletingVersionException(
						metadata.getVersionName(),
						name,
				"pin count of version is not zero"
				);
			}
		}

		// The store leaves the in-memory map before the deletes run, so a failed delete leaves the
		// map without the store although the rolled-back rows still hold it.
		versionedLuceneStores.remove(name);

		// Update persistent memory.
		try {
			String sql =     ""
					+ "delete from LuceneStoreVersions where store_name = ?";

			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, name);

			ps.execute();

			String sql1 =     ""
					+ "delete from LuceneStores where name = ?";

			ps = conn.prepareStatement(sql1);
			ps.setString(1, name);

			ps.execute();
		} catch (SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		// Runs after the row deletes, so a failed delete throws before the root directory loses
		// its pin.
		unpinTempDir(info.getRootDir(), 1);

		commitPersistentState();
	}

	public boolean versionedStoreExists(String name) {
		return versionedLuceneStores.containsKey(name);
	}

	// Get copies of the versions of a given store
	public Collection<VersionMetaData> getActiveVersions(String storeName)
			throws MetaTrackerException {
		ArrayList<VersionMetaData> ret = new ArrayList<VersionMetaData>();

		VersionedStoreInfo storeInfo = versionedLuceneStores.get(storeName);
		if (null == storeInfo) {
			throw new InvalidStoreNameException(storeName);
		}

		for (VersionMetaData meta : storeInfo.getVersions()) {
			VersionMetaData metaCopy = new VersionMetaData(meta);
			ret.add(metaCopy);
		}

		return ret;
	}

	// Pins the latest version and returns its URI
	public String getLatestStoreVersionStr(String name, boolean readOnly)
			throws MetaTrackerException {
		// toURI(readOnly) encodes whether the caller may write. unpinStoreVersion and
		// commitStoreChanges parse such a string back through
		// VersionedIndexAdmin.createIndexVersion.
		String ret = getLatestStoreVersionMeta(name).toURI(readOnly);
		commitPersistentState();

		return ret;
	}

	// Pins the latest version of the store; does not commit
	public VersionMetaData getLatestStoreVersionMeta(String name)
			throws MetaTrackerException {
		if (false == versionedLuceneStores.containsKey(name)) {
			throw new InvalidStoreNameException(name,
			"no store by that name found");
		}

		VersionedStoreInfo info = versionedLuceneStores.get(name);
		String versionName = info.getLatestVersionName();

		VersionMetaData version = info.getVersion(versionName);

		// The pin is added in memory and in LuceneStoreVersions; a latest version with 2 pins goes
		// to 3. garbageCollectVersions keeps pinned versions, so this one stays until it is
		// unpinned.
		int newPinCount = version.getPinCount() + 1;
		version.setPinCount(newPinCount);

		// Update the versioned store state
		try {
			String sql =     ""
					+ "update LuceneStoreVersions  set pin_count = ? \n"
					+ " where store_name = ? and version_name = ?";

			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, newPinCount);
			ps.setString(2, name);
			ps.setString(3, version.getVersionName());

			ps.execute();
		} catch (SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		return version;
	}

	public void unpinStoreVersion(String name, String versionStr)
			throws MetaTrackerException {
		if (false == versionedLuceneStores.containsKey(name)) {
			throw new InvalidStoreNameException(name,
			"no store by that name found");
		}

		VersionedStoreInfo storeInfo = versionedLuceneStores.get(name);

		IndexVersion versionHandle;
		try {
			// A string that cannot be parsed is reported as ErrorDeletingVersionException with the
			// store name.
			versionHandle = VersionedIndexAdmin.createIndexVersion(versionStr);
		} catch (Exception e) {
			throw new ErrorDeletingVersionException(e, name);
		}
		String versionName = versionHandle.getVersionName();
		boolean writeable = versionHandle.isWriteable();

		if (false == storeInfo.versionExists(versionName)) {
			// Version was garbage collected, so we're done.
			return;
		}

		VersionMetaData meta = storeInfo.getVersion(versionName);

		if (writeable) {
			// Roll back uncommitted changes
			VersionedIndexAdmin.rollback(meta.getStoreInfo().getHandle());
		}

		updateVersionPinCount(meta, -1);

		commitPersistentState();
	}

	/**
	 * Forces every version's pin count to zero and rolls back uncommitted changes for the latest
	 * version, then garbage-collects. For example, old versions with 2 and 0 pins and a latest
	 * with 1 all end at 0 pins, and unless the store's lock is held only the latest remains.
	 */
	public void unpinAllVersions(String name) throws MetaTrackerException {
		if (false == versionedLuceneStores.containsKey(name)) {
			throw new InvalidStoreNameException(name,
			"no store by that name found");
		}

		VersionedStoreInfo storeInfo = versionedLuceneStores.get(name);

		for (VersionMetaData meta : storeInfo.getVersions()) {
			// Roll back changes on the latest version
			if (meta.getVersionName().equals(storeInfo.getLatestVersionName())) {
				VersionedIndexAdmin.rollback(meta.getStoreInfo().getHandle());
			}

			// Drop the pin count to zero
			int pinCountDelta = -1 * meta.getPinCount();
			// The delta is the negated current count, so updateVersionPinCount lands exactly on
			// zero.
			updateVersionPinCount(meta, pinCountDelta);
		}

		// Collection is skipped while any job instance holds the store's lock, leaving the
		// zero-pin versions in place.
		garbageCollectVersions(storeInfo);

		commitPersistentState();
	}

	public void commitStoreChanges(String name, String versionStr) throws MetaTrackerException {
		// Seals the changes written through a writable version by asking for a new version, which
		// becomes the store's latest. It then releases the caller's pin on the version it wrote
		// through. Read-only URIs throw VersionNotWriteableException, and a version that no longer
		// exists throws InvalidVersionNameException.
		if (false == versionedLuceneStores.containsKey(name)) {
			throw new InvalidStoreNameException(name,"no store by that name found");
		}

		VersionedStoreInfo storeInfo = versionedLuceneStores.get(name);

		IndexVersion versionHandle;
		try {
			versionHandle = VersionedIndexAdmin.createIndexVersion(versionStr);
		} catch (Exception e) {
			throw new ErrorDeletingVersionException(e, name);
		}
		String versionName = versionHandle.getVersionName();
		boolean writeable = versionHandle.isWriteable();

		if (false == writeable) {
			throw new VersionNotWriteableException(versionStr);
		}

		if (false == storeInfo.versionExists(versionName)) {
			throw new InvalidVersionNameException(name, versionName);
		}

		VersionMetaData meta = storeInfo.getVersion(versionName);

		// The new version starts with no pins; readers acquire it later through
		// getLatestStoreVersionMeta.
		String newVersionName = VersionedIndexAdmin.createVersion(storeInfo.getHandle());
		VersionMetaData newVersionMeta = new VersionMetaData(storeInfo,newVersionName,0);

		// Add the new version to the lists
		storeInfo.addVersion(newVersionName, newVersionMeta);
		storeInfo.setLatestVersionName(newVersionName);

		// save the new version on db
		try {
			String sql1 =     ""
					+ "insert into LuceneStoreVersions(version_name, store_name, pin_count, metadata) values (?,?,?,?)";
			PreparedStatement ps = conn.prepareStatement(sql1);

			ps.setString(1, newVersionMeta.getVersionName());
			ps.setString(2, newVersionMeta.getStoreInfo().getName());
			ps.setInt(3, newVersionMeta.getPinCount());
			ps.setString(4, newVersionMeta.pairsToJSON().toString());

			ps.execute();

			ps.close();

			ps = conn.prepareStatement("update LuceneStores set latest_version_name = ? where name = ?");
			ps.setString(1, newVersionName);
			ps.setString(2, name);
			ps.execute();
			ps.close();
		} catch(SQLException e) {
			throw new ErrorAccessingDBException(e);
		}

		// Get rid of the supplied pin count
		updateVersionPinCount(meta, -1);

		commitPersistentState();
	}



	/**
	 * Synchronized on this manager. Records the change in ChangedVariables keyed by graph, job and
	 * variable name, updating an existing row or inserting a new one, commits, and then queues the
	 * change in memory. It returns the previously stored pending value when there was one, and
	 * otherwise the new value itself as a string.
	 */
	public synchronized String changeJobVariable(String graphName, String jobName, String varName, JsonValue newValue) throws MetaTrackerException {
		// Stores the change persistently and queues it for the job.

		String oldValue = null;
		try {
			String sql = "select new_value from ChangedVariables "
					+ "where graph_id = ? and job_id = ? and var_name = ?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, graphName);
			ps.setString(2, jobName);
			ps.setString(3, varName);

			// execute returns true when a result set was produced. The loop keeps the value of the
			// last row read.
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();

				while (rs.next()) {
					oldValue = rs.getString(1);
				}

				rs.close();

				ps.close();
			}
			// A non-null value means a row exists, so it is updated instead of inserting a second
			// row with the same key.
			if (null != oldValue) {
				sql =     ""
						+ "update ChangedVariables set new_value = ? where graph_id = ? and job_id = ? and var_name = ?";
				ps = conn.prepareStatement(sql);
				ps.setString(1, newValue.toString());
				ps.setString(2, graphName);
				ps.setString(3, jobName);
				ps.setString(4, varName);

				ps.execute();

				ps.close();
			} else {
				ps.close();

				sql =     ""
						+ "insert into ChangedVariables values ( ?, ?, ?, ?)";

				ps = conn.prepareStatement(sql);

				ps.setString(1, graphName);
				ps.setString(2, jobName);
				ps.setString(3, varName);
				ps.setString(4, newValue.toString());

				ps.execute();

				ps.close();

				// With no earlier pending value, the caller gets back the value just stored.
				oldValue = newValue.toString();
			}
		} catch (SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}
		// Committed before queueing, so the change is persisted before it can be applied.
		commitPersistentState();

		enqueueVariableChange(graphName, jobName, varName, newValue);

		// Each call adds a queue entry, so two changes to one variable give two queue entries
		// while the table holds one row with the later value.
		return oldValue;
	}

	public boolean haveQueuedVariableChanges() {
		// Looks at the in-memory queue, not at the table.
		return false == getVariableChanges().isEmpty();
	}

	public boolean processVariableChange() throws MetaTrackerException {
		// Takes the oldest queued change and applies it to the job's variable map. It then deletes
		// the stored row whether or not the job was found, and commits. Returns false only when
		// the queue is empty.
		if (false == haveQueuedVariableChanges()) {
			return false;
		}
		VarChangeMetaData varChangeRequest =
				getVariableChanges().remove(0);

		String graphName = varChangeRequest.getGraphName();
		// getJobByID returns null for completed or unknown graphs; the change is then dropped
		// without being applied.
		Job job = getJobByID(graphName, varChangeRequest
				.getJobName());

		if (job != null){
			// Put the new value into the job's variable map
			JsonValue jsonValue = varChangeRequest.getNewValue();
			job.getVariables().put(varChangeRequest.getVarName(), jsonValue);
		}

		// Remove the stored change request
		try{
			String sql = "delete from ChangedVariables where graph_id = ? and job_id = ? and var_name = ?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, varChangeRequest
					.getGraphName());

			ps.setString(2, varChangeRequest.getJobName());

			ps.setString(3, varChangeRequest.getVarName());

			ps.execute();
		} catch (SQLException e){
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}
		commitPersistentState();

		return true;
	}

	// Passes a directory to the trigger of a job in an active or paused graph.
	public void processPushedDir(String graphID, String jobID, String linkID, DirMetaData dir) throws MetaTrackerException {
		// A null directory is rejected before any lookup. Unknown graphs and jobs throw the
		// matching ID exceptions.
		if (null == dir) {
			throw new RuntimeException("Null DirMetaData; should never happen");
		}

		JobGraph graph = activeJobGraphs.get(graphID);
		if(null == graph) {
			graph = pausedJobGraphs.get(graphID);

			if(null == graph) {
				throw new InvalidGraphIDException(graphID);
			}
		}

		Job job = graph.getJob(jobID);

		if(null == job) {
			throw new InvalidJobIDException(jobID, graphID);
		}

		try {

			// Any exception from the trigger is wrapped before the trigger state is written.
			job.getTrigger().inputDirReady(linkID, dir);
		}
		catch(Exception e) {
			throw new MetaTrackerException(e);
		}



		// Not committed here; the caller's next commit persists the new trigger state.
		updateTriggerState(job.getJobGraph().getID(), job.getId());

	}



	// Writes the current trigger state of a job to the database; does not commit.
	public void updateTriggerState(String graphID, String jobID)
			throws MetaTrackerException
	{
		// Checks active and then paused graphs, so paused jobs can still record trigger changes.
		// Completed graphs throw InvalidGraphIDException.
		JobGraph graph = activeJobGraphs.get(graphID);
		if(null == graph) {
			graph = pausedJobGraphs.get(graphID);
		}

		if(null == graph) {
			throw new InvalidGraphIDException(graphID);
		}

		Job job = graph.getJob(jobID);
		if(null == graph.getJob(jobID)) {
			throw new InvalidJobIDException(jobID, graphID);
		}

		try {
			// Only updates an existing row; the row is inserted once, when the graph is activated.
			String sql =         ""
					+ "update TriggerState \n"
					+ " set state = ? \n"
					+ " where graph_id = ? and job_id = ?";

			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, job.getTrigger().getCurrentState().toString());
			ps.setString(2, job.getJobGraph().getID());
			ps.setString(3, job.getId());

			ps.execute();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}
	}


	/**
	 * Includes pending and pausing graphs as well as running ones, since it lists every key of
	 * activeJobGraphs.
	 */
	public List<String> getActiveJobGraphIDs() {
		ArrayList<String> ret = new ArrayList<String>();
		ret.addAll(activeJobGraphs.keySet());
		return ret;
	}


	public void processLockRequests() throws MetaTrackerException {
		// Grants what can be granted, writing each grant to lock_state, and then commits.
		processLockRequestsInternal();
		commitPersistentState();
	}


	// Returns a job instance that is part of a wait-for cycle, or null if
	// there is none.
	public JobInstance detectDeadlock() {
		// Builds a wait-for graph: each instance with a queued request on a resource waits for
		// every current holder of that resource. Resources with waiting requests but no holders
		// add no edges.
		HashMap<JobInstance, HashSet<JobInstance>> waitsFor =
				new HashMap<JobInstance, HashSet<JobInstance>>();

		for(String resourceName : lockQueues.keySet()) {
			HashSet<Lock> holders = lockHolders.get(resourceName);
			if(null == holders) {
				continue;
			}

			PriorityQueue<Lock> q = lockQueues.get(resourceName);
			for(Lock srcLock : q) {
				JobInstance source = srcLock.getJobInstance();
				for(Lock destLock : holders) {
					JobInstance dest = destLock.getJobInstance();
					if(false == waitsFor.containsKey(source)) {
						waitsFor.put(source, new HashSet<JobInstance>());
					}

					waitsFor.get(source).add(dest);
				}
			}
		}

		// For each job instance, check whether it can reach itself through
		// the wait-for relation.
		for(JobInstance start : waitsFor.keySet()) {
			HashSet<JobInstance> reachable = new HashSet<JobInstance>();

			LinkedList<JobInstance> toCheck = new LinkedList<JobInstance>();
			toCheck.addAll( waitsFor.get(start) );

			while(toCheck.size() > 0) {
				// Breadth-first walk from start's direct waits. If A waits for B and B waits for
				// A, the walk from A reaches B, then A, and returns A.
				JobInstance dest = toCheck.pollFirst();
				if(false == reachable.contains(dest)) {
					reachable.add(dest);
					if(waitsFor.containsKey(dest)) {
						toCheck.addAll( waitsFor.get(dest) );
					}


				}

				if(reachable.contains(start)) {
					// There is a cycle.
					return start;
				}
			}

			// Repeats the check after the walk ends; within the walk, a cycle is usually reported
			// as soon as start is reached.
			if(reachable.contains(start)) {
				// There is a cycle.
				return start;
			}
		}

		return null;
	}

	// Demotes the locks held by the victim back to pending and requeues them.
	public void breakDeadlock(JobInstance victim) throws MetaTrackerException {
		// The victim's granted locks go back to PENDING and leave the holder sets. Emptied
		// resources are then dropped, so they count as free.
		ArrayList<Lock> locksDemoted = new ArrayList<Lock>();

		for(HashSet<Lock> locks : lockHolders.values()) {
			ArrayList<Lock> toRemove = new ArrayList<Lock>();
			for(Lock lock : locks) {
				if(lock.getJobInstance().equals(victim)) {
					toRemove.add(lock);
					locksDemoted.add(lock);
					lock.setState(LockState.PENDING);

				}
			}
			locks.removeAll(toRemove);
		}
		// As in removeLocks, a resource left without holders loses its entry, so it is free again.
		lockHolders.values().removeIf(HashSet::isEmpty);

		// Waiting requests from other instances are granted before the victim's locks are
		// requeued, so the victim cannot take back a resource ahead of them.
		processLockRequestsInternal();

		// Requeued in their PENDING state; they are granted on a later processLockRequests, in
		// queue order.
		for(Lock lock : locksDemoted) {
			enqueueLockRequest(lock.getResourceName(), lock);
		}

		try {
			String sql =     ""
					+ "update LiveJobInstances \n"
					+ "set lock_state = ? \n"
					+ "where instance_id = ?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, victim.getLockStateJSON().toString());
			ps.setInt(2, victim.getId());

			ps.execute();
		} catch (SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		commitPersistentState();
	}

	public void enqueueTask(InternalTask task, Long when, boolean commit) throws MetaTrackerException {
		// Gives the task a counter ID and a time, stages it in toAddToToDoList and inserts its
		// row; a null time is stored as SQL NULL. With commit false the caller must commit later,
		// for example to write the task together with other changes.
		int taskID = getNextID();
		task.setId(taskID);

		task.setWhen(when);

		toAddToToDoList.add(task);

		try {
			String sql =     ""
					+ "insert into ToDoList(task_id, when, json) values (?,?,?)";
			PreparedStatement ps = conn.prepareStatement(sql);

			ps.setInt(1, task.getId());

			if(null == task.getWhen()) {
				ps.setNull(2, java.sql.Types.BIGINT);
			}
			else {
				ps.setLong(2, task.getWhen());
			}

			ps.setString(3, task.toJSON().toString());

			ps.execute();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		// Otherwise the caller is responsible for committing.
		if (commit) {
			commitPersistentState();
		}
	}

	public void prioritizeToDoItems() {
		// Moves every staged task into the priority queue; after this, peekToDoItem can see them.
		while(toAddToToDoList.size() > 0) {
			InternalTask task = toAddToToDoList.poll();
			toDoList.add( task );
		}
	}

	public InternalTask peekToDoItem() {
		// Returns null on an empty list rather than throwing; popToDoItem throws instead.
		if(0 == toDoList.size()) {
			return null;
		}

		return toDoList.peek();
	}



	public void popToDoItem() throws MetaTrackerException {
		// Removes the head task and deletes its row without committing. An empty list throws
		// MTRuntimeException.
		if(0 == toDoList.size()) {
			throw new MTRuntimeException(
					"popToDoItem() called when the to do list is empty"
					);
		}

		InternalTask task = toDoList.poll();

		try {
			String sql =     ""
					+ "delete from ToDoList where task_id = ?";
			PreparedStatement ps = conn.prepareStatement(sql);

			ps.setInt(1, task.getId());

			ps.execute();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

	}


	public void killGraph(String graphID, JobGraphState finalState, HashSet<Job> checkTheseTriggers) throws MetaTrackerException
	{
		// Under the manager's monitor, kills a running, pausing or paused graph. A paused graph is
		// resumed first so that its instances are in the live set. Each live instance is killed,
		// each remaining live job is marked done, and the graph is completed with finalState.
		// Graphs already FAILED, CANCELED or SUCCEEDED are left alone, and a PENDING graph reaches
		// the default branch and throws.
		info("Killing job graph %s", graphID);

		synchronized(this) {
			JobGraphState curState = getGraphState(graphID);

			switch(curState) {
			case RUNNING:
			case PAUSED:
			case PAUSING:
				break;
			case FAILED:
			case CANCELED:
			case SUCCEEDED:
				info("Decided not to kill job graph %s because it has already reached the %s state", graphID, curState);
				return;
			default:
				throw new MTRuntimeException(
						"Graph %s in unexpected state %s", graphID, curState
						);
			}

			// A paused graph's jobs and instances are moved back to the live sets first.
			if(JobGraphState.PAUSED.equals(curState)) {
				resumePausedGraph(graphID);
			}

			// Kill all running job instances

			Collection<JobInstance> running = getLiveJobInstances(graphID);
			// getLiveJobInstances returns a new list, so killJobInstance can remove instances from
			// the live set during the loop.
			for(JobInstance ji : running) {
				killJobInstance(ji);
			}

			// getLiveJobs also returns a new list, so markJobAsDone can shrink the live set during
			// the loop.
			for(Job j : getLiveJobs(graphID)) {
				markJobAsDone(j);
			}

			processGraphCompletion(graphID, finalState);
		}

		// Outside the monitor, drops the killed graph's jobs from the caller's set; a null set is
		// allowed.
		if(null != checkTheseTriggers) {
			// Remove the jobs of the killed graph.
			ArrayList<Job> toRemove = new ArrayList<Job>();

			for(Job job : checkTheseTriggers) {
				if( job.getJobGraph().getID().equals(graphID) ) {
					toRemove.add(job);
				}
			}

			checkTheseTriggers.removeAll(toRemove);
		}
	}

	/**
	 * This method will return a Job object from the graph id and from the name of the job
	 * @param graphID the id of the graph
	 * @param jobName the job name
	 * @return Returns the Job related to the graphId and the JobName
	 */
	public Job getJobByID(String graphID, String jobName) {
		// PENDING graphs are included, so their jobs can be found before activation. Completed or
		// unknown graphs give null.
		JobGraphState state = getGraphState(graphID);
		if(null == state) {
			return null;
		}

		JobGraph graph = null;
		switch(state) {
		case RUNNING:
		case PAUSING:
		case PENDING:
			graph = activeJobGraphs.get(graphID);
			break;

		case PAUSED:
			graph = pausedJobGraphs.get(graphID);
			break;

		default:
			return null;
		}

		return graph.getJob(jobName);
	}


	// Pins the latest version of each store bound by a 'latest' link and
	// unpins the previously pinned one.
	public void connectLatestVersionLinks(JobInstance ji) throws MetaTrackerException
	{
		BufferedJsonArray versionsPinnedArray = new BufferedJsonArray();

		HashMap<String, VersionMetaData> idToVersion = new HashMap<String, VersionMetaData>();

		// Handles each versioned store name of the job whose trigger names a latest source store;
		// names without one are skipped. Any version the instance already holds is unpinned
		// through its URI, the store's current latest version is pinned, and the name paired with
		// the version ID is recorded.
		for(String versionName : ji.getJob().getVersionedStoreNames()) {
			String storeName = ji.getJob().getTrigger().getVersionedStoreLatest(versionName);

			if(null == storeName) {
				continue;
			}

			boolean readOnly = ji.getJob().getVersionedStoreReadOnly(versionName);

			if(ji.haveVersionMeta( versionName )) {
				VersionMetaData prevVersionMeta = ji.getVersionMeta( versionName );
				String prevVersionURI = prevVersionMeta.toURI( readOnly );
				// unpinStoreVersion commits on its own, so the old pin's release can be committed
				// before the new pins and the column below are written.
				unpinStoreVersion(storeName, prevVersionURI);
			}

			VersionMetaData latestVersion = getLatestStoreVersionMeta(storeName);


			BufferedJsonRecord versionRecord = new BufferedJsonRecord();
			versionRecord.add(new JsonString(versionName), new JsonString(latestVersion.getID()));
			versionsPinnedArray.add(versionRecord);
			idToVersion.put(latestVersion.getID(), latestVersion);
		}



		// The collected pairs replace the instance's latest-version state. The same array is
		// stored in latest_versions_pinned, which loadMirroredState restores on restart.
		ji.restoreLatestVersionStateFromJSON(versionsPinnedArray, idToVersion);


		try {
			String sql =     ""
					+ "update LiveJobInstances set latest_versions_pinned = ?"
					+ "where instance_id = ?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, versionsPinnedArray.toString());

			ps.setInt(2, ji.getId());

			ps.execute();
			ps.close();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		commitPersistentState();
	}


	/**
	 * Kills an instance and releases everything it held. Store changes are rolled back. The
	 * working and input directories lose one pin each, and output directories lose all their pins,
	 * downstream ones included. Version pins and locks are released, and the instance leaves the
	 * live set and its table. There is no commit here; within killGraph, processGraphCompletion
	 * commits.
	 */
	private void killJobInstance(JobInstance ji) throws MetaTrackerException {
		// The status is read before kill() is called; logs are copied only if the instance was not
		// already KILLED.
		boolean saveLogFiles = !JobState.KILLED.equals(ji.getStatus().getState());
		ji.kill();

		// Polls once a second until the status leaves RUNNING. An interrupt is ignored and polling
		// goes on.
		while(JobState.RUNNING.equals(ji.getStatus().getState())) {
			info("Waiting for %s to complete...", ji);

			try {
				Thread.sleep(1000L);
			} catch(InterruptedException e) {
			}
		}

		info(
				"%s successfully killed.  " +
						"Unpinning its input and output directories: %s",
						ji,
						ji.getOutputDirs()
				);

		if(true == saveLogFiles) {
			FileMgmt.copyLogFiles(ji, getCollectedLogsRoot());
		}

		rollbackVersionedStoreChanges(ji);

		// With failed true, each output directory is unpinned to zero and deleted, since no
		// consumer will run on it.
		unpinJobDirectories(ji, true);

		unpinUsedVersionedStores(ji);

		// Release locks
		removeLocks(ji);

		String graphId = ji.getJob().getJobGraph().getID();
		liveJobInstances.get(graphId).remove(ji);

		try {
			String sql =     ""
					+ "delete from LiveJobInstances where instance_id = ?";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, ji.getId());

			ps.execute();
		} catch (SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}
	}



	/**
	 * Creates a resource's queue on its first request; the order within a queue follows Lock's
	 * natural ordering.
	 */
	private void enqueueLockRequest(String resourceName, Lock lock) {
		if(false == lockQueues.containsKey(resourceName)) {
			lockQueues.put(resourceName, new PriorityQueue<Lock>());
		}

		lockQueues.get(resourceName).add(lock);
	}

	/**
	 * Grants the lock if its type is compatible with the current holders and throws otherwise,
	 * then marks it LOCKED. When updateMirroredState is true it rewrites the owning instance's
	 * lock_state column without committing. Reload passes false because the row already holds that
	 * state.
	 */
	private void addLockHolder(String resourceName, Lock lock, boolean updateMirroredState) throws MetaTrackerException {
		switch(lock.getType()) {
		case EXCLUSIVE:
			if(false == exclusiveLockAvail(resourceName)) {
				throw new MTRuntimeException(
						"Attempted to acquire exclusive lock on " +
								"resource %s, but that resource is already locked.",
								resourceName
						);
			}
			break;
		case SHARED:
			if(false == sharedLockAvail(resourceName)) {
				throw new MTRuntimeException(
						"Attempted to acquire shared lock on " +
								"resource %s, but that resource is not available for " +
								"a shared lock.",
								resourceName
						);
			}
			break;
		default:
			throw new MTRuntimeException("Unexpected lock type '%s'", lock.getType());
		}

		if(false == lockHolders.containsKey(resourceName)) {
			lockHolders.put(resourceName, new HashSet<Lock>());
		}

		lockHolders.get(resourceName).add(lock);
		lock.setState(LockState.LOCKED);

		// Also update the lock state in the DB
		if(updateMirroredState) {
			try {
				JobInstance ji = lock.getJobInstance();

				String sql =     ""
						+ "update LiveJobInstances \n"
						+ "set lock_state = ? \n"
						+ "where instance_id = ?";
				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setString(1, ji.getLockStateJSON().toString());
				ps.setInt(2, ji.getId());

				ps.execute();
			}
			catch(SQLException e) {
				rollbackPersistentState();
				throw new ErrorAccessingDBException(e);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug(String.format(
					"%s acquired %s lock on %s",
					lock.getJobInstance(), lock.getType(), resourceName
					));
		}
	}

	private boolean sharedLockAvail(String resourceName) {
		if(false == lockHolders.containsKey(resourceName)) {
			return true;
		}

		// Looking at one holder is enough, because addLockHolder admits either a single exclusive
		// holder or only shared ones. If any holder is shared, all of them are.
		Lock firstLock =
				lockHolders.get(resourceName).iterator().next();

		// Available only if the current holders share the lock
		if( LockType.SHARED.equals(firstLock.getType()) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Available only when the resource has no holder entry, which depends on emptied holder sets
	 * being removed.
	 */
	private boolean exclusiveLockAvail(String resourceName) {
		if(false == lockHolders.containsKey(resourceName)) {
			return true;
		}

		return false;
	}

	private void removeLocks(JobInstance ji) {
		// Removes each lock of the instance from the holders or the queue.
		for(String resourceName : ji.getResourcesLocked()) {
			Lock lock = ji.getLock(resourceName);

			if(false == lockHolders.containsKey(resourceName) && false == lockQueues.containsKey(resourceName)) {
				throw new MTRuntimeException(
						"Attempted to remove lock %s from resource %s, but there is no " +
								"record of that resource being locked at all",
								lock, resourceName
						);
			}

			HashSet<Lock> holders = lockHolders.get(resourceName);
			// The lock is looked up among the holders first and then in the queue, and a resource
			// emptied either way loses its entry. A lock found in neither throws.
			if(null != holders && holders.contains(lock)) {
				holders.remove(lock);
				if(0 == holders.size()) {
					lockHolders.remove(resourceName);
				}
				continue;
			}

			PriorityQueue<Lock> q = lockQueues.get(resourceName);
			if(null != q && q.contains(lock)) {
				q.remove(lock);
				if(0 == q.size()) {
					lockQueues.remove(resourceName);
				}
				continue;
			}

			throw new MTRuntimeException(
					"Attempted to remove %s, but there is no record of " +
							"job instance %s attempting to lock said resource",
							lock, lock.getJobInstance()
					);
		}
	}


	// Collects the unmanaged subdirectories of the working root; nothing is
	// deleted.
	private void removeUnusedDirs(Path root) throws ErrorWipingDirectoryException {
		try {
			HashSet<Path> toDelete = new HashSet<Path>();
			if(FSUtils.exists(workingRoot)) {
				for(FileStatus child : FSUtils.listStatus(workingRoot)) {
					if(child.isDir()) {
						toDelete.add(child.getPath());
					}
				}
			}

			for(DirMetaData dmd : tempDirMeta.values()) {
				Path keepMe = dmd.getDir();
				if(toDelete.contains(keepMe)) {
					toDelete.remove(keepMe);
				}
			}
		} catch(Exception e) {
			throw new ErrorWipingDirectoryException(workingRoot, e);
		}
	}

	// Grants queued lock requests, in queue order, while the resource is available.
	private void processLockRequestsInternal() throws MetaTrackerException {
		// For each resource, grants from the head of the queue while the head's type is available
		// and stops at the first request that must wait, so a later compatible request never
		// overtakes it. For example, a queue of shared, shared, exclusive on a free resource
		// grants both shared locks and leaves the exclusive one waiting.
		nextResource:
			for(String resourceName : lockQueues.keySet()) {
				PriorityQueue<Lock> q = lockQueues.get(resourceName);

				while(q.size() > 0) {
					Lock firstRequest = q.peek();

					switch (firstRequest.getType()) {
					case EXCLUSIVE:
						if(false == exclusiveLockAvail(resourceName)) {
							if(log.isDebugEnabled()) {
								log.debug(String.format(
										"%s waiting for an exclusive lock on %s",
										firstRequest.getJobInstance(), resourceName
										));
							}

							continue nextResource;
						}
						break;
					case SHARED:
						if(false == sharedLockAvail(resourceName)) {
							if(log.isDebugEnabled()) {
								log.debug(String.format(
										"%s waiting for a shared lock on %s",
										firstRequest.getJobInstance(), resourceName
										));
							}

							continue nextResource;
						}
						break;
					default:
						throw new MTRuntimeException(
								"Unexpected lock type '%s'", firstRequest.getType()
								);
					}

					if(log.isDebugEnabled()) {
						log.debug(String.format(
								"%s will acquire %s lock on %s",
								firstRequest.getJobInstance(),
								firstRequest.getType(),
								resourceName
								));
					}

					addLockHolder(resourceName, firstRequest, true);
					// The request is polled only after addLockHolder succeeds, so a request that
					// throws stays at the head of the queue.
					q.poll();
				}
			}
	}


	/**
	 * Returns the live queue itself, not a copy.
	 */
	protected List<VarChangeMetaData> getVariableChanges() {
		if(varChangesQueue == null) {
			varChangesQueue = new ArrayList<VarChangeMetaData>();
		}
		return varChangesQueue;
	}

	/**
	 * Only queues in memory; the row is written by changeJobVariable or already exists when this
	 * runs during reload.
	 */
	private void enqueueVariableChange(String graphName, String jobName, String varName, JsonValue newValue) {
		if(log.isDebugEnabled())
		{
			log.debug(String.format("VAR API: adding variable change for %s.%s.%s=%s",
					graphName, jobName, varName, newValue));
		}

		VarChangeMetaData metadata =
				new VarChangeMetaData(graphName, jobName, varName, newValue);


		getVariableChanges().add(metadata);
	}

	public DirMetaData getTempDirInfo(String dirID) {
		return tempDirMeta.get(dirID);
	}

	/**
	 * Linear search over every version of every store. An unknown ID throws instead of returning
	 * null.
	 */
	public VersionMetaData getVersionInfo(String id) {
		for(VersionedStoreInfo info : versionedLuceneStores.values()) {
			for(VersionMetaData version : info.getVersions()) {
				if(version.getID().equals(id)) {
					return version;
				}
			}
		}

		throw new MTRuntimeException("Can't restore version info for version with ID '%s'", id);
	}

	/**
	 * The target is the endpoint's path under the permanent root. Unknown policies throw
	 * InternalErrorException.
	 */
	private void copyToPermCheck(PermEndpoint endpt, DirMetaData dirInstance) throws MetaTrackerException
	{
		Path targetDir =
				new Path(permRoot, endpt.getPathStr());
		synchronized(this) {
			switch(endpt.getPolicy()) {
			case MERGE:
				FileMgmt.mergePermDirCheck(dirInstance.getDir(), targetDir);
				break;
			case REPLACE:
				FileMgmt.replacePermDirCheck(dirInstance.getDir(), targetDir, false);
				break;
			default:
				throw new InternalErrorException("Don't know how to handle " +
						"replacement policy %s",endpt.getPolicy());
			}
		}
	}




	private void copyToPerm(PermEndpoint endpt, DirMetaData dirInstance) throws MetaTrackerException
	{
		Path targetDir =
				new Path(permRoot, endpt.getPathStr());

		if (log.isDebugEnabled()) {
			log.debug(String.format( "Copying temp dir %s to permanent location %s with policy %s",
					dirInstance, targetDir, endpt.getPolicy() ));
		}

		synchronized(this) {
			switch(endpt.getPolicy()) {
			case MERGE:
				FileMgmt.mergePermDir(dirInstance.getDir(), targetDir);
				break;
			case REPLACE:
				// REPLACE passes false here, while processJobCompletion's moves pass true to the
				// same operation.
				FileMgmt.replacePermDir(dirInstance.getDir(), targetDir, false);
				break;
			default:
				throw new InternalErrorException("Don't know how to handle " +
						"replacement policy %s",endpt.getPolicy());
			}
		}
	}

	private DirMetaData makeWorkingDir()
			throws MetaTrackerException, IOException
	{
		// Working directories get a single pin, released by unpinJobDirectories when the instance
		// ends or is killed.
		return makeTempDir(this.workingRoot, StateMgrConstants.WORKING_DIR_PREFIX, 1);
	}

	public DirMetaData makeManagedTempDir(String prefix, int pins)
			throws MetaTrackerException, IOException
	{
		// Output directories and versioned store roots are both created under the output root.
		return makeTempDir(this.outputRoot, prefix, pins);
	}

	public Path getOutputRoot() {
		return outputRoot;
	}

	public FileSystem getOutputRootFS() {
		try {
			// Any lookup failure is rethrown unchecked as MTRuntimeException.
			return FileSystemFactory.INSTANCE.getFileSystemFor( outputRoot.toUri() );
		}
		catch(Exception e) {
			throw new MTRuntimeException(e, "Error getting FileSystem for output root");
		}
	}


	private void passVersionToJob(VersionMetaData meta, VersionEndpoint vendpt) throws MetaTrackerException
	{
		// Adds one pin in memory and hands the version to the endpoint job's trigger under the
		// endpoint's version name. The trigger state and the new pin count are written without a
		// commit.
		meta.setPinCount( meta.getPinCount()+1 );

		Job job = vendpt.getJob();
		String name = vendpt.getVersionName();

		Trigger trigger = job.getTrigger();
		trigger.inputVersionReady(name, meta);

		try {
			updateTriggerState(job.getJobGraph().getID(), job.getId());

			// Update the version's pin count.

			String sql =         ""
					+ "update LuceneStoreVersions \n"
					+ " set pin_count = ? \n"
					+ " where store_name = ? and version_name = ?";

			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, meta.getPinCount());
			ps.setString(2, meta.getStoreInfo().getName());
			ps.setString(3, meta.getVersionName());

			ps.execute();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}
	}

	/**
	 * Reads the single counter row and increments it in the current transaction, returning the
	 * value before the increment: a counter of 42 returns 42 and leaves 43. A rollback also undoes
	 * the increment. Graph, instance, task and directory IDs all come from this one counter.
	 */
	private int getNextID() throws MetaTrackerException {
		try {
			String sql = "select next_id from IDCounter";

			Statement stmt = conn.createStatement();
			stmt.execute(sql);
			ResultSet rs = stmt.getResultSet();

			boolean haveRow = rs.next();
			if (false == haveRow) {
				throw new SQLException("No tuples in IDCounter table");
			}

			int id = rs.getInt(1);
			rs.close();

			String sql1 = "update IDCounter set next_id = next_id + 1";
			Statement stmt1 = conn.createStatement();
			stmt1.execute(sql1);
			return id;
		} catch (SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}
	}

	private DirMetaData makeTempDir(Path root, String prefix, int pins)
			throws MetaTrackerException
	{
		if(pins < 1) {
			throw new RuntimeException("Number of pins must be >= 1");
		}

		// Names of directories already managed are passed along so the new directory name differs
		// from them.
		ArrayList<String> namesList = new ArrayList<String>();
		for(DirMetaData meta : tempDirMeta.values()) {
			namesList.add(meta.getDir().getName());
		}

		String[] knownTempDirNames = new String[namesList.size()];
		knownTempDirNames = namesList.toArray(knownTempDirNames);

		Path f;
		try {
			f = PathUtils.makeTempDir( root, prefix, knownTempDirNames);
		} catch (Exception e) {
			throw new MetaTrackerException(e);
		}

		// The directory ID comes from the persistent ID counter.

		int id = getNextID();

		// The ID is "output" followed by the counter value, e.g. "output57", even for working
		// directories.
		String idStr = String.format("output%d",id);

		DirMetaData ret = new DirMetaData(f,idStr,pins);

		tempDirMeta.put(ret.getID(), ret);

		try {
			String sql = ""
					+ "insert into TempDirMeta ( dir_id, fs_type, path, pin_count, metadata )"
					+ " values ( ?, ?, ?, ?, ? )";

			PreparedStatement ps = conn.prepareStatement(sql);

			ps.setString(1, ret.getID());
			// Every row records POSIX as its file system type; loadMirroredState ignores the
			// column.
			ps.setString(2, FileSystemType.POSIX.name());
			ps.setString(3, ret.getDir().toString());
			ps.setInt(4, ret.getPinCount());
			ps.setString(5, ret.pairsToJSON().toString());

			ps.execute();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}

		return ret;
	}


	/**
	 * Formatting is skipped entirely when info logging is disabled.
	 */
	private void info(String format, Object... args) {
		if(log.isInfoEnabled()) {
			log.info( String.format( format, args ) );
		}
	}

	/**
	 * Returns the value of a Properties row. A missing key closes the statement and throws
	 * PropertyNotSetException, and SQL errors become ErrorAccessingDBException without a rollback.
	 */
	private String readProperty(String key) throws MetaTrackerException {
		String sql = "select P.prop_value as val \n"
				+ "from Properties P\n"
				+ "where P.prop_name = ?";

		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, key);
			ps.execute();
			ResultSet rs = ps.getResultSet();

			if (!rs.next()) {
				rs.close();
				ps.close();

				throw new PropertyNotSetException(key);
			}

			String ret = rs.getString("val");

			rs.close();
			ps.close();

			return ret;
		}
		catch(SQLException e) {
			throw new ErrorAccessingDBException(e);
		}
	}

	private void unpinJobDirectories(JobInstance ji, boolean failed) throws MetaTrackerException {
		// The working directory loses one pin. Each output directory loses one pin and, when
		// failed, every pin still left. Each temp input directory loses one pin. For example, an
		// output with 3 pins and failed true drops to 2, then to 0, and is deleted.
		unpinTempDir(ji.getWorkingDirMeta(), 1);

		for(DirMetaData outputDir : ji.getOutputDirs().values()) {
			unpinTempDir(outputDir,1);

			// On failure, the pins held for downstream jobs go too
			if(failed && outputDir.havePinCount()) {
				unpinTempDir(outputDir,outputDir.getPinCount());
			}
		}

		for(DirMetaData inputDir : ji.getInputDirs().values()) {
			// Permanent directories have no pin count
			if(false == inputDir.isPermDir()) {
				unpinTempDir(inputDir,1);
			}
		}
	}

	// Removes npin pins; the directory is deleted when no pins remain.
	private void unpinTempDir(DirMetaData dir, int npin) throws MetaTrackerException
	{
		if (dir.isPermDir()) {
			throw new MTRuntimeException("Tried to modify the pin count of a permanent location (%s)", dir.getDir());
		}

		if (false == dir.havePinCount()) {
			throw new MTRuntimeException("Tried to unpin a directory (%s) with no pin count", dir.getID());
		}

		// With 3 pins and npin 1, the count becomes 2 and the row is updated. With 1 pin and npin
		// 1, the directory, its map entry and its row are all removed. A result below zero throws
		// before anything changes.
		int origPins = dir.getPinCount();
		int newPins = origPins - npin;

		if (newPins < 0)
		{
			throw new MTRuntimeException("Pin count for %s (%s) went below zero", dir.getID(), dir.getDir().toString());
		}

		checkTempDir(dir);

		// checkTempDir has already required that this is the very object stored under its ID with
		// a pin count.
		if (0 == newPins)
		{
			try {
				PathUtils.deleteDirectory(dir.getDir());
			}
			catch(Exception e) {

				// Retry once after a short wait; on a second failure the
				// directory is left in place.
				try {
					Thread.sleep(2000);
					PathUtils.deleteDirectory(dir.getDir());
				}
				catch(Exception e2) {
					log.error(String.format(
							"Unable to delete temp dir %s; continuing without deleting it.", dir.getDir()
					));
				}
			}

			// The pin count and the map entry are cleared even when the directory could not be
			// deleted.
			dir.removePinCount();
			tempDirMeta.remove(dir.getID());
		}
		else
		{
			dir.setPinCount(newPins);
		}

		// Not committed; the surrounding operation commits or rolls back these row changes.
		try {
			if(0 == newPins) {
				String sql =     ""
						+ "delete from TempDirMeta where dir_id = ?";

				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setString(1, dir.getID());

				ps.execute();
			}
			else {
				// Update the directory state
				String sql =     ""
						+ "update TempDirMeta set pin_count = ? where dir_id = ?";

				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setInt(1, dir.getPinCount());
				ps.setString(2, dir.getID());

				ps.execute();
			}
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}
	}
	/**
	 * Adds delta, which may be negative, and rewrites both the pin count and the metadata in the
	 * version's row. A result below zero throws before anything changes. There is no garbage
	 * collection and no commit here.
	 */
	private void updateVersionPinCount(VersionMetaData meta, int pinCountDelta)
			throws MetaTrackerException
	{
		VersionedStoreInfo storeInfo = meta.getStoreInfo();
		int prevPinCount = meta.getPinCount();
		int newPinCount = prevPinCount + pinCountDelta;

		if (newPinCount < 0) {
			throw new MTRuntimeException(
					"Pin count for version %s went below zero", meta.toString()
					);
		}

		meta.setPinCount(newPinCount);

		String versionName = meta.getVersionName();

		try {
			// Update the versioned store state
			String sql =     ""
					+ "update LuceneStoreVersions set pin_count = ?,"
					+ " metadata = ?"
					+ " where store_name = ? and version_name = ?";

			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, newPinCount);
			ps.setString(2, meta.pairsToJSON().toString());
			ps.setString(3, storeInfo.getName());
			ps.setString(4, versionName);

			ps.execute();
		}
		catch(SQLException e) {
			rollbackPersistentState();
			throw new ErrorAccessingDBException(e);
		}
	}

	private void checkTempDir(DirMetaData dir)
	{
		String id = dir.getID();
		if(null == id) {
			throw new RuntimeException(String.format(
					"Temp dir %s has no ID string", dir.getDir()
					));
		}

		DirMetaData storedDir = tempDirMeta.get(id);

		// Compares by identity, so a different object carrying the same ID is rejected.
		if(storedDir != dir) {
			throw new RuntimeException(String.format(
					"Temp dir metadata object %s (ID %s) differs from file " +
							"manager's internal object %s",
							dir, dir.getID(), storedDir
					));
		}

		if(false == dir.havePinCount()) {
			throw new RuntimeException(String.format(
					"No pin count found for temp dir %s",
					dir
					));
		}
	}

	/**
	 * Seals every statement since the last commit, including those left uncommitted by helper
	 * methods.
	 */
	private void commitPersistentState() throws MetaTrackerException
	{
		try {
			conn.commit();
		}
		catch(SQLException e) {
			throw new ErrorAccessingDBException(e);
		}
	}

	/**
	 * Undoes every statement since the last commit, including work done by earlier calls that left
	 * committing to their caller.
	 */
	private void rollbackPersistentState() throws MetaTrackerException
	{
		try {
			conn.rollback();
		}
		catch(SQLException e) {
			throw new ErrorAccessingDBException(e);
		}
	}

	private void setJobObj(String graphID, String jobID, Job job)
	{
		Pair<String,String> key = new Pair<String,String>(graphID, jobID);
		jobObjs.put(key, job);
	}

	/**
	 * Throws MTRuntimeException when no job is registered for the pair; the message lists the
	 * graph's live jobs.
	 */
	private Job getJobObj(String graphID, String jobID)
	{
		Pair<String,String> key = new Pair<String,String>(graphID, jobID);
		Job jobObj = jobObjs.get(key);

		if(null == jobObj) {
			throw new MTRuntimeException(
					"No job object for graph ID %s, job ID %s " +
							"(live jobs are %s)",
							graphID, jobID, getLiveJobs(graphID)
					);
		}

		return jobObj;
	}



	/**
	 * For each writable store of the job, rolls back the store that holds the instance's version.
	 * A writable store with neither a version nor a latest link throws. Read-only stores are
	 * skipped.
	 */
	private void rollbackVersionedStoreChanges(JobInstance ji) throws MetaTrackerException
	{
		Job j = ji.getJob();
		for(String name :  j.getVersionedStoreNames() ) {
			if(j.getVersionedStoreReadOnly(name) == false) {
				// The store is writable, so roll it back.

				if(ji.haveVersionMeta(name))
				{
					VersionMetaData meta = ji.getVersionMeta(name);
					VersionedIndexAdmin.rollback( meta.getStoreInfo().getHandle() );
				} else if (null == j.getTrigger().getVersionedStoreLatest(name) ){
					// No version is set and the store is not the target of a
					// 'latest' link.
					throw new MTRuntimeException(
							"Versioned input/output %s of job instance %s " +
									"is not set and is not the target of " +
									"a 'latest' version link", name, ji
							);
				}
			}
		}
	}

	/**
	 * Releases one pin per version the instance holds and then garbage-collects that version's
	 * store.
	 */
	private void unpinUsedVersionedStores(JobInstance ji) throws MetaTrackerException
	{
		Job j = ji.getJob();
		for(String name :  j.getVersionedStoreNames() ) {
			if(ji.haveVersionMeta(name))
			{
				VersionMetaData meta = ji.getVersionMeta(name);
				updateVersionPinCount(meta, -1);
				garbageCollectVersions( meta.getStoreInfo() );
			}
		}
	}

	// Deletes the unpinned versions other than the latest, unless the store is
	// locked.
	private void garbageCollectVersions(VersionedStoreInfo storeInfo)
			throws MetaTrackerException
	{
		// Any holder of the store's lock, shared or exclusive, makes exclusiveLockAvail false, and
		// collection is skipped.
		String lockName = Job.getVersionedStoreLockName( storeInfo.getName()
				);
		if(false == exclusiveLockAvail(lockName)) {
			info("Skipping garbage collection of versioned store \"%s\" "
					+ "because a job instance is modifying the store",
					storeInfo.getName()
					);
			return;
		}

		// Iterates over a copy because versions are deleted from storeInfo inside the loop.
		ArrayList<VersionMetaData> activeVersions = new ArrayList<VersionMetaData>();
		activeVersions.addAll( storeInfo.getVersions() );
		for(VersionMetaData meta : activeVersions) {
			String versionName = meta.getVersionName();
			// For example, with versions v1 (0 pins), v2 (1 pin) and latest v3 (0 pins), only v1
			// is deleted.
			if (0 == meta.getPinCount() && !storeInfo.getLatestVersionName().equals(versionName)) {
				info("Deleting unused version %s of versioned store \"%s\"",
						versionName, storeInfo.getName()
						);
				VersionedIndexAdmin.deleteVersion(
						storeInfo.getHandle(),
						versionName);

				storeInfo.deleteVersion(versionName);

				try {
					String sql =     ""
							+ "delete from LuceneStoreVersions "
							+ "where store_name = ? and version_name = ?";
					PreparedStatement ps = conn.prepareStatement(sql);

					ps.setString(1, storeInfo.getName());
					ps.setString(2, versionName);

					ps.execute();
				}
				catch(SQLException e) {
					rollbackPersistentState();
					throw new ErrorAccessingDBException(e);
				}
			}
		}
	}


	/**
	 * Walks every graph in jobGraphsIDMap, so completed graphs are included. The order follows the
	 * HashMap, not submission order.
	 */
	public ArrayList<String> getJobGraphIDsByState(JobGraphState state)
	{
		ArrayList<String> ret = new ArrayList<String>();


		for(int id: jobGraphsIDMap.keySet()) {
			String graphID = jobGraphsIDMap.get(id);
			JobGraphState st = getGraphState(graphID);
			if(true == state.equals(st)) {
				ret.add(graphID);
			}
		}
		return ret;
	}

	/**
	 * Builds one record with an array for each of seven states. Every key is present even when its
	 * array is empty, and states outside these seven are left out.
	 */
	public JsonValue getJobGraphIDsByState()
	{

		ArrayList<String> running = new ArrayList<String>();
		ArrayList<String> pending = new ArrayList<String>();
		ArrayList<String> failed = new ArrayList<String>();
		ArrayList<String> succeeded = new ArrayList<String>();
		ArrayList<String> canceled = new ArrayList<String>();
		ArrayList<String> paused = new ArrayList<String>();
		ArrayList<String> pausing = new ArrayList<String>();


		for(int id: jobGraphsIDMap.keySet()) {
			String graphID = jobGraphsIDMap.get(id);

			JobGraphState st = getGraphState(graphID);
			switch(st) {
			case RUNNING:
				running.add(graphID);
				break;
			case PAUSED:
				paused.add(graphID);
				break;
			case PAUSING:
				pausing.add(graphID);
				break;
			case CANCELED:
				canceled.add(graphID);
				break;
			case FAILED:
				failed.add(graphID);
				break;
			case SUCCEEDED:
				succeeded.add(graphID);
				break;

			case PENDING:
				pending.add(graphID);
				break;

			default:
				break;
			}

		}
		HashMap<String, JsonValue> rec = new HashMap<String, JsonValue>();
		rec.put("PENDING", JSONUtils.listToArray(pending));
		rec.put("RUNNING", JSONUtils.listToArray(running));
		rec.put("FAILED", JSONUtils.listToArray(failed));
		rec.put("SUCCEEDED", JSONUtils.listToArray(succeeded));
		rec.put("CANCELED", JSONUtils.listToArray(canceled));
		rec.put("PAUSED", JSONUtils.listToArray(paused));
		rec.put("PAUSING", JSONUtils.listToArray(pausing));
		return JSONUtils.mapToRecord(rec);
	}

	/**
	 * Any failure of the lookup is reported with the same message as a missing job.
	 */
	public JsonValue getJobInfo(String graphID, String jobName)
	{
		Job job = null;
		try {
			job = getJobObj(graphID, jobName);
		}
		catch(Exception e) {
			throw new MTRuntimeException("The job %s doesn't exist in the graph %s", jobName, graphID);
		}
		if (job == null) {
			throw new MTRuntimeException("The job %s doesn't exist in the graph %s", jobName, graphID);
		}
		return job.toJson();
	}

	/**
	 * Filters a graph's live instances by job ID. Paused or unknown graphs give an empty list,
	 * since getLiveJobInstances returns null for them. If an instance's status cannot be read, its
	 * state is reported as UNAVAILABLE.
	 */
	public ArrayList<JsonValue> getJobInstances(String graphID, String jobName)
	{
		ArrayList<JsonValue> ret = new ArrayList<JsonValue>();

		ArrayList<JobInstance> instances = new ArrayList<JobInstance>();
		Collection<JobInstance> all = this.getLiveJobInstances(graphID);
		if (all != null) {
			instances.addAll(all);
			for (JobInstance instance : instances) {
				if (instance.getJob().getId().equals(jobName)) {
					HashMap<String, JsonValue> record = new HashMap<String, JsonValue>();
					record.put("json", instance.toJSON());
					record.put("id",new JsonString(instance.getId() + ""));
					record.put("jobId", new JsonString(instance.getJob().getId()));
					record.put("type", new JsonString(instance.getJob().getTypeName()));
					try {
						record.put("state", new JsonString(instance.getStatus().getState().toString()));
					}
					catch(MetaTrackerException e) {
						record.put("state", new JsonString("UNAVAILABLE"));
					}
					ret.add(JSONUtils.mapToRecord(record));
				}
			}
			return ret;
		}
		else {
			return ret;
		}
	}

	public ArrayList<JsonValue> getJobs(String graphID) {
		JobGraph graph = null;
		try {
			graph = getJobGraph(graphID);
		}
		catch(Exception e) {
			throw new MTRuntimeException("The graph with id %s doesn't exist", graphID);
		}
		if (graph == null) {
			throw new MTRuntimeException("The graph with id %s doesn't exist", graphID);
		}
		ArrayList<JsonValue> ret = new ArrayList<JsonValue>();

		// Number of live job instances per job
		HashMap<String,Integer> instanceCounter = new HashMap<String,Integer> ();

		// Counts live instances per job ID. A paused graph has no live set, so all its jobs report
		// zero.
		ArrayList<JobInstance> instances = new ArrayList<JobInstance>();
		Collection<JobInstance> coll = this.getLiveJobInstances(graphID);
		if( coll != null) {
			instances.addAll(coll);
			for(JobInstance instance: instances) {
				Job j = instance.getJob();
				String id = j.getId();
				if ( true == instanceCounter.containsKey(id)) {
					instanceCounter.put(id,instanceCounter.get(id).intValue()+1);
				}
				else {
					instanceCounter.put(id,1);
				}
			}
		}


		ArrayList<Job> jobs = new ArrayList<Job>();
		Collection<Job> all = graph.getJobs();
		jobs.addAll(all);
		for(Job j: jobs) {
			HashMap<String,JsonValue> variables = new HashMap<String,JsonValue>();
			variables.put("name",new JsonString(j.getId()));
			variables.put("type",new JsonString(j.getTypeName()));
			if (instanceCounter.containsKey(j.getId())) {
				variables.put("instances",new JsonString(instanceCounter.get(j.getId())+""));
			}
			else {
				variables.put("instances",new JsonString("0")); //No instances for a job
			}
			ret.add(JSONUtils.mapToRecord(variables));
		}
		return ret;
	}

	/**
	 * Every store is reported with the LUCENE type, since this map holds only that kind of store.
	 */
	public ArrayList<JsonValue> getStoresName() {
		ArrayList<JsonValue> ret = new ArrayList<JsonValue>();
		for(String name: versionedLuceneStores.keySet()) {
			HashMap<String,JsonValue> record = new HashMap<String, JsonValue>();
			record.put("name",new JsonString(name));
			record.put("type", new JsonString(VersionedStoreType.LUCENE.toString()));
			ret.add(JSONUtils.mapToRecord(record));
		}
		return ret;
	}

	/**
	 * An unknown store name throws InvalidStoreNameException; otherwise each version is listed by
	 * its toString form.
	 */
	public ArrayList<String> getStoreVersions(String name) throws MetaTrackerException {
		ArrayList<String> ret = new ArrayList<String>();

		if(false == versionedLuceneStores.containsKey(name)) {
			throw new InvalidStoreNameException(name,
			"no store by that name found");
		}

		VersionedStoreInfo info = versionedLuceneStores.get(name);
		Collection<VersionMetaData> versions = info.getVersions();
		for(VersionMetaData version: versions) {
			ret.add(version.toString());
		}

		return ret;
	}

}
