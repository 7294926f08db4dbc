/*
 * Builds a Hadoop Configuration from the Hadoop home and configuration directories. Each directory
 * is resolved first from a system property, then from the environment, and the results are cached
 * in the shared static conf map. The home directory is resolved first because the configuration
 * directory defaults to its conf subfolder. Each listed site file is then added from the classpath
 * if found there, otherwise from disk, and is skipped with a warning if absent.
 */
package com.ibm.metatracker.util;

import com.ibm.metatracker.exception.EnvironmentVariableNotSetException;
import com.ibm.metatracker.exception.MetaTrackerException;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public abstract class DefaultHadoopClient {

	public static final String[] CONFIG_FILES = {
			"core-site.xml", "hdfs-site.xml", "mapred-site.xml",
			"hadoop-policy.xml", "capacity-scheduler.xml"
	       };
	
	public static final String ENV_HADOOP_HOME = "HADOOP_HOME";
	public static final String ENV_HADOOP_CONF = "HADOOP_CONF_DIR";

	public static final Map<String, String> conf =
			new Hashtable<String, String>();
	
	public static Log log =
			LoggerUtils.getMTLogger(DefaultHadoopClient.class);

	/**
	 * Parses environment variables and loads configuration.
	 */
	public static Configuration getConfiguration() throws MetaTrackerException {
		String[] vars = new String[] { ENV_HADOOP_HOME, ENV_HADOOP_CONF };
		for( String var : vars )
		{
			String val = System.getProperty(var);
		    if(val == null ){
		        val = System.getenv(var);
		        // Identity comparison works here because var always holds one of the two constants
		        // from vars. A missing home directory has no fallback.
		        if( val == null && var == ENV_HADOOP_HOME )
		        	throw new EnvironmentVariableNotSetException( var );
		        if(val == null && var == ENV_HADOOP_CONF ){
		        	// Example: HADOOP_HOME=/opt/hadoop gives /opt/hadoop/conf.
		        	File confFile = new File( conf.get(ENV_HADOOP_HOME), "conf");
		        	val = confFile.getPath();
		        	}
		    }
		    conf.put(var, val);
		}
		
		//~ Load configuration ...
		Configuration conf = new Configuration();
		for( String config_file : CONFIG_FILES )
		{
			String conf_path = DefaultHadoopClient.conf.get(ENV_HADOOP_CONF);
		        String config_file_path = conf_path + "/" + config_file;
			if( DefaultHadoopClient.class.getResource( config_file_path ) != null )
				conf.addResource(config_file_path);
			else
			{
				File file = new File(config_file_path);
				if (!file.exists()) {
						log.warn(String.format(
						"Could not find '%s' in the hadoop configuration dir %s.",
								config_file, conf_path));
				} else {
					conf.addResource(new Path(file.getAbsolutePath()));
				}
			}
		}
		return conf;
	}
}
