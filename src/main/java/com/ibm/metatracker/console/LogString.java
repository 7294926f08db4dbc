/*
 * Pairs a log line's text with the stream it came from, and orders pairs by text first and then by
 * stream, so equal text and stream compare as zero.
 */
package com.ibm.metatracker.console;

public class LogString implements Comparable<LogString>{
	private String content;
	private StdType type;

	public LogString(String content, StdType type){
		this.content = content;
		this.type = type;	
	}
	
	public String getContent(){
		return content;
	}
	
	public StdType getType(){
		return type;
	}

	@Override
	public int compareTo(LogString o) {
		if(o.getContent().equals(this.content) && o.getType().equals(this.type)){
			return 0;
		}
		else{
			// When the texts differ, text order decides; otherwise the declaration order of
			// StdType breaks the tie, so ERR sorts before OUT.
			return this.content.equals(o.getContent()) ? this.type.compareTo(o.getType()) : this.content.compareTo(o.getContent());
		}
	}
	
	
}
