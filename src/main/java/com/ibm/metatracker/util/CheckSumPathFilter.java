/*
 * Accepts Hadoop paths whose name neither starts with a dot nor ends with .crc, which skips
 * checksum and hidden entries.
 */
package com.ibm.metatracker.util;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class CheckSumPathFilter implements PathFilter {

	public boolean accept(Path path) {
		return ((!path.getName().endsWith(".crc") && !path.getName().startsWith(".")) ? true
				: false);
	}
}
