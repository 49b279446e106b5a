package com.syviren.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class AmiUtil {

	/**
	 * "CHANNEL:5;NETID:12" with ";" and ":" gives {CHANNEL=5, NETID=12}; entries without the
	 * key separator are left out.
	 */
	public static Map<String, String> strToMap(String s, String entrySep, String kvSep) {
		Map<String, String> map = new HashMap<String, String>();
		for (String entry : s.split(Pattern.quote(entrySep))) {
			String[] kv = entry.split(Pattern.quote(kvSep), 2);
			if (kv.length == 2) {
				map.put(kv[0].trim(), kv[1].trim());
			}
		}
		return map;
	}

	/**
	 * True when the whole field matches one of the regular expressions.
	 */
	public static boolean contains(String[] regexes, String field) {
		for (String regex : regexes) {
			if (field.matches(regex)) {
				return true;
			}
		}
		return false;
	}
}
