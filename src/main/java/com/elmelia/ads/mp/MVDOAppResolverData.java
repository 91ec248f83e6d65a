/*
 * Parses a property-list XML stream into one shared static map of strings, integers, lists and
 * nested maps, and answers lookups against it. parse builds a fresh map and merges it into
 * mPlistHashMap through createPropertyList, but only when the closing plist tag is reached; an
 * incomplete document clears the shared map. Getters accept plain keys or dot-separated paths that
 * descend through nested maps. The getters and setters are synchronized on the class, while parse
 * and getConfigurationObject are not.
 */
package com.elmelia.ads.mp;

import android.annotation.SuppressLint;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MVDOAppResolverData {

	/**
	 * Null until the first complete parse or set; later parses merge into it.
	 */
	static HashMap<String, Object> mPlistHashMap = null;

	/**
	 * Create plist hashmap
	 * 
	 * @param xmlStream
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static void initialize(InputStream xmlStream) throws XmlPullParserException, IOException {
		// A null stream leaves the current data untouched.
		if (xmlStream != null) {
			parse(xmlStream);
		}
	}

	/**
	 * get configuration for inputkey
	 * 
	 * @param key
	 * @return value
	 */
	synchronized static String getConfiguration(String key) {
		// The cast throws ClassCastException when the key holds a non-string, such as an Integer
		// or list.
		return (String) getConfigurationObject(key);
	}

	/**
	 * get hash configuration for inputkey
	 * 
	 * @param key
	 * @return value
	 */
	@SuppressWarnings("unchecked")
	synchronized static HashMap<String, Object> getHashConfiguration(String key) {
		Object object = getConfigurationObject(key);
		// Values that are not maps come back as null.
		if (!(object instanceof HashMap<?, ?>))
			object = null;
		return (HashMap<String, Object>) object;
	}

	/**
	 * get string array configuration for inputkey
	 * 
	 * @param key
	 * @return value
	 */
	synchronized static String[] getArrayConfiguration(String key) {
		Object value = getConfigurationObject(key);
		// Expects a list; a non-string item makes toArray throw ArrayStoreException.
		return value == null ? null : ((ArrayList<?>) value).toArray(new String[0]);
	}

	/**
	 * get configuration for inputkey
	 * 
	 * @param key
	 * @return value
	 */
	synchronized static String getConfigurationWithDefault(String key, String defaultValue) {
		String value = getConfiguration(key);

		if (value != null)
			return value;

		return defaultValue;
	}

	/**
	 * get Integer for inputkey
	 * 
	 * @param key
	 * @return value
	 */
	synchronized static Integer getConfigurationInteger(String key) {
		Integer value = null;
		try {
			// A non-Integer value makes the cast fail, so the exception is printed and null
			// returned.
			value = (Integer) getConfigurationObject(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * get integer configuration for inputkey
	 * 
	 * @param key
	 * @return value
	 */
	synchronized static Integer getConfigurationIntegerWithDefault(String key, Integer defaultValue) {
		Integer value = getConfigurationInteger(key);

		if (value != null)
			return value;

		return defaultValue;
	}

	/**
	 * Parse plist xml
	 * 
	 * @param in
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	@SuppressLint("UseValueOf")
	static void parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		int event = parser.getEventType();

		boolean done = false;
		boolean array = false;
		// Depth of the open array tag; scalars exactly one level deeper become list items, and all
		// others go into the current dict.
		int arrayDepth = 0;
		String key = null;
		Stack<HashMap<String, Object>> stack = new Stack<HashMap<String, Object>>();
		HashMap<String, Object> dict = null;
		ArrayList<Object> arrayList = null;
		HashMap<String, Object> tempPlistHashMap = new HashMap<String, Object>();

		while (event != XmlPullParser.END_DOCUMENT) {
			if (done)
				break;

			switch (event) {
			case XmlPullParser.START_TAG:
				String tag = parser.getName();
				if (tag.equalsIgnoreCase("dict")) {
					// A dict with no preceding key is the root, so the temp map is reset and
					// becomes the current dict.
					if (key == null) {
						tempPlistHashMap.clear();
						dict = tempPlistHashMap;
					} else {
						// A dict inside an array is appended to the list; otherwise it is stored
						// under the last key. In both cases the parent is pushed so the matching
						// end tag can restore it.
						if (array) {
							HashMap<String, Object> newDict = new HashMap<String, Object>();
							arrayList.add(newDict);
							stack.push(dict);
							dict = newDict;
						} else {
							HashMap<String, Object> newDict = new HashMap<String, Object>();
							dict.put(key, newDict);
							stack.push(dict);
							dict = newDict;
						}
					}
				} else if (tag.equalsIgnoreCase("key")) {
					key = parser.nextText();
					if (key.equalsIgnoreCase("error")) {
						done = false;
					}
				} else if (tag.equalsIgnoreCase("integer")) {
					if (array && parser.getDepth() == arrayDepth + 1) {
						// new Integer throws NumberFormatException on non-numeric text, and that
						// exception escapes parse.
						arrayList.add(new Integer(parser.nextText()));
					} else {
						dict.put(key, new Integer(parser.nextText()));
					}
				} else if (tag.equalsIgnoreCase("string")) {
					if (array && parser.getDepth() == arrayDepth + 1) {
						arrayList.add(parser.nextText());
					} else {
						dict.put(key, parser.nextText());
					}
				} else if (tag.equalsIgnoreCase("array")) {
					// The list is stored under the current key at once and filled as its items are
					// read.
					array = true;
					arrayList = new ArrayList<Object>();
					dict.put(key, arrayList);
					arrayDepth = parser.getDepth();
				}
				break;
			case XmlPullParser.END_TAG:
				String endTag = parser.getName();
				if (endTag.equalsIgnoreCase("dict")) {
					if (!stack.empty())
						dict = stack.pop();

				} else if (endTag.equalsIgnoreCase("array")) {
					array = false;
					arrayList = null;
				} else if (endTag.equalsIgnoreCase("plist")) {
					// Only the closing plist tag marks the document as complete.
					done = true;
				}
				break;
			default:
				break;
			}
			event = parser.next();
		}
		// A complete document is merged into the shared map; otherwise the shared map is set to
		// null, not just left as it was.
		if (done)
			createPropertyList(tempPlistHashMap);
		else {
			tempPlistHashMap.clear();
			mPlistHashMap = null;
		}

	}

	/**
	 * Create plist dictionary
	 * 
	 * @param inDict
	 */
	synchronized static void createPropertyList(HashMap<String, Object> inDict) {
		// putAll overwrites keys present in both maps and leaves other earlier keys in place.
		if (mPlistHashMap != null)
			mPlistHashMap.putAll(inDict);
		else
			mPlistHashMap = new HashMap<String, Object>(inDict);
	}

	/**
	 * get configuration object
	 * 
	 * @param key
	 * @return value
	 */
	static Object getConfigurationObject(String key) {
		Object _object = null;
		// Dot paths descend through nested maps. Example: "ads.timeout" with ads -> {timeout: 30}
		// returns 30. A segment whose value is not a map, or is null, returns early, and if every
		// segment is a map the last map is returned. Keys without a dot are looked up directly.
		String[] _nodes = key.split("\\.");
		if (_nodes.length > 1 && mPlistHashMap != null) {
			HashMap<String, Object> _dict = mPlistHashMap;
			for (int _i = 0; _i < _nodes.length; _i++) {
				Object _value = _dict.get(_nodes[_i]);
				if (_value instanceof HashMap<?, ?>) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> _newDict = (HashMap<String, Object>) _value;
					_dict = _newDict;
				} else {
					return _value;
				}
			}
			return _dict;
		}

		if (mPlistHashMap != null)
			_object = mPlistHashMap.get(key);
		return _object;
	}

	/**
	 * set property value for key
	 * 
	 * @param key
	 * @param value
	 */
	synchronized static void setPropertyValueForKey(String key, String value) {
		// Creates the map on first use, so values can be set before any parse; a later complete
		// parse merges over them.
		if (mPlistHashMap == null)
			mPlistHashMap = new HashMap<String, Object>();
		mPlistHashMap.put(key, value);
	}

	synchronized static void setPropertyValueForKey(String key, Object value) {
		if (mPlistHashMap == null)
			mPlistHashMap = new HashMap<String, Object>();
		mPlistHashMap.put(key, value);
	}
}
