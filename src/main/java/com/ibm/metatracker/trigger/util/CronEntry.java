/*
 * Parses a five-column cron line (minute, hour, day of month, month, day of week), or an '@'
 * shorthand, into one CronField per Calendar field, so that CronState can look fields up by
 * Calendar constant. The public constructor runs parse only after the no-argument constructor has
 * built the fields. Each field's setField applies its own bounds and value shifts, and any bad
 * column ends parsing with InvalidCronEntryException. toString writes the five fields back in
 * parse order, using the fields' stored values rather than the input text.
 */
package com.ibm.metatracker.trigger.util;

import com.ibm.metatracker.exception.InvalidCronEntryException;
import com.ibm.metatracker.util.LoggerUtils;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;

public class CronEntry {
    static final Log log = LoggerUtils.getMTLogger(CronEntry.class);
    List<CronField> fields;
    CronField year;
    CronField min = new CronField(Calendar.MINUTE);
    CronField hour = new CronField(Calendar.HOUR_OF_DAY);
    CronField day = new CronField(Calendar.DAY_OF_MONTH);
    CronField month = new CronField(Calendar.MONTH);
    CronField dow = new CronField(Calendar.DAY_OF_WEEK);
    
    CronEntry() {
        // The year has no cron column, so it stays don't-care over all ints, while CronState still
        // searches it first.
        this.year = new CronField(Calendar.YEAR);
        this.year.setRange(-1, Integer.MAX_VALUE, true, null);
    }
    
    /**
     * Any other Calendar constant, such as Calendar.SECOND, falls through and gets null.
     */
    public CronField getFieldFor(int type) {
        switch (type) {
        case Calendar.YEAR:
            return year;
        case Calendar.MINUTE:
            return min;
        case Calendar.HOUR_OF_DAY:
            return hour;
        case Calendar.DAY_OF_MONTH:
            return day;
        case Calendar.DAY_OF_WEEK:
            return dow;
        case Calendar.MONTH:
            return month;
        }
        return null;
    }
    
    public CronEntry(String entryString)
        throws InvalidCronEntryException
    {
        this();
        this.parse(entryString);
    }        
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(min.toString());
        sb.append(" ");
        sb.append(hour.toString());
        sb.append(" ");
        sb.append(day.toString());
        sb.append(" ");
        sb.append(month.toString());
        sb.append(" ");
        sb.append(dow.toString());
        return sb.toString();
    }
    
    protected void parse(String entry)
        throws InvalidCronEntryException
    {
        entry = entry.trim();
        if (entry.startsWith("@")) {
            String convertedEntry = CronCommands.getCronEntryFor(entry);
            if (null == convertedEntry)
                throw new InvalidCronEntryException(entry);
            entry = convertedEntry;
        }
        
        // Splits on each single space or tab, so two spaces in a row give an extra empty token
        // that fails the count check; '0 0 1 1 *' gives exactly five.
        String[] cronFields = entry.split("[ \t]");
        if (cronFields.length != 5)
            throw new InvalidCronEntryException(entry);
        
        //minute
        if (false == min.setField(cronFields[0]))
            throw new InvalidCronEntryException(entry);
        //hour
        if (false == hour.setField(cronFields[1]))
            throw new InvalidCronEntryException(entry);
        //day
        if (false == day.setField(cronFields[2]))
            throw new InvalidCronEntryException(entry);
        //month
        if (false == month.setField(cronFields[3]))
            throw new InvalidCronEntryException(entry);
        //dow
        if (false == dow.setField(cronFields[4]))
            throw new InvalidCronEntryException(entry);
    }
}
