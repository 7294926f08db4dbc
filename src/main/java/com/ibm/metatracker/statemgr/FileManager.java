/*
 * Manages the tracker's directory roots and the temp directories made under them. At startup the
 * working and output roots are emptied or created, and the permanent and failed-job roots are
 * created if missing; a second initialize() call throws. Working directories are handed out with
 * one pin and registered by ID in a map. Unpinning decrements the count and, at the last pin,
 * deletes the directory and drops it from the map. Every method that reads or changes the map
 * holds the object's monitor.
 */
package com.ibm.metatracker.statemgr;

import com.ibm.metatracker.exception.ErrorWipingDirectoryException;
import com.ibm.metatracker.exception.InternalErrorException;
import com.ibm.metatracker.exception.InvalidPermDirectoryException;
import com.ibm.metatracker.exception.InvalidTempDirectoryException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.link.PermEndpoint;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.LoggerUtils;
import com.ibm.metatracker.util.PathUtils;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.Path;

/** Routines for creating and tracking temporary and final directories */
public class FileManager {
    /**
     * Compile-time switch for pin-count logging through info; while it is false those log calls
     * never run.
     */
    private static final boolean debugPins = false;

    private Log log;

	/**
	 * Temp directories that still hold pins, keyed by ID; an entry is removed only when its last
	 * pin is released.
	 */
	private HashMap<String, DirMetaData> tempDirMeta = new HashMap<String, DirMetaData>();
    
    private Path permRoot = null;
    private Path workingRoot = null;
    private Path outputRoot = null;
    private Path failedJobRoot = null;
    
    private boolean initialized = false;
    /**
     * Counter for temp directory IDs; it starts at 1, so the first working directory gets the ID
     * working1.
     */
    private int nextTempDirID = 1;

    public FileManager(Path permDirRoot, 
                       Path workingDirRoot, 
                       Path outputDirRoot,
                       Path failedJobRoot)
        throws MetaTrackerException 
    {
        log = LoggerUtils.getMTLogger(FileManager.class);
        permRoot = permDirRoot;
        workingRoot = workingDirRoot;
        outputRoot = outputDirRoot;
        this.failedJobRoot = failedJobRoot;
    }

	public Path getPermDirRoot() {
		return permRoot;
	}

    /**
     * All four roots are checked before anything is wiped or created, so a root that is a plain
     * file fails with InvalidPermDirectoryException and the other roots are left untouched.
     */
    public void initialize() throws Exception {
        if(initialized)
            throw new RuntimeException("initialize() called twice");

        //Check that any existing root paths are directories
        if(FSUtils.exists(permRoot) && false == FSUtils.getFileStatus(permRoot).isDir())
            throw new InvalidPermDirectoryException(permRoot.toString());
        if(FSUtils.exists(workingRoot) && false == FSUtils.getFileStatus(workingRoot).isDir())
            throw new InvalidPermDirectoryException(workingRoot.toString());
        if(FSUtils.exists(outputRoot) && false == FSUtils.getFileStatus(outputRoot).isDir())
            throw new InvalidPermDirectoryException(outputRoot.toString());
        if(FSUtils.exists(failedJobRoot) && false == FSUtils.getFileStatus(failedJobRoot).isDir())
            throw new InvalidPermDirectoryException(failedJobRoot.toString());

        //Wipe the temp dir if it exists, otherwise create it.
        if(FSUtils.exists(workingRoot)) {
            // The map starts empty, so anything already under the working root is untracked; it is
            // emptied here rather than kept.
            try {
                PathUtils.wipeDirectory(workingRoot);
            }
            catch(Exception e) {
                throw new ErrorWipingDirectoryException(workingRoot, e);
            }
        }
        else {
            boolean succeeded = FSUtils.mkdirs(workingRoot);
            if(false == succeeded)
                throw new InvalidTempDirectoryException(workingRoot.toString());
        }

        //Wipe or create output dir
		if(FSUtils.exists(outputRoot)) {
			try {
				PathUtils.wipeDirectory(outputRoot);
			}
			catch(Exception e) {
				throw new ErrorWipingDirectoryException(outputRoot, e);
			}
		}
		else {
			boolean succeeded = FSUtils.mkdirs(outputRoot);
			if(false == succeeded)
				throw new InvalidTempDirectoryException(outputRoot.toString());
		}

        //Create the perm dir if it doesn't exist
        if(false == FSUtils.exists(permRoot)) {
            boolean succeeded = FSUtils.mkdirs(permRoot);
            if(false == succeeded)
                throw new InvalidPermDirectoryException(permRoot.toString());
        }

        //Create the failedJobDir if it doesn't exist
        if(false == FSUtils.exists(failedJobRoot)) {
            boolean succeeded = FSUtils.mkdirs(failedJobRoot);
            if(false == succeeded)
                throw new InvalidPermDirectoryException(failedJobRoot.toString());
        }

        // Set only after every root is checked and prepared; an exception on the way leaves the
        // manager uninitialized, so initialize can be called again.
        initialized = true;
    }

    public boolean isInitialized() { return initialized; }


    /** Utility method for moving a directory into the permanent
     *  directory root, merging or replacing the target dir
     */
    @Deprecated
    public void copyToPerm(PermEndpoint endpt, DirMetaData dirInstance) throws Exception {
        //Make sure the target directory stays in the permanent directory root,
        //even if it contains "../.." or similar
        Path targetDir = new Path(permRoot, endpt.getPathStr());
        // PathUtils.contains decides whether the joined path stays under permRoot; an IOException
        // from that check is also reported as an invalid directory.
        try {
            if(false == PathUtils.contains(permRoot, targetDir))
                throw new InvalidPermDirectoryException(endpt.getPathStr());
        }
        catch(IOException e) {
            throw new InvalidPermDirectoryException(endpt.getPathStr());
        }

        // Holding the monitor keeps the move from running alongside another copy or the
        // synchronized temp-directory methods.
        synchronized(this) {
            switch(endpt.getPolicy()) {
                case MERGE:
                    FileMgmt.mergePermDir(dirInstance.getDir(), targetDir);
                    break;
                case REPLACE:
                    FileMgmt.replacePermDir(dirInstance.getDir(), targetDir, false);
                    break;
                default:
                    throw new InternalErrorException("Don't know how to handle replacement policy %s", endpt.getPolicy());
            }
        }
    }


    /** Create a working directory with a pin count of 1
     */
    public synchronized DirMetaData makeWorkingDir() throws MetaTrackerException {
        try {
            // makeTempDir creates a new directory under the working root with the working prefix.
            // The ID comes from makeDirID, e.g. working3 on the third call, and the object is
            // registered so that unpin calls can find it.
            Path f = PathUtils.makeTempDir(workingRoot, StateMgrConstants.WORKING_DIR_PREFIX);
            DirMetaData ret = new DirMetaData(f, makeDirID("working"), 1);
            tempDirMeta.put(ret.getID(), ret);
            return ret;
        }
        catch(Exception e) 
        { throw new MetaTrackerException(e); }
    }


    public void unpinWorkingDir(DirMetaData dir) {
        genericUnpin(dir);
    }


    /** Make an ID string for a directory */
    private synchronized String makeDirID(String prefix) {
        // Post-increment returns the current number and then advances it; the lock is reentrant,
        // so makeWorkingDir can call this while already holding it.
        return String.format("%s%d", prefix, nextTempDirID++);
    }


    /** Unpin a temp directory */
    public void unpinOutputDir(DirMetaData dir) {
        genericUnpin(dir);
    }


    /** Determine if an output directory is active */
    public synchronized boolean outputDirIsActive(DirMetaData dir) { 
        // True until the directory's last pin is released, because genericUnpin removes the entry
        // only then.
        return tempDirMeta.containsKey(dir.getID());
    }


	public boolean isPermanentDir(Path dir) {
        try {
			// Checked exceptions from the containment test are rethrown unchecked.
			return PathUtils.contains(permRoot, dir);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
    }


    public synchronized void wipePermDir(String relativePath) throws MetaTrackerException {
        // The relative path is resolved against the perm root and passed to wipeDirectory; any
        // failure is wrapped together with that path.
        Path dirToWipe = new Path(getPermDirRoot(), relativePath);
        try {
            PathUtils.wipeDirectory(dirToWipe);
        }
        catch(Exception e) {
            throw new ErrorWipingDirectoryException(dirToWipe, e);
        }
    }


	/** Try to empty a directory, retrying once after a pause; if that also
	 *  fails, move the directory aside and recreate it.
	 */
	public static void wipeDirHack(Path dir) throws IOException {
		try {
			PathUtils.wipeDirectory(dir);
		}
		catch(Exception e) {
			try {
				Thread.sleep(1000);
				PathUtils.wipeDirectory(dir);
			}
			catch(Exception e2) {
                try {
                    //Move the old dir somewhere else with a new name, then recreate it
                    Path newLoc = PathUtils.makeTempDir(dir.getParent(), "garbage");
                    PathUtils.deleteDirectory(newLoc); //Delete the temporary name before renaming it
                    FSUtils.rename(dir, newLoc);
                    FSUtils.mkdirs(dir);
                }
                catch(Exception e3) {
                    // Reached only when both wipes and the move-aside have failed.
                    throw new RuntimeException("Unrecoverable filesystem error");
                }
            }
		}
	}

	/** Not thread safe: the caller is responsible for preventing other
	 *  threads from modifying the returned DirMetaData object.
	 */
	protected synchronized DirMetaData getTempDirInfo(String dirID) {
		// Returns null for an unknown ID, or for one whose last pin was released.
		return tempDirMeta.get(dirID);
	}

    
    /**
     * These pin helpers are not synchronized themselves; they run under genericUnpin's lock.
     */
    private void setPinCount(DirMetaData dir, int pinCount) {
        checkTempDir(dir);
        dir.setPinCount(pinCount);
        if(debugPins)
            info("Set pin count of %s to %d", dir, pinCount);
    }


    private int getPinCount(DirMetaData dir) {
        checkTempDir(dir);
        return dir.getPinCount();
    }


    private void removePinCount(DirMetaData dir) {
        checkTempDir(dir);
        dir.removePinCount();
        tempDirMeta.remove(dir.getID());
        if(debugPins)
            info("Removed pin count for %s\n", dir);
    }


    /** Sanity checks for a temp directory object */
    private void checkTempDir(DirMetaData dir) {
        // The ID must be set, the registered object must be this very instance (identity, not
        // equality), and a pin count must exist. A dummy or permanent DirMetaData, or a second
        // object with the same ID, is rejected.
        String id = dir.getID();
        if(null == id)
            throw new RuntimeException(String.format("Temp dir %s has no ID string", dir.getDir()));
        DirMetaData storedDir = tempDirMeta.get(id);
        if(storedDir != dir)
            throw new RuntimeException(String.format("Temp dir metadata object %s differs " +
                                                     "from file manager's internal object %s", 
                                                    dir, storedDir));
        if(false == dir.havePinCount())
            throw new RuntimeException(String.format(
                    "No pin count found for temp dir %s", dir));
    }


    /** Common code for unpinning a temp dir */
    private synchronized void genericUnpin(DirMetaData dir) {
        // getPinCount runs checkTempDir first, so an unregistered object throws before anything is
        // deleted.
        int origPins = getPinCount(dir);
        // Example: a count of 3 becomes 2 and the directory stays; at 1 the directory is deleted
        // and unregistered.
        if(1 == origPins) {
            //Delete
            try {
                PathUtils.deleteDirectory(dir.getDir());
            }
            catch(Exception e) {
                try {
                    //Retry once after a pause
                    Thread.sleep(2000);
                    // Second try after two seconds; if it also fails, the entry stays registered
                    // with one pin, so a later unpin can try again.
                    PathUtils.deleteDirectory(dir.getDir());
                }
                catch(Exception e2) {
                    throw new RuntimeException(String.format("Error deleting dir %s", dir.getDir()), e2);
                }
            }
            removePinCount(dir);
        }
        else {
            setPinCount(dir, origPins - 1);
        }
    }

    private void info(String format, Object ... args) {
        if(log.isInfoEnabled()) {
            // Index 0 of the stack is info itself, so index 1 names its caller; that name becomes
            // the first format argument, giving output such as "setPinCount: Set pin count of
            // ...".
            StackTraceElement[] stack = (new Throwable()).getStackTrace();
            String callingMethodName = stack[1].getMethodName();
            Object[] objectList = new Object[1+args.length];
            objectList[0] = callingMethodName;
            for(int i=0; i<args.length; i++)
                objectList[i+1] = args[i];

            log.info(String.format(
                "%s: " + format,
                objectList));
        }
    }
}
