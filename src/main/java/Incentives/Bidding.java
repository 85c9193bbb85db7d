/*
 * Records a worker's bid on a task at /bidding, and POST is handled the same way as GET. After the
 * user name and password pass UserTable.checkPassword, the bid amount is parsed and written with
 * TaskTable.insertBid. Only if that write succeeds is a phase-1 transaction for the user recorded
 * through UserTable.setTransation. Replies are "000" on success, "001" for bad credentials or a
 * failed write, and "002" for any exception.
 */
package Incentives;

import Incentive.UserTable;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ps.util.ServletUtility;

/**
 * Servlet implementation class Bidding
 */
@WebServlet("/bidding")
public class Bidding extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public Bidding() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String userName = request.getParameter("userName");
			String password = request.getParameter("password");
			if (!new UserTable().checkPassword(userName, password)) {
				ServletUtility.sendResponseMsg(response, "001", "用户名或密码错误", null, null);
				return;
			}
			String taskID = request.getParameter("taskID");
			// A missing or non-numeric bid throws here and ends up in the catch below as "002".
			double bid = Double.parseDouble(request.getParameter("bid"));
			
			TaskTable taskTable = new TaskTable();
			if (taskTable.insertBid(taskID, userName, bid, null)) {
				UserTable userTable = new UserTable();
				// Phase 1 is the phase MyTasks lists as in bidding; the result of this call is not
				// checked.
				userTable.setTransation(userName, taskID, bid, 1, null);
				ServletUtility.sendResponseMsg(response, "000", "报价成功", null, null);
			} else {
				ServletUtility.sendResponseMsg(response, "001", "写入数据库失败", null, null);
			}
		} catch (Exception e) {
			// This catches everything, including failures after insertBid succeeded, so the bid
			// may already be stored when "002" is sent.
			ServletUtility.sendResponseMsg(response, "002", "出错，联系头老师", null, null);
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

}
