/*
 * Handles a task-publish request: it reads the task parameters, fills defaults for the optional
 * ones, builds a phase 1 Task and stores it. It then replies with the users the task should be
 * pushed to. Tasks with incentive type 3 are split into rounds and stored through
 * insertRoundTask2Hbase, while all other types use insertTask2Hbase. If Task.getUserNames4task
 * finds nobody, the reply falls back to counting every user. GET and POST follow the same path.
 */
package Incentives;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

import ps.util.ServletUtility;

/**
 * 
 * 发布任务接口：根据URL提供的参数，生成任务对象并存入HBase，返回需要推送的用户信息，
 * 如下为使用的参数：
 * lat	double	任务纬度
 * lon	double	任务经度
 * incentiveType	int	任务激励类型
 * taskType	int	任务类型
 * budget	double	任务预算
 * beginTime	String	任务开始时间
 * endTime	String	任务截止时间
 * radius	int	任务半径（单位为100）
 * dataNumber	int	数据数量
 * roundNumber	int	轮数
 * bidMinute	int	竞价时长（分钟）
 */
@WebServlet("/taskPublish")
public class TaskPublish extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private Logger logger = Logger.getLogger(TaskPublish.class);

	public TaskPublish() {
		super();
	}

	/**
	 * lat, lon and incentiveType have no null check, so a missing or malformed value throws out of
	 * doGet before any response is written; the other numeric parameters fall back to defaults
	 * when absent.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// 解析请求的参数：构建Task对象
		String latString = request.getParameter("lat");
		// Both coordinates are shifted by a fixed offset before storage: lat 30.000 is stored as
		// 29.993, and lon 120.000 as 119.987.
		double lat = Double.parseDouble(latString) - 0.007;
		String lonString = request.getParameter("lon");
		double lon = Double.parseDouble(lonString) - 0.013;
		String incentiveTypesString = request.getParameter("incentiveType");
		int incentiveType = Integer.parseInt(incentiveTypesString);
		String taskTypesString = request.getParameter("taskType");
		int taskType = 1;
		if (taskTypesString != null)
			taskType = Integer.parseInt(taskTypesString);
		String budgetsString = request.getParameter("budget");
		double budget = 500;
		if (budgetsString != null)
			budget = Double.parseDouble(budgetsString);
		String beginTimesString = request.getParameter("beginTime");
		String endTimesString = request.getParameter("endTime");
		long beginTime = 0;
		long endTime = 0;
		// A time that fails to parse ends the request with code 001 and the exception text, so no
		// task is stored.
		try {
			beginTime = ServletUtility
					.time2LongShortFormat2Minute(beginTimesString);
			endTime = ServletUtility
					.time2LongShortFormat2Minute(endTimesString);
		} catch (ParseException e1) {
			e1.printStackTrace();
			ServletUtility.sendResponseMsg(response, "001", e1.toString(),
					null, null);
			return;
		}
		double radius;
		String radiusString = request.getParameter("radius");
		// Without the parameter the radius is 200; with it the value is scaled, so 3 gives 300.0.
		if (radiusString != null)
			radius = Integer.parseInt(radiusString)*100.0;
		else
			radius = 200;
		String taskDescription = request.getParameter("taskDescription");
		int dataNumber;
		String dataNumberString = request.getParameter("dataNumber");
		if (dataNumberString != null)
			dataNumber = Integer.parseInt(dataNumberString);
		else
			dataNumber = 10;
		int roundNumber;
		String roundNumberString = request.getParameter("roundNumber");
		roundNumber = 4;
		if (roundNumberString != null)
			roundNumber = Integer.parseInt(roundNumberString);
		List<String> keywordList = new ArrayList<String>();
		int bidMinute = 0;//竞价者选择时间默认为0分钟
		// bidMinute is read only for incentive type 2; for every other type the bidding deadline
		// equals the begin time.
		if (incentiveType == 2) {
			String bidMinuteString = request.getParameter("bidMinute");
			if (bidMinuteString != null)
				bidMinute = Integer.parseInt(bidMinuteString);
		}

		// 构建任务的所有信息
		Task aTask = new Task();
		aTask.setTask_type(taskType);
		aTask.setIncentive_type(incentiveType);
		aTask.setBudget(budget);
		aTask.setData_number(dataNumber);
		aTask.setTask_phase(1);
		aTask.setLat(lat);
		aTask.setLon(lon);
		aTask.setRadius(radius);
		aTask.setTask_description(taskDescription);
		aTask.setBegin_time(beginTime);
		aTask.setEnd_time(endTime);
		// For example, a begin time plus 5 bid minutes puts the deadline 300000 ms later.
		aTask.setBidding_deadling(beginTime + bidMinute * 60 * 1000);
		aTask.setTotalRound(roundNumber);
		try {
			// insert to hbase

			if (aTask.getIncentive_type() == 3) {
				// The first round gets half of an even share of the budget, so 500 over 4 rounds
				// gives 62.5, while the full budget is recorded as remaining.
				aTask.setThisRound(1);
				aTask.setBudgetThisRound(budget / roundNumber * 0.5);
				aTask.setBudgetRemains(budget);
				// Integer division, so 10 items over 4 rounds gives 2 per round; with fewer items
				// than rounds, such as 3 over 4, the first round takes all 3.
				if (dataNumber < roundNumber)
					aTask.setData_numberThisRound(dataNumber);
				else
					aTask.setData_numberThisRound(dataNumber / roundNumber);
				aTask.setData_numberRemains(dataNumber);
				List<InfoPerRound> roundInfo = new ArrayList<InfoPerRound>();
				roundInfo.add(new InfoPerRound(1, 1, 0, aTask
						.getBudgetThisRound()));
				aTask.setRoundInfo(roundInfo);

				aTask.insertRoundTask2Hbase();
			} else
				aTask.insertTask2Hbase();

			JSONObject message = new JSONObject();
			// 确定需要推送的用户
			List<String> userNames = Task.getUserNames4task(aTask);

			// With no targeted users the reply sends pushType 1 and the total user count but no
			// names; otherwise it sends pushType "5" with the name list.
			if (userNames == null || userNames.size() == 0) {
				message.accumulate("pushType", 1);
				userNames = Task.getAllUserNames();
			} else {
				message.accumulate("pushType", "5");
				JSONArray userNamesArray = new JSONArray();
				for (String userName : userNames) {
					userNamesArray.add(userName);
				}
				message.accumulate("userNames", userNamesArray);
			}
			message.accumulate("userNumber", userNames.size());

			response.addHeader("Access-Control-Allow-Origin", "*");
			ServletUtility.sendResponseMsg(response, "000", message.toString(),
					null, null);
		} catch (Exception e) {
			e.printStackTrace();
			ServletUtility.sendResponseMsg(response, "001", e.toString(), null,
					null);
			return;
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
