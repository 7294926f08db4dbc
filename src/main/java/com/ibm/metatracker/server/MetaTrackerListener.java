/*
 * Starts a MetaTracker when the web application starts and stops it when the application shuts
 * down. Settings are looked up first as servlet context attributes and then in a properties file
 * on the classpath. Startup optionally configures log4j from a named file, then logs one message
 * through log4j and one through commons-logging. It then turns the state store location into a
 * directory, builds a MetaTracker on it, stores it under the "metatracker" context attribute and
 * starts it. Shutdown reads that same attribute back, so it relies on startup having reached that
 * point.
 */
package com.ibm.metatracker.server;

import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.main.MetaTracker;
import com.ibm.metatracker.util.LoggerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class MetaTrackerListener implements ServletContextListener {
	
	private static final String
		PROPERTIES_FILE_RSRC = "metatracker.properties";
	
	/**
	 * Gets an initialization parameter from a specified servlet context. Get is implemented
	 * as follows:
	 * <ul>
	 * <li> Servlet context attribute
	 * <li> Classpath resource (property value)
	 * </ul>
	 * 
	 * @param context
	 * @param name
	 * @return the parameter value, or null if the properties file is not on the classpath
	 */
	private String getParam(ServletContext context, String name) {
		
		// A context attribute takes precedence; on a miss the properties file is read again on
		// every call, with nothing cached.
		String ret = (String) context.getAttribute(name);
		
		if( null != ret ) {
			
			return ret;
		}
		
		// else look in config file
		
		Properties p = new Properties();
		
		try {
			System.err.printf( "Loading %s parameter from %s\n", name, PROPERTIES_FILE_RSRC );
			InputStream in = getClass().getClassLoader().getResourceAsStream( PROPERTIES_FILE_RSRC );
			
			// A missing resource gives null, the same result as a missing key, instead of an
			// error.
			if( null == in ) {
				
				System.err.printf( "Properties file %s not found on classpath.\n", 
						PROPERTIES_FILE_RSRC );
				
				return null;
			}
			
			try {
				p.load( in );
			} finally {
				in.close();
			}
			
			return p.getProperty( name );
			
		} catch (IOException e) {

			// Listener callbacks cannot throw checked exceptions, so a read failure is wrapped as
			// unchecked.
			throw new RuntimeException( e );
		}
		
	}
			
	@Override
	public void contextInitialized(ServletContextEvent evt) {

		ServletContext context = evt.getServletContext();
		System.err.printf( "Initializing MetaTracker REST API " +
				"in web app '%s'\n", context.getServletContextName());
		
		// load logging configuration file
		String logCfgLoc = getParam( context, "loggingConfigFile" );
		System.err.printf( "Value of %s param is %s\n", 
				"loggingConfigFile", 
				logCfgLoc );
		
		// An empty value counts as unset and leaves log4j at its default configuration.
		if( null != logCfgLoc && false == "".equals( logCfgLoc ) ) {
			
			PropertyConfigurator.configure( logCfgLoc );
			System.err.println( "Using log4j config file " + logCfgLoc );
		}
		else {
			
			System.err.printf( "Using default log4j configuration\n" );
		}

		Logger.getLogger( MetaTracker.class ).info( 
				"Logging test message 1: This message goes directly to log4j.");
		
		LoggerUtils.getMTLogger(null).info(
				"Logging test message 2: This message goes through commons-logging.");

		// This is the only required setting; without it startup fails.
		String stateStoreLoc = getParam( context, "stateStoreDBLoc" );
		if( null == stateStoreLoc ) {
			
			throw new RuntimeException( String.format( 
					"Couldn't determine state store location; this location " + 
					"should be stored under the web application parameter '%s'", 
					"stateStoreDBLoc") );
		}
		
		System.err.printf( "Initializing MetaTracker from state store at %s\n", stateStoreLoc );
		
		String
			PATH_URI_PREFIX = "file:",
			FILE_URI_PREFIX = "file://";
		
		if( stateStoreLoc.startsWith( FILE_URI_PREFIX  ) ) {
		
			stateStoreLoc = stateStoreLoc.substring( FILE_URI_PREFIX.length() );
		}
		else if( stateStoreLoc.startsWith( PATH_URI_PREFIX  ) ) {
			
			stateStoreLoc = stateStoreLoc.substring( PATH_URI_PREFIX.length() );
		}
		
		File
			stateStoreDir = new File( stateStoreLoc );
		
		// Existence alone is not enough; a plain file at the path is rejected too.
		if( false == stateStoreDir.exists() || false == stateStoreDir.isDirectory() ) {
			
			throw new RuntimeException( String.format( 
					"State store DB location '%s' does not appear to be a directory.", 
					stateStoreLoc) );
		}
		
		try {
			MetaTracker
				mt = new MetaTracker( stateStoreDir );
			
			// The instance is stored before start() runs, so the attribute stays set even if
			// start() throws.
			context.setAttribute("metatracker", mt);
			mt.start();
			System.err.printf( "Set %s attribute of ServletContext to %s\n",
					"metatracker", context.getAttribute("metatracker"));
			
		} catch (MetaTrackerException e) {
			
			System.err.printf( "Error starting MetaTracker: %s\n", e.toString() );
			e.printStackTrace();
			throw new RuntimeException( e );
		}	
		
	}

	@Override
	public void contextDestroyed(ServletContextEvent evt) {
		ServletContext context = evt.getServletContext();
		System.err.printf( "Shutting down MetaTracker REST API in web app '%s'\n", 
				context.getServletContextName());
			
		MetaTracker
			mt = (MetaTracker) context.getAttribute("metatracker");
			
		// A missing instance means startup never reached the point where the attribute is set.
		if( null == mt ) {
			
			throw new RuntimeException( "No MetaTracker object found" );
		}
			
		try {		
			mt.stop();
		} catch (MetaTrackerException e) {

			throw new RuntimeException( "Error stopping MetaTracker scheduler thread", e );
		}

	}

}
