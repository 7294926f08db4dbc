/*
 * Reports a variable whose value cannot be parsed. One form gives only the name; the other also
 * gives the job instance and the offending JSON value, both shown through their toString text.
 */
package com.ibm.metatracker.exception;

import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.job.JobInstance;

public class VariableCantBeParsedException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public VariableCantBeParsedException(String varname) {
    super(String.format("Cannot parse value of variable '%s'", varname));
  }

  public VariableCantBeParsedException(JobInstance ji, String varname, JsonValue value) {
    super(String.format("Job instance %s cannot parse value of variable '%s' (value was %s)", ji, varname, value));
  }
}
