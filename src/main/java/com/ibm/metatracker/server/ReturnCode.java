/*
 * Outcome flag carried in the ReturnCode field of REST API responses.
 */
package com.ibm.metatracker.server;

public enum ReturnCode {
    SUCCESS,
    ERROR
}
