/*
 * Builds JobGraph objects straight from JSON, with no tracker running, to check which trigger
 * descriptions throw ErrorParsingJobDescException. It also works out cron times through CronState
 * alone, where each case pins one rule for finding the next matching minute.
 */
package com.ibm.metatracker.trigger;

import com.ibm.metatracker.exception.ErrorParsingJobDescException;
import com.ibm.metatracker.main.JobGraph;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.main.MetaTrackerConstants;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.trigger.util.CronEntry;
import com.ibm.metatracker.trigger.util.CronState;
import com.ibm.metatracker.util.JSONUtils;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Test;

/**
 * The rules graphs rest on: which trigger descriptions a graph refuses, and how a cron schedule
 * picks its next time.
 */
public class TriggerParamsTest {

  static JobGraph parse(String inputs, String trigger) throws Exception {
    // Single quotes are swapped for double quotes after inputs and trigger are spliced in, so
    // neither may hold a real apostrophe.
    String json = ("{'name':'g','jobs':[{'job_id':'a','job_type':'stub','input_dirs':[" + inputs
        + "],'output_dirs':[],'variables':{},'trigger':" + trigger + "}],'links':[]}").replace('\'', '"');
    return new JobGraph(JSONUtils.parseJSONString(json), 0, new Path("/tmp"), JobGraphState.PENDING);
  }

  @Test
  public void badTriggersRefuseTheGraph() throws Exception {
    // Both graphs here must parse. One is a cron with a weekday range and max_live_instances; the
    // other is a once trigger taking an input directory because allow_inputs is set.
    parse("", "{'type':'cron','params':{'schedule':'0 12 * * 1-5','num_iterations':'infinity','max_live_instances':1}}");
    parse("'in'", "{'type':'once','params':{'allow_inputs':true,'start_disabled':true}}");
    // Each row is refused for one reason. The reasons are a minute beyond 59, only four schedule
    // fields, an unknown type, and an unknown parameter. The others are inputs on a once trigger
    // without allow_inputs, a non-numeric iteration count, and strings where a number or boolean
    // is required.
    String[][] refused = {
      {"", "{'type':'cron','params':{'schedule':'61 * * * *','num_iterations':'1'}}"},
      {"", "{'type':'cron','params':{'schedule':'* * * *','num_iterations':'1'}}"},
      {"", "{'type':'hourly','params':{}}"},
      {"'in'", "{'type':'data','params':{'no_such_param':true}}"},
      {"'in'", "{'type':'coalescing','params':{'no_such_param':true}}"},
      {"'in'", "{'type':'once','params':{}}"},
      {"", "{'type':'periodic','params':{'start_time':'now','interval_sec':1,'num_iterations':'often'}}"},
      {"", "{'type':'once','params':{'max_live_instances':'1'}}"},
      {"", "{'type':'once','params':{'start_disabled':'yes'}}"},
    };
    for (String[] r : refused) {
      try {
        parse(r[0], r[1]);
        Assert.fail("accepted " + r[1]);
      } catch (ErrorParsingJobDescException e) {
        // refused, as it should be
      }
    }
  }

  static String next(String schedule, String after) throws Exception {
    CronState state = new CronState(new CronEntry(schedule));
    // The after time is parsed, and the result formatted, with the same DATE_FORMAT, so both are
    // exact to the second.
    return MetaTrackerConstants.DATE_FORMAT.format(state.getNextTriggerTime(MetaTrackerConstants.DATE_FORMAT.parse(after)));
  }

  @Test
  public void cronGivesTheNextMatchingMinute() throws Exception {
    // Seconds are dropped and the result is strictly later. From 10:15:20 the next match is
    // 10:16:00, and from 10:05:00 the schedule on minute 5 gives 11:05:00.
    Assert.assertEquals("2026-03-02 10:16:00", next("* * * * *", "2026-03-02 10:15:20"));
    Assert.assertEquals("2026-03-02 11:00:00", next("* * * * *", "2026-03-02 10:59:59"));
    Assert.assertEquals("2026-03-02 10:16:00", next("* 10 * * *", "2026-03-02 10:15:20"));
    // With the hour fixed to 10, once 10:59 has passed, the next match is 10:00 the next day.
    Assert.assertEquals("2026-03-03 10:00:00", next("* 10 * * *", "2026-03-02 10:59:00"));
    Assert.assertEquals("2026-03-02 10:30:00", next("0,30 * * * *", "2026-03-02 10:15:00"));
    Assert.assertEquals("2026-03-02 11:05:00", next("5 * * * *", "2026-03-02 10:05:00"));
    Assert.assertEquals("2026-03-03 00:00:00", next("@daily", "2026-03-02 10:15:00"));
    Assert.assertEquals("2027-01-01 00:00:00", next("@annually", "2026-03-02 10:15:00"));
    // From exactly 12:00 on the listed weekday, the next slot falls a week later.
    Assert.assertEquals("2026-03-09 12:00:00", next("0 12 * * 1", "2026-03-02 12:00:00"));
  }

  @Test
  public void cronDaysAreListedDaysOfMonthOrOfWeek() throws Exception {
    // a later time on a listed weekday, or on a listed day of the month, is the same day's
    Assert.assertEquals("2026-03-02 12:00:00", next("0 10,12 * * 1", "2026-03-02 10:00:00"));
    Assert.assertEquals("2026-03-15 12:00:00", next("0 10,12 15 * *", "2026-03-15 10:00:00"));
    // April has no 31st: the next one is in May
    Assert.assertEquals("2026-05-31 12:00:00", next("0 12 31 * *", "2026-03-31 12:00:00"));
    // both restricted: the listed day of the month, or any listed weekday, whichever comes first
    Assert.assertEquals("2026-03-23 12:00:00", next("0 12 20 * 1", "2026-03-21 00:00:00"));
    // From the 5th, the following Monday comes before the 20th, so the Monday is taken.
    Assert.assertEquals("2026-03-09 12:00:00", next("0 12 20 * 1", "2026-03-05 00:00:00"));
    // Here day 7 comes before the next Monday, so the day-of-month match is taken.
    Assert.assertEquals("2026-03-07 12:00:00", next("0 12 7 * 1", "2026-03-05 13:00:00"));
    // a listed month reached from the 29th stays that month
    Assert.assertEquals("2027-02-01 12:00:00", next("0 12 * 2 1", "2026-04-29 00:00:00"));
  }

  @Test
  public void outputQueueLimitCountsAnAliasedInput() throws Exception {
    String json = ("{'name':'g','jobs':["
        + "{'job_id':'p','job_type':'stub','input_dirs':[],'output_dirs':['out'],'variables':{},"
        + "'trigger':{'type':'once','params':{'max_output_queue_len':1}}},"
        + "{'job_id':'d','job_type':'stub','input_dirs':['in','alt'],'output_dirs':[],'variables':{},"
        + "'trigger':{'type':'data','params':{'aliases':[{'alias':'alt','dir':'in'}]}}}],"
        + "'links':[{'source':{'type':'temporary','job':'p','dir':'out'},'dest':[{'type':'temporary','job':'d','dir':'alt'}]}]}").replace('\'', '"');
    // Producer p may hold one output in its queue. That output feeds d through alt, an alias of
    // d's input in.
    JobGraph g = new JobGraph(JSONUtils.parseJSONString(json), 0, new Path("/tmp"), JobGraphState.PENDING);
    Assert.assertTrue(g.getJob("p").getTrigger().runnable(null));
    g.getJob("d").getTrigger().inputDirReady("alt", DirMetaData.makePerm(new Path("/tmp/x")));
    // Once one directory waits on the aliased input, p's queue counts as full and p is no longer
    // runnable.
    Assert.assertFalse(g.getJob("p").getTrigger().runnable(null));
  }
}
