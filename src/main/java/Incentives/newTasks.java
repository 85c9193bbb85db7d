/*
 * Builds the list of open tasks a user has not yet joined. Candidates are all phase 2 tasks plus
 * the phase 3 tasks whose incentive type is 1. The tasks behind the user's phase 1 and phase 3
 * transactions are looked up in the task table and removed from the candidates. Each remaining
 * task is written as JSON with its times formatted by ServletUtility.long2Time, and incentive type
 * 2 tasks also carry bid information from the task table.
 */
package Incentives;

import Incentive.UserTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import ps.util.ServletUtility;

@WebServlet("/newTasks")
public class newTasks extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private Logger logger = Logger.getLogger(newTasks.class);

	public newTasks() {
		super();
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String userName = request.getParameter("userName");
		// 取出阶段2的所有任务
		List<Task> newTasks1 = new ArrayList<Task>();
		newTasks1.addAll(Task.retrieveTasks(2));
		// 阶段3的任务中只加入激励类型为1的任务
		{
			List<Task> tasksInPhase3 = Task.retrieveTasks(3);
			for (Task task : tasksInPhase3) {
				if (task.getIncentive_type() == 1)
					newTasks1.add(task);
			}
		}
		// 从Hbase得到该用户的我的任务
		List<Task> myTasks = new ArrayList<Task>();
		UserTable userTable = new UserTable();
		TaskTable taskTable = new TaskTable();
		List<Transaction> myTransactions = null;
		try {
			// 阶段1的交易
			List<Transaction> inBiddingTransactions = userTable
					.getAllTransationByPhase(userName, 1);
			// 阶段3的交易
			List<Transaction> completedTransactions = userTable
					.getAllTransationByPhase(userName, 3);
			// When both lookups return null, myTransactions stays null and nothing is excluded; a
			// null from only one lookup is skipped.
			if (inBiddingTransactions == null
					&& completedTransactions == null) {
			} else {
				myTransactions = new ArrayList<Transaction>();
				if (inBiddingTransactions != null) {
					myTransactions.addAll(inBiddingTransactions);
				}
				if (completedTransactions != null)
					myTransactions.addAll(completedTransactions);
			}
		} catch (Exception e) {
			// A failing lookup ends the request with code 001 before any task is listed.
			logger.warn(e.toString());
			ServletUtility.sendResponseMsg(response, "001", e.toString(), null, null);
			return;
		}

		// myTasks serves only as the set to subtract from the candidates, and List.removeAll
		// matches its elements through Task.equals.
		if (myTransactions != null) {
			for (Transaction transaction : myTransactions) {
				// The transaction's task ID is converted to bytes to fetch the full Task record.
				Task aTask = taskTable.getTaskInfo(Bytes.toBytes(transaction
						.getTaskID()));
				myTasks.add(aTask);
				logger.warn("已在我的任务中的任务" + aTask.getTask_ID());
			}
		} else {
			logger.warn("交易记录为空！");
		}
		// 经过比对后得到所有的新的任务列表
		if (newTasks1 != null)
			newTasks1.removeAll(myTasks);


		JSONObject result = new JSONObject();
		// taskNum counts only the candidates left after removing the user's tasks.
		result.accumulate("taskNum", newTasks1.size());
		JSONArray tasks = new JSONArray();
		for (Task task : newTasks1) {
			JSONObject taskJsonObject = new JSONObject();
			taskJsonObject.accumulate("lat", task.getLat());
			taskJsonObject.accumulate("lon", task.getLon());
			taskJsonObject.accumulate("taskID", task.getTask_ID());
			taskJsonObject.accumulate("taskType", task.getTask_type());
			taskJsonObject
					.accumulate("incentiveType", task.getIncentive_type());
			// The taskDescription field is filled from generatePushMessage, not from the stored
			// description text.
			taskJsonObject.accumulate("taskDescription",
					task.generatePushMessage());
			taskJsonObject.accumulate("biddingDeadline",
					ServletUtility.long2Time(task.getBidding_deadling()));
			taskJsonObject.accumulate("endTime",
					ServletUtility.long2Time(task.getEnd_time()));
			taskJsonObject.accumulate("radius", task.getRadius());
			taskJsonObject.accumulate("beginTime",
					ServletUtility.long2Time(task.getBegin_time()));
			// 如果是竞价游戏，还需要提供竞价信息
			if (task.getIncentive_type() == 2)
				taskJsonObject.accumulate("bidInfo",
						taskTable.getBids(task.getTask_ID(),task.getData_number()));
			tasks.add(taskJsonObject);
		}
		result.accumulate("tasks", tasks);
		String message = result.toString();
		logger.info("返回的newTasks:" + message);
		// The JSON text is logged at info level and then sent with code 000.
		ServletUtility.sendResponseMsg(response, "000", message, null, null);

	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// POST requests are answered exactly like GET.
		doGet(request, response);
	}
}
