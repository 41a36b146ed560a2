/*
 * Runs tasks from the utils package through job files and checks the job parameters they leave
 * behind. runJob returns the map it was given, so results are read from that map. Later tasks read
 * earlier results through ${name} references.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import static com.jalvilia.rapiddeploy.orchestration.tasks.JobTestSupport.runJob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UtilityTasksTest {

	private static final String TASKS = "com.jalvilia.rapiddeploy.orchestration.tasks.utils.";

	@Test
	void whitespaceModesStoreTheirResultsForLaterTasks() throws Throwable {
		String[] modes = { "ALL", "LEADING_AND_TRAILING", "LEADING", "TRAILING", "ONE_NEWLINE", "TRAILING_WHITESPACE_AND_NEWLINE" };
		// Each mode takes four lines as task i, and the last four lines are a fifth task that
		// reads back one result.
		String[] lines = new String[modes.length * 4 + 4];
		for (int i = 0; i < modes.length; i++) {
			lines[i * 4] = "task." + i + ".class=" + TASKS + "StringRemoveWhitespaceTask";
			lines[i * 4 + 1] = "task." + i + ".param.inputString=\\u0020a b \\n";
			lines[i * 4 + 2] = "task." + i + ".param.removeMode=" + modes[i];
			lines[i * 4 + 3] = "task." + i + ".param.outputParameter=" + modes[i];
		}
		lines[modes.length * 4] = "task.9.class=" + TASKS + "StringRemoveWhitespaceTask";
		// ${LEADING_AND_TRAILING} resolves to "a b" from task 1, so the input is "[a b]" and ALL
		// reduces it to "[ab]".
		lines[modes.length * 4 + 1] = "task.9.param.inputString=[${LEADING_AND_TRAILING}]";
		lines[modes.length * 4 + 2] = "task.9.param.removeMode=ALL";
		lines[modes.length * 4 + 3] = "task.9.param.outputParameter=later";

		Map<String, Object> params = runJob(new HashMap<String, Object>(), lines);

		// Parallel to modes. For " a b \n", ALL gives "ab", LEADING_AND_TRAILING gives "a b", and
		// LEADING gives "a b \n".
		String[] expected = { "ab", "a b", "a b \n", " a b", " a b ", " a b" };
		for (int i = 0; i < modes.length; i++) {
			assertEquals(expected[i], params.get(modes[i]), modes[i]);
		}
		assertEquals("[ab]", params.get("later"));
	}

	@Test
	void jsonBecomesXmlAndBack() throws Throwable {
		String json = "{\"a\":1,\"b\":{\"c\":\"x\"}}";
		Map<String, Object> params = runJob(new HashMap<String, Object>(),
				"task.1.class=" + TASKS + "JsonXmlConverterTask",
				"task.1.param.input=" + json,
				"task.1.param.mode=JsonToXml",
				"task.1.param.outputParameter=xml",
				"task.2.class=" + TASKS + "JsonXmlConverterTask",
				"task.2.param.input=${xml}",
				"task.2.param.mode=XmlToJson",
				"task.2.param.outputParameter=json");

		assertEquals("<a>1</a><b><c>x</c></b>", params.get("xml"));
		// similar() compares the parsed objects rather than the strings, so key order and
		// formatting in the output do not affect the check.
		assertTrue(new JSONObject(json).similar(new JSONObject((String) params.get("json"))), (String) params.get("json"));
	}

	@Test
	void blankJsonInputFails() {
		Throwable failure = assertThrows(Throwable.class, () -> runJob(new HashMap<String, Object>(),
				"task.1.class=" + TASKS + "JsonXmlConverterTask",
				"task.1.param.input=",
				"task.1.param.mode=JsonToXml",
				"task.1.param.outputParameter=xml"));
		assertEquals("The input may not be empty.", failure.getMessage());
	}

	/**
	 * Each pass copies next into again and then sets next to false, so the loop ends after the
	 * second pass, and only if the subtasks' ${next} is replaced afresh each pass.
	 */
	@Test
	void loopEndsWhenASubtaskTurnsTheConditionFalse() throws Throwable {
		Map<String, Object> params = runJob(new HashMap<String, Object>(),
				"job.again=true",
				"job.next=true",
				"task.1.class=" + TASKS + "WhileTask",
				"task.1.param.conditionParameter=${again}",
				"task.1.param.sleepBetweenLoop=0",
				"task.1.param.numberOfLoopsParam=loops",
				"task.1.true.1.class=" + TASKS + "StringRemoveWhitespaceTask",
				"task.1.true.1.param.inputString=${next}",
				"task.1.true.1.param.removeMode=ALL",
				"task.1.true.1.param.outputParameter=again",
				"task.1.true.2.class=" + TASKS + "StringRemoveWhitespaceTask",
				"task.1.true.2.param.inputString=false",
				"task.1.true.2.param.removeMode=ALL",
				"task.1.true.2.param.outputParameter=next");

		// The count is stored as a string, and 2 matches the two passes: after pass two, again is
		// "false" and the condition stops the loop.
		assertEquals("2", params.get("loops"));
		assertEquals("false", params.get("again"));
	}

	@Test
	void endlessLoopFailsAtTheLimit() {
		// The map is kept outside the lambda, because runJob throws and its return value is lost.
		// This lets the parameters be checked after the failure.
		Map<String, Object> params = new HashMap<String, Object>();
		// passes starts empty and each pass appends one x, so with maxLoopNumber 2 the expected
		// "xx" shows that exactly two passes ran before the limit failed the task.
		Throwable failure = assertThrows(Throwable.class, () -> runJob(params,
				"job.again=true",
				"job.passes=",
				"task.1.class=" + TASKS + "WhileTask",
				"task.1.param.conditionParameter=${again}",
				"task.1.param.sleepBetweenLoop=0",
				"task.1.param.maxLoopNumber=2",
				"task.1.true.1.class=" + TASKS + "StringRemoveWhitespaceTask",
				"task.1.true.1.param.inputString=${passes}x",
				"task.1.true.1.param.removeMode=ALL",
				"task.1.true.1.param.outputParameter=passes"));

		assertEquals("The maximum number of loops has been exceeded..", failure.getMessage());
		assertEquals("xx", params.get("passes"));
	}
}
