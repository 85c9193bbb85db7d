/*
 * Helpers shared by the servlets. One writes a JSON reply holding a code and a msg. The others
 * convert between epoch milliseconds and local date-time text.
 */
package ps.util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class ServletUtility {

	/**
	 * 返回一个JSON对象：code为结果码，msg为消息（本身是JSON的消息按JSON放入）
	 */
	public static void sendResponseMsg(HttpServletResponse response, String code, String msg, Object data, Object extra)
			throws IOException {
		// The charset is set before getWriter is called, so the Chinese messages are encoded as
		// UTF-8.
		response.setContentType("application/json;charset=UTF-8");
		JSONObject json = new JSONObject();
		json.accumulate("code", code);
		json.accumulate("msg", msg);
		response.getWriter().write(json.toString());
	}

	public static String long2Time(long time) {
		// A new SimpleDateFormat is made on each call because instances are not thread-safe. The
		// default time zone is used.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static long time2LongShortFormat2Minute(String time) throws ParseException {
		// Accepts minute precision only, for example "2020-01-01 08:30". Text in any other format
		// throws ParseException.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
	}
}
