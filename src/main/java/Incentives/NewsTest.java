/*
 * Returns a fixed JSON array of five news items at /newstest, and POST is handled the same way as
 * GET. Only the page field varies: it repeats the pageNum parameter after Java-style escaping. The
 * array is built by string concatenation and written directly with a UTF-8 JSON content type
 * instead of going through ServletUtility.
 */
package Incentives;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Servlet implementation class NewsTest
 */
@WebServlet("/newstest")
public class NewsTest extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public NewsTest() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// escapeJava turns quotes, backslashes and control characters into backslash escapes, so a
		// value such as a"b stays inside the page string. A missing parameter makes escapeJava
		// return null, which then concatenates as the text null.
		String pageNum = StringEscapeUtils.escapeJava(request.getParameter("pageNum"));
		// Each element has title, image, time, content and page; every field except page is
		// constant.
		String result = "[{\"title\":\"1111\",\"image\":\"http://img.my.csdn.net/uploads/201407/26/1406383299_1976.jpg\",\"time\":\"11:11\",\"content\":\"this content is 1111\",\"page\":\""+pageNum+"\"},"
		+"{\"title\":\"2222\",\"image\":\"http://img.my.csdn.net/uploads/201407/26/1406383291_6518.jpg\",\"time\":\"22:22\",\"content\":\"this content is 2222\",\"page\":\""+pageNum+"\"},"
		+"{\"title\":\"3333\",\"image\":\"http://img.my.csdn.net/uploads/201407/26/1406383290_9329.jpg\",\"time\":\"33:33\",\"content\":\"this content is 3333\",\"page\":\""+pageNum+"\"},"
		+"{\"title\":\"4444\",\"image\":\"http://img.my.csdn.net/uploads/201407/26/1406383265_8550.jpg\",\"time\":\"44:44\",\"content\":\"this content is 4444\",\"page\":\""+pageNum+"\"},"
		+"{\"title\":\"5555\",\"image\":\"http://img.my.csdn.net/uploads/201407/26/1406383264_8243.jpg\",\"time\":\"55:55\",\"content\":\"this content is 5555\",\"page\":\""+pageNum+"\"}]";
		response.setContentType("application/json;charset=UTF-8");
		// The text is written as it is; no JSON library builds it or checks it.
		response.getWriter().write(result); 
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

}
