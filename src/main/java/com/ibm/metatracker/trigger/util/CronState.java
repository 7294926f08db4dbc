package com.ibm.metatracker.trigger.util;

import com.ibm.metatracker.util.LoggerUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import org.apache.commons.logging.Log;

/**
 * Finds the next firing time by a depth-first search over year, month, day, hour and minute; the
 * stack size is the current depth.
 */
public class CronState {
    static final Log log = LoggerUtils.getMTLogger(CronState.class);
    CronEntry cronEntry;

    public CronState(CronEntry entry) {
        this.cronEntry = entry;
    }
    
    public Date getNextTriggerTime(Date lastTriggerDate) {
        Calendar lastTrigTime = Calendar.getInstance();
        lastTrigTime.setTime(lastTriggerDate);
        
        //determine the next trigger time.
        Stack<Integer> searchStack = new Stack<Integer>();
        // Zeroing seconds and milliseconds keeps results on whole minutes, since no field below
        // MINUTE is searched.
        lastTrigTime.set(Calendar.SECOND, 0);
        lastTrigTime.set(Calendar.MILLISECOND, 0);
        // Starts at the year level with an empty stack and no pending reset.
        Calendar nextTrigTime = searchNext(lastTrigTime, searchStack, false);

        if (nextTrigTime == null)
            return null;

        return nextTrigTime.getTime();
    }
    
    /**
     * Each level fixes one field and recurses to the next finer one. Day of week has no level of
     * its own; the day level handles it.
     */
    static final int[] searchOrder = {
        Calendar.YEAR,
        Calendar.MONTH,
        Calendar.DAY_OF_MONTH,
        Calendar.HOUR_OF_DAY,
        Calendar.MINUTE
    };

    protected Calendar searchNext(Calendar currentTrigTime,
            Stack<Integer> stack,
            boolean resetFlag)
    {
        // Once all five fields are fixed, the candidate is complete and returned unchanged.
        int topPosition = stack.size(); //start at top, which is 0 in the first case.
        if (topPosition == searchOrder.length) {
            return currentTrigTime;
        }
            
        int calendarType = searchOrder[topPosition];
        //add the current calendar type to the stack and recurse to the next field.
        if (topPosition < searchOrder.length)
            stack.push(calendarType);
        
        // Works on a clone so the caller's calendar stays unchanged for its own retry.
        Calendar newTrigTime = (Calendar)currentTrigTime.clone();
        if (log.isDebugEnabled())
            log.debug(String.format("%ssearch: top=%d, newTrigTime=%s", tabs(topPosition), topPosition, newTrigTime.getTime()));
        
        // Day of month and day of week interact, so this level has its own rules; the other fields
        // take the generic path below.
        if (calendarType == Calendar.DAY_OF_MONTH) { //DAY
            CronField dayField = cronEntry.getFieldFor(Calendar.DAY_OF_MONTH);
            
            int currentDayValue = currentTrigTime.get(Calendar.DAY_OF_MONTH);
            if (resetFlag) {
                //min-1 means that the next call to getNextValid() will return min, skipping -1.
                currentDayValue = dayField.getMin()-1;
            }
            
            // A don't-care day keeps the current day, or day 1 after a reset; a listed day moves
            // to the next listed value, or -1 if none remains.
            int nextDayValue = dayField.isDontCare() ?
                (resetFlag ? dayField.getMin() : currentDayValue) :
                    dayField.getNextValid(currentDayValue);
            // A listed day past the end of this month, such as 31 in April, is none of its days.
            if (nextDayValue > currentTrigTime.getActualMaximum(Calendar.DAY_OF_MONTH))
                nextDayValue = -1;
            
            CronField dowField = cronEntry.getFieldFor(Calendar.DAY_OF_WEEK);
            
            //determine the day of week of the current day value.
            Calendar currentCopy = (Calendar)currentTrigTime.clone();
            // After a reset currentDayValue is 0, which a lenient Calendar rolls to the last day
            // of the previous month. The weekday found here bounds the week scans below.
            currentCopy.set(Calendar.DAY_OF_MONTH, currentDayValue);
            int currentDowValue = currentCopy.get(Calendar.DAY_OF_WEEK);
            if (log.isDebugEnabled())
                log.debug(String.format("%scurrentCopy=%s", tabs(topPosition), currentCopy.getTime()));
            // As at the other levels, a current day that is itself listed (by day of month or day
            // of week, either one when both are restricted) is searched first for a later time on
            // that day; the branches below then look at the following days only.
            if (!resetFlag && ((dayField.isDontCare() || dowField.isDontCare()) ?
                    (dayField.isValidValue(currentDayValue) && dowField.isValidValue(currentDowValue)) :
                    (dayField.isValidValue(currentDayValue) || dowField.isValidValue(currentDowValue)))) {
                Calendar sameDay = searchNext(currentTrigTime, stack, false);
                if ((sameDay != null) && (sameDay.get(Calendar.DAY_OF_MONTH) == currentDayValue)) {
                    stack.pop();
                    return sameDay;
                }
            }
            // No listed day of month remains; with day of week restricted, fall back to the first
            // matching weekday of this month.
            if ((nextDayValue < 1) && (false == dayField.isDontCare())) {
                if (dowField.isDontCare()) {
                    //we have no more valid DOM matches, and DOW is not restricting us from going in to next month
                    stack.pop();
                    if (log.isDebugEnabled())
                        log.debug(tabs(topPosition) + "search returning null because nextDayValue < 1 AND day field was set AND DOW is '*'.  currentDay=" + currentDayValue);
                    return null;
                }
                
                //need first valid DOW after the current day.
                newTrigTime.set(Calendar.DAY_OF_MONTH, currentDayValue);
                
                int dow = currentDowValue;
                boolean foundOne = false;
                // newTrigTime is on the current day (day 0 after a reset), so the first step lands
                // on the day after it. The scan stops after seven days and succeeds only inside the
                // original month.
                do {
                    newTrigTime.add(Calendar.DAY_OF_WEEK, 1);
                    dow = newTrigTime.get(Calendar.DAY_OF_WEEK);
                    if (dowField.isValidValue(dow)) {
                        //is this still within the same month?
                        foundOne = (currentTrigTime.get(Calendar.MONTH) == newTrigTime.get(Calendar.MONTH));
                        break;
                    }
                } while (dow != currentDowValue);
                    
                if (false == foundOne) {
                    //we have no more valid DOM matches, but DOW is restricting us from going in to the next month
                    stack.pop();
                    if (log.isDebugEnabled())
                        log.debug(tabs(topPosition) + "search returning null because we could not find a suitable DOW this month.  currentDay=" + currentDayValue + ", currentDowValue=" + currentDowValue);
                    return null;
                }
                if (log.isDebugEnabled())
                    log.debug(String.format("%sday of week: newTrigTime=%s", tabs(topPosition),
                        newTrigTime.getTime()));
                resetFlag = true; //reset minute, hour, main DOW
            } else if ((nextDayValue > 0) && (!dayField.isDontCare())) {
                //found a new valid day-of-month
                if (false == dowField.isDontCare()) {
                    //we need to make sure it is also on a valid day of week
                    newTrigTime.set(Calendar.DAY_OF_MONTH, nextDayValue);
                    // Walks forward from the day after the current one, at most a week, to the
                    // first day with a listed weekday before the listed day. If none is found, the
                    // listed day stays. Either way the lower fields are reset.
                    Calendar copy = (Calendar)newTrigTime.clone();
                    copy.set(Calendar.DAY_OF_MONTH, currentDayValue + 1);
                    int startDow = copy.get(Calendar.DAY_OF_WEEK);
                    int dow = startDow;
                    boolean foundOne = false;
                    do {
                        if (dowField.isValidValue(dow)) {
                            //is this still before the listed day?
                            foundOne = copy.before(newTrigTime);
                            break;
                        }
                        //try the following day
                        copy.add(Calendar.DAY_OF_WEEK, 1);
                        dow = copy.get(Calendar.DAY_OF_WEEK);                            
                    } while (dow != startDow);
                    if (log.isDebugEnabled())
                        log.debug(String.format("%sday of week: copy=%s, newTrigTime=%s", tabs(topPosition),
                            copy.getTime(), newTrigTime.getTime()));
                    if (foundOne) {
                        newTrigTime = copy;
                    }
                    resetFlag = true; //reset minute, hour, main DOW
                } else {
                    newTrigTime.set(Calendar.DAY_OF_MONTH, nextDayValue);
                    resetFlag = true; //reset minute, hour, main DOW
                }
            } else if (nextDayValue <= 0) {
                //we have no more valid DOM matches -- try for the next week.                 
                int dow = currentDowValue;
                boolean foundOne = false;
                do {
                    newTrigTime.add(Calendar.DAY_OF_WEEK, 1);
                    dow = newTrigTime.get(Calendar.DAY_OF_WEEK);
                    if (dowField.isValidValue(dow)) {
                        //is this still within the same month?
                        foundOne = (currentTrigTime.get(Calendar.MONTH) == newTrigTime.get(Calendar.MONTH));
                        break;
                    }
                } while (dow != currentDowValue);
                
                if (false == foundOne) {
                    stack.pop();
                    if (log.isDebugEnabled())
                        log.debug(tabs(topPosition) + "search returning null because we could not find a suitable DOW this month.  currentDay=" + currentDayValue + ", currentDowValue=" + currentDowValue);
                    return null;
                }
            } else if (false == dowField.isDontCare()) {
                //day-of-month == *, and DOW is set.
                newTrigTime.set(Calendar.DAY_OF_MONTH, nextDayValue);
                // Day of month is '*' and day of week is restricted: scan forward from the day
                // after the current one (searched above), or from day 1 after a reset.
                Calendar copy = (Calendar)newTrigTime.clone();
                //advance to the next day if resetFlag isn't set
                if (!resetFlag)
                    copy.add(Calendar.DAY_OF_WEEK, 1);
                // startDow stops the scan after a full week even if nothing matches; the month
                // check below then decides.
                int startDow = copy.get(Calendar.DAY_OF_WEEK);
                int dow = startDow;
                while (!dowField.isValidValue(dow)) {
                    //try the next day (we increment because we always check the current day
                    //above if this branch is not executed).
                    copy.add(Calendar.DAY_OF_WEEK, 1);                            
                    dow = copy.get(Calendar.DAY_OF_WEEK);
                    if (dow == startDow) {
                        break;
                    }
                }
                if (log.isDebugEnabled())
                    log.debug(String.format("%sday of week: copy=%s, currentTrigTime=%s", tabs(topPosition),
                        copy.getTime(), currentTrigTime.getTime()));
                // A match in the next month is left to the month level, which adds one month and
                // retries with a reset.
                if (copy.get(Calendar.MONTH) != currentTrigTime.get(Calendar.MONTH)) {
                    //we went to the next month, find in the next branch.
                    stack.pop();
                    return null;
                } else {
                    newTrigTime = copy;
                    resetFlag = true; //reset minute, hour, main DOW
                }
            } else {
                //both * -- no reset pending.
                newTrigTime.set(Calendar.DAY_OF_MONTH, nextDayValue);
            }
        } else {
            // MINUTE, HOUR_OF_DAY, MONTH and YEAR share this path.
            CronField field = cronEntry.getFieldFor(calendarType);
            
            //base this search on the previous valid next trigger time.
            int currentValue = currentTrigTime.get(calendarType);
            if (resetFlag) {
                //min-1 means that the next call to getNextValid()
                // will return the minimum default value, skipping -1.
                currentValue = field.getMin()-1;
            } else {
                /*
                 * We need to check whether the current state represents the current valid time
                 * or not.  
                 * If so, ensure that we don't inadvertantly decide to move along now.
                 * However, if our full search (i.e. YEAR, DAY_of_MONTH, HOUR_OF_DAY + MIN)
                 * reveals a trigger time which is later than currentTrigTime and also
                 * valid at this position in the cron fields, effectively force a reset for lower fields.
                 * This handles the edge case where we have a list of valid minutes, e.g. 0,59
                 * and we advance to the next hour, which also has a valid '0', but has not
                 * yet passed minute 59 in the hour
                 */
                Calendar nextTrigTime = searchNext(currentTrigTime, stack, false);
                // On every normal return searchNext pops what it pushed, so this probe leaves the
                // stack at this depth.
                if ((nextTrigTime != null) && (nextTrigTime.after(currentTrigTime)) &&
                        (field.isValidValue(nextTrigTime.get(calendarType)))) 
                {
                    stack.pop();
                    log.debug(String.format("%sFound %s", tabs(topPosition), nextTrigTime.getTime()));
                    return nextTrigTime;
                }
            }
            
            // Minutes {0,30} at minute 10 give 30; at minute 45 they give -1, which is below min 0
            // and ends this branch. A don't-care minute moves on to the next minute, so the result
            // is later than the time searched from, as getNextValid's is.
            int nextValue = field.isDontCare() ?
                (resetFlag ? field.getMin() : (calendarType == Calendar.MINUTE ? currentValue + 1 : currentValue)) :
                field.getNextValid(currentValue);
                            
            //get the next valid value.
            if (nextValue < field.getMin()) {
                //we have no more valid matches at this branch level.
                stack.pop();
                if (log.isDebugEnabled())
                    log.debug(tabs(topPosition) + "search returning null because nextValue < 0.  currentValue=" + currentValue);
                return null;
            } else {
                //didn't exhaust our possibilities at this branch level, 
                // go deeper to see if we have a match deeper in the tree.
                // A listed month resets the day below, so it is set on the 1st: on day 30,
                // February would roll into March.
                if ((calendarType == Calendar.MONTH) && (false == field.isDontCare()))
                    newTrigTime.set(Calendar.DAY_OF_MONTH, 1);
                newTrigTime.set(calendarType, nextValue);
                if (false == field.isDontCare()) //reset lower fields if this field is under explicit enumeration
                    resetFlag = true;
            }
        }
        
        // Recurse with this field fixed; resetFlag tells lower levels to start from their first
        // value.
        Calendar nextTrigTime = searchNext(newTrigTime, stack, resetFlag);
        
        if (nextTrigTime == null) {
            // No match below: step this field by one and retry with lower fields reset.
            // Calendar.add carries over, so MONTH 11 plus one becomes month 0 of the next year.
            newTrigTime.add(calendarType, 1);
            if (log.isDebugEnabled())
                log.debug(String.format("%ssearch returned null: top=%d, newTrigTime=%s", tabs(topPosition), topPosition, newTrigTime.getTime()));
            //try again, with the value reset, at this level.
            nextTrigTime = searchNext(newTrigTime, stack, true);
            // A month that has none of the listed days, such as April for day 31, is followed by
            // a month of 31 days, so one more month always finds one.
            if ((nextTrigTime == null) && (calendarType == Calendar.MONTH)) {
                newTrigTime.add(calendarType, 1);
                nextTrigTime = searchNext(newTrigTime, stack, true);
            }
            if (nextTrigTime == null) {
                // Only one retry per level (two for a month); a miss after that throws instead
                // of returning null.
                throw new RuntimeException(
                    String.format("CronState failed to find a next triggering time.  " +
                            "nextTrigTime was %s, top is %d.  This should not happen.",
                            newTrigTime.toString(), topPosition));
            } else {
                if (log.isDebugEnabled())
                    log.debug(String.format("%s2nd search returned: top=%d, nextTrigTime=%s", tabs(topPosition), topPosition, nextTrigTime.getTime()));
                stack.pop();
                return (Calendar)nextTrigTime.clone();
            }
        } else {
            if (log.isDebugEnabled())
                log.debug(String.format("%s1st search returned: top=%d, nextTrigTime=%s", tabs(topPosition), topPosition, nextTrigTime.getTime()));
            stack.pop();
            if (log.isDebugEnabled())
                log.debug(String.format("%sreturning: top=%d, nextTrigTime=%s", tabs(topPosition), topPosition, nextTrigTime.getTime()));
            return nextTrigTime;            
        }
    }
    
    private String tabs(int howMany) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < howMany; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }
}
