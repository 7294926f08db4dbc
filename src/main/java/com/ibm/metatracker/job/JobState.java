package com.ibm.metatracker.job;

/**
 * The states a job instance can be in.
 */
public enum JobState {
	/**
	 * getStatus() polls only RUNNING; fail() accepts only COMPLETE.
	 */
	NOT_STARTED,
	RUNNING,
	COMPLETE,
	FAILED,
	KILLED,
	PAUSED
}
