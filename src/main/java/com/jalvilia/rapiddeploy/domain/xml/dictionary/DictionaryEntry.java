package com.jalvilia.rapiddeploy.domain.xml.dictionary;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A token of the data dictionary, the literal text searched for in files and paths, with its value
 * for each target.
 */
public class DictionaryEntry {

	private final String key;
	private final boolean masked;
	private final boolean password;
	private final Map<String, String> values = new HashMap<String, String>();

	DictionaryEntry(Element element) {
		key = element.getAttribute("key");
		masked = Boolean.parseBoolean(element.getAttribute("masked"));
		password = Boolean.parseBoolean(element.getAttribute("password"));
		NodeList valueElements = element.getElementsByTagName("value");
		for (int i = 0; i < valueElements.getLength(); i++) {
			Element value = (Element) valueElements.item(i);
			values.put(value.getAttribute("target"), value.getTextContent());
		}
	}

	public String getKey() {
		return key;
	}

	/**
	 * @return the value for the target, or null when it has none
	 */
	public String getPopulatedValue(String target) {
		return values.get(target);
	}

	public boolean isMasked() {
		return masked;
	}

	public boolean isPassword() {
		return password;
	}

	/**
	 * @return the value as it may be logged: ******** for a masked or password entry
	 */
	public static String toSafeLog(DictionaryEntry entry, String value) {
		return entry.isMasked() || entry.isPassword() ? "********" : value;
	}
}
