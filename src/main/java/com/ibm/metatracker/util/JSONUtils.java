package com.ibm.metatracker.util;

import com.ibm.jaql.json.parser.JsonParser;
import com.ibm.jaql.json.parser.ParseException;
import com.ibm.jaql.json.parser.TokenMgrError;
import com.ibm.jaql.json.type.BufferedJsonArray;
import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonBool;
import com.ibm.jaql.json.type.JsonNumber;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.JSONException;
import com.ibm.metatracker.exception.MTRuntimeException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.fs.Path;

public class JSONUtils {

    public static String getStrVal(JsonRecord record, JsonString key) throws JSONException {
        JsonValue jval = getVal(record, key);
        return valToString(jval, keyErrStr(key));
    }

    public static String getStrVal(JsonRecord record, String key) throws JSONException {
        return getStrVal(record, new JsonString(key));
    }


    public static long getLongVal(JsonRecord record, JsonString key) throws JSONException {
        JsonValue jval = getVal(record, key);
        return valToLong(jval, keyErrStr(key));
    }

    public static long getLongVal(JsonRecord record, String key) throws JSONException {
        return getLongVal(record, new JsonString(key));
    }


    public static double getDoubleVal(JsonRecord record, JsonString key) throws JSONException {
        JsonValue jval = getVal(record, key);
        return valToDouble(jval, keyErrStr(key));
    }


    public static boolean getBoolVal(JsonRecord record, JsonString key) throws JSONException {
        JsonValue jval = getVal(record, key);
        return valToBool(jval, keyErrStr(key));
    }


    public static JsonArray getArrayVal(JsonRecord record, String key) throws JSONException {
        return getArrayVal(record, new JsonString(key));
    }


    public static JsonArray getArrayVal(JsonRecord record, JsonString key) throws JSONException {
        JsonValue jval = getVal(record, key);
        if (false == jval instanceof JsonArray) {
            throw new JSONException.WrongType(jval, keyErrStr(key), "array");
        }
        return (JsonArray) jval;
    }


    public static BufferedJsonRecord getRecordVal(JsonRecord record, JsonString key) throws JSONException {
        JsonValue jval = getVal(record, key);
        // Only BufferedJsonRecord passes; other JsonRecord types in the same field are rejected as
        // the wrong type.
        if (false == jval instanceof BufferedJsonRecord) {
            throw new JSONException.WrongType(jval, keyErrStr(key), "BufferedJsonRecord");
        }
        return (BufferedJsonRecord) jval;
    }


    public static JsonValue getVal(JsonRecord record, JsonString key) throws JSONException {
        // A null record gets an NPE naming the field, and a missing field raises MissingField, so
        // callers never receive null.
        if (null == record) {
            throw new NullPointerException(String.format("Attempted to treat a null pointer as a JsonRecord and read the '%s' field", key.toString()));
        }
        JsonValue val = record.get(new JsonString(key));
        if (val == null) {
            throw new JSONException.MissingField(record, key);
        }
        return val;
    }


    public static JsonValue getVal(JsonRecord record, String key) throws JSONException {
        return getVal(record, new JsonString(key));
    }


    /**
     * Numbers are accepted and returned as their text, so a field holding 5 reads as "5".
     * Booleans, arrays and records are rejected.
     */
    public static String valToString(JsonValue jval, String description) throws JSONException {
        if (jval instanceof JsonString) {
            return jval.toString();
        }
        // jsonstrings assumed to force their string reps.

        if (jval instanceof JsonNumber) {
            // Parsed json file to JsonNumber, which is unsatisfyingly vague about type.
            return jval.toString();
        }
        // Anything else should throw an error.
        throw new JSONException.WrongType(jval, description, "String");
    }


    public static long valToLong(JsonValue jval, String description) throws JSONException {
        if (jval instanceof JsonString) {
            try {
                // The whole string must be an integer: "42" gives 42, while "4.2" throws
                // CantParse.
                return Long.parseLong(jval.toString());
            } catch (NumberFormatException e) {
                throw new JSONException.CantParse(jval, "Long");
            }
        }
        if (jval instanceof JsonNumber) {
            return ((JsonNumber) jval).longValue();
        }
        throw new JSONException.WrongType(jval, description, "Long");
    }


    public static double valToDouble(JsonValue jval, String description) throws JSONException {
        if (jval instanceof JsonString) {
            try {
                // Text such as "1e3" parses to 1000.0; unparseable text throws CantParse.
                return Double.parseDouble(jval.toString());
            } catch (NumberFormatException e) {
                throw new JSONException.CantParse(jval, "Double");
            }
        }
        if (jval instanceof JsonNumber) {
            return ((JsonNumber) jval).doubleValue();
        }
        // Anything else should throw an error.
        throw new JSONException.WrongType(jval, description, "Double");
    }


    public static boolean valToBool(JsonValue jval, String description) throws JSONException {
        if (jval instanceof JsonString) {
            try {
                // Boolean.parseBoolean never throws. "true" in any letter case gives true, and any
                // other string, such as "yes" or "1", gives false.
                return Boolean.parseBoolean(jval.toString());
            } catch (NumberFormatException e) {
                throw new JSONException.CantParse(jval, "Boolean");
            }
        }
        if (jval instanceof JsonBool) {
            return ((JsonBool) jval).get();
        }
        throw new JSONException.WrongType(jval, description, "Boolean");
    }


    public static JsonValue fileToJSON(File file)
            throws ParseException, IOException {
        String fileContents = FileUtils.fileToString(file);
        return parseJSONString(fileContents);
    }


    public static JsonValue fileToJSON(org.apache.hadoop.fs.Path path)
            throws ParseException, Exception {
        String fileContents = PathUtils.filePathToString(path);
        return parseJSONString(fileContents);
    }


    /**
     * The lexer signals bad characters with TokenMgrError, which is an Error. It is turned into a
     * ParseException so callers handle one checked type; only the message is kept.
     */
    public static JsonValue parseJSONString(String str) throws ParseException {
        try {
            JsonParser parser = new JsonParser();
            return parser.parse(str);
        }
        catch (TokenMgrError e) {
            // Actually a JSON parsing exception.
            throw new ParseException(e.getMessage());
        }
    }


    /**
     * Resets the value under a key in a record.
     * @param record
     * @param key
     * @param newValue
     * @throws Exception
     */
    public static void overrideJSONField(BufferedJsonRecord record, JsonString key, JsonValue newValue) throws Exception {
        // Only an existing field that holds a string may be replaced, so a misspelled template key
        // fails. The new value may be of any type.
        JsonValue origValue = record.get(key);
        if (null == origValue) {
            throw new Exception(
                    String.format("Internal JSON generation error: no field called '%s' in record %s",
                            key, record));
        }
        if (false == origValue instanceof JsonString) {
            throw new Exception(
                    String.format("Internal JSON generation error: template field '%s' does not contain a string",
                            key));
        }
        // Replace with the new value.
        record.set(key, newValue);
    }


    /**
     * Resets the value under a key in a record.
     * @param record
     * @param key
     * @param newValue
     * @throws Exception
     */
    public static void overrideJSONField(BufferedJsonRecord record, String key, JsonValue newValue) throws Exception {
        overrideJSONField(record, new JsonString(key), newValue);
    }

    /**
     * Resets the value under a key in a record.
     * @param record
     * @param key
     * @param newStrValue
     * @throws Exception
     */
    public static void overrideJSONField(BufferedJsonRecord record, String key, String newStrValue)
            throws Exception {
        overrideJSONField(record, key, new JsonString(newStrValue));
    }


    /**
     * Checks that all the entries in record are in the set of key strings given.
     * @param record
     * @param allowedKeys
     * @throws JSONException if one of the entries is not one of the allowed names
     */
    public static void checkRecordFields(JsonRecord record, String[] allowedKeys) throws JSONException {
        // An empty record always passes, and an empty allowedKeys rejects any record that has
        // fields. Each key is compared against every allowed name.
        for (JsonString key : record.asMap().keySet()) {
            boolean allowed = false;
            for (String allowedKey : allowedKeys) {
                if (key.toString().equals(allowedKey)) {
                    allowed = true;
                }
            }
            if (false == allowed) {
                throw new JSONException.UnexpectedField(record, key);
            }
        }
    }


    public static BufferedJsonRecord mapToRecord(Map<String, ? extends JsonValue> map) {
        if (null == map) {
            throw new NullPointerException("Null map object ptr passed to mapToRecord()");
        }
        BufferedJsonRecord ret = new BufferedJsonRecord();
        for (String key : map.keySet()) {
            // Fields are added in the map's iteration order.
            ret.add(new JsonString(key), map.get(key));
        }
        return ret;
    }


    public static Map<String, JsonValue> recordToMap(JsonRecord record) {
        // The TreeMap returns the keys sorted, whatever their order in the record.
        TreeMap<String, JsonValue> ret = new TreeMap<String, JsonValue>();
        for (Map.Entry<JsonString, JsonValue> e : record) {
            String key = e.getKey().toString();
            JsonValue val = e.getValue();
            ret.put(key, val);
        }

        return ret;
    }

    public static Map<String, String> recordToStringMap(JsonRecord record) throws JSONException {
        TreeMap<String, String> ret = new TreeMap<String, String>();
        for (Map.Entry<JsonString, JsonValue> e : record) {
            String key = e.getKey().toString();
            JsonValue val = e.getValue();
            // Unlike valToString, numbers are rejected here; every value must already be a JSON
            // string.
            if (false == val instanceof JsonString) { // Assume forced string rep.
                throw new JSONException.WrongType(val, "Value of " + key, "String");
            }
            ret.put(key, val.toString());
        }

        return ret;
    }


    public static JsonArray setToArray(HashSet<String> strs) {
        BufferedJsonArray ret = new BufferedJsonArray();
        // Element order follows the HashSet's iteration order, which is unspecified.
        for (String str : strs) {
            ret.add(new JsonString(str));
        }
        return ret;
    }


    /**
     * Converts the JSON array to java set, checking that elements are strings.
     * @param array
     * @return
     * @throws JSONException if an element is not a string.
     * @throws MTRuntimeException if a string appears twice.
     */
    public static HashSet<String> arrayToSet(JsonArray array) throws JSONException {
        HashSet<String> ret = new HashSet<String>();
        for (JsonValue value : array) {
            JsonString str = JSONUtils.castToString(value);
            if (ret.contains(str.toString())) {
                // Duplicates raise the unchecked MTRuntimeException, not JSONException, so the
                // throws clause does not show it.
                throw new MTRuntimeException("Array %s contains two copies of the string '%s'",
                        array.toString(), str);
            }
            ret.add(str.toString());
        }
        return ret;


    }


    public static JsonArray listToArray(List<String> strs) {
        BufferedJsonArray ret = new BufferedJsonArray();
        for (String str : strs) {
            ret.add(new JsonString(str));
        }
        return ret;
    }

    public static JsonArray JsonValuelistToArray(List<JsonValue> values) {
        BufferedJsonArray ret = new BufferedJsonArray();
        // Elements are added as given, with no type check.
        for (JsonValue value : values) {
            ret.add(value);
        }
        return ret;
    }


    /**
     * Converts the JSON array to java list, checking that elements are strings.
     * @param array
     * @return
     * @throws JSONException if an element is not a string.
     * @throws MTRuntimeException if a string appears twice.
     */
    public static List<String> arrayToList(JsonArray array) throws JSONException {
        List<String> ret = new ArrayList<String>();
        for (JsonValue value : array) {
            JsonString str = JSONUtils.castToString(value);
            // The list lookup is linear, so checking n strings costs on the order of n squared
            // comparisons. The result keeps the array's order.
            if (ret.contains(str.toString())) {
                throw new MTRuntimeException("Array %s contains two copies of the string '%s'",
                        array.toString(), str);
            }
            ret.add(str.toString());
        }
        return ret;


    }


    /**
     * @param json
     * @return json if it's of type JsonString
     * @throws JSONException if JSON object isn't a string
     */
    public static JsonString castToString(JsonValue json) throws JSONException {
        if (false == json instanceof JsonString) {
            throw new JSONException.WrongType(json, "JSON value", "JSON string");
        }
        return (JsonString) json;
    }


    /**
     * @param json
     * @return json if it's of type JsonArray
     * @throws JSONException if JSON object isn't an array
     */
    public static JsonArray castToArray(JsonValue json) throws JSONException {
        if (false == json instanceof JsonArray) {
            throw new JSONException.WrongType(json, "JSON value", "JSON array");
        }
        return (JsonArray) json;
    }


    /**
     * @param json
     * @return json if it's of type JsonRecord
     * @throws JSONException if JSON object isn't a record
     */
    public static JsonRecord castToRecord(JsonValue json) throws JSONException {
        // A null value fails the instanceof test, so it is reported as the wrong type rather than
        // raising an NPE.
        if (false == json instanceof JsonRecord) {
            throw new JSONException.WrongType(json, "JSON value", "JRecord");
        }
        return (JsonRecord) json;
    }


    /**
     * Removes an entry from a record and rebuilds the record's field index,
     * which is now stale.
     *
     * The record's reindex() method is not public, so it is called through
     * java reflection.
     *
     * @param record
     * @param name Name of the entry to be removed.
     */
    public static void removeHack(BufferedJsonRecord record, JsonString name) {
        // The entry is removed before reindexing so that the rebuilt index reflects the record
        // without it.
        record.remove(name);
        try {
            // Only methods declared on the record's runtime class are searched. If none is named
            // reindex, nothing is reindexed and no error is raised; every match is invoked with no
            // arguments.
            for (Method m : record.getClass().getDeclaredMethods()) {
                if ("reindex".equals(m.getName())) {
                    m.setAccessible(true);
                    m.invoke(record);
                }
            }
        }
        catch (Throwable t) {
            // Any reflection failure, including denied access, is rethrown unchecked.
            throw new RuntimeException(t);
        }
    }


    private static String keyErrStr(JsonString key) {
        // For the key name this gives "value under key 'name'", which serves as the description in
        // type errors.
        return String.format("value under key '%s'", key);
    }
}
