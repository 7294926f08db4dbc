package com.ibm.metatracker.api;

import com.ibm.metatracker.exception.ErrorLoadingDBException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.helpers.MetaTrackerConfig;
import com.ibm.metatracker.job.SubProcessInstance;
import com.ibm.metatracker.statemgr.StateMgrConstants;
import com.ibm.metatracker.util.FileUtils;
import com.ibm.metatracker.util.LoggerUtils;
import com.ibm.metatracker.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.apache.hadoop.fs.Path;

/**
 * Creates the embedded Derby state store, runs the DDL resource to build its tables and indexes,
 * and copies the directory-root properties into the Properties table, all in one commit.
 */
public class CreateDB
{
	
	private static final String STATE_MGR_RESOURCE_ROOT = "com/ibm/metatracker/resources";
	private static final String DDL_RSRC = "createdb.ddl";
	private static final String[] REQUIRED_PROPS = { "metatracker.output.dir.root", 
			                                                     "metatracker.perm.dir.root",
			                                                     "metatracker.working.dir.root",
			                                                     "metatracker.crash.dump.root",
			                                                     "metatracker.collected.logs.root" };
	private static final String[] OPTIONAL_PROPS = { "metatracker.filemgt.max_copy_byte_count" };
	private static final String[] URI_PROPS = { "metatracker.output.dir.root", 
		                                                      "metatracker.perm.dir.root",
		                                                      "metatracker.working.dir.root",
		                                                      "metatracker.crash.dump.root",
		                                                      "metatracker.collected.logs.root" };
	/**
	 * These roots must also use the file scheme, so they are local paths rather than paths on
	 * another file system.
	 */
	private static final String[] POSIX_DIR_PROPS = { "metatracker.working.dir.root", 
			                                                         "metatracker.collected.logs.root" };
	
	
	/**
	 * Optional sole argument is the name of a properties file to load that contains the 
	 * configuration properties; without arguments the MetaTracker configuration is used.
	 * Here's an example of the properties file.  The following properties 
	 * are required:
	 * 

		# state DB info		
		1. 	metatracker.state.db.root (required) - URI of directory entry that will hold the database engine's data files.
		
		metatracker.state.db.root=file:/path/to/DerbyTest/TestStore
		
		
		# input directory locations
		
		2. permRoot - location where input dirs for jobs are at rest
		3. outputRoot - location where outputs of job instances are 
		   assigned relative paths
		4. workingRoot - location where jobs will be run in their working dirs.
		5. crashDumpRoot - location where jobs that end in FAILED state will be copied
		   for debugging (defaults to failedJobs under permRoot if not set).
		6. collectedLogsRoot - location where Mapper logs will be copied on jobInstance
		   completion.  Note that if source code access is required for debugging, then 
		   a lab copy of the desired output version will need to be built.

		# permRoot - location where input dirs for jobs are at rest
		metatracker.perm.dir.root=file:///path/to/jobstore/permRoot
		
		# outputRoot - location where outputs of job instances are 
		# assigned relative paths
		metatracker.output.dir.root=file:///path/to/jobstore/outputRoot
		
		# workingRoot - location where jobs will be run in their working dirs.
		metatracker.working.dir.root=file:///path/to/jobstore/workingRoot
		
		# crashDumpRoot - location where jobs that end in FAILED state will be copied
		# for debugging.
		metatracker.crash.dump.root=file:///path/to/jobstore/failedJobs
		
		# collectedLogsRoot - location where Mapper logs will be copied on jobInstance
		# completion.  Note that if source code access is required for debugging, then 
		# a lab copy of the desired output version will need to be built.
		metatracker.collected.logs.root=file:///path/to/jobstore/collectedLogs
		
		
		# Optional parameters
		
		metatracker.filemgt.max_copy_byte_count=-1
		
 */
	public static void main(String[] args) throws Exception
	{
		String USAGE = String.format("USAGE: %s %s <properties file>", 
				                                       SubProcessInstance.getJavaExecPath(),
				                                       CreateDB.class.getName());
		// With no arguments the MetaTracker configuration is used as is, and no properties file is
		// read.
		if (0 == args.length)
		{
			run(MetaTrackerConfig.getProperties());
			return;
		}
		else if (1 != args.length)
		{
			System.err.printf("%s\n", USAGE);
			return;
		}
		// else args.length == 1
		String propFileName = args[0];
		// Loading into a clone lets entries from the file override system properties without
		// changing the JVM-wide properties.
		Properties props = (Properties) System.getProperties().clone();
		if (1 == args.length)
		{
			File propFile = new File(propFileName);
			try (FileInputStream in = new FileInputStream(propFile)) {
				props.load(in);
			} catch (IOException e) {
				System.err.printf("Error reading properties file '%s': %s",
						                    args[0], e.getMessage());
				throw new RuntimeException(USAGE);
			}
		}
		run(props);
		
	}

	public static void run(Properties props) throws Exception 
	{
		Log log = LoggerUtils.getMTLogger(CreateDB.class);
		
		// The default crash dump root is filled in before the required-property checks, so it is
		// never reported as missing. It becomes a "failedJobs" child of permRoot.
		if (false == props.containsKey("metatracker.crash.dump.root"))
		{
			String permRootStr = props.getProperty("metatracker.perm.dir.root");
			// crashDumpRoot --> failedJobs inside permRoot 
			Path crashDumpRootPath = new Path(permRootStr, "failedJobs");
			props.setProperty("metatracker.crash.dump.root", crashDumpRootPath.toString());
		}
		
		// The DB root is required but is not in REQUIRED_PROPS, so it is never written to the
		// Properties table.
		checkProperty("metatracker.state.db.root", props);
		
		for (String propName : REQUIRED_PROPS)
		{
			checkProperty(propName, props);
		}
		
		// verify that these properties are all URIs
		for (String propName : URI_PROPS)
		{
			// checkURI assumes a non-null value, so it must run after the checkProperty loop.
			checkURI(propName, props);
		}
		
		// verify that these properties are all local paths
		for (String propName : POSIX_DIR_PROPS)
		{
			checkPOSIX(propName, props);
		}

		String stateStoreLoc = props.getProperty("metatracker.state.db.root");
		String PATH_URI_PREFIX = "file:";
		String FILE_URI_PREFIX = "file://";

		if (stateStoreLoc.startsWith(FILE_URI_PREFIX))
		{
			stateStoreLoc = stateStoreLoc.substring(FILE_URI_PREFIX.length());
		}
		else if (stateStoreLoc.startsWith(PATH_URI_PREFIX))
		{
			stateStoreLoc = stateStoreLoc.substring(PATH_URI_PREFIX.length());
		}
		
		File dbRoot = new File(stateStoreLoc);
		File dbRootParent = dbRoot.getParentFile();
		
		if (false == dbRootParent.exists())
		{
			throw new MetaTrackerException("Cannot create database at %s because the parent directory %s does not exist", dbRoot, dbRootParent);
		}
		if (false == dbRootParent.isDirectory())
		{
			throw new MetaTrackerException("Cannot create database at %s because there is a file at the location where the parent directory %s should be", dbRoot, dbRootParent);
		}
		// mkdir creates only the last path level, which is why the parent was required to exist
		// above.
		if (false == dbRoot.exists())
		{
			dbRoot.mkdir();
		}
		else if (dbRoot.isFile())
		{ 
			throw new MetaTrackerException("Cannot create database at %s because there is a file in the way", dbRoot);
		}
		else
		{
			// An existing DB root directory is accepted only if it does not already hold the
			// database instance directory.
			File dbDir = new File(dbRoot, StateMgrConstants.DB_INSTANCE_NAME);
			if (dbDir.exists())
			{
				throw new MetaTrackerException("A MetaTracker database already exists under db root '%s'", dbRoot);
			}
		}
		// Derby resolves the relative database name in the connection URL against
		// derby.system.home, so this must be set before the first connection boots the engine.
		System.setProperty("derby.system.home", dbRoot.getPath());

		// create=true makes Derby create the database on first connection.
		String connectionURL = String.format("jdbc:derby:%s;create=true", 
				                          StateMgrConstants.DB_INSTANCE_NAME);
		Connection conn;
		try {
			Class.forName(StateMgrConstants.DB_DRIVER_NAME);
			DriverManager.registerDriver( new EmbeddedDriver() );		
			conn = DriverManager.getConnection(connectionURL);
			// With autocommit off, the tables and the Properties rows become durable only
			// together, at the commit at the end.
			conn.setAutoCommit(false);
		} catch (Throwable t)
		{
			// Any failure, including a missing driver class, is reported as a load error.
			throw new ErrorLoadingDBException(t);
		}

		Statement statement = conn.createStatement();
		
		// load the DDL statements to create tables and indexes.
		String rsrcPath = STATE_MGR_RESOURCE_ROOT + "/" + DDL_RSRC ;

		String ddl = FileUtils.readResource(rsrcPath);
		
		// Statements are split on every ';', so the DDL must not contain ';' inside a literal or
		// comment.
		String[] stmts = StringUtils.split(ddl, ';');
		
		log.info(String.format("Creating tables for MetaTracker state store at %s...", 
                dbRoot));

		for (String stmt : stmts)
		{
			try
			{
				statement.execute(stmt);
			}
			catch (SQLException e)
			{
				// Execution stops at the first failing statement, and that statement's text is
				// included in the error.
				throw new MetaTrackerException(e, "Error executing the following DDL:\n" + 
                        "%s", stmt);
			}
		}
		
		log.info(String.format("Loading 'Properties' table for MetaTracker state store..."));

		String sql = "insert into Properties(prop_name, prop_value)\n" +
				         "values ( ?, ? )";
		PreparedStatement ps = conn.prepareStatement(sql);
		String propVal;
		for (String propNameTmp : REQUIRED_PROPS)
		{
			propVal = props.getProperty(propNameTmp);
			ps.setString(1, propNameTmp);
			ps.setString(2, propVal);
			ps.execute();
		}
		// Optional properties get a row only when they are present in props.
		for (String propNameTmp : OPTIONAL_PROPS)
		{
			if (props.containsKey(propNameTmp))
			{
				propVal = props.getProperty(propNameTmp);
				ps.setString(1, propNameTmp);
				ps.setString(2, propVal);
				ps.execute();
			}
		}
		
		ps.close();
		conn.commit();
		log.info("Done creating MetaTracker state store.");
		statement.close();
		conn.close();
	}

	/**
	 * Only a missing (null) value fails this check; an empty string passes.
	 */
	private static void checkProperty(String propName, Properties props)
			throws MetaTrackerException 
	{
		String val = props.getProperty(propName);
		if (null == val)
		{
			throw new MetaTrackerException("required '%s' property not set", propName);
		}
	}

	private static void checkURI(String propName, Properties props)
			throws MetaTrackerException 
	{
		String val = props.getProperty(propName);
		URI uri;
		try {
			uri = new URI(val);
		} catch (URISyntaxException e) {
			throw new MetaTrackerException(e, 
					                        "'%s' property must be set to a URI", propName);
		}
		if (false == uri.isAbsolute())
		{
			throw new MetaTrackerException(
					                    "'%s' property must be set to an absolute URI (property was set to %s)", 
					                    propName, uri.toString());
		}
	}

	/**
	 * The scheme comparison ignores case, and a value with no scheme fails with a null scheme in
	 * the message. A path that does not exist yet is accepted; only an existing plain file is
	 * rejected.
	 */
	private static void checkPOSIX(String propName, Properties props)
			throws MetaTrackerException 
	{
		String val = props.getProperty(propName);
		URI uri;
		try {
			uri = new URI(val);
		} catch (URISyntaxException e) {
			throw new MetaTrackerException(e, 
					                        "'%s' property must be set to a URI", propName);
		}
		if (false == "file".equalsIgnoreCase(uri.getScheme()))
		{
			throw new MetaTrackerException(
				"'%s' property must be set to a URI with a scheme of 'file' (scheme was set to '%s')", 
				propName, uri.getScheme());
		}
		String storeLoc = uri.getSchemeSpecificPart();

		File dir = new File(storeLoc);
		if (true ==  dir.exists())
		{
			if (dir.isFile())
			{ 
				throw new MetaTrackerException("'%s' property must be a directory", propName);
			}
		}
	}
}
