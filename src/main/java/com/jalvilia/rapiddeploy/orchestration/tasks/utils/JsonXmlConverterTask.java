/*
 * Converts a required input string between JSON and XML with the org.json library and stores the
 * result as a job parameter under the name given in outputParameter, where later tasks of the job
 * can read it. runTask reads input, outputParameter and mode, rejects a blank input, turns mode
 * into the private syncMode enum and picks the conversion with a switch.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.json.XML;

/**
 * YamlTaskdata:
 *
 * <ul>
 * <li>taskName: Json/XML Convert</li>
 * <li>category: Utils</li>
 * <li>taskClass:
 * com.jalvilia.rapiddeploy.orchestration.tasks.utils.JsonXmlConverterTask</li>
 * <li>taskDefinition: Converts XML to Json and reverse and returns the
 * converted string to the master job as a job parameter.</li>
 * <li>parameters:
 * <ul>
 * <li>parameterName: input</li>
 * <li>defaultParameterValue:</li>
 * <li>parameterDescription: The input string which you wish to convert to XML or
 * Json</li>
 * </ul>
 * <ul>
 * <li>parameterName: outputParameter</li>
 * <li>defaultParameterValue:</li>
 * <li>parameterDescription: The name of the output string from the task as a
 * master job parameter.</li>
 * </ul>
 * <ul>
 * <li>parameterName: mode</li>
 * <li>parameterDescription: The conversion mode which will be performed.</li>
 * <li>parameterValues:
 * <ul>
 * <li>JsonToXml</li>
 * <li>XmlToJson</li>
 * </ul>
 * </li>
 * <li>parameterScript: false</li>
 * <li>parameterDictionary: false</li>
 * </ul>
 * </ul>
 */
public class JsonXmlConverterTask extends AbstractDeploymentTask {

	/**
	 * A class-level logger returned by getLog, so messages from this task carry this class name.
	 */
	private static final Log log = LogFactory.getLog(JsonXmlConverterTask.class);

	/** 
	 * {@inheritDoc} 
	 */
	@Override
	protected Log getLog() {
		return log;
	}

	/**
	 * Class JsonXmlConverterTask 
	 */
	public JsonXmlConverterTask() {
		getRequiredTaskParams().add("input");
		getRequiredTaskParams().add("outputParameter");
		getRequiredTaskParams().add("mode");
	}

	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

		if (!hasRequiredTaskParams()) {
		}

		// Getting the task parameters

		final String input = getTaskParameterAsString("input");
		final String outputParameter = getTaskParameterAsString("outputParameter");
		final String modeAsString = getTaskParameterAsString("mode");

		// Validation of given params
		if (StringUtils.isBlank(input)) {
			throw new RapidDeployException("The input may not be empty.");
		}

		// Init types
		syncMode mode = syncMode.valueOf(modeAsString);

		String output = "";

		// Conversion happens here
		switch (mode) {
		case JsonToXml:
			// The input must be a single JSON object; its keys become element names with no
			// enclosing root element added, so {"a":1} gives <a>1</a>.
			JSONObject json = new JSONObject(input);
			output = XML.toString(json);
			break;
		case XmlToJson:
			// XML.toJSONObject turns elements into keys, and toString(4) indents the JSON by four
			// spaces per level.
			JSONObject jsonResult = XML.toJSONObject(input);
			output = jsonResult.toString(4);
			break;
		}
		// Both modes write under the name held in outputParameter, and the full result is also
		// logged between > and < markers.
		this.getJobParams().put(outputParameter, output);
		getLog().info("outputParameter is >" + output + "<");
	}

	/**
	 * All possible modes for the conversion task
	 */
	private enum syncMode {
		JsonToXml("JsonToXml"), XmlToJson("XmlToJson");

		private final String value;

		private syncMode(final String value) {
			this.value = value;
		}

		/**
		 * Method getValue 
		 * @return the value
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Method getAll 
		 * @return all
		 */
		public static List<syncMode> getAll() {
			return Arrays.asList(values());
		}

		/**
		 * Method getAllAsString 
		 * @return all as string
		 */
		public static String[] getAllAsString() {
			// toString of each constant returns its name, which matches its value here, so the
			// array holds the names in declaration order.
			String[] stringRetVals = new String[getAll().size()];
			Iterator<syncMode> ite = getAll().iterator();
			int i = 0;

			while (ite.hasNext()) {
				stringRetVals[i] = ite.next().toString();
				i++;
			}
			return stringRetVals;
		}
	}

	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// outputParameter holds a parameter name rather than a value, so it is listed to be left
		// out of parameter replacement.
		return Arrays.asList(new String[] { "outputParameter" });
	}

}
