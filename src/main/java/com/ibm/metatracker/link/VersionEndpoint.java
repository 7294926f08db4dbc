/*
 * An endpoint for a versioned input or output of a job, built from a "version" link record whose
 * "name" key supplies versionName.
 */
package com.ibm.metatracker.link;

import com.ibm.metatracker.job.Job;

public class VersionEndpoint extends Endpoint {

	private Job job;
	private String versionName;

	public VersionEndpoint(Job job, String versionName) {
		this.job = job;
		this.versionName = versionName;
	}

	public Job getJob() {
		return job;
	}
	
	public String getVersionName() {
		return versionName;
	}

	public String toString() {
		return String.format("Job %s, versioned input/output %s", job, versionName);
	}
}
