/*
 * Serves line ranges of a local log file and keeps it open between calls, so a later request can
 * continue from the current line. movetToLine walks forward, rewinds to the last mark, or reopens
 * the file when the target lies before that mark. LogLRU closes these readers when it evicts them.
 */
package com.ibm.metatracker.logs;

import com.ibm.metatracker.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;

import org.apache.hadoop.fs.Path;

public class LogReader implements Comparable<LogReader> {

	private Path path;
	private FileReader filereader;
	private LineNumberReader linenumreader;
	private RandomAccessFile rafile;
	/**
	 * Lines are rejoined with the platform separator, not the file's own line endings.
	 */
	private final String NEW_LINE = System.getProperty("line.separator");
	private File file;

	public LogReader(Path path) throws IOException {
		this.path = path;
		setResources();
		if (linenumreader == null)
			throw new FileNotFoundException(path.toString());
	}

	private void releaseResources() {
		try {
			if (rafile != null)
				rafile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		rafile = null;
		filereader = null;
		linenumreader = null;
	}

	/** Closes the file; the reader is not used afterwards. */
	public void close() {
		releaseResources();
	}

	/**
	 * Open errors are printed and swallowed, which leaves the readers null (the constructor then
	 * throws). The initial mark spans the file length, so reset() can return to the start.
	 */
	private void setResources() {
		releaseResources();
		try {
			file = FileUtils.pathToFile(path);
			rafile = new RandomAccessFile(file, "r");
			// The FileReader shares the RandomAccessFile's descriptor, so releasing rafile
			// releases the file.
			filereader = new FileReader(rafile.getFD());
			linenumreader = new LineNumberReader(filereader);
			linenumreader.mark((int) (file.length()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void movetToLine(long lineN) {
		if ((lineN - 1) < linenumreader.getLineNumber()) {
			try {
				linenumreader.reset();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if ((lineN - 1) < linenumreader.getLineNumber())
			setResources();
		while (linenumreader.getLineNumber() < lineN - 1) {
			try {
				// end of file reached before the requested line: leave without setting a new mark
				if (linenumreader.readLine() == null)
					return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			linenumreader.mark((int) (file.length()) - (int) lineN + 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * start and end only set the count of lines read from the current position, end - start + 1;
	 * reading stops early at end of file.
	 */
	private String getLines(long start, long end) {
		StringBuilder sb = new StringBuilder();
		for (long i = start; i <= end; i++) {
			try {
				String line;
				if ((line = linenumreader.readLine()) == null)
					break;
				sb.append(line);
				sb.append(NEW_LINE);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return sb.toString();
	}

	/**
	 * Reversed bounds are swapped, and start 0 or start equal to end returns the whole file, using
	 * its byte length as a line count that no file exceeds. A negative start with end 0 returns
	 * the rest of the file; a start past the last line returns null.
	 */
	public String readLines(long start, long end) throws IOException {
		if (file.length() == 0)
			return "";
		if ((start >= 0) && (end >= 0)) {
			if (end < start)
				return readLines(end, start);
			else if ((start == end) || (start == 0)) {
				movetToLine(1);
				return getLines(1, file.length());
			} else {
				movetToLine(start);
				if (linenumreader.getLineNumber() == start - 1) {

					return getLines(start, end);
				}

			}
		} else if ((start < 0) && (end == 0)) {
			return getLines(linenumreader.getLineNumber() + 1, file.length());
		}
		return null;
	}

	public Path getPath() {
		return path;
	}

	/**
	 * Orders readers by path, and for the same path by the number of lines read.
	 */
	@Override
	public int compareTo(LogReader o) {
		if ((this.path.equals(o.getPath())) && (this.getLinenumber() == o.getLinenumber()))
			return 0;
		return this.path.equals(o.getPath()) ? Integer.compare(this.getLinenumber(), o.getLinenumber()) : this.path.compareTo(o.getPath());
	}

	public int getLinenumber() {
		return linenumreader.getLineNumber();
	}

	public boolean sameFile(Path path) {
		return this.path.equals(path);
	}

	public String toString() {
		return String.format("FilePath : %s, LineNumber : %d", path, this.getLinenumber());
	}

}
