/*
 * Parses one cron column into a CalendarRange: either '*' (don't care within the field's bounds)
 * or a comma list of numbers and a-b ranges, stored as a sorted int array. The bounds come from
 * the Calendar type. Month values are shifted down one to fit Calendar's 0-based months, and
 * day-of-week values up one to fit its 1-based weekdays. toString prints the stored, shifted
 * values.
 */
package com.ibm.metatracker.trigger.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

class CronField extends CalendarRange {
    static final String dontCareSymbol = "*";

    public CronField(int calendarItem) {
        super(calendarItem);
    }
    
    public boolean setField(String cronField)
    {
        int min;
        int max;
        
        // Bounds are checked after the shift: months 1-12 become 0-11 and weekdays 0-6 become 1-7,
        // so a weekday of 7 becomes 8 and is rejected.
        switch (getType()) {
        case Calendar.MINUTE:
            min = 0;
            max = 59;
            break;
        case Calendar.HOUR_OF_DAY:
            min = 0;
            max = 23;
            break;
        case Calendar.DAY_OF_MONTH:
            min = 1;
            max = 31;
            break;
        case Calendar.DAY_OF_WEEK:
            min = 1;
            max = 7;
            break;
        case Calendar.MONTH:
            min = 0;
            max = 11;
            break;
        default:
            min = -1;
            max = Integer.MAX_VALUE;
            break;
        }
        
        if (dontCareSymbol.equals(cronField)) {
            this.setRange(min, max, true, null);
        } else {
            //a comma-seperated list of min-max values?
            List<Integer> validValues = 
                new ArrayList<Integer>();
            String[] ranges = cronField.split(",");
            // Happens for a column of only commas such as ',', since split drops trailing empty
            // strings.
            if (ranges.length == 0) {
                return false;
            }
            for (int i = 0; i < ranges.length; i++) {
                // A leading minus, as in '-5', is read as a range with an empty start, which
                // parseInt rejects.
                int pos = ranges[i].indexOf("-");
                if (pos < 0) {
                    //just a number.
                    try {
                        int n = Integer.parseInt(ranges[i]);
                        if (getType() == Calendar.MONTH)
                            n--;
                        else if (getType() == Calendar.DAY_OF_WEEK)
                            n++; //start day-of-week at 1 instead of 0.
                        if ((n < min) || (n > max))
                            return false;
                        validValues.add(n);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                } else {
                    //a range -- get the endpoints.
                    String ms = ranges[i].substring(0, pos);
                    String ns = ranges[i].substring(pos+1, ranges[i].length());
                    try {
                        int m = Integer.parseInt(ms);
                        if (getType() == Calendar.MONTH)
                            m--;
                        else if (getType() == Calendar.DAY_OF_WEEK)
                            m++; //start day-of-week at 1 instead of 0.
                        int n = Integer.parseInt(ns);
                        if (getType() == Calendar.MONTH)
                            n--;
                        else if (getType() == Calendar.DAY_OF_WEEK)
                            n++; //start day-of-week at 1 instead of 0.
                        
                        // Both ends are shifted before the check, e.g. month '3-5' gives 2..4 and
                        // adds 2, 3 and 4.
                        if ((m > n) || (m < min) || (n > max))
                            return false;
                        //add everything in the range to validValues
                        for (int j = m; j <= n; j++) {
                            validValues.add(j);
                        }
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            }
            // Overlapping entries such as '1-5,3' keep their duplicates; sorting keeps the array
            // ordered for getNextValid's forward scan.
            Collections.sort(validValues);
            int[] vv = new int [validValues.size()];
            for (int i = 0; i < validValues.size(); i++) {
                vv[i] = validValues.get(i).intValue();
            }
            this.setRange(min, max, false, vv);
        }
        return true;
    }
    
    /**
     * Prints the shifted values, so month '1' comes back as '0' and weekday '0' as '1'.
     */
    public String toString() {
        if (isDontCare())
            return dontCareSymbol;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < validValues.length; i++) {
            if (i > 0)
                sb.append(",");
            sb.append(validValues[i]);
        }
        return sb.toString();
    }
}
