/*
 * Sends a task's notification to iOS devices through APNs with the notnoop library. pushTask takes
 * its text from Task.generatePushMessage and hands it to pushMessage2Users or pushMessage2User.
 * Those look up device tokens in UserTable, build an alert payload with a sound, and open an APNs
 * service from a certificate file against the sandbox gateway. They then push and stop the
 * service. main loads a task from task.xml and pushes it to two fixed user names.
 */
package Incentives;

import Incentive.UserTable;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

public class Push {
	private static Logger logger = Logger.getLogger(Push.class);

	public static void main(String[] args) {
		List<String> userNames = new ArrayList<String>();
		userNames.add("user_one");
		userNames.add("user_two");

		try {
			Task aTesTask = Task.importTaskFromXML("task.xml");
			pushTask(aTesTask, userNames);
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	public static boolean pushTask(Task aTask, List<String> userNames) {
		pushMessage2Users(aTask.generatePushMessage(), userNames);
		// Always returns true, because the pushMessage methods report no delivery result.
		return true;
	}

	public static boolean pushTask(Task aTask, String userName) {
		pushMessage2User(aTask.generatePushMessage(), userName);
		return true;
	}

	/** 推送消息到多个用户，包括iphone和ipad */
	public static boolean pushMessage2Users(String message, List<String> userNames) {
		UserTable userTable = new UserTable();
		List<String> tokens = new ArrayList<String>();
		for (String userName : userNames) {
			String token = userTable.getToken(userName);
			// Users without a token are dropped without notice; if none remain, the push is still
			// made with an empty list.
			if (token != null) {
				tokens.add(token);
			}
		}

		String payload = APNS.newPayload().alertBody(message).sound("bingbong.aiff").build();
		logger.info(payload);
		// A new service is built on every call from iosclient.p12, a relative path resolved
		// against the process working directory, and aimed at the sandbox gateway.
		ApnsService service = APNS.newService().withCert("iosclient.p12", "CERT_PASSWORD_PLACEHOLDER").withSandboxDestination().build();
		// 可以一次推送给多个iphone
		service.push(tokens, payload);
		// Stopping the service right after the push means every call pays for opening a fresh
		// connection.
		service.stop();

		return true;
	}

	/** 推送消息到单个用户，包括iphone和ipad */
	public static boolean pushMessage2User(String message, String userName) {
		UserTable userTable = new UserTable();
		String token = userTable.getToken(userName);

		String payload = APNS.newPayload().alertBody(message).sound("bingbong.aiff").build();
		logger.info(payload);
		ApnsService service = APNS.newService().withCert("iosclient.p12", "CERT_PASSWORD_PLACEHOLDER").withSandboxDestination().build();
		// When the user has no token, the service is still built and stopped but nothing is sent.
		if (token != null) {
			service.push(token, payload);
		}
		service.stop();

		return true;
	}

}
