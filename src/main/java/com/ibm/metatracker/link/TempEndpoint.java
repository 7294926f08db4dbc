/*
 * An endpoint for the named directory of a job, built from a "temporary" link record, with the job
 * object taken from Link's jobs map.
 */
package com.ibm.metatracker.link;

import com.ibm.metatracker.job.Job;

public class TempEndpoint extends Endpoint {

	private Job job;
	private String dirName;

	public TempEndpoint(Job job, String dirName) {
		this.job = job;
		this.dirName = dirName;
	}

	public Job getJob() {
		return job;
	}
	
	public String getDirName() {
		return dirName;
	}

	public String toString() {
		return String.format("Job %s, directory %s", job, dirName);
	}
}
