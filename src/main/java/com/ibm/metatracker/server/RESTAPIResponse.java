package com.ibm.metatracker.server;

import com.ibm.jaql.json.parser.ParseException;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.StringUtils;

/**
 * Parsed form of a response record: on SUCCESS only resultJson is set, on ERROR errorMsg is set
 * and stackTraceStr only when the record carries it.
 */
public class RESTAPIResponse {
    private ReturnCode returnCode;
    private JsonValue resultJson = null;
    private String errorMsg = null;
    private String stackTraceStr = null;

    /** 
     * Parse the REST API response string
     */
    public RESTAPIResponse(String jsonStr) throws MetaTrackerException {
        //The response is a JSON record.  First see if field "ReturnCode" == "SUCCESS"
        //or "ERROR"
        JsonValue json;
        try {
            json = JSONUtils.parseJSONString(jsonStr);
        }
        catch(ParseException e) {
            throw new MetaTrackerException(e);
        }

        // Arrays and scalars are rejected here, before any field is read.
        if(false == json instanceof JsonRecord)
            throw new MetaTrackerException("JSON represention of a REST API response must be a record (got %s)", jsonStr);

        JsonRecord record = (JsonRecord)json;

        String returnCodeStr = JSONUtils.getStrVal(record, "ReturnCode");
        returnCode = ReturnCode.valueOf(returnCodeStr);
        if(null == returnCode)
            throw new MetaTrackerException("Couldn't parse return code '%s'", returnCodeStr);

        // Each ReturnCode constant needs its own case; any other constant falls to the default and
        // is rejected.
        switch(returnCode) {
            case SUCCESS:
                resultJson = JSONUtils.getVal(record, "Result");
                break;
            case ERROR:
                errorMsg = JSONUtils.getStrVal(record, "ErrorMessage");
				// StackTrace is optional; of the builders below, only failure(Throwable, ...)
				// writes it.
				if(record.containsKey(new JsonString("StackTrace")))
					stackTraceStr = JSONUtils.getStrVal(record, "StackTrace");
                break;
            default:
                throw new MetaTrackerException("Unexpected return code %s", returnCode);
        }
    }

    /** Error message (non-null for error) */
    public String getErrorMsg() { return errorMsg; }

    /** Response value (non-null for success) */
    public JsonValue getResultJson() { return resultJson; }
    
    /** Return code (never null) */
    public ReturnCode getReturnCode() { return returnCode; }
    
    /** Stack trace (null for success; possibly null for error) */
    public String getStackTraceStr() { return stackTraceStr; }



    /** Utility to format an API success response with a string result */
    protected static String success(String result) {
        // The result is escaped and placed between quotes, so it parses back as the same JSON
        // string; the JsonValue overload below inserts its text unquoted.
        return String.format("{\n" +
                             "    \"ReturnCode\" : \"%s\",\n" +
                             "    \"Result\" : \"%s\"\n" +
                             "}",
                             ReturnCode.SUCCESS.toString(),
                             StringUtils.escapeForPrinting(result));
    }

    /** Utility to format an API success response with a JSON result */
    protected static String success(JsonValue jsonResult) {
        // The value's text goes in as-is, so records and arrays come back as structured values; a
        // null jsonResult throws on toString().
        return String.format("{\n" +
                             "    \"ReturnCode\" : \"%s\",\n" +
                             "    \"Result\" : %s\n" +
                             "}",
                             ReturnCode.SUCCESS.toString(),
                             jsonResult.toString());
    }


    /** Utility to format an API error response without a stack trace */
    protected static String failure(String format, Object ... args) {
        // The message is formatted first, then escaped and placed under the ErrorMessage field
        // that the constructor reads.
        String errorMsg = String.format(format, args);
        return String.format("{\n" +
                             "    \"ReturnCode\" : \"%s\",\n" +
                             "    \"ErrorMessage\" : \"%s\"\n" +
                             "}",
                             ReturnCode.ERROR.toString(),
                             StringUtils.escapeForPrinting(errorMsg));
    }


    /** Utility to format an API error response */
    protected static String failure(Throwable cause, String format, Object ... args) {
        String errorMsg = String.format(format, args);
        return String.format("{\n" +
                             "    \"ReturnCode\" : \"%s\",\n" +
                             "    \"ErrorMessage\" : \"%s\",\n" +
                             "    \"StackTrace\" : \"%s\"\n" +
                             "}",
                             ReturnCode.ERROR.toString(),
                             StringUtils.escapeForPrinting(errorMsg),
                             StringUtils.stackTraceStr(cause));
    }
}
