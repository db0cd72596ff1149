/*
 * Reads the whole file once in the constructor into sections kept in file order, each with its
 * key/value pairs; the getters only look values up and fall back to the caller's default. The
 * typed getters parse the stored text: getIntParam goes through getLongParam and casts the result,
 * and getBooleanParam reads anything but "true" in any case as false.
 */
package com.lorsaza.management.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A settings file of "[Section]" headers followed by "key=value" lines. Lines starting with '#'
 * and blank lines are skipped. Every getter takes a default for a missing section or key.
 */
public class CompleteConfFile {

	private final Map<String, Section> sections = new LinkedHashMap<String, Section>();

	public CompleteConfFile(String fileName) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			Section current = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					// A repeated section name replaces the earlier section, whose keys are lost;
					// the map keeps the first position.
					current = new Section(line.substring(1, line.length() - 1).trim());
					sections.put(current.getName(), current);
				} else if (current != null && line.indexOf('=') > 0) {
					int separator = line.indexOf('=');
					current.params.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
				}
			}
		} finally {
			// The reader is closed even when reading throws.
			reader.close();
		}
	}

	/**
	 * The sections whose names start with the prefix, in file order.
	 */
	public Section[] getSections(String prefix) {
		List<Section> result = new ArrayList<Section>();
		for (Section section : sections.values()) {
			if (section.getName().startsWith(prefix)) {
				result.add(section);
			}
		}
		return result.toArray(new Section[result.size()]);
	}

	public String getParam(String section, String key, String defaultValue) {
		Section s = sections.get(section);
		return s == null ? defaultValue : s.getParam(key, defaultValue);
	}

	public int getIntParam(String section, String key, int defaultValue) {
		// A non-numeric value throws NumberFormatException; the long is narrowed to int by a plain
		// cast.
		return (int) getLongParam(section, key, defaultValue);
	}

	public long getLongParam(String section, String key, long defaultValue) {
		String value = getParam(section, key, null);
		return value == null ? defaultValue : Long.parseLong(value);
	}

	public boolean getBooleanParam(String section, String key, boolean defaultValue) {
		String value = getParam(section, key, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * One "[name]" block of the file.
	 */
	public static class Section {
		private final String name;
		private final Map<String, String> params = new LinkedHashMap<String, String>();

		public Section(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getParam(String key, String defaultValue) {
			String value = params.get(key);
			return value == null ? defaultValue : value;
		}
	}
}
