/*
 * Sends deployment requests to the deployment server and reads its plain-text answers. The deploy
 * method builds a form-encoded POST to ws/job, and the two poll methods GET the job details and
 * job log under the job id. All three go through uri, which joins the server address and path, and
 * send, which adds the Authorization header and turns any non-2xx status into a
 * RapidDeployException. extractJobId and extractJobStatus then parse an answer as name=value
 * lines. A single static client, fixed to HTTP/1.1, carries every request.
 */
package com.jalvilia.rapiddeploy.connector;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

/**
 * The requests to the deployment server, over plain HTTP with the authentication token in the
 * Authorization header. Its answers are name=value lines.
 */
public class RapidDeployConnector {

	/**
	 * Built once and shared by every call in this class, so all requests use HTTP/1.1 and the
	 * client's default settings, under which redirects are not followed.
	 */
	private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * Requests a deployment of the package of the project to the target, with one form field per
	 * data dictionary item, and returns the server's answer.
	 */
	public static String invokeRapidDeployDeploymentPollOutput(String authToken, String serverUrl, String projectName,
	        String target, String packageName, boolean flag1, String value1, String value2, String value3,
	        String value4, String value5, boolean flag2, boolean allowFailedPkg, Map<String, String> dataDictionary)
	        throws Exception {
		// Insertion order sets the order of the fields in the body: project, target, package,
		// allowFailedPkg, then the dictionary items. Because putAll comes last, a dictionary key
		// such as "target" replaces the fixed value but keeps the fixed field's position.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("project", projectName);
		fields.put("target", target);
		fields.put("package", packageName);
		fields.put("allowFailedPkg", String.valueOf(allowFailedPkg));
		fields.putAll(dataDictionary);
		StringJoiner form = new StringJoiner("&");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// Each name and value is encoded as UTF-8 form text, so the key "@@DB_HOST@@" is sent
			// as %40%40DB_HOST%40%40 and a space becomes +.
			form.add(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8) + "="
			        + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
		}
		return send(authToken, HttpRequest.newBuilder(uri(serverUrl, "ws/job"))
		        .header("Content-Type", "application/x-www-form-urlencoded")
		        .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
	}

	/**
	 * The builder is given no method, so it sends a GET with no body.
	 */
	public static String pollRapidDeployJobDetails(String authToken, String serverUrl, String jobId) throws Exception {
		return send(authToken, HttpRequest.newBuilder(uri(serverUrl, "ws/job/" + jobId)));
	}

	public static String pollRapidDeployJobLog(String authToken, String serverUrl, String jobId) throws Exception {
		return send(authToken, HttpRequest.newBuilder(uri(serverUrl, "ws/streamer/job/log/" + jobId)));
	}

	public static String extractJobId(String output) throws IOException {
		return extract(output, "jobId");
	}

	public static String extractJobStatus(String output) throws IOException {
		return extract(output, "status");
	}

	/**
	 * Properties parsing accepts name=value or name:value lines, so a name absent from the answer
	 * gives null rather than an exception.
	 */
	private static String extract(String output, String name) throws IOException {
		Properties answer = new Properties();
		answer.load(new StringReader(output));
		return answer.getProperty(name);
	}

	private static URI uri(String serverUrl, String path) {
		return URI.create(StringUtils.removeEnd(serverUrl, "/") + "/" + path);
	}

	private static String send(String authToken, HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = client.send(request.header("Authorization", authToken).build(),
		        HttpResponse.BodyHandlers.ofString());
		// Integer division keeps only 200 to 299; for example, 404 / 100 = 4 throws, and a 302
		// also throws because it is not followed. The exception message includes the body.
		if (response.statusCode() / 100 != 2) {
			throw new RapidDeployException("The deployment server answered " + response.statusCode() + ": " + response.body());
		}
		return response.body();
	}
}
