/*
 * Tags which standard stream a logged line came from: error or output.
 */
package com.ibm.metatracker.console;

public enum StdType {
	ERR,
	OUT
}
