/*
 * Trigger that waits until each queued input has enough directories, then gathers all queued
 * directories of an input into one fresh managed temporary directory and starts a job instance on
 * them. The constructor reads parameters for directory aliases, an iteration limit, per-input
 * minimum counts, whether empty directories are ignored, and whether each input directory is kept
 * as its own subdirectory. runnableImpl decides readiness from the dirQueues, closedDirs and
 * versionQueues of the base class. instantiateJobImpl then empties those queues, unpins temporary
 * source directories, keeps only the newest version for each versioned store and counts the
 * iteration. numIterationsDone is saved and restored through the extended state.
 */
package com.ibm.metatracker.trigger;

import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonLong;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.InvalidParamNameException;
import com.ibm.metatracker.exception.JSONException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.job.JobInstance;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.statemgr.StateManager;
import com.ibm.metatracker.statemgr.VersionMetaData;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.PathUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.hadoop.fs.Path;

/**
 * A trigger that collects files from one or more directories and submits them to
 * a newly-created coalesced directory.
 */
public class CoalescingTrigger extends Trigger
{
  public static final String TYPE_NAME = "coalescing";
  
  public static final JsonString ALIASES_PARAM = new JsonString("aliases");
  public static final JsonString DISCARD_EMPTY_DIRS_PARAM = new JsonString("discard_empty_dirs");
  
  /**
   * Value is an array of records with dir and count fields, giving the minimum number of queued
   * directories for each input.
   */
  public static final JsonString MIN_INPUT_COUNT = new JsonString("min_input_count");
  
  public static final JsonString RETAIN_INPUT_DIRECTORIES_PARAM = new JsonString("retain_input_dirs");
  
  public static final JsonString NUM_ITERATIONS_PARAM = PeriodicTrigger.NUM_ITERATIONS_PARAM;
  public static final String INFINITE_ITERATIONS_VALUE = "infinity";
  public static final int    INFINITE_NUM_ITERATIONS = -1;
  
  public static final String TEMP_DIR_PREFIX = "mergedOutputDirs";
  
  /**
   * -1 means there is no limit on iterations.
   */
  private int numIterations = INFINITE_NUM_ITERATIONS;
  
  private int numIterationsDone = 0;
  /**
   * Input name to the minimum number of queued entries. Inputs that are not listed use 1.
   */
  private Map<String, Integer> minDirPerInput;
  private boolean discardEmptyDirs = false;

  private boolean retainInputDirectories = false;

  /**
   * Field names read from each min_input_count record.
   */
  private static final JsonString DIR = new JsonString("dir"),
                                  COUNT = new JsonString("count");

  
  public CoalescingTrigger(Job myJob, BufferedJsonRecord params) throws MetaTrackerException
  {
    super(myJob, params);
    
    minDirPerInput = new HashMap<String, Integer>();
    
    // Each parameter key is handled in turn, and any key not recognised below aborts construction.
    Iterator<Map.Entry<JsonString, JsonValue>> itr  = params.iterator();    
    while (itr.hasNext())
    {
      Map.Entry<JsonString, JsonValue> entry = itr.next();
      JsonString key      = entry.getKey();
      JsonValue  value    = entry.getValue();
      
      if (ALIASES_PARAM.equals(key))
      {
        // A value that is not a JSON array fails with a ClassCastException at this cast.
        JsonArray array = (JsonArray)value;
        Iterator<JsonValue> aliasItr = array.iterator();
        while (aliasItr.hasNext())
        {
          JsonValue aliasValue = aliasItr.next();
          
          // Each array element must be a record. The first element that is not a record aborts
          // construction.
          if (false == aliasValue instanceof JsonRecord)
          {
            throw new JSONException.WrongType(aliasValue, "alias", "Record");
          }
          
          JsonRecord record = (JsonRecord)aliasValue;
          String altName = JSONUtils.getStrVal(record, "alias");
          String dirName = JSONUtils.getStrVal(record, "dir");                  
          makeDirAlias(altName, dirName);
        }
      }
      
      else if (NUM_ITERATIONS_PARAM.equals(key))
      {
        // The value is read through its string form: "infinity" in any letter case means
        // unlimited, and anything else must parse as an integer, or parseInt throws
        // NumberFormatException.
        String numInvocationsStr = value.toString();
        
        if (INFINITE_ITERATIONS_VALUE.equalsIgnoreCase(numInvocationsStr))
        {
          numIterations = INFINITE_NUM_ITERATIONS;
        }

        else
        {
          numIterations = Integer.parseInt(numInvocationsStr);
        }
      }
      
      else if (MIN_INPUT_COUNT.equals(key))
      {
        if (false == value instanceof JsonArray)
        {
          throw new MetaTrackerException("Coalescing Trigger in job %s: %s parameter requires a json array.", 
              myJob.getId(), MIN_INPUT_COUNT.toString());
        }
        
        JsonArray minInputCountArr = (JsonArray)value;
        
        for (JsonValue inputPair : minInputCountArr.asList())
        {
          if (inputPair instanceof JsonRecord)
          {
            JsonRecord pair = (JsonRecord)inputPair;
            JsonString inputDirName = (JsonString)pair.get(DIR);
            JsonLong dirMinCount = (JsonLong)pair.get(COUNT);
            
            // The count is a JSON long narrowed to int. For example, {dir: "logs", count: 3} needs
            // three queued directories on input logs before the trigger can fire.
            minDirPerInput.put(inputDirName.toString(), dirMinCount.intValue());
          }
          
          else
          {
            throw new MetaTrackerException("Coalescing Trigger in job %s: %s expects an array of records.", 
                myJob.getId(), MIN_INPUT_COUNT.toString());
          }
        }
      }
      
      else if (DISCARD_EMPTY_DIRS_PARAM.equals(key))
      {
        String emptyDirStr = value.toString();
        // Boolean.parseBoolean yields true only for "true" in any case. Every other value turns
        // the option off.
        discardEmptyDirs = Boolean.parseBoolean(emptyDirStr);

        if(log.isDebugEnabled())
        {
        	log.debug(String.format("discardEmptyDirs=%s", discardEmptyDirs));
        }
      }

      else if (RETAIN_INPUT_DIRECTORIES_PARAM.equals(key))
      {
        String retainInputStr = value.toString();
        retainInputDirectories = Boolean.parseBoolean(retainInputStr);

        if(log.isDebugEnabled())
        {
        	log.debug(String.format("retainInputDirectories=%s", retainInputDirectories));
        }
      }
      
      else
      {
        throw new InvalidParamNameException(key.toString(), new String[]{
            NUM_ITERATIONS_PARAM.toString(), 
            RETAIN_INPUT_DIRECTORIES_PARAM.toString()});
      }
      
    }
    
  }

  @Override protected boolean runnableImpl(StateManager stateMgr) throws MetaTrackerException
  {
    // Once the iteration limit is reached, the trigger never runs again.
    if (INFINITE_NUM_ITERATIONS != numIterations
        && numIterationsDone >= numIterations)
    {
      return false;
    }

    for(String dirName : dirQueues.keySet())
    {
    	int minDirCount = (minDirPerInput.containsKey(dirName)) ?  
    	    minDirPerInput.get(dirName) : 1;

      LinkedList<DirMetaData> q = dirQueues.get(dirName);
      
      // Count the queued directories that are usable as input.
      int numOfValidDirs = 0;
      
      for(DirMetaData inputDir : q)
      {
        // Empty directories do not count when they are to be discarded.
        Path inputDirPath = inputDir.getDir();
        
        try
        {
          // With discardEmptyDirs off, every queued directory counts and the file system is not
          // checked. With it on, only non-empty directories count. Any error during the check is
          // wrapped and aborts the readiness test.
          if(false == discardEmptyDirs || false == FSUtils.isEmptyDirectory(inputDirPath))
          {
            numOfValidDirs++;
            continue;
          }
        }

        catch(Exception e)
        {
          throw new MetaTrackerException(e);
        }
      }
      
      // Example: minimum 3 with two usable directories. The shortfall is logged. If the input is
      // closed, the trigger may still run with those two. With zero usable directories, or with
      // the input still open, it waits.
      if(numOfValidDirs < minDirCount)
      {
    		// Logs only when some, but not enough, usable directories are queued.
    		if(numOfValidDirs > 0)
    		{
    	        info("Coalescing Trigger: There are not enough directories (%d out of %d) in \"%s\" (%d dirs)",  
    	            numOfValidDirs, minDirCount, dirName, q.size());
    		}
        
        if(!(closedDirs.contains(dirName) && numOfValidDirs != 0))
        {
          return false;
        }
      }
    }

    // Version queues are compared by raw size against the same per-input minimum, with no check
    // for empty directories.
    for(String name : versionQueues.keySet())
    {
    	int minDirCount = (minDirPerInput.containsKey(name)) ?  
    	    minDirPerInput.get(name) : 1;

      LinkedList<VersionMetaData> q = versionQueues.get(name);
      if(q.size() < minDirCount)
      {
        return false;
      }
    }
    
    return true;
  }
  
  @Override public boolean completeImpl()
  {
  	// A reached iteration limit counts as complete, whatever input remains.
  	if(INFINITE_NUM_ITERATIONS != numIterations && numIterationsDone >= numIterations)
  	{
  		return true;
  	}
  	
  	return inputDone();
  }
  
  /**
   * Reports finished input as soon as any one closed input has nothing left to offer: a closed
   * directory queue that is empty, or, when empty directories are discarded, one whose queued
   * directories are all empty; the same holds for an empty closed version queue.
   */
  @Override protected boolean inputDone()
  {
    for(String dirName : dirQueues.keySet())
    {
      if(closedDirs.contains(dirName))
      {
        LinkedList<DirMetaData> q = dirQueues.get(dirName);
        
        if(0 == q.size())
        {
          return true;
        }
        
        if(discardEmptyDirs)
        {
        	int emptyDirs = 0;
      
        	for(DirMetaData dirMeta : q)
        	{
        		try
        		{
        		  if(FSUtils.isEmptyDirectory(dirMeta.getDir()))
        		  {
        		    emptyDirs++;
        		  }
        		}
        		
        		catch(Exception e)
        		{
        		  // A directory whose emptiness cannot be checked counts as empty here, so it
        		  // cannot keep the input alive.
        		  info("Warning: Could not determine if %s is empty.  Assuming it does not exist.", dirMeta.getDir());
              emptyDirs++;
        		}
        	}
      	
        	if(emptyDirs == q.size())
        	{
        		return true;
        	}
        }
      }
    }

    for(String name : versionQueues.keySet())
    {
      if(closedVersions.contains(name))
      {
        LinkedList<VersionMetaData> q = versionQueues.get(name);
        
        if(0 == q.size())
        {
          return true;
        }
      }
    }
    
    return false;
  }

  @Override protected JobInstance instantiateJobImpl(DirMetaData workingDir, HashMap<String, DirMetaData> outputDirs, StateManager stateMgr) throws MetaTrackerException
  {
    HashMap<String, DirMetaData> inputDirs = new HashMap<String, DirMetaData>();
    // Permanent inputs go in as they are. Each coalesced directory below is put under its input
    // name and replaces any permanent entry with that name.
    inputDirs.putAll(permanentInputDirs);
    
    // Declared outside the loop, so subdirectory numbers keep rising from one input to the next
    // instead of restarting at 1.
    int dirCount = 0;
    
    // coalesce multiple temp dirs per trigger input
    for(String inputName : dirQueues.keySet())
    {
      LinkedList<DirMetaData> q = dirQueues.get(inputName);
      if (null == q)
      {
        throw new MTRuntimeException("No queue for input '%s' of job %s", inputName, job);
      }
      
      // An input with nothing queued gets no temporary directory, and no coalesced entry is added
      // for it.
      if(q.size() == 0)
      {
      	continue;
      }
      
      info("Coalescing %d directory instance%s on input '%s' of %s", q.size(), (q.size() > 1)? "s" : "", inputName, job);
      
      //=================================temp merge dir of inputted temp dirs
      DirMetaData tempCoalescedDir = null;
      try
      {
      	// A new temporary directory is created through the state manager under TEMP_DIR_PREFIX for
      	// each input that has queued directories.
      	tempCoalescedDir = stateMgr.makeManagedTempDir(TEMP_DIR_PREFIX, 1);
      }
      
      catch(IOException ioe)
      {
      	throw new MetaTrackerException(ioe);
      }

      if(log.isDebugEnabled())
      {
      	log.debug(String.format("tempCoalescedDir=%s", tempCoalescedDir.toString()));
      }

      while(q.size() > 0)
      {
        // Directories are taken oldest first and leave the queue before copying. A failure below
        // therefore leaves them out of the queue.
        DirMetaData srcDir = q.removeFirst();
        dirCount++;
        
        try
        {
          if (false == retainInputDirectories)
          {
        	  copyOrMoveFiles(srcDir, tempCoalescedDir.getDir());
          }
          
          else
          {
            // Example: input logs, third directory overall, source named part-7, gives
            // subdirectory logs_003_part-7. %03d pads the count to three digits.
            String newDirName = String.format("%s_%03d_%s", inputName, dirCount, srcDir.getDir().getName());
            Path subDirPath = new Path(tempCoalescedDir.getDir(), newDirName);
            copyOrMoveFiles(srcDir, subDirPath);
          }
          
          // Permanent directories stay pinned. Temporary ones are released once their contents
          // have been moved or merged.
          if (false == srcDir.isPermDir())
          {
            stateMgr.unpinTempDir(srcDir);
          }
        }
        
        catch (Exception ioe)
        {
          throw new MetaTrackerException(ioe);
        }
      }
      
      inputDirs.put(inputName, tempCoalescedDir);
    }
    
    // reduce each versioned input queue to a single version
    HashMap<String, VersionMetaData> versionMap = new HashMap<String, VersionMetaData>();
    for (String versionedStoreName : versionQueues.keySet())
    {
      LinkedList<VersionMetaData> q = versionQueues.get(versionedStoreName);
      // An empty version queue is an error here. runnableImpl requires at least the configured
      // minimum, which is one by default.
      if (0 == q.size())
      {
        throw new MTRuntimeException("Queue for versioned input/output %s is empty", versionedStoreName);
      }
      
      // unpin all but most recent version from input queue
      while (q.size() > 1)
      {
        // Older versions are released using their read-only handle as the key.
        VersionMetaData vmd = q.removeFirst();
        stateMgr.unpinStoreVersion(vmd.getStoreInfo().getName(), vmd.toURI(true));
      }
      
      // bind latest version from input queue to job function for use
      versionMap.put(versionedStoreName, q.removeFirst());
    }
    
    // The iteration is counted before job.instantiate, so it is counted even if instantiate
    // throws.
    numIterationsDone++;
    
    // Passes no extra variables and no trigger timestamp, unlike time-based triggers.
    HashMap<String,JsonValue> addlVars   = null;
    Long triggerTimestamp = null;
    return job.instantiate(workingDir, inputDirs, outputDirs, versionMap, addlVars, triggerTimestamp);
  }
  
  private void copyOrMoveFiles(DirMetaData srcDir, Path tempCoalescedPath) throws Exception
  {
    // A temporary directory whose pin count is exactly 1 has its contents moved. Permanent
    // directories and temporary ones with other pin counts go through mergeDirTrees instead.
    if (false == srcDir.isPermDir() && srcDir.getPinCount() == 1)
    {
      PathUtils.moveContents(srcDir.getDir(), tempCoalescedPath);
      
      if(log.isDebugEnabled())
      {
      	log.debug(String.format("Moved contents of %s into %s", srcDir.getDir().toString(), tempCoalescedPath.toString()));
      }
    }
    
    else
    {
      PathUtils.mergeDirTrees(srcDir.getDir(), tempCoalescedPath);
    }
    
    if(log.isDebugEnabled())
    {
    	log.debug(String.format("Coalesced files from %s into %s.", srcDir.getDir(), tempCoalescedPath));
    }
  }

  @Override protected JsonValue getExtendedState()
  {
    BufferedJsonRecord ret = new BufferedJsonRecord();
    // Only numIterationsDone is saved, under the key that restoreExtendedState reads back.
    ret.add(new JsonString("numIterationsDone"), new JsonLong(numIterationsDone));
    return ret;
  }

  @Override protected void restoreExtendedState(JsonValue extendedState) throws JSONException
  {
    JsonRecord stateRecord = JSONUtils.castToRecord(extendedState);
    // Stored as a JSON long and narrowed back to int.
    numIterationsDone = (int)JSONUtils.getLongVal(stateRecord, "numIterationsDone");
  }

}
