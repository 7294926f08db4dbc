/*
 * Accepts local files that are neither hidden nor named with a .crc checksum suffix.
 */
package com.ibm.metatracker.util;

import java.io.File;
import java.io.FileFilter;

public class CheckSumFileFilter implements FileFilter {

	public boolean accept(File f) {
		return ((!f.isHidden() && !f.getName().endsWith(".crc")) ? true : false);
	}
}
