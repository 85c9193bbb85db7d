/*
 * A servlet on /taskComplete that copies userName and taskID into a TaskThread, starts it on a new
 * thread and replies with code 000 right away. The response therefore reports only that the
 * request was accepted. Payment and phase changes happen later, on that thread.
 */
package Incentives;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ps.util.ServletUtility;

/**
 * 完成任务接口：在单独的线程中由TaskThread结算
 */
@WebServlet("/taskComplete")
public class TaskComplete extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public TaskComplete() {
		super();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		TaskThread taskThread = new TaskThread();
		taskThread.setUserName(request.getParameter("userName"));
		taskThread.setTaskID(request.getParameter("taskID"));
		// The reply below is written without waiting for this thread, so a client that reads its
		// earnings straight after may still see the old value.
		new Thread(taskThread).start();
		ServletUtility.sendResponseMsg(response, "000", "任务已提交", null, null);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is treated exactly like GET.
		doGet(request, response);
	}
}
