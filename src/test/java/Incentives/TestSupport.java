/*
 * Lets tests drive servlets in-process and set up or check stored state directly. Requests are
 * mocks built from alternating name/value pairs, and the text the servlet writes is captured and
 * usually parsed as JSON. Fixtures get random names, so runs that share one store don't collide.
 * Push notifications are checked by polling the log of the stub gateway rather than through any
 * return value.
 */
package Incentives;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import Incentive.UserTable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/** Helpers for the tests, which run against the HBase and the stand-ins that services.sh starts. */
class TestSupport {
	/** What the geocoder stand-in answers for a task stored at 39.96, 116.35 (shifted by Task). */
	static final String ADDRESS = "北纬39.9670度东经116.3630度附近";

	/** Calls servlet.service(GET or POST) with name/value pairs; returns the text it wrote. */
	static String call(HttpServlet servlet, String method, String... params) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		// Pairs are taken two at a time, so an odd count throws ArrayIndexOutOfBoundsException,
		// and a repeated name keeps its last value.
		for (int i = 0; i < params.length; i += 2) {
			values.put(params[i], params[i + 1]);
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		// HttpServlet.service picks doGet or doPost from getMethod, so this stub decides which
		// handler runs.
		when(request.getMethod()).thenReturn(method);
		// Names not passed give null, as getParameter does for an absent parameter.
		when(request.getParameter(anyString())).thenAnswer(call -> values.get(call.getArgument(0)));
		HttpServletResponse response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(body, true));
		servlet.service(request, response);
		return body.toString();
	}

	static JSONObject get(HttpServlet servlet, String... params) throws Exception {
		return JSONObject.fromObject(call(servlet, "GET", params));
	}

	/** Stores a new user with a device token of its own and no earnings. */
	static String newUser() {
		String userName = "user-" + UUID.randomUUID();
		// The token is 32 hex digits from a UUID followed by 32 zeros, 64 characters in all; only
		// the UUID half makes it unique.
		new UserTable().set(userName, "pw", 0, UUID.randomUUID().toString().replace("-", "") + "00000000000000000000000000000000");
		return userName;
	}

	/** Stores a task of the incentive type at the phase, with no description; times are minutes from now. */
	static Task storedTask(int incentiveType, int phase, int beginMinutes, int endMinutes, double budget, int dataNumber) {
		long now = System.currentTimeMillis();
		Task task = new Task();
		task.setIncentive_type(incentiveType);
		task.setTask_type(1);
		task.setTask_phase(phase);
		task.setBudget(budget);
		task.setData_number(dataNumber);
		// ADDRESS reads 39.9670 and 116.3630, which are 0.007 and 0.013 above these values.
		task.setLat(39.96);
		task.setLon(116.35);
		task.setTask_description("");
		// Multiplying by 60000L keeps the arithmetic in long. For example, beginMinutes -1 puts
		// the begin a minute in the past, so the task has already started.
		task.setBegin_time(now + beginMinutes * 60000L);
		task.setEnd_time(now + endMinutes * 60000L);
		task.setBidding_deadling(task.getBegin_time());
		new TaskTable().createTask(task, null);
		return task;
	}

	static Task reload(Task task) {
		return new TaskTable().getTaskInfo(task.getTask_ID().getBytes());
	}

	static int phaseOf(UserTable users, String userName, String taskID) {
		for (Transaction transaction : users.getAllTransactions(userName)) {
			// Only a zero-bonus transaction counts, and the first one for the task gives the
			// phase; -1 means none was found.
			if (transaction.getTaskID().equals(taskID) && transaction.getBonus() == 0) {
				return transaction.getTransactionPhase();
			}
		}
		return -1;
	}

	/** Waits up to 15 s for a line of the gateway stand-in's log that holds every one of the texts. */
	static boolean gatewayPrinted(String... texts) throws Exception {
		// 150 passes 100 ms apart make the 15 s. Each pass rereads the whole log, so a line
		// printed before the call also matches.
		for (int i = 0; i < 150; i++) {
			for (String line : Files.readAllLines(Paths.get("logs/apns-gateway.log"))) {
				if (Arrays.stream(texts).allMatch(line::contains)) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}
}
