/*
 * A plain stand-in for the deployment server, which commands agents on other machines and is not
 * rebuilt here. It answers the requests of RapidDeployConnector on 127.0.0.1 only, with the JDK
 * alone: java stubs/DeploymentServer.java <port> <authToken> <target>...
 * A job to one of the given targets completes, a job to any other target fails. A job's log notes
 * when the last job of the same project and package failed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeploymentServer {

	private static final String FAILED_BEFORE = "Job Package has failed last execution time";

	private static final List<Map<String, String>> jobs = new ArrayList<Map<String, String>>();
	private static String authToken;
	private static List<String> targets;

	public static void main(String[] args) throws IOException {
		authToken = args[1];
		targets = Arrays.asList(args).subList(2, args.length);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/ws/", DeploymentServer::answer);
		server.start();
		System.out.println("Deployment server stand-in listening on http://127.0.0.1:" + args[0]);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!authToken.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "Wrong or missing authentication token");
		} else if (path.equals("/ws/job") && exchange.getRequestMethod().equals("POST")) {
			send(exchange, 200, "jobId=" + request(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		} else {
			Map<String, String> job = job(path.substring(path.lastIndexOf('/') + 1));
			if (job == null) {
				send(exchange, 404, "No such job: " + path);
			} else if (path.startsWith("/ws/job/")) {
				String status = job.containsKey("asked") ? job.get("outcome") : "EXECUTING";
				job.put("asked", "true");
				send(exchange, 200, "status=" + status);
			} else if (path.startsWith("/ws/streamer/job/log/")) {
				StringBuilder log = new StringBuilder();
				for (Map.Entry<String, String> field : job.entrySet()) {
					if (!field.getKey().equals("asked")) {
						log.append(field.getKey()).append('=').append(field.getValue()).append('\n');
					}
				}
				send(exchange, 200, log.toString());
			} else {
				send(exchange, 404, "Unknown request: " + path);
			}
		}
	}

	/**
	 * Remembers a job from its form fields and returns its id.
	 */
	private static int request(String form) {
		Map<String, String> job = new LinkedHashMap<String, String>();
		for (String field : form.split("&")) {
			String[] nameAndValue = field.split("=", 2);
			job.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
					URLDecoder.decode(nameAndValue.length > 1 ? nameAndValue[1] : "", StandardCharsets.UTF_8));
		}
		for (int i = jobs.size() - 1; i >= 0; i--) {
			Map<String, String> previous = jobs.get(i);
			if (previous.get("project").equals(job.get("project")) && previous.get("package").equals(job.get("package"))) {
				if (previous.get("outcome").equals("FAILED")) {
					job.put("note", FAILED_BEFORE);
				}
				break;
			}
		}
		job.put("outcome", targets.contains(job.get("target")) ? "COMPLETED" : "FAILED");
		jobs.add(job);
		return jobs.size();
	}

	private static Map<String, String> job(String id) {
		int number = id.matches("\\d{1,9}") ? Integer.parseInt(id) : 0;
		return number >= 1 && number <= jobs.size() ? jobs.get(number - 1) : null;
	}

	private static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
