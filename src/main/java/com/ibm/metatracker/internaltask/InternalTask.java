package com.ibm.metatracker.internaltask;

import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonBool;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.JSONException;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.exception.NonPersistentFieldException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.statemgr.StateManager;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.LoggerUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * The base class for internal tasks that wait in the state manager's queue until it is time to run them. A task may
 * carry a time at which it should run.
 * 
 * Tasks must be serializable to JSON: all of a subclass's state is kept in the params map, and every subclass must
 * declare a constructor that takes only a StateManager.
 */
public abstract class InternalTask implements Comparable<InternalTask> {

  /**
   * These are the keys of the serialized form. Changing either breaks the reading of tasks stored
   * earlier.
   */
  public static final JsonString CLASS_NAME_JSON_KEY = new JsonString("class");

  public static final JsonString PARAMS_JSON_KEY = new JsonString("params");

  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  // The application-specific log system.
  protected Log log = null;

  // If multiple tasks occur at the same time, this number is used as an id
  // to distinguish among them.
  private int id = -1;

  // The time at which this task should run.
  // Tasks with a null time are ordered before timed ones.
  private Long when = null;

  // The parameters for this task in our JSON support.
  private Map<String, JsonValue> params = new HashMap<String, JsonValue>();

  // The state manager this task works on.
  private StateManager stateManager;

  /**
   * Only the class name and params are written. id and when are left out, so a restored task has
   * id -1 and a null time until they are set again.
   */
  public final JsonValue toJSON() {
    final BufferedJsonRecord ret = new BufferedJsonRecord();

    // Store this object's class.
    ret.add(CLASS_NAME_JSON_KEY, new JsonString(this.getClass().getName()));

    // Add our params to it.
    ret.add(PARAMS_JSON_KEY, JSONUtils.mapToRecord(params));

    return ret;
  }

  /**
   * A class that can't be found, a missing constructor, a cast failure, or an exception from the
   * constructor all end as CantParse. That includes the base constructor's field and constructor
   * checks.
   */
  public static InternalTask fromJSON(StateManager stateMgr, JsonValue json) throws JSONException {
    // Convert the JSON into a record.
    final JsonRecord record = JSONUtils.castToRecord(json);

    // Get the class name and instantiate it.
    final String className = JSONUtils.getStrVal(record, CLASS_NAME_JSON_KEY);

    InternalTask ret;
    try {
      final Class<? extends Object> c = Class.forName(className);
      
      // Use the constructor that takes only a state manager; the subclass-specific state
      // is restored through the params map below.
      final Constructor<? extends Object> constructor = c
          .getDeclaredConstructor(new Class[] {StateManager.class});    
      // setAccessible is not called, so the constructor must be accessible from this package.
      ret = (InternalTask) constructor.newInstance(new Object[] {stateMgr});
    }
    catch (Exception e) {
      throw new JSONException.CantParse(e, new JsonString(className), "name of a subclass of InternalTask");
    }

    // Fill in the params.
    final JsonRecord paramsRecord = JSONUtils.getRecordVal(record, PARAMS_JSON_KEY);
    // This replaces the whole map, so any params the constructor set are discarded.
    ret.params = JSONUtils.recordToMap(paramsRecord);
    
    // Check the params against the subclass's required and optional params.
    ret.validateParams();

    return ret;
  }

  public void setId(int taskID) {
    this.id = taskID;
  }

  public int getId() {
    return this.id;
  }

  public void setWhen(final Long when) {
    this.when = when;
  }

  public Long getWhen() {
    return this.when;
  }

  protected InternalTask(final StateManager stateManager) {
    // These checks run on every construction, so a badly formed subclass fails the first time it
    // is built, not only on restore.
    this.log = LoggerUtils.getMTLogger(this.getClass());
    this.stateManager = stateManager;
    
    // Only the params map is serialized, so a subclass must not declare non-final fields of its own;
    // such fields would be lost when the task is restored from JSON. Fields with the same name as a
    // public field of InternalTask are not checked.
    Class<? extends InternalTask> childClass = getClass();
    
    HashSet<String> fieldNames = new HashSet<String>();
    // getFields gives only public fields. A subclass field with the same name as one of the public
    // constants above escapes the check.
    for (Field f : InternalTask.class.getFields()) {
      fieldNames.add(f.getName());
    }
    
    // Only the concrete class's own fields are checked. Fields of an intermediate superclass are
    // not. Static non-final fields are rejected too.
    for (Field f : childClass.getDeclaredFields()) {
      if (false == fieldNames.contains(f.getName())) {
        final int modifiers = f.getModifiers();
        // Skip final fields and compiler-generated fields whose names start with '$'.
        if (false == Modifier.isFinal(modifiers) && false == f.getName().startsWith("$")) {
          throw new NonPersistentFieldException(InternalTask.class.getName(), childClass, f);
        }
      }
    }
    
    // To support serialization, subclasses need a constructor which takes only a StateManager as an
    // argument. All the rest of their state is persisted in the "params" member.
    try {
      // getDeclaredConstructor finds the constructor whatever its access modifier.
      childClass.getDeclaredConstructor(new Class[] {StateManager.class});
    }
    catch (Exception e) {
      throw new MTRuntimeException("To support serialization into the MetaTracker's state store, subclasses of " +
          "InternalTask need to define a constructor that takes only an instance of StateManager as an argument.  " +
          "The class %s does not define such a constructor (constructors are %s)", childClass.getName(),
          Arrays.toString(childClass.getDeclaredConstructors()));
    }
  }
  
  protected void setParam(final String name, final JsonValue value) {
    // A later call with the same name overwrites the earlier value.
    params.put(name, value);
  }
  
  protected void setParam(final String name, final String value) {
    setParam(name, new JsonString(value));
  }
  
  protected void setParam(final String name, final boolean value) {
    setParam(name, JsonBool.make(value));
  }
  
  protected JsonValue getParam(final String paramName) {
    // A missing key is treated as a programming error and raises an unchecked exception.
    if (false == params.containsKey(paramName)) {
      throw new MTRuntimeException("Subclass requested non-existent parameter %s", paramName);
    }
    
    return params.get(paramName);
  }
  
  protected String getStringParam(final String paramName) {
    final JsonValue val = getParam(paramName);
    if (false == val instanceof JsonString) {
      throw new MTRuntimeException("Subclass requested parameter %s as a string, but it is of type %s",
          paramName, val.getClass().getName());
    }
    
    return val.toString();
  }
  
  protected boolean getBoolParam(final String paramName) {
    final JsonValue val = getParam(paramName);
    if (false == val instanceof JsonBool) {
      throw new MTRuntimeException("Subclass requested parameter %s as a boolean, but it is of type %s",
          paramName, val.getClass().getName());
    }
    
    return ((JsonBool) val).get();
  }

  @Override
  public int compareTo(final InternalTask o) {
    // Untimed tasks come first, then tasks in time order, then tasks in id order. For example,
    // when 100 sorts before when 200 whatever the ids are.
    if (null == this.when && null != o.when) {
      return -1;
    } else if (null != this.when && null == o.when) {
      return 1;
    } else if (null != this.when && null != o.when) {
      final long val = this.when - o.when;
      if (val < 0) {
        return -1;
      } else if (val > 0) {
        return 1;
      }
    }
    // Two tasks with equal times and equal ids compare as 0. Tasks with no id assigned both carry
    // -1.
    return this.id - o.id;
  }
  
  protected abstract String[] getRequiredParams();
  /**
   * By default no optional params are allowed, so any key that is not required fails validation.
   */
  protected String[] getOptionalParams() {return EMPTY_STRING_ARRAY;}
  
  protected StateManager getStateManager() {
    return stateManager;
  }
  
  /**
   * Run this task.
   * 
   * @param checkTheseTriggers
   *          If this task produces any information that means some jobs might be ready to run then those jobs
   *          should be added to this set.
   * @throws MetaTrackerException
   */
  public abstract void run(final HashSet<Job> checkTheseTriggers) throws MetaTrackerException;

  // Check that all required params are present and that there are no params that are neither
  // required nor optional. Raise an exception otherwise.
  private void validateParams() throws JSONException {
    for (String paramName : getRequiredParams()) {
      if (false == params.containsKey(paramName)) {
        throw new JSONException.MissingField(JSONUtils.mapToRecord(params), new JsonString(paramName));
      }
    }
    
    // Now check for unexpected items.
    for (String paramName : params.keySet()) {
      // getRequiredParams builds a new array on each call, once per key.
      if (false == arrayContainsStr(getRequiredParams(), paramName)
          && false == arrayContainsStr(getOptionalParams(), paramName)) {
        throw new JSONException.UnexpectedField(JSONUtils.mapToRecord(params), new JsonString(paramName));
      }
    }
  }
  
  private boolean arrayContainsStr(String[] arr, String str) {
    for (String elem : arr) {
      if (str.equals(elem)) {
        return true;
      }
    }
    
    return false;
  }
}
