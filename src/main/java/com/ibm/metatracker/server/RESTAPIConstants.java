/*
 * Defines string constants: servlet context attribute names and REST endpoint paths. RESTAPI uses
 * REST_MT_ATTR_NAME to find the shared MetaTracker. The path strings match the @Path literals in
 * RESTAPI, but those annotations use literals, so changing a constant here does not change
 * routing.
 */
package com.ibm.metatracker.server;

public class RESTAPIConstants 
{
	/**
	 * Name of the servlet context attribute that holds the state store database location.
	 */
	public static final String REST_STATE_STORE_ATTR_NAME = "stateStoreDBLoc";
	/**
	 * RESTAPI reads the MetaTracker instance from the servlet context attribute with this name.
	 */
	public static final String REST_MT_ATTR_NAME = "metatracker";
	public static final String LOG4J_CONFIG_ATTR_NAME = "loggingConfigFile";
	
	public static final String ADD_GRAPH_REST_PATH = "/addGraph";	
	public static final String GET_ACTIVE_GRAPH_IDS_REST_PATH = "/getActiveJobGraphIDs";
	public static final String GET_GRAPH_STATUS_REST_PATH = "/getGraphStatus";
	public static final String STOP_GRAPH_REST_PATH = "/stopGraph";
	public static final String PAUSE_GRAPH_REST_PATH = "/pauseGraph";
	public static final String RESUME_GRAPH_REST_PATH = "/resumeGraph";
	public static final String CHANGE_VAR_REST_PATH = "/changeVariable";
	public static final String PUSH_DIRS_REST_PATH = "/pushDirs";
	public static final String PUSH_LOCAL_DIRS_REST_PATH = "/pushLocalDirs";
	public static final String CREATE_VERSIONED_STORE_REST_PATH = "/createVersionedStore";
	public static final String DROP_VERSIONED_STORE_REST_PATH = "/dropVersionedStore";
	public static final String GET_LATEST_STORE_VERSION_REST_PATH = "/getLatestStoreVersion";
	public static final String UNPIN_ALL_VERSIONS_REST_PATH = "/unpinAllVersions";
	public static final String UNPIN_STORE_VERSION_REST_PATH = "/unpinStoreVersion";
	public static final String COMMIT_STORE_CHANGES_REST_PATH = "/commitStoreChanges";
	public static final String SET_TRIGGER_DISABLED_REST_PATH = "/setTriggerDisabled";
	public static final String GET_TRIGGER_DISABLED_REST_PATH = "/getTriggerDisabled";
	public static final String GET_JOB_INSTANCES_REST_PATH = "/getJobInstances";
	public static final String GET_JOB_GRAPH_BY_STATE_REST_PATH = "/getJobGraphByState";
	public static final String GET_JOBS_REST_PATH = "/getJobs";
	public static final String GET_JOB_INFO_REST_PATH = "/getJobInfo";
	public static final String GET_AVAILABLE_VERSIONED_STORE_TYPES_REST_PATH = "/getAvailableVersionedStoreTypes";
	public static final String GET_STORES_NAME_REST_PATH = "/getStoresNames";
	public static final String GET_STORE_VERSIONS_REST_PATH = "/getStoreVersions";
	
	
	
	/**
	 * Log endpoints; the graph and job-instance log handlers return raw text, not a
	 * RESTAPIResponse wrapper, when they succeed.
	 */
	public static final String GET_GRAPH_LOG_REST_PATH = "/getGraphLog";
	public static final String GET_JOBINSTANCE_LOG_REST_PATH = "/getJobInstanceLog";
	public static final String GET_GRAPH_LOGS_STRUCTURE_REST_PATH = "/getGraphLogsStructure";
	
	
}
