/*
 * Trims or deletes whitespace in inputString in one of six ways chosen by removeMode, using
 * commons-lang StringUtils. The result is stored as a job parameter named by outputParameter.
 * Nothing happens unless the required parameters are present, and nothing is stored when
 * outputParameter is blank.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Removes whitespace from the input string according to the given mode and
 * stores the result as a job parameter.
 */
public class StringRemoveWhitespaceTask extends AbstractDeploymentTask {

	public StringRemoveWhitespaceTask() {
		getRequiredTaskParams().add("inputString");
		getRequiredTaskParams().add("outputParameter");
	}

	@Override
	public void runTask(final Map<String, Object> jobParameters) throws Throwable {

		if (hasRequiredTaskParams()) {
			String inputString = getTaskParameterAsString("inputString");
			String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
			String removalTypeAsString = getTaskParameterAsString("removeMode");

			// convert given mode to defined type
			removalType type = removalType.valueOf(removalTypeAsString);
			String resultString = "";

			// With input ' a b ' plus a trailing newline, ALL gives 'ab', LEADING_AND_TRAILING
			// gives 'a b', LEADING gives 'a b ' plus the newline, TRAILING gives ' a b', and
			// ONE_NEWLINE drops only the newline.
			switch (type) {
			case ALL:
				resultString = StringUtils.deleteWhitespace(inputString);
				break;
			case LEADING_AND_TRAILING:
				resultString = StringUtils.strip(inputString);
				break;
			case LEADING:
				resultString = StringUtils.stripStart(inputString, null);
				break;
			case TRAILING:
				resultString = StringUtils.stripEnd(inputString, null);
				break;
			case ONE_NEWLINE:
				resultString = StringUtils.chomp(inputString);
				break;
			case TRAILING_WHITESPACE_AND_NEWLINE:
				// chomp removes one trailing line break, which is \n, \r or \r\n, and stripEnd
				// then removes any whitespace left at the end.
				resultString = StringUtils.chomp(inputString);
				resultString = StringUtils.stripEnd(resultString, null);
				break;
			}

			if (StringUtils.isNotBlank(outputParameter)) {
				getJobParams().put(outputParameter, resultString);
				getLog().info("Given inputString: >" + inputString + "< Removed whitespace to: >" + resultString + "<.");
			}
		}
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList(new String[] { "outputParameter" });
	}

	private enum removalType {
		ALL("ALL"), LEADING_AND_TRAILING("LEADING_AND_TRAILING"), LEADING("LEADING"), TRAILING("TRAILING"), ONE_NEWLINE("ONE_NEWLINE"), TRAILING_WHITESPACE_AND_NEWLINE(
				"TRAILING_WHITESPACE_AND_NEWLINE");

		private final String value;

		private removalType(final String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static List<removalType> getAll() {
			return Arrays.asList(values());
		}

		/**
		 * Uses each constant's name, which here equals its value.
		 */
		public static String[] getAllAsString() {
			String[] stringRetVals = new String[getAll().size()];
			Iterator<removalType> ite = getAll().iterator();
			int i = 0;

			while (ite.hasNext()) {
				stringRetVals[i] = ite.next().toString();
				i++;
			}
			return stringRetVals;
		}
	}
}
