package com.jalvilia.rapiddeploy.domain.xml.dictionary;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The tokens of a project and their values for each deployment target, read from a file such as
 * <dataDictionary><entry key="@@DB_HOST@@" masked="false" password="false"><value
 * target="srv1.DEV.shop">db-dev</value></entry></dataDictionary>.
 */
public class DataDictionary {

	private final List<DictionaryEntry> entries = new ArrayList<DictionaryEntry>();

	public static DataDictionary load(String path) throws Exception {
		NodeList entryElements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
		        .getElementsByTagName("entry");
		DataDictionary dictionary = new DataDictionary();
		for (int i = 0; i < entryElements.getLength(); i++) {
			dictionary.entries.add(new DictionaryEntry((Element) entryElements.item(i)));
		}
		return dictionary;
	}

	public List<DictionaryEntry> getEntries() {
		return entries;
	}

	/**
	 * @return whether some entry has a value for the target
	 */
	public boolean hasTarget(String target) {
		return !getProperties(target).isEmpty();
	}

	/**
	 * @return each key with its value for the target
	 */
	public List<Map.Entry<String, String>> getProperties(String target) {
		List<Map.Entry<String, String>> properties = new ArrayList<Map.Entry<String, String>>();
		for (DictionaryEntry entry : entries) {
			String value = entry.getPopulatedValue(target);
			if (value != null) {
				properties.add(new AbstractMap.SimpleEntry<String, String>(entry.getKey(), value));
			}
		}
		return properties;
	}
}
