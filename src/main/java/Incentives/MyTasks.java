/*
 * Lists a user's tasks at /myTasks after a password check, and POST is handled the same way as
 * GET. It loads the user's transactions for phases 1, 2 and 3 through
 * Transaction.getAllTransactionsByPhase. Each transaction's task is looked up with
 * TaskTable.getTaskInfo, and its fields are merged with the transaction's earn value into one JSON
 * object. The three groups are returned together in a single "000" reply as inBiddingTasks,
 * inExecutingTasks and historyTasks, each holding taskNum and a tasks array.
 */
package Incentives;

import Incentive.UserTable;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.hadoop.hbase.util.Bytes;

import ps.util.ServletUtility;

/**
 * Servlet implementation class MyTasks
 */
@WebServlet("/myTasks")
public class MyTasks extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public MyTasks() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String userName = request.getParameter("userName");
		String password = request.getParameter("password");
		// Credentials come in as request parameters; on a mismatch no transactions are read and
		// "001" is returned.
		if (!new UserTable().checkPassword(userName, password)) {
			ServletUtility.sendResponseMsg(response, "001", "用户名或密码错误", null, null);
			return;
		}

		// One instance serves the task lookups in all three loops below.
		TaskTable taskTable = new TaskTable();

		// inBidding
		List<Transaction> inBiddingList = Transaction.getAllTransactionsByPhase(userName, 1);
		JSONArray inBiddingTasks = new JSONArray();

		for (Transaction transaction : inBiddingList) {
			// The lookup key is the transaction's task ID converted with HBase Bytes.toBytes, so
			// it has to match the byte form TaskTable uses for its row keys.
			Task task = taskTable.getTaskInfo(Bytes.toBytes(transaction.getTaskID()));
			JSONObject taskJsonObject = new JSONObject();
			taskJsonObject.accumulate("lat", task.getLat());
			taskJsonObject.accumulate("lon", task.getLon());
			taskJsonObject.accumulate("taskID", task.getTask_ID());
			taskJsonObject.accumulate("taskType", task.getTask_type());
			// biddingBonus comes from the transaction rather than the task, so it is this user's
			// own amount for the task.
			taskJsonObject.accumulate("biddingBonus", transaction.getEarn());
			taskJsonObject.accumulate("dataNumber", task.getData_number());
			// Times are kept as long values and converted to display text with
			// ServletUtility.long2Time before they go into the JSON.
			taskJsonObject.accumulate("biddingDeadline", ServletUtility.long2Time(task.getBidding_deadling()));
			taskJsonObject.accumulate("endTime", ServletUtility.long2Time(task.getEnd_time()));
			taskJsonObject.accumulate("radius", task.getRadius());
			taskJsonObject.accumulate("beginTime", ServletUtility.long2Time(task.getBegin_time()));
			taskJsonObject.accumulate("incentiveType", task.getIncentive_type());
			// The address key is filled from the task description.
			taskJsonObject.accumulate("address", task.getTask_description());
			inBiddingTasks.add(taskJsonObject);
		}
		JSONObject inBiddingTasksJsonObject = new JSONObject();
		// Each key is accumulated only once on a fresh object, so it holds a plain value; with no
		// transactions in this phase taskNum is 0 and tasks is an empty array.
		inBiddingTasksJsonObject.accumulate("taskNum", inBiddingTasks.size());
		inBiddingTasksJsonObject.accumulate("tasks", inBiddingTasks);

		// inExecuting
		List<Transaction> inExecutingList = Transaction.getAllTransactionsByPhase(userName, 2);
		JSONArray inExecutingTasks = new JSONArray();

		for (Transaction transaction : inExecutingList) {
			Task task = taskTable.getTaskInfo(Bytes.toBytes(transaction.getTaskID()));
			JSONObject taskJsonObject = new JSONObject();
			taskJsonObject.accumulate("lat", task.getLat());
			taskJsonObject.accumulate("lon", task.getLon());
			taskJsonObject.accumulate("taskID", task.getTask_ID());
			taskJsonObject.accumulate("taskType", task.getTask_type());
			taskJsonObject.accumulate("biddingBonus", transaction.getEarn());
			taskJsonObject.accumulate("dataNumber", task.getData_number());
			taskJsonObject.accumulate("biddingDeadline", ServletUtility.long2Time(task.getBidding_deadling()));
			taskJsonObject.accumulate("endTime", ServletUtility.long2Time(task.getEnd_time()));
			taskJsonObject.accumulate("radius", task.getRadius());
			taskJsonObject.accumulate("beginTime", ServletUtility.long2Time(task.getBegin_time()));
			taskJsonObject.accumulate("incentiveType", task.getIncentive_type());
			taskJsonObject.accumulate("address", task.getTask_description());
			inExecutingTasks.add(taskJsonObject);
		}
		JSONObject inExecutingTasksJsonObject = new JSONObject();
		inExecutingTasksJsonObject.accumulate("taskNum", inExecutingTasks.size());
		inExecutingTasksJsonObject.accumulate("tasks", inExecutingTasks);

		// History
		List<Transaction> historyList = Transaction.getAllTransactionsByPhase(userName, 3);
		JSONArray historyTasks = new JSONArray();

		for (Transaction transaction : historyList) {
			Task task = taskTable.getTaskInfo(Bytes.toBytes(transaction.getTaskID()));
			JSONObject taskJsonObject = new JSONObject();
			taskJsonObject.accumulate("lat", task.getLat());
			taskJsonObject.accumulate("lon", task.getLon());
			taskJsonObject.accumulate("taskID", task.getTask_ID());
			taskJsonObject.accumulate("taskType", task.getTask_type());
			taskJsonObject.accumulate("biddingBonus", transaction.getEarn());
			taskJsonObject.accumulate("dataNumber", task.getData_number());
			taskJsonObject.accumulate("biddingDeadline", ServletUtility.long2Time(task.getBidding_deadling()));
			taskJsonObject.accumulate("endTime", ServletUtility.long2Time(task.getEnd_time()));
			taskJsonObject.accumulate("radius", task.getRadius());
			taskJsonObject.accumulate("beginTime", ServletUtility.long2Time(task.getBegin_time()));
			taskJsonObject.accumulate("incentiveType", task.getIncentive_type());
			taskJsonObject.accumulate("address", task.getTask_description());
			historyTasks.add(taskJsonObject);
		}
		JSONObject historyTasksJsonObject = new JSONObject();
		historyTasksJsonObject.accumulate("taskNum", historyTasks.size());
		historyTasksJsonObject.accumulate("tasks", historyTasks);

		// Each group key is set once, so each holds a single object rather than being turned into
		// an array by accumulate.
		JSONObject message = new JSONObject();
		message.accumulate("inBiddingTasks", inBiddingTasksJsonObject);
		message.accumulate("inExecutingTasks", inExecutingTasksJsonObject);
		message.accumulate("historyTasks", historyTasksJsonObject);

		// The whole structure is turned into text and passed as the message, so clients parse JSON
		// out of the reply's message.
		ServletUtility.sendResponseMsg(response, "000", message.toString(), null, null);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

}
