package com.ibm.metatracker.server;

import com.ibm.metatracker.helpers.MetaTrackerConfig;
import com.ibm.metatracker.main.MetaTrackerConstants;
import com.ibm.metatracker.util.LoggerUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.wink.server.internal.servlet.RestServlet;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * A lightweight RESTful standalone server for MetaTracker.
 *
 */
public class MetaTrackerRestServer
{
  /** Port the REST server listens on */
  private static int serverPort_;

  /** Embedded servlet server */
  private Server server_;

  /** Logger */
  private Log log_ = LoggerUtils.getMTLogger(MetaTrackerRestServer.class);

  /**
   * Starts an embedded Jetty server.
   * @throws Exception
   */
  public void start() throws Exception
  {
    log_.info("Starting MetaTracker Server");

    Properties metaTrackerProperties = MetaTrackerConfig.getProperties();

    // get the port
    serverPort_ = Integer.parseInt(metaTrackerProperties.getProperty(
                                     MetaTrackerConstants.REST_SERVER_PORT_PROP));

    server_ = new Server(serverPort_);

    // Root context with session support
    Context context = new Context(server_, "/", Context.SESSIONS);

    // Create and add the MetaTracker listener
    ServletContextListener listener = new MetaTrackerListener();
    context.addEventListener(listener);

    // Set the context to fire up our logging and start metatracker
    server_.setHandler(context);

    // Create the Wink REST servlet
    RestServlet servlet = new RestServlet();

    // Get ready to tie it together
    ServletHolder holder = new ServletHolder();
    holder.setServlet(servlet);

    // Bind the Servlet to "/*"
    context.addServlet(holder, "/*");

    // make the state store location available to the MetaTracker listener
    context.setAttribute("stateStoreDBLoc",
                         metaTrackerProperties.getProperty(
                           MetaTrackerConstants.DB_ROOT_PROP));

    // set the param for the application classes
    Map<String, String> initParams = new HashMap<String, String>();
    // This tells the Wink servlet which classpath resource lists the REST application classes.
    initParams.put("applicationConfigLocation",
                   "com/ibm/metatracker/resources/restclasses.txt");
    holder.setInitParameters(initParams);

    // initialize properties and DB
    MetaTrackerConfig.initPropsAndDb(false);

    // start the server with MetaTracker services
    server_.start();

    log_.info("MetaTracker Server has been started");
  }

  /**
   * Takes no arguments. The port and state store location come from MetaTrackerConfig properties.
   */
  public static void main(String[] args) throws Exception
  {
    new MetaTrackerRestServer().start();
  }
}
