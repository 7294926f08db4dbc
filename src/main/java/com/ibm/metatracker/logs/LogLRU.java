/*
 * Keeps at most three LogReaders, with the most recently used at the tail, so repeated reads of
 * one log reuse its open reader and line position.
 */
package com.ibm.metatracker.logs;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.hadoop.fs.Path;

public class LogLRU {

	private final int MAX_NUM_FILES = 3;
	private Queue<LogReader> files;

	public LogLRU() {
		files = new LinkedList<LogReader>();
	}

	/**
	 * contains and remove use LogReader's inherited identity equals, so a reader already queued
	 * moves to the tail instead of being added twice.
	 */
	public boolean addElement(LogReader fr) {
		if (files.contains(fr)) {
			files.remove(fr);
		}
		// When the queue is full, the least recently used reader at the head is evicted and closed
		// before the add.
		if (files.size() == MAX_NUM_FILES)
			files.poll().close();
		return files.add(fr);
	}

	public String toString() {
		String ret = "";
		Iterator<LogReader> it = files.iterator();
		while (it.hasNext()) {
			ret += it.next() + "\n";
		}
		return "Files in cache : \n" + ret;
	}

	private LogReader contains(Path path) {
		Iterator<LogReader> iter = files.iterator();

		while (iter.hasNext()) {
			LogReader rec;
			if ((rec = iter.next()).sameFile(path)) {
				return rec;
			}
		}

		return null;
	}

	/**
	 * A reader that fails to open throws before it is queued, so the cache never holds it.
	 */
	public String readFile(Path path, long start, long end) throws IOException {
		LogReader rec;
		rec = contains(path);
		if (rec == null) {
			rec = new LogReader(path);
		}
		addElement(rec);
		return rec.readLines(start, end);
	}
}
