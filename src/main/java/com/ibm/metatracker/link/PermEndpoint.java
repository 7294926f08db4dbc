/*
 * A permanent directory endpoint that keeps the path as written, its policy, and that path
 * resolved against the permanent root; for example, root /perm and path a/b give /perm/a/b.
 */
package com.ibm.metatracker.link;

import org.apache.hadoop.fs.Path;

public class PermEndpoint extends Endpoint {
	
	private String pathStr;
	private PermEndpointPolicy policy;
	private Path fullPath;
	
	public PermEndpoint(String pathStr, PermEndpointPolicy policy, Path permRoot) {
		super();
		
		this.pathStr = pathStr;
		this.policy = policy;
		this.fullPath = new Path(permRoot, pathStr);
	}

	public String getPathStr() {
		return pathStr;
	}
	
	public Path getFullPath() {
		return fullPath;
	}

	public PermEndpointPolicy getPolicy() {
		return policy;
	}

	public String toString() {
		return String.format("Permanent directory '%s'", pathStr);
	}
}
