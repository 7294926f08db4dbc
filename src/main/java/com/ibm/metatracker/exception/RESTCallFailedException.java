/*
 * Turns a failed REST call's response into a message with its return code, error text and stack
 * trace. Arguments are passed, so MetaTrackerException formats the template.
 */
package com.ibm.metatracker.exception;

import com.ibm.metatracker.server.RESTAPIResponse;

public class RESTCallFailedException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public RESTCallFailedException(String callName, RESTAPIResponse response) {
    super("REST API call %s failed with return code %s and message '%s' and stack trace:\n%s", callName,
            response.getReturnCode(), response.getErrorMsg(), response.getStackTraceStr());
  }
}
