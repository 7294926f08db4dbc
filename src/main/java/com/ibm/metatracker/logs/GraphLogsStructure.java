/*
 * Builds an in-memory tree that mirrors a log directory: the constructor turns the path into a
 * local File and recurses into each child, one node per entry. The tree can be serialized with
 * toJSON or searched with getFirstLogPathAvailable.
 */
package com.ibm.metatracker.logs;

import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.FileUtils;
import com.ibm.metatracker.util.JSONUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.fs.Path;

public class GraphLogsStructure {
	private Path path;
	private File root;
	private ArrayList<GraphLogsStructure> dirs;
	private boolean isDir;

	public GraphLogsStructure(Path path) throws Exception {
		this.path = path;
		if (FSUtils.exists(path)) {
			root = FileUtils.pathToFile(path);
		} else {
			throw new Exception();
		}
		buildLogsStructure(); // from the parent (root) all the way down to leaves

	}

	private void buildLogsStructure() throws Exception {
		if (root.isDirectory()) {
			isDir = true;
			String[] children = root.list();
			dirs = new ArrayList<GraphLogsStructure>();
			for (String s : children) {
				// Hadoop writes .crc checksum files next to data files, and these are left out of
				// the tree.
				if (!s.endsWith(".crc"))
					dirs.add(new GraphLogsStructure(new Path(path, s)));

			}
		} else {
			isDir = false;
			return;
		}

	}

	public boolean isDirectory() {
		return isDir;
	}

	public JsonValue toJSON() {
		HashMap<String, JsonValue> record = new HashMap<String, JsonValue>();
		record.put("label", new JsonString(root.getName()));
		record.put("path", new JsonString(path.toString()));
		// isDir is stored as the string "true" or "false", not as a JSON boolean; only directories
		// get a children array, which may be empty.
		record.put("isDir", new JsonString(Boolean.toString(isDir)));

		if (isDir) {
			List<JsonValue> children = new ArrayList<JsonValue>();
			for (GraphLogsStructure g : dirs) {
				children.add(g.toJSON());
			}
			record.put("children", JSONUtils.JsonValuelistToArray(children));
		}

		return JSONUtils.mapToRecord(record);
	}

	public ArrayList<GraphLogsStructure> getDirs() {
		return dirs;
	}
	
	/**
	 * Searches depth-first in listing order, which File.list does not guarantee. For example, root
	 * with an empty dir a and a file b/x.log yields b/x.log; a subtree with no files yields null.
	 */
	public Path getFirstLogPathAvailable(){
		if(!isDir)
			return path;
		else{
			for(int i =0; i< dirs.size(); i++){
				Path p =dirs.get(i).getFirstLogPathAvailable();
				if(null!=p)
					return p;
			}
		}
		return null;
	}
}
