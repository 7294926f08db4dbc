package com.ibm.metatracker.main;

import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.ErrorParsingJobDescException;
import com.ibm.metatracker.exception.InvalidStoreNameException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.exception.PermInputDirNotFoundException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.link.BootstrapEndpoint;
import com.ibm.metatracker.link.Endpoint;
import com.ibm.metatracker.link.LatestVersionEndpoint;
import com.ibm.metatracker.link.Link;
import com.ibm.metatracker.link.PermEndpoint;
import com.ibm.metatracker.link.TempEndpoint;
import com.ibm.metatracker.link.VersionEndpoint;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.statemgr.StateManager;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.LoggerUtils;
import com.ibm.metatracker.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.Path;

/**
 * 
 * Represents a job graph, which is a set of connected Jobs.
 *
 */
public class JobGraph 
{
	/**
	 * Shared logger; each graph's own logger is made separately in initLog.
	 */
	private static Log mtLog = LoggerUtils.getMTLogger(JobGraph.class);
	
	public static final JsonString NAME_FIELD_NAME          = new JsonString("name");
	public static final JsonString JOBS_FIELD_NAME          = new JsonString("jobs");
	public static final JsonString LINKS_FIELD_NAME         = new JsonString("links");
	public static final JsonString VERSION_LINKS_FIELD_NAME = new JsonString("version_links");
	
	private JsonValue json = null;
	private String id      = null;
	private int numid      = 0;
	private String name    = null;
	private long startTimestamp;

	private HashMap<String, Job> jobs = new HashMap<String, Job>();
	
	/**
	 * Keyed by (source job, output dir name). The constructor allows only one link per key, so a
	 * fan-out is one link with several dests.
	 */
	private HashMap<Pair<Job, String>, Link> jobLinks = new HashMap<Pair<Job, String>, Link>();
	
	// the links starting at .perm dirs
	private ArrayList<Link> permLinks = new ArrayList<Link>();
	
	// versioned input/output links
	private HashMap<Pair<Job, String>, Link>      versionLinks       = new HashMap<Pair<Job, String>, Link>();
	/**
	 * Keyed by store name. The constructor rejects a second bootstrap link from the same store.
	 */
	private HashMap<String, Link>                 bootstrapLinks     = new HashMap<String, Link>();
	private ArrayList<Link>                       latestVersionLinks = new ArrayList<Link>();
	
	private JobGraphState state                = null;
	
    
    protected Log   log   = null;
    protected Path  logdir = null;

	
	public void setState(JobGraphState state)
	{
		this.state = state;
	}

	public JobGraphState getState()
	{
		return state;
	}


	/**
	 * Returns live views of the internal maps, so changes to the maps show through.
	 */
	public Collection<Job> getJobs()
	{
		return jobs.values();
	}
	
	public Collection<Link> getLinks()
	{
		return jobLinks.values();
	}
	
	public Collection<Link> getVersionLinks()
	{
		return versionLinks.values();
	}
	
	public Collection<Link> getBootstrapLinks()
	{
		return bootstrapLinks.values();
	}
	
	/**
	 * Returns the name of the jobGraph
	 * @return the jobGraph's name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Gets the id for this job graph
	 * @return job graph's id
	 */
	public String getID()
	{
		return id;
	}
	
	/**
	 * Gets num id for this job graph
	 * @return job graph's numid
	 */
	public int getnumID()
	{
		return numid;
	}
	/**
	 * sets numeric-id for this job graph
	 * @param id the unique graph's numid
	 */
	public void setnumID(int id)
	{
		numid = id;
	}
	
	/**
	 * Set the id for this job graph.
	 * This method is used by job manager to set a new unique id, 
	 * in case of conflict 
	 * @param id the unique job graph id
	 */
	public void setID(String id)
	{
		this.id  = id;		
	}
	
	
	/**
	 * Returns the link that starts at job.srcDir
	 * @param srcJob the job
	 * @param srcDirName the dir name
	 * @return the link which starts at job.srcDir
	 */
	public Link getDirLink(Job srcJob, String srcDirName)
	{
		  // Membership is checked by job id, not by object identity.
		  if (false == jobs.containsKey(srcJob.getId()))			 
			  throw new MTRuntimeException("Called getDirLink on a job that is not in the graph.");
		  if (false == srcJob.getOutputDirNames().contains(srcDirName))
			  throw new MTRuntimeException("Job %s has no output dir called %s", srcJob, srcDirName);
		  
		  Pair<Job, String> key = new Pair<Job, String>(srcJob, srcDirName);
		  // Throws instead of returning null, unlike getVersionLink.
		  Link ret = jobLinks.get(key);
		  if (null == ret)
			  throw new MTRuntimeException("No outgoing link found for job %s, output '%s'", srcJob, srcDirName);
		  else
			  return ret;
	}
	
	
	/**
	 *  Returns the incoming dir links of given dest job and destDir one
	 * @param destJob the dest job
	 * @param destDirName the destDir one
	 * @return the incoming dir links of dest job and destDir
	 */
	public Collection<Link> getIncomingDirLinks(Job destJob, String destDirName)
	{
		  if (false == jobs.containsKey(destJob.getId()))			 
			  throw new MTRuntimeException("Called getIncomingDirLinks on a job that is not in the graph.");
		  if (false == destJob.getInputDirNames().contains(destDirName)) {
			  throw new MTRuntimeException("Job %s has no output dir called %s", destJob, destDirName);
		  }
		  
		  HashSet<Link> ret = new HashSet<Link>();
		  // Only jobLinks is scanned, so a link from a .perm dir into this input is never
		  // returned.
		  for (Link link: jobLinks.values()) {
			  for (Endpoint dest: link.getDests()) {
				  if (dest instanceof TempEndpoint) {
					  TempEndpoint te = (TempEndpoint) dest;
					  if (te.getJob().equals(destJob) && te.getDirName().equals(destDirName))
						  ret.add(link);
				  }
			  }
		  }
		  
		  return ret;
	}	
	
	
	/**
	 * Returns the link starting at the given versioned store of the job
	 * @param srcJob the job
	 * @param versionedStoreName the store name
	 * @return the link starting at the job's versioned store, or null if none
	 */
	public Link getVersionLink(Job srcJob, String versionedStoreName)
	{
		  if (false == jobs.containsKey(srcJob.getId()))			 
			  throw new MTRuntimeException("Called getVersionLink on a job that is not in the graph.");
		  if (false == srcJob.getVersionedStoreNames().contains(versionedStoreName)) {
			  throw new MTRuntimeException("Job %s has no versioned input/output called %s", srcJob, versionedStoreName);
		  }
		  
		  Pair<Job, String> key = new Pair<Job, String>(srcJob, versionedStoreName);
		  // Returns null when no version link starts here.
		  return versionLinks.get(key);
	}
	
	/**
	 * Return the incoming links of given dest job and version store name
	 * @param destJob the dest job
	 * @param versionedStoreName the version store name
	 * @return the incoming links
	 */
	public Collection<Link> getIncomingVersionLinks(Job destJob, String versionedStoreName)
	{
		  if (false == jobs.containsKey(destJob.getId()))			 
			  throw new MTRuntimeException("Called getVersionLink on a job that is not in the graph.");
		  if (false == destJob.getVersionedStoreNames().contains(versionedStoreName)) {
			  throw new MTRuntimeException("Job %s has no versioned input/output called %s", destJob, versionedStoreName);
		  }
		  
		  HashSet<Link> ret = new HashSet<Link>();
		  // Scans only versionLinks; 'latest' and bootstrap links into this store are not
		  // returned. The cast holds because validate() allows only VersionEndpoint dests.
		  for (Link link: getVersionLinks()) {
			  for (Endpoint endpt: link.getDests()) {
				  VersionEndpoint vendpt = (VersionEndpoint)endpt;
				  if (vendpt.getJob().equals(destJob) && vendpt.getVersionName().equals(versionedStoreName)) {
					  ret.add(link);
				  }
			  }
		  }
		  return ret;
	}
	
	
	/**
	 * Constructs the job graph
	 * @param json the json representation of the job graph
	 * @param startTimestamp the start timestamp of the job graph
	 * @param permRoot the dir path of .perm
	 * @param state the state of the jobgraph
	 * @throws MetaTrackerException
	 * 
	 */
	@SuppressWarnings("unchecked")
	public JobGraph(JsonValue json, long startTimestamp, Path permRoot, JobGraphState state) throws MetaTrackerException
	{
		this.json           = json;
		this.startTimestamp = startTimestamp;
		this.state          = state;
		
		// This cast and the name check come before the try blocks, so a non-record value or a
		// non-string name surfaces as ClassCastException, not as a parse exception.
		BufferedJsonRecord record = (BufferedJsonRecord)json;
		JsonString         nameJSON;
		JsonArray          jobsArray;
		JsonRecord         jobRecord;

		// check the job graph name
		if (null == (nameJSON = (JsonString)record.get(NAME_FIELD_NAME))) {
			throw new ErrorParsingJobDescException("No name found for job graph");
		}
		name = nameJSON.toString();
		// check if the jobs array exists
		try {
			if (null == (jobsArray = (JsonArray)record.get(JOBS_FIELD_NAME)) ) {
				throw new ErrorParsingJobDescException(
						String.format("No array of jobs found in '%s' section.",
								JOBS_FIELD_NAME));
			}
			// Jobs are built before any link because the Link constructor resolves job references
			// through the jobs map. A repeated job id silently replaces the earlier job.
			for (int i = 0; i < jobsArray.count(); i++) {
				jobRecord = (JsonRecord)jobsArray.get(i);
				Job job = new Job(jobRecord);
				job.setJobGraph(this);
				jobs.put(job.getId(), job);
			}
		} catch (MetaTrackerException e) {
			// MetaTracker exceptions are rethrown as-is, so their specific type survives. Any
			// other failure, such as a wrong element type, is wrapped with only its message.
			throw e;			
		} catch (Throwable t) {
			throw new ErrorParsingJobDescException(
					String.format("Error reading job descriptions: %s", t.getMessage()));
		}
		
		// create the links
		try {
			JsonArray linksArray = (JsonArray)record.get(LINKS_FIELD_NAME); 
			if (null == linksArray) {
				throw new ErrorParsingJobDescException(
						String.format("No array of links found in '%s' section.",
								LINKS_FIELD_NAME));
			}
			for (int i = 0; i < linksArray.count(); i++) {
				JsonRecord linkRecord = (JsonRecord)linksArray.get(i);
				Link link = new Link(linkRecord, jobs, permRoot);
				// Each link is sorted by its source kind: perm links to permLinks, temp links to
				// jobLinks, and version sources are rejected in this section.
				if (link.startsAtPermDir()) {
					permLinks.add(link);
				} else if (link.startsAtTempDir()) {
					TempEndpoint src = (TempEndpoint)link.getSrc();
					Job srcJob       = src.getJob();
					String dirName   = src.getDirName();
					Pair<Job, String> key = new Pair<Job, String>(srcJob, dirName);
					
					if (jobLinks.containsKey(key)) {
						throw new ErrorParsingJobDescException(
								"Found two links start at output '%s' of job '%s'; use a single link with multiple destinations instead.",
								dirName, srcJob.getId());
					}
					
					jobLinks.put(key, link);
				} else {
					throw new ErrorParsingJobDescException(
							"Version link in %s section: %s", 
							LINKS_FIELD_NAME, linkRecord.toString());
				}				
			}
			
			// create the version links
			JsonArray versionLinksArray = (JsonArray)record.get(VERSION_LINKS_FIELD_NAME); 			
			// The version_links section is optional; when it is missing, the graph has no version
			// links.
			if (null != versionLinksArray) {
				for (int i = 0; i < versionLinksArray.count(); i++) {
					JsonRecord linkRecord = (JsonRecord)versionLinksArray.get(i);
					Link link = new Link(linkRecord, jobs, permRoot);
					if (link.startsAtVersion()) {
						VersionEndpoint src = (VersionEndpoint)link.getSrc();
						if (versionLinks.containsKey(new Pair<Job, String>(src.getJob(), src.getVersionName())))
							throw new ErrorParsingJobDescException("Two version links start at store '%s' of job '%s'", src.getVersionName(), src.getJob().getId());
						versionLinks.put(
								new Pair<Job, String>(src.getJob(), src.getVersionName()), link);
					} else if (link.startsAtLatestVersion()) {
						latestVersionLinks.add(link);
					} else if (link.startsAtBootstrap()) {
						BootstrapEndpoint src = (BootstrapEndpoint)link.getSrc();
						if (bootstrapLinks.containsKey(src.getStoreName()))
							throw new ErrorParsingJobDescException("Two bootstrap links start with %s", src.getStoreName());
						bootstrapLinks.put(src.getStoreName(), link);
					} else {
						throw new ErrorParsingJobDescException(
								"Directory link in %s section: %s", 
								VERSION_LINKS_FIELD_NAME, linkRecord.toString());						
					}
				}
			}
		} catch (MetaTrackerException e) {
			throw e;			
		} catch (Throwable t) {
			// Some exceptions carry no message, so the class name is used instead. The cause is
			// kept here, unlike in the job-parsing block.
			String msg = t.getMessage();
			if (null == msg) {
				t.printStackTrace();
				msg = t.getClass().getName();
			}			
			throw new ErrorParsingJobDescException(t, "Error reading link descriptions: %s", msg);
		}

		// Runs only after every map is filled, because the checks look across all of them.
		validate();
	}
	
	
	
	/**
	 * Validates each link: if link is from a temp dir:
	 * a) the temp dir should be output
	 * 
	 * if link is from perm dir, neither of dest should be perm dir
	 * 
	 * Links from a dir to a dir
	 * a) they both are output/input respectively
	 * b) each input/output dir is covered by only 
	 * one link
	 * 
	 * Links from a version to a version
	 * a) if the endpoint store names should be input/output
	 * b) there is only arc from 'latest' version to an store
	 * 
	 * Links from a version to dir are not allowed and vice versa 
	 * 
	 * @throws ErrorParsingJobDescException
	 * 
	 */
	private void validate() throws ErrorParsingJobDescException
	{
		// 1) links that start at temp dirs, should start at output dirs
		for (Link l: jobLinks.values()) {
			// The cast holds because the constructor puts only links that start at temp dirs into
			// jobLinks.
			TempEndpoint e = (TempEndpoint)l.getSrc();
			Job srcJob     = e.getJob();
			String srcDir  = e.getDirName();
			if (false == srcJob.hasOutputDir(srcDir)) {
				throw new ErrorParsingJobDescException(
						String.format("Job '%s' does not have an output directory called '%s'",
								srcJob.getId(), srcDir));
			}
		}
		
		// 2) the links that start at perm dirs, can't just go to another perm dir
		for (Link link: permLinks) {
			for (Endpoint e: link.getDests()) {
				if (e instanceof PermEndpoint) {
					throw new ErrorParsingJobDescException(
							"Cannot have a link between two permanent dirs");
				}
			}
		}
		
		// 3) all links are from dir to dir
		ArrayList<Link> allDirLinks = new ArrayList<Link>();
		allDirLinks.addAll(jobLinks.values());
		allDirLinks.addAll(permLinks);
		for (Link l: allDirLinks) {
			Endpoint src = l.getSrc();
			for (Endpoint endpt: l.getDests()) {
				if (false == (endpt instanceof TempEndpoint ||
						endpt instanceof PermEndpoint)) {
					throw new ErrorParsingJobDescException(
							"Link from directory (%s) to version (%s)", src, endpt);
				}
			}
		}
		
		// 4) Every input directory is connected to at most one link
		HashMap<Job, HashSet<String>> coveredInputs = new HashMap<Job, HashSet<String>>();
		// Perm dests are skipped, so only job input dirs are counted. Each input dir may be
		// covered by zero or one link.
		for (Link l: allDirLinks) {
			for (Endpoint endpt: l.getDests()) {
				if (endpt instanceof TempEndpoint) {
					TempEndpoint te = (TempEndpoint)endpt;
					Job destJob = te.getJob();
					String destDir = te.getDirName();
					if (false == destJob.hasInputDir(destDir)) {
						throw new ErrorParsingJobDescException(
								"Job '%s' does not have an input directory called '%s'",
								destJob.getId(), destDir);
					}
					if (false == coveredInputs.containsKey(destJob)) {
						coveredInputs.put(destJob, new HashSet<String>());
					}
					HashSet<String> coveredSet = coveredInputs.get(destJob);
					if (coveredSet.contains(destDir)) {
						throw new ErrorParsingJobDescException(
								"Input dir '%s' of job '%s' covered twice", destDir, destJob.getId());
					}
					coveredSet.add(destDir);
				}
			}
		}
		
		// 5) Every output directory is connected to *exactly* one link
		HashMap<Job, HashSet<String>> coveredOutputs = new HashMap<Job, HashSet<String>>();
		for (Link l: allDirLinks) {
			Endpoint srcEndpt = l.getSrc();
			// Links from perm dirs have no job output and are skipped. Duplicate temp sources were
			// already rejected by the jobLinks key check.
			if (srcEndpt instanceof TempEndpoint) {
				TempEndpoint te = (TempEndpoint)srcEndpt;
				Job job = te.getJob();
				String dir = te.getDirName();
				if (false == job.hasOutputDir(dir)) {
					throw new ErrorParsingJobDescException(
							"Job '%s' does not have an output directory called '%s'", 
							job.getId(), dir);					
				}
				if (false == coveredOutputs.containsKey(job)) {
					coveredOutputs.put(job, new HashSet<String>());
				}
				HashSet<String> coveredSet = coveredOutputs.get(job);
				if (coveredSet.contains(dir)) {
					throw new ErrorParsingJobDescException(
							"Output dir '%s' of job '%s' covered twice", dir, job.getId());
				}
				coveredSet.add(dir);				
			}
		}
		for (Job j: jobs.values()) {			
			// A job with no output dirs may be absent from coveredOutputs. In that case coveredSet
			// is null, but the loop below runs zero times and never uses it.
			if (false == coveredOutputs.containsKey(j) && (j.getOutputDirNames().size() > 0)) {
				throw new ErrorParsingJobDescException(
						"No outputs of job '%s' are connected.", j.getId()); 
			}
			HashSet<String> coveredSet = coveredOutputs.get(j);
			for (String outputName: j.getOutputDirNames()) {
				if (false == coveredSet.contains(outputName)) {
					throw new ErrorParsingJobDescException(
							"Output dir '%s' of job '%s' is not connected.", 
							outputName, j.getId());
				}
			}
		}
		
		// 6) all links are version links
		ArrayList<Link>allVersionLinks = new ArrayList<Link>();
		allVersionLinks.addAll(versionLinks.values());
		allVersionLinks.addAll(latestVersionLinks);
		allVersionLinks.addAll(bootstrapLinks.values());
		for (Link l: allVersionLinks) {
			Endpoint src = l.getSrc();
			for (Endpoint endpt: l.getDests()) {
				// The bootstrap test comes before the VersionEndpoint test so that this case gets
				// its own message.
				if (endpt instanceof BootstrapEndpoint) {
					throw new ErrorParsingJobDescException(
							"Link from version (%s) to versioned store (%s)", src, endpt);
				}
				if (false == (endpt instanceof VersionEndpoint)) {
					throw new ErrorParsingJobDescException(
							"Link from version (%s) to directory (%s)", src, endpt);
				}
			}
		}
		
		// 7) There is only one read/write destination for each version link
		for (Link l: allVersionLinks) {
			Endpoint src = l.getSrc();
			int numReadWrite = 0;
			for (Endpoint endpt: l.getDests()) {				
				// The cast holds because step 6 allowed only VersionEndpoint dests. Zero
				// read/write dests is allowed; two or more is not.
				VersionEndpoint vendpt = (VersionEndpoint)endpt;
				Job endptJob = vendpt.getJob();
				String endptName = vendpt.getVersionName();
				if (false == endptJob.getVersionedStoreNames().contains(endptName)) {
					throw new ErrorParsingJobDescException(
							"Link from version (%s) to version name '%s' in job '%s', but job does not have such a version name",
							src, endptName, endptJob);										
				}
				if (false == endptJob.getVersionedStoreReadOnly(endptName)) {
					numReadWrite++;
				}
			}
			if (numReadWrite > 1) {
				throw new ErrorParsingJobDescException(
						"Version link starting at %s has %d read/write destinations",
						src, numReadWrite);
			}
		}
		
		// 8) Every job's versioned input/output is connected to at least
		// one version link
		HashSet<Pair<String, String>> jobStorePairs = new HashSet<Pair<String, String>>();
		// Pairs use the job id string, so every versioned store of every job starts out as
		// uncovered. Each dest of a version link then removes its pair.
		for (Job job: jobs.values()) {				
			for (String storeName: job.getVersionedStoreNames()) {
				jobStorePairs.add(new Pair<String, String>(job.getId(), storeName));
			}
		}
		for (Link l: allVersionLinks) {					
			for (Endpoint endpt: l.getDests()) {				
				VersionEndpoint vEndpt = (VersionEndpoint)endpt;
				String jobID = vEndpt.getJob().getId();
				String storeName = vEndpt.getVersionName();
				Pair<String, String> key = new Pair<String, String>(jobID, storeName);
				if (jobStorePairs.contains(key))
					jobStorePairs.remove(key);
			}
		}
		if (jobStorePairs.size() > 0) {
			throw new ErrorParsingJobDescException(
					"The following %d pairs of (job, versioned input name) are not connected to any incoming version links: %s",
					jobStorePairs.size(), jobStorePairs);
		}	
				
		// 9) There is only one 'latest' link going into a job's input
		HashMap<Pair<String, String>, LatestVersionEndpoint> jobInputPairs = new HashMap<Pair<String, String>, LatestVersionEndpoint>();
		for (Link l: latestVersionLinks) {
			// Example: if two 'latest' links both target (jobA, v), the second one fails here,
			// whatever their source stores are.
			LatestVersionEndpoint src =  (LatestVersionEndpoint)l.getSrc();
			for (Endpoint endpt: l.getDests()) {				
				VersionEndpoint vendpt = (VersionEndpoint)endpt;
				Job destJob = vendpt.getJob();				
				String destJobName = destJob.getId();
				String versionName = vendpt.getVersionName();
				Pair<String, String> key = new Pair<String, String>(destJobName, versionName);
				if (jobInputPairs.containsKey(key)) {
					throw new ErrorParsingJobDescException(
							"Versioned input %s of job %s is the target of two 'latest' version links: %s and %s",
							versionName, destJobName, src, jobInputPairs.get(key));
				}
				jobInputPairs.put(key, src);
			}			
		}

		// A job's input can be pointed to by exactly one 'latest' version link 
		// or by other, normal version links, but no mixing assignments.		
		for (Link l: allVersionLinks) {
			Endpoint src = l.getSrc();
			// Bootstrap and plain version links that hit a target of a 'latest' link are rejected.
			// A target may have several non-latest links.
			if (false == src instanceof LatestVersionEndpoint) {
				for (Endpoint endpt: l.getDests()) {				
					VersionEndpoint vendpt = (VersionEndpoint)endpt;
					Job destJob = vendpt.getJob();				
					String destJobName = destJob.getId();
					String versionName = vendpt.getVersionName();
					Pair<String, String> key = new Pair<String, String>(destJobName, versionName);
					if (jobInputPairs.containsKey(key)) {
						throw new ErrorParsingJobDescException(
								"Versioned input %s of job %s is the target of a 'latest' version link (%s) and is also the target of a conflicting link from %s",
								versionName, destJobName, jobInputPairs.get(key), src);
					}
				}
					
			}
		}
	}
	

	/**
	 * The constructor does not call this; callers run it against a StateManager. Only bootstrap
	 * and 'latest' sources are checked; plain version sources are not.
	 */
	public void validateAgainstStateMgr(StateManager stateMgr) throws MetaTrackerException
	{
		ArrayList<Link>allVersionLinks = new ArrayList<Link>();
		allVersionLinks.addAll(versionLinks.values());
		allVersionLinks.addAll(latestVersionLinks);
		allVersionLinks.addAll(bootstrapLinks.values());

		// make sure bootstrap and 'latest' sources refer to a real
		// versionStore
		for (Link l: allVersionLinks) {
			Endpoint src = l.getSrc();
			if (src instanceof BootstrapEndpoint) {
				BootstrapEndpoint be = (BootstrapEndpoint)src;
				String storeName = be.getStoreName();
				if (false == stateMgr.versionedStoreExists(storeName)) {
					throw new InvalidStoreNameException(storeName);
				}
			} else if (src instanceof LatestVersionEndpoint) {
				LatestVersionEndpoint lve = (LatestVersionEndpoint)src;
				String storeName = lve.getStoreName();
				if (false == stateMgr.versionedStoreExists(storeName)) {
					throw new InvalidStoreNameException(storeName);
				}				
			}
		}        		
	}
	
	public void hookUpPermLinks(Path permDirRoot) throws MetaTrackerException
	{
		// go through all permanent -> temp links, and notify the 
		// temp job that its input directory is permanent
		for (Link l: permLinks) {
			PermEndpoint src = (PermEndpoint)l.getSrc();        			
			String pathStr = src.getPathStr();
			// The source path is resolved against the permDirRoot passed here, not against the
			// root given to the constructor.
			Path permDir = new Path(permDirRoot, pathStr);
			// check if the input is actually a directory
			try {
				if (false == FSUtils.exists(permDir) || 
						false == FSUtils.getFileStatus(permDir).isDir()) {
					throw new PermInputDirNotFoundException(pathStr, permDir);
				}
			} catch (Exception e) {
				throw new PermInputDirNotFoundException(pathStr, permDir);
			}
			for (Endpoint destEP: l.getDests()) {
				if (destEP instanceof PermEndpoint) {
					throw new ErrorParsingJobDescException("Cannot have a link between two permanent dirs");
				}
				// The cast assumes that every non-perm dest of a perm link is a TempEndpoint; step
				// 3 of validate() permits only those two kinds.
				TempEndpoint dest = (TempEndpoint)destEP;
				// A fresh DirMetaData is made for each dest, so no instance is shared between
				// triggers.
				DirMetaData permDirMeta = DirMetaData.makePerm(permDir);
				dest.getJob().getTrigger().inputDirPermanent(
						dest.getDirName(), permDirMeta);
			}
		}
	}
	
	/**
	 * hooking up the links which start at a 'latest' version endpoint
	 * @throws MetaTrackerException
	 */
	public void hookUpLatestVersionLinks() throws MetaTrackerException
	{		
		for (Link l: latestVersionLinks) {
			LatestVersionEndpoint src = (LatestVersionEndpoint)l.getSrc();			        			
			String storeName = src.getStoreName();			
			for (Endpoint destEP: l.getDests()) {
				if (destEP instanceof VersionEndpoint) {
					VersionEndpoint dest = (VersionEndpoint)destEP;
					String versionName = dest.getVersionName();
					// Tells the dest job's trigger that this version name follows the latest
					// version of the store.
					dest.getJob().getTrigger().storeIsLatest(versionName, storeName);	    			
				} else {
					throw new ErrorParsingJobDescException(
							"Latest version link from store '%s' points to %s, " +
				            "which is not a version name within a job", storeName, destEP);
				}
			}
		}				
	}
	/**
	 * Dumps the graph as a JSON representation
	 * @return JSON representation of the graph
	 */
	public JsonValue toJSON()
	{
		// Returns the exact value given to the constructor; later setID, setnumID or setState
		// calls are not reflected.
		return json;
	}
	
	/**
	 * Returns Job by given name
	 * @param jobName the job name
	 * @return the job if found, null otherwise
	 */
	public Job getJob(String jobName)
	{
        // The lookup is by the key used in the constructor, Job.getId().
        return jobs.get(jobName);
	}
	
	/**
	 * Returns the jobgraph timestamp
	 * @return the start timestamp
	 */
	public long getStartTimestamp()
	{
		return startTimestamp;
	}
	
	/**
	 * Sets the log directory and initializes the graph's log
	 * @param logdir the log dir
	 */
	public void initLog(Path logdir)
	{
		// This may run only once, and only after setID, because the graph logger is built from
		// name and id.
		if (null != log) {
			mtLog.error("JobGraph.initLog() called, but the logger has been initialized!");
			throw new MTRuntimeException("initLog() called, but the logger has been initialized!");
		}
		if (null ==  id) {
			mtLog.error("JobGraph.initLog called before id was set");
			throw new MTRuntimeException("getLog called before id was set");
		}
		if (null == logdir) {
			mtLog.error("JobGraph.initLog called, but logdir is null");
			throw new MTRuntimeException("JobGraph.initLog called, but logdir is null");
		}
		this.logdir = logdir;
		log = LoggerUtils.getMTGraphLogger(name, id, logdir);
	}
	
	/**
	 * Returns the initialized log
	 * @return the job graph's log
	 */
	public Log getLog()
	{
		if (null == log) {
			mtLog.error("JobGraph.getLog() called, but the logger has not been initialized");
			throw new MTRuntimeException("getLog() called, but the logger has not been initialized");
		}
		return log;
	}
	
	/**
	 * Returns the logdir
	 * @return the log dir 
	 */
	public Path getLogDir()
	{
		// logdir is set only by initLog, so this fails until initLog has run.
		if (null == logdir) {
			mtLog.error("JobGraph.getLogDir() called, but the logger has not been initialized");
			throw new MTRuntimeException("getLogDir() called, but the logger has not been initialized");			
		}
		return logdir;
	}	
}
