package com.ibm.metatracker.console;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Holds at most the newest 100 lines, oldest first.
 */
public class Logger {
	private Queue<LogString> lines;
	private final int MAX_NUM_LINES_TO_LOG = 100;
	private Long logLineCounter; // initially 0
	
	public Logger(){
		lines = new LinkedList<LogString>();
		logLineCounter = 0L;
	}
	
	public void log(LogString s){
		// if max number of lines has been reached, evict one
		if(lines.size() == MAX_NUM_LINES_TO_LOG){
			lines.poll();
		}
		lines.add(s);
		logLineCounter++;
	}
	
	/**
	 * return data since the last last read line
	 * 
	 * @param lastreadline lastreadline of the client
	 * @return a string containing the data since lastreadline line
	 * 			 up to the last line
	 */
	public String getLog(long lastreadline){
		// With logLineCounter 250 and lastreadline 200: ignore = 100 - 50 = 50.
		long ignore = lines.size() - (logLineCounter - lastreadline); // possibly negative
		return getLogScince(ignore);
	}

	/**
	 * return log data after ignoring 'ignore' lines
	 * 
	 * @param ignore number of lines to skip
	 * @return a string corresponding to remaining lines (starting at [ignore+1]) to end
	 */
	public String getLogScince(long ignore){

		StringBuilder sb = new StringBuilder();
		
		Queue<LogString> tempHolder = new LinkedList<LogString>();
		
		// keep track of index, skip over lines we don't need
		int i = 0;
		// Skipped lines are kept in tempHolder, and the queue is replaced at the end, so reading
		// leaves the buffer unchanged. A zero or negative ignore skips nothing; an ignore at least
		// the buffer size returns "".
		while(i<ignore){
			LogString worker = lines.poll();
			if(null != worker){
				tempHolder.add(worker);
			}
			i++;
		}
		
		while(lines.size()>0){
			LogString worker = lines.poll();
			tempHolder.add(worker);
			sb.append(worker.getContent());
		}
		
		lines = tempHolder;
		
		return sb.toString();
		
	}
	
}
