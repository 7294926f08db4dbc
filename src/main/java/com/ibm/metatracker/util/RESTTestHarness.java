package com.ibm.metatracker.util;

import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.server.RESTAPIResponse;
import com.ibm.metatracker.server.ReturnCode;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Random;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.junit.After;
import org.junit.Before;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 * Run test jobgraphs via the REST API of MetaTracker.
 * This class includes a local web server that is brought
 * up on an ephemeral port and run during the test cycle.
 */
public class RESTTestHarness extends MetaTrackerTest
{
    /** Location of the build WAR */
	protected static final File DEFAULT_METATRACKER_WAR =
        new File("build/staging/metaTracker.war"); 
	
	private int     serverPort;
	private Server  server = null;
    private boolean warExists = false;
	
	/**
	 * Subclasses for testbeds with other WAR locations can override this method
	 * to name an alternate location.
	 * @return A {@link File} representing the location of the MetaTracker WAR
	 */
	protected File getMetaTrackerWarFile()
	{
	  return DEFAULT_METATRACKER_WAR;
	}
	
    @Override
    protected final void startTestHook() throws Exception
    {
      // Without the WAR the setup is skipped and server stays null, so stopServer does nothing.
      // Subclasses can check getWarExists.
      warExists = getMetaTrackerWarFile().exists();
      if (false == warExists)
      {
        System.err.printf(
            "WARNING: %s does not exist.\n" +
            "         Test case %s cannot run without this file.\n" +
            "         Run the Ant build file to create it.\n",
            getMetaTrackerWarFile(), getCurPrefix());
        server = null;
        return; // The WAR files does not exist and we can't run tests.
      }
  		
        // Create a new MetaTracker instance
        makeMetaTracker();
        
        // Start a Jetty instance with MetaTracker on an ephemeral port
        serverPort = chooseRandomPort();
        server = new Server(serverPort);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/metatracker");
        webapp.setWar(getMetaTrackerWarFile().getPath());
        // The web app takes its state store location from this test's DB root.
        webapp.setAttribute("stateStoreDBLoc", getCurDBRoot().toUri().toString());
        webapp.setAttribute("loggingConfigFile", "configs/test/log4j.properties");
        // An empty URLClassLoader replaces Jetty's web app loader and delegates every lookup to
        // its parent, the system class loader.
        webapp.setClassLoader(new URLClassLoader(new URL[0]));
        
        // Start the server
        server.setHandler(webapp);
        server.start();

        // poll to check for readiness.
        for (int i = 0; i < 20; i++)
        {
            // Readiness is polled up to 20 times, one second apart, about 20 seconds in all. Only
            // a response message of "OK" counts, and postInitHook runs only after that.
            String urlStr = getBaseURL() + "/getActiveJobGraphIDs";
            RestClient client = new RestClient();
            Resource resource = client.resource(urlStr);
            ClientResponse response = resource.get();

            String messageStr = response.getMessage();
            System.err.printf("Fetched URL %s and got server response '%s'\n",
                              urlStr, messageStr);
            if ("OK".equals(messageStr))
            {
                postInitHook();
                return; // at this point, we're ready to go!
            }
            Thread.sleep(1000);
        }

        // If we got here, the server did not start for some
        // reason. Bring down jetty.
        server.stop();
        // On timeout Jetty is stopped and destroyed before the exception is thrown, so no server
        // is left running.
        server.destroy();
        throw new Exception("Couldn't start web app for REST API");
    }

    /**
     * A hook called in the middle of startTestHook, after the
     * server is started but before the test case runs. Can be
     * used to augment the REST API's data structures, etc.
     */
    protected void postInitHook() throws Exception
    {
    	// Do nothing by default.
    }
    
	
    /**
     * A chance for the containing case to do something
     * in @Before or subclass equivalent.
     */
    @Before
	public final void setUp() throws Exception
	{
		// Do nothing.
	}
	
	/**
	 * After each example has run, we have to shut down
	 * the details of what Derby has hung on to.
	 */
	@After
	public final void tearDown() throws Exception
	{
		stopServer();

		System.err.printf("In tearDown()\n");
	    try
	    { 
	      // Derby signals a successful engine shutdown by throwing an SQLException, so the catch
	      // is the normal path.
	      DriverManager.getConnection("jdbc:derby:;shutdown=true"); 
	    }
	    catch (SQLException se)
	    {
	      /* Success. */
	    }
	    System.gc();
	}

	/**
	 * Test convenience method -- stop the locally-running server.
	 */
	protected void stopServer() throws Exception, InterruptedException
	{
      if (null != server)
      {
          System.err.printf("Shutting down Jetty...\n");
          server.stop();
          server.join();
      }
      
      // The field is cleared even when no server was running, so repeated calls do nothing
      // further.
      server = null;
	}
	
	protected boolean getWarExists()
	{
	  return warExists;
	}
	
	protected final String getBaseURL()
	{
		return String.format("http://localhost:%d/metatracker/rest", serverPort);
	}
	
	protected final int getServerPort() {
		return serverPort;
	}
	
    /**
     * Submit a job graph to REST API, then block
     * while waiting for it to finish. On failure, throws
     * an exception with an error message.  If execution
     * fails, the Jetty server is shut down.
     */
    protected void runJobGraph(JsonValue jobGraphJson) throws Exception
    {
        try
        {
            // Submit job graph
            String jobGraphStr = jobGraphJson.toString();
            String urlStr = getBaseURL() + "/addGraph";

            RestClient client = new RestClient();
            Resource submitResource = client.resource(urlStr);
            ClientResponse submitResponse =
                submitResource.contentType("application/json").post(jobGraphStr);
            
            // The /addGraph result must be a JSON string holding the graph ID, and anything else
            // fails the cast.
            String graphID = ((JsonString) responseToJson(submitResponse, "/addGraph"))
                                  .toString();
            System.err.printf("Submitted job graph and got id '%s'\n", graphID);

            // Poll REST API for job graph status
            while (true)
            {
                // Status is polled once a second with no time limit. SUCCEEDED returns, PENDING
                // and RUNNING keep waiting, and every other state throws.
                final String STATUS_URL = getBaseURL() + "/getGraphStatus";
                Resource resource = client.resource(STATUS_URL);
                resource.queryParam("graphID", graphID);

                ClientResponse response = resource.get();

                JsonRecord statusRecord =
                    (JsonRecord) responseToJson(response, "/getGraphStatus");

                String stateStr = JSONUtils.getStrVal(statusRecord, "State");
                
                // A state string that is not a JobGraphState constant makes valueOf throw
                // IllegalArgumentException.
                JobGraphState state = JobGraphState.valueOf(stateStr);
                switch (state)
                {
                    case SUCCEEDED:
                        return; // Done. Success.
                    case PENDING:
                    case RUNNING:
                        break;
                    default:
                        // Fatal error: Bring down server and raise exception
                        throw new MetaTrackerException(
                                "Job graph reached '%s' state", state);
                }
                Thread.sleep(1000);
            }
        }
        catch (Exception e)
        {
            // Every failure stops the server before the exception is rethrown, including an HTTP
            // error, a failed return code or a bad cast. Later calls in the same test then find no
            // server.
            stopServer();
            throw e; // raise to caller.
        }
    }
    
    /**
     * Translate a response from the server into a JSON value.
     * @param response the response to parse
     * @param callName the name of the REST API call being invoked
     * @return a JsonValue derived from the server's response
     * @throws an exception if the response code is an error.
     */
    protected JsonValue responseToJson(ClientResponse response, String callName)
        throws Exception
    {
        // Errors are checked at two levels: first the HTTP status must be 200, then the API's own
        // return code must be SUCCESS.
        if (200 != response.getStatusCode())
        {
            throw new MetaTrackerException(
                    "Got HTTP response code %d for %s call",
                    response.getStatusCode(), callName);
        }

        String responseStr = response.getEntity(String.class);
        RESTAPIResponse responseObj = new RESTAPIResponse(responseStr);
        if (ReturnCode.SUCCESS != responseObj.getReturnCode())
        {
            throw new MetaTrackerException(
                    "Got return value %s for %s call; error message is %s\n" +
                    "stack trace is %s", 
                    responseObj.getReturnCode(), callName,
                    responseObj.getErrorMsg(),
                    responseObj.getStackTraceStr());
        }

        return responseObj.getResultJson();
    }

    
    private static int chooseRandomPort()
    {
        final int MAX_PORT = 65535;
        final int MIN_PORT = 1024; // We'll choose a port higher than this.

        Random r = new Random();
        int candidatePort;
        boolean portAvailable;

        // Choose a candidate port number.
        // Keep on choosing possible port numbers until we find one that we
        // can listen on.
        do
        {
            // nextInt(64511) plus 1024 gives ports from 1024 to 65534.
            candidatePort = r.nextInt(MAX_PORT - MIN_PORT) + MIN_PORT;

            System.err.printf("Trying port %d...\n", candidatePort);
            portAvailable = true;

            try
            {
                // Binding and closing only shows the port was free at that moment.
                ServerSocket sock = new ServerSocket(candidatePort);
                sock.close();
            }
            catch (IOException ioe)
            {
                // An exception creating the Socket indicates the port is in use.
                portAvailable = false;
                System.err.printf("  --> Port %d already in use.\n", candidatePort);
            }
        } while (false == portAvailable);

        System.err.printf("  --> Port %d is available.\n", candidatePort);

        // If we got here, then candidatePort is a valid, free port. Use it.
        return candidatePort;
    }
}
