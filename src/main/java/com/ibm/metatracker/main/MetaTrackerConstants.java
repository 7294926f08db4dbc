package com.ibm.metatracker.main;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This class defines all the constants (mostly properties) that MetaTracker 
 * recognizes
 */
public final class MetaTrackerConstants {

    /**
     * Character set name to use when reading and writing text files.
     */
    public final static String FILE_ENCODING = "UTF-8";
    
    /**
     * The programmatic format string for date/time with second-level precision
     */
    public final static String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * Assigned once in the static block below, so every class shares the same formatter instance
     * and pattern.
     */
    public final static DateFormat DATE_FORMAT;
    
    // initialize the date format with a fixed US locale
    static {
        // Locale.US keeps the formatted digits and separators the same whatever the JVM default
        // locale is. No time zone is set, so the JVM default zone applies; HH is the 24-hour clock
        // (00-23).
        DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US); 
    }
     
    /** Location of default log4j config file. */
    public static String METATRACKER_LOG4J_FILE = "configs/test/log4j.properties";

    /**
     * Directory used for working files such as temporary copies of remote files 
     * and versioned store update directories.
     */
    public static final String WORKING_DIR_PROP = "metatracker.working.dir.root";
    
    /**
     * Directory used for the same purpose as WORKING_DIR_PROP, but where at
     * least some of the files are local. 
     */
    public static final String LOCAL_WORKING_DIR_PROP = "metatracker.local.dir.root";
    
    /** Directory used for output dirs */
    public static final String OUTPUT_DIR_PROP = "metatracker.output.dir.root";
    
    /** Directory used for all permanent files. */
    public static final String PERM_DIR_PROP = "metatracker.perm.dir.root";
    
    /** Root directory for MetaTracker's internal DB */
    public static final String DB_ROOT_PROP = "metatracker.state.db.root";
    
    /** Root directory for periodic dumps of MetaTracker state */
    public static final String CRASH_DUMP_ROOT_PROP = "metatracker.crash.dump.root";

    /** Directory used as root for collected log events */
    public static final String COLLECTED_LOGS_DIR_PROP = "metatracker.collected.logs.root";

    /**
     * Max byte count used when doing {@code byte[]} copies of data streams
     */
    public static final String MAX_COPY_BYTE_PROP = "metatracker.filemgt.max_copy_byte_count";
    
    /** Name prefix of {@code OutputDir}s */
    public static final String OUTPUT_DIR_PREFIX = "outputDir";
    
    /** Name prefix of push dirs */
    public static final String PUSH_DIR_DIR_PREFIX = "push";
    
    /** Name prefix of versioned Lucene store dirs */
    public static final String LUCENE_STORE_DIR_PREFIX = "versionedLuceneStore";

    /** Port number for servlet container where REST service is provided */
    public static final String REST_SERVER_PORT_PROP = "metatracker.rest.server.port";
}
