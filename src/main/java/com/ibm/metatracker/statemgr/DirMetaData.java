/*
 * Holds one directory's fully-qualified path together with an ID, an optional pin count and a map
 * of JSON key-value pairs. A pin count of -1 means no pin count, and isPermDir treats that as
 * permanent. The public constructor sets a non-negative count, while makePerm and makeDummy leave
 * it unset. The pairs map can be replaced wholesale from a JSON record and written back as one.
 */
package com.ibm.metatracker.statemgr;

import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.util.FileSystemFactory;
import com.ibm.metatracker.util.JSONUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/** Datastructure representing one directory */
public class DirMetaData {
    /**
     * Sentinel for no pin count; setPinCount rejects negatives, so only the field's initial value
     * and removePinCount can produce it.
     */
    private static final int NOT_A_PIN_COUNT = -1;
    private String id;
    private int pinCount = NOT_A_PIN_COUNT;
    private Path dir;
    private Map<String, JsonValue> pairs = new HashMap<String, JsonValue>();

    private DirMetaData(Path targetDir) throws MetaTrackerException {
        //Make a fully-qualified path
        FileSystem fs;
        try {
            fs = FileSystemFactory.INSTANCE.getFileSystemFor(targetDir.toUri());    
        }
        catch(Exception e) {
            throw new MetaTrackerException(e);
        }

       //Fall back to the local filesystem if no filesystem was found for the path,
       //so that local paths are always qualified the same way.
       if(null == fs) {
            Configuration conf = new Configuration();
            conf.set("fs.default.name", "file:///");
            try {
                fs = FileSystem.getLocal(conf);
            }
            catch(IOException e) {
                throw new MTRuntimeException(e);
            }
       }

        dir = fs.makeQualified(targetDir);
        id = null;
    }

    /** Main constructor for persistent or temp dirs */
    public DirMetaData(Path targetDir, String id, int pinCount) throws MetaTrackerException {
        this(targetDir);
        this.id = id;
        setPinCount(pinCount);
    }


    /** Constructor for a permanent directory: just uses the 
     *  directory path as the key.
     */
    public static DirMetaData makePerm(Path path) throws MetaTrackerException {
        DirMetaData ret = new DirMetaData(path);
        // The ID is the caller's path string as given, before qualification.
        ret.id = path.toString();
        return ret;
    }

    /** Constructor for a directory object with a random
     *  dummy ID and no pin count.
     */
    public static DirMetaData makeDummy(Path path) throws MetaTrackerException {
        DirMetaData ret = new DirMetaData(path);
        Random r = new Random();
        // The ID embeds a random long that may be negative, e.g. DirMeta-42; no pin count is set,
        // so isPermDir returns true for this object.
        ret.id = String.format("DirMeta%d", r.nextLong());        
        return ret;
    }


    public Path getDir() { return dir; }
    public String getID() { return id; }

    public JsonValue get(String key) { return pairs.get(key); }
    public Collection<String> getKeys() { return pairs.keySet(); }

    @Override
    public String toString() 
    { return dir.toString(); }

    public boolean isPermDir() {
        if(NOT_A_PIN_COUNT == pinCount)
            return true;
        else
            return false;
    }

    protected JsonRecord pairsToJSON() 
    { return JSONUtils.mapToRecord(pairs); }


    protected void reloadPairs(JsonValue json) {
        if(false == json instanceof JsonRecord)
            throw new MTRuntimeException("JSON value %s is not a record", json);
        // Replaces the whole pair map, so keys missing from the record are dropped.
        pairs = JSONUtils.recordToMap((JsonRecord)json);
    }

    protected void setPinCount(int pinCount) {
        if(pinCount < 0)
            throw new RuntimeException("Negative pin count");
        this.pinCount = pinCount;
    }
    protected void removePinCount() {
        this.pinCount = NOT_A_PIN_COUNT;
    }

    /**
     * Throws unless a pin count is set; callers can test havePinCount first.
     */
    public int getPinCount() { 
        if(false == havePinCount())
            throw new MTRuntimeException("Attempted to fetch pin count of dir %s (%s), which has no pin count",
            id, dir.toString());
        return pinCount;
    }
    public boolean havePinCount() 
    { return NOT_A_PIN_COUNT != pinCount; }

    /**
     * Overwrites any existing value for the key.
     */
    public void put(String key, JsonValue value) {
        pairs.put(key, value);
    }
}
