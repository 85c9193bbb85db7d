/*
 * Models one data-collection task (location, task type, incentive mode, budget, time window,
 * participants) and drives its life cycle against the task and user tables. Tasks enter through
 * XML import, test generation or table reads. execute() is run repeatedly and makes three passes
 * in order, over phases 1, 2 and 3: it pushes started tasks, settles bids after the deadline, and
 * closes or rolls over tasks whose end_time has passed. complete() records one user's submission
 * and pays by incentive_type (fixed price, bid or periodic). Periodic tasks keep per-round budget
 * and data counters, which execute() and complete() settle with the same bonus, unit-price and
 * next-round formulas built on the static helpers.
 */
package Incentives;

import Incentive.UserTable;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.json.JSONObject;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ps.util.GeoCoding;

/**
 * 任务数据类
 * 
 */

public class Task {
	
	/**
	 * Identity of the task: equals compares only this field, every TaskTable update is keyed by
	 * it, and complete turns it into a row key with Bytes.toBytes.
	 */
	private String task_ID;
	private double lat;
	private double lon;
	private int grid_ID;
	private String task_description;
	/**
	 * execute and complete branch on 1 for fixed price, 2 for bidding and 3 for periodic. A task
	 * with any other value is still pushed by execute, but its phase is never changed there.
	 */
	private int incentive_type;
	private int task_type;
	
	
	/**
	 * “激励策略”相关参数
	 */
	private double budget;
	/**
	 * Used as the query key in retrieveTasks, so execute only sees a task in the pass whose phase
	 * matches the value stored in the table.
	 */
	private int task_phase;
	/**
	 * Timestamps are epoch milliseconds, since they are compared with Date.getTime(). For periodic
	 * tasks begin_time and end_time bound the current round and move forward one day per round.
	 */
	private long begin_time;
	private long end_time;
	/**
	 * Set by importTaskFromXML only when incentive_type is 2, so other tasks keep 0. execute
	 * settles bids once this is earlier than now.
	 */
	private long bidding_deadling;
	
	/*
	 * 周期任务额外参数
	 */
	private double budgetRemains;// 进度条线的值就是这个数值
	/**
	 * Pool that both the rank bonuses and the per-data price of the current round are drawn from.
	 * It is set to 0 after the final round.
	 */
	private double budgetThisRound;
	private int data_numberRemains;// 进度条线的值就是这个数值
	/**
	 * Submission count that closes a periodic round in complete, and also the divisor of the
	 * per-data price.
	 */
	private int data_numberThisRound;
	
	public double getBudgetRemains() {
		return budgetRemains;
	}


	public void setBudgetRemains(double budgetRemains) {
		this.budgetRemains = budgetRemains;
	}


	public double getBudgetThisRound() {
		return budgetThisRound;
	}


	public void setBudgetThisRound(double budgetThisRound) {
		this.budgetThisRound = budgetThisRound;
	}


	public int getData_numberRemains() {
		return data_numberRemains;
	}


	public void setData_numberRemains(int data_numberRemains) {
		this.data_numberRemains = data_numberRemains;
	}


	public int getData_numberThisRound() {
		return data_numberThisRound;
	}


	public void setData_numberThisRound(int data_numberThisRound) {
		this.data_numberThisRound = data_numberThisRound;
	}

	/**
	 * Compared with thisRound when a round settles: thisRound below totalRound starts another
	 * round, while equality (or more, in complete) ends the task.
	 */
	private int totalRound; // 进度条分母
	// 周期任务当前的轮数
	// 当task_state=4时,这个参数代表已经完成了几轮
	private int thisRound; // 进度条分子
	
	public int getTotalRound() {
		return totalRound;
	}


	public void setTotalRound(int totalRound) {
		this.totalRound = totalRound;
	}


	public int getThisRound() {
		return thisRound;
	}


	public void setThisRound(int thisRound) {
		this.thisRound = thisRound;
	}

	/**
	 * 数据总数(指所有轮加起来总数)
	 */
	private int data_number;
	/**
	 * 	TASK状态:
	 *	1代表任务已经生成需要PUSH
	 *	2代表已经PUSH过了,处于等待投标阶段
	 *	3代表任务已经选定参与人可以开始
	 *	4代表任务已经结束
	 */
	private List<String> participants;
	
	/**
	 * Holds this round's submitters in arrival order. The list index is the bonus rank, and the
	 * list is cleared after each round is settled.
	 */
	private List<String> participantsPerRound; // 周期任务使用 “本轮”参与者

	/**
	 * One record per round holding x, d, p and budget. The helpers read its last entry, so it must
	 * hold at least one record before a periodic round settles. The no-argument constructor leaves
	 * it null.
	 */
	private List<InfoPerRound> roundInfo;
	/**
	 * 任务区域半径(可选)
	 * 
	 */
	private double radius;
	
	
	private static Logger logger = Logger.getLogger(Task.class);

	
	/*
	 * getter和setter系列方法
	 */
	public String getTask_ID() {
		return task_ID;
	}


	public void setTask_ID(String task_ID) {
		this.task_ID = task_ID;
	}


	public double getLat() {
		return lat;
	}


	public void setLat(double lat) {
		this.lat = lat;
	}


	public double getLon() {
		return lon;
	}


	public void setLon(double lon) {
		this.lon = lon;
	}


	public int getGrid_ID() {
		return grid_ID;
	}


	public void setGrid_ID(int grid_ID) {
		this.grid_ID = grid_ID;
	}


	public String getTask_description() {
		// With no stored description, each call reverse-geocodes lat+0.007 and lon+0.013 through
		// GeoCoding. The result is not saved, so every later call repeats the lookup.
		if(task_description==null || task_description.equals("")){
		String address = GeoCoding.baiducoor2address(lat+0.007, lon+0.013);
		System.out.println("Task.getTask_description()+"+address);
		return address;
		}
		return task_description;
	}


	public void setTask_description(String task_description) {
		this.task_description = task_description;
	}


	public int getIncentive_type() {
		return incentive_type;
	}


	public void setIncentive_type(int incentive_type) {
		this.incentive_type = incentive_type;
	}


	public int getTask_type() {
		return task_type;
	}


	public void setTask_type(int task_type) {
		this.task_type = task_type;
	}


	public double getBudget() {
		return budget;
	}


	public void setBudget(double budget) {
		this.budget = budget;
	}


	

	public int getData_number() {
		return data_number;
	}
	

	public void setData_number(int data_number) {
		this.data_number = data_number;
	}


	public int getTask_phase() {
		return task_phase;
	}


	public void setTask_phase(int task_phase) {
		this.task_phase = task_phase;
	}


	public long getBegin_time() {
		return begin_time;
	}


	public void setBegin_time(long begin_time) {
		this.begin_time = begin_time;
	}


	public long getEnd_time() {
		return end_time;
	}


	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}


	public long getBidding_deadling() {
		return bidding_deadling;
	}


	public void setBidding_deadling(long bidding_deadling) {
		this.bidding_deadling = bidding_deadling;
	}


	public List<String> getParticipants() {
		return participants;
	}
	
	public List<String> getParticipantsPerRound() {
		return participantsPerRound;
	}


	public List<InfoPerRound> getRoundInfo() {
		return roundInfo;
	}

	public double getRadius() {
		return radius;
	}


	public void setRadius(double radius) {
		this.radius = radius;
	}


	public void setParticipants(List<String> participants) {
		this.participants = participants;
	}


	public void setParticipantsPerRound(List<String> participantsPerRound) {
		this.participantsPerRound = participantsPerRound;
	}


	public void setRoundInfo(List<InfoPerRound> roundInfo) {
		this.roundInfo = roundInfo;
	}


	
	/**
	 * 构造函数
	 */
	public Task() {
		// Only the two participant lists are allocated. roundInfo stays null and every numeric
		// field stays 0 until set.
		super();
		this.participants = new ArrayList<String>();
		this.participantsPerRound = new ArrayList<String>();
	}

	
	
	/**
	 * 参数全
	 * @param task_ID
	 * @param lat
	 * @param lon
	 * @param grid_ID
	 * @param task_description
	 * @param incentive_type
	 * @param task_type
	 * @param budget
	 * @param data_number
	 * @param task_phase
	 * @param begin_time
	 * @param end_time
	 * @param bidding_deadling
	 * @param radius
	 * @param participants
	 */
	public Task(String task_ID, double lat, double lon, int grid_ID,
			String task_description, int incentive_type, int task_type,
			double budget, int data_number, int task_phase,
			long begin_time, long end_time, long bidding_deadling,
			double radius,
			List<String> participants) {
		super();
		this.task_ID = task_ID;
		this.lat = lat;
		this.lon = lon;
		this.grid_ID = grid_ID;
		this.task_description = task_description;
		this.incentive_type = incentive_type;
		this.task_type = task_type;
		this.budget = budget;
		this.data_number = data_number;
		this.task_phase = task_phase;
		this.begin_time = begin_time;
		this.end_time = end_time;
		this.bidding_deadling = bidding_deadling;
		this.radius = radius;
		// The given list is stored as the same reference. participantsPerRound and roundInfo stay
		// null, and the periodic counters stay 0.
		this.participants = participants;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Leaves out the periodic-round fields. The trailing newline puts each task on its own
		// line when a list of tasks is printed or logged.
		return "Task [task_ID=" + task_ID + ", lat=" + lat + ", lon=" + lon
				+ ", grid_ID=" + grid_ID + ", task_description="
				+ task_description + ", incentive_type=" + incentive_type
				+ ", task_type=" + task_type + ", budget=" + budget
				+ ", data_number=" + data_number
				+ ", task_phase=" + task_phase + ", begin_time=" + begin_time
				+ ", end_time=" + end_time + ", bidding_deadling="
				+ bidding_deadling + ", radius="+ radius + ", participants=" + participants + "]"
				+"\n";
	}


	/**
	 * 从xml文件中直接读取任务信息,返回一个task对象
	 * @param XMLPath
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws DOMException
	 * @throws ParseException
	 */
	public static Task importTaskFromXML(String XMLPath)
			throws ParserConfigurationException, SAXException, IOException, DOMException, ParseException {
		File taskFile = new File(XMLPath);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// 禁止解析外部实体
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document document = dBuilder.parse(taskFile);
		
		// Merges adjacent text nodes so that getTextContent returns each value whole.
		document.getDocumentElement().normalize();
		
		Element taskElement = document.getDocumentElement();
		
		Task task = new Task();
		// Each field takes the first element with that tag anywhere under the root. A missing tag
		// makes item(0) null and throws NullPointerException, and non-numeric text throws
		// NumberFormatException.
		task.task_type = Integer.parseInt(taskElement.getElementsByTagName("taskType").item(0).getTextContent());
		task.incentive_type = Integer.parseInt(taskElement.getElementsByTagName("incentiveType").item(0).getTextContent());
		task.budget = Double.parseDouble(taskElement.getElementsByTagName("budget").item(0).getTextContent());
		task.data_number = Integer.parseInt(taskElement.getElementsByTagName("dataNumber").item(0).getTextContent());
		task.task_phase = Integer.parseInt(taskElement.getElementsByTagName("taskPhase").item(0).getTextContent());
		task.lat = Double.parseDouble(taskElement.getElementsByTagName("latitude").item(0).getTextContent());
		task.lon = Double.parseDouble(taskElement.getElementsByTagName("longitude").item(0).getTextContent());
		task.radius = Double.parseDouble(taskElement.getElementsByTagName("radius").item(0).getTextContent());
		task.task_description = taskElement.getElementsByTagName("taskDescription").item(0).getTextContent();
		
		// Time parsing
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Both times use the pattern yyyy-MM-dd HH:mm:ss in the JVM's default time zone. Text that
		// does not match throws ParseException.
		Date bdate = sdf.parse(taskElement.getElementsByTagName("beginTime").item(0).getTextContent());
		task.begin_time = bdate.getTime();
		
		Date edate = sdf.parse(taskElement.getElementsByTagName("endTime").item(0).getTextContent());
		task.end_time = edate.getTime();
		
		// Only bidding tasks carry a deadline. For every other type bidding_deadling keeps its
		// default of 0.
		if (task.incentive_type == 2) {
			Date borderdate = sdf.parse(taskElement.getElementsByTagName("biddingDeadline").item(0).getTextContent());
			task.bidding_deadling = borderdate.getTime();
		}
		logger.info(task.toString());
		return task;
	}

	
	/**
	 * 生成一些有各种类型的测试task数据
	 * 
	 * 一次生成两份，一份定价，一份竞价
	 */
	public static List<Task> tasks4test(int tasksNumber) {
		List<Task> tasks = new ArrayList<Task>();
		
		int taskPhase1 = 1;
		int taskPhase2 = 1;
		int taskStyle = 1;
		
		long timestamp = new Date().getTime();
		
		// Each pass adds one fixed-price and one bidding task, so an odd count loses one:
		// tasksNumber 5 gives 2 passes and 4 tasks.
		for (int i = 0; i < tasksNumber/2; i++) {
			Task task = new Task();
			Task task2 = new Task();
			task.setBegin_time(timestamp);
			task2.setBegin_time(timestamp);
			
			// Both tasks of a pair begin together. The bidding deadline is 10 minutes later and
			// the end is 70 minutes after begin, and the next pair begins at that end, so pairs
			// follow back to back.
			timestamp += 10*60*1000;
			task2.setBidding_deadling(timestamp);
			
			timestamp += 60*60*1000;
			task.setEnd_time(timestamp);
			task2.setEnd_time(timestamp);
			
			task.setIncentive_type(1);
			task2.setIncentive_type(2);
			
			task.setTask_type(taskStyle);
			task2.setTask_type(taskStyle);
			if (++taskStyle > 3) {
				taskStyle = 1;
			}
			
			// Seeding with the advanced timestamp makes a pair's random budget, count, position
			// and radius reproducible from that time.
			Random rd = new Random(timestamp);
			
			// Normal around 200 with spread 50, clamped so a budget is never negative.
			double budget = Math.max(0, 200+rd.nextGaussian()*50);
			
			task.setBudget(budget);
			task2.setBudget(budget);
			
			// nextInt(10) gives 0 to 9, so the data count runs from 1 to 10.
			int dataNumber = rd.nextInt(10)+1;
			task.setData_number(dataNumber);
			task2.setData_number(dataNumber);
			
			task.task_phase = taskPhase1;
			task2.task_phase = taskPhase2;
			// 定价任务的phase按1->3->4循环，竞价任务的phase按1->2->3循环
			switch (taskPhase1) {
			case 1: taskPhase1 = 3;
				break;
			
			case 3: taskPhase1 = 4;
				break;
			
			case 4: taskPhase1 = 1;
				break;
			
			default:
				break;
			}
			if (++taskPhase2==4) {
				taskPhase2 = 1;
			}
			
			// nextInt(1000)-499 runs from -499 to 500, so each coordinate lies within about 0.05
			// degrees of the centre.
			task.lat = 39.96 + (rd.nextInt(1000)-499) * 0.0001;
			task.lon = 116.3524 + (rd.nextInt(1000) - 499) * 0.0001;
			task2.lat = 39.96 + (rd.nextInt(1000)-499) * 0.0001;
			task2.lon = 116.3524 + (rd.nextInt(1000) - 499) * 0.0001;
			
			task.radius = (100 + 50 * rd.nextInt(6));// 100到350米半径
			task2.radius = (100 + 50 * rd.nextInt(6));// 100到350米半径
			
			tasks.add(task);
			tasks.add(task2);
		}
		return tasks;
	}
	
	
	
	/**
	 * 把一个task对象插入hbase数据库中
	 * @return 插入成功或者失败
	 */
	public boolean insertTask2Hbase() {
		// A new TaskTable is opened per call, and its createTask result is returned unchanged.
		TaskTable tasktable = new TaskTable();
		return tasktable.createTask(this, null);
		
	}
	
	/**
	 * 把一个周期任务对象插入hbase数据库中
	 * @return 插入成功或者失败
	 */
	public boolean insertRoundTask2Hbase() {
		TaskTable tasktable = new TaskTable();
		return tasktable.createRoundTask(this, null);
	}

	/**
	 * 由一个phase的值,检索hbase数据库中所有等于这个值的task
	 * @param phase
	 * @return
	 */
	public static List<Task> retrieveTasks(int phase) {
		TaskTable tasktable = new TaskTable();
		// Performs one getTaskInfo lookup per key, and keeps the tasks in the order the keys came
		// back.
		List<byte[]> keys = tasktable.getTasksByTaskphase(phase);
		List<Task> tasks = new ArrayList<>();
		for (byte[] key : keys) {
			Task task = tasktable.getTaskInfo(key);
			tasks.add(task);
		}
		return tasks;
	}
	
	/**
	 * 给出接受任务广播的用户名单
	 * 
	 * 目前返回所有的用户名单
	 * @param t
	 * @return
	 */
	public static List<String> getUserNames4task(Task t) {
		// The task argument is not consulted, so every task goes to the same audience.
		return getAllUserNames();
	}
	
	/**
	 * 获取所有用户的ID
	 * @return
	 */
	public static List<String> getAllUserNames() {
		// Stays null when UserTable throws, so callers get null rather than an empty list and must
		// check for it.
		List<String> userNames = null;
		try {
			UserTable usertable = new UserTable();
			userNames = usertable.getAllUserNames();
		} catch (Exception e) {
			logger.warn(e.toString());
		}
		logger.warn("任务将被广播目标用户为");
		if (userNames != null) {
			for (String string : userNames) {
				logger.warn(string);
			}
		}
		return userNames;
	}
	
	/**
	 * task阶段转换函数
	 */
	public static void execute() {
		// Each of the three passes re-reads the table with retrieveTasks, and both table handles
		// are shared across all passes.
		TaskTable tasktable = new TaskTable();
		UserTable usertable = new UserTable();
		// 定义待推送列表tasks4push
		List<Task> tasks4push = retrieveTasks(1);
		// 如果phase目前被设置为1,且begintime已经过了,那么
		for (Task task : tasks4push) {
			// 设定推送目标名单,先尝试调用Usertable
			long now = new Date().getTime();
			logger.warn("任务开始时间" + task.begin_time);
			logger.warn("当前时间" + now);
			// Tasks whose begin_time is still ahead are skipped and stay at phase 1 for a later
			// run.
			if (task.begin_time < now) {
				List<String> targetUsers = getUserNames4task(task);
				if (targetUsers == null || targetUsers.size() == 0) {
					targetUsers = getAllUserNames();
				}
				Push.pushTask(task, targetUsers);
				// 更新任务phase
				// 1.定价任务直接更新为3 执行阶段
				if (task.incentive_type == 1) {
					tasktable.modify(task.task_ID, 3, null, null);
				}
				// 2.竞价任务更新为2 投标阶段
				else if (task.incentive_type == 2) {
					tasktable.modify(task.task_ID, 2, null, null);
				}// 3.周期任务更新为3 执行阶段
				else if (task.incentive_type == 3) {
					tasktable.modify(task.task_ID, 3, null, null);
				}
			}
		}
		tasks4push = null;
		
		// 定义待选取人列表tasks4select
		// 如果phase为2,且投标截止时间已过
		List<Task> tasks4select = retrieveTasks(2);
		for (Task task : tasks4select) {
			long now = new Date().getTime();
			// Until the deadline passes the task is left at phase 2 and bids keep arriving.
			if (task.bidding_deadling < now) {
				/**
				 * 1.根据参与人top-k选取参与人名单,结算
				 * 2.modify到task表中去
				 */
				List<JSONObject> paticipantsAndBids = null;
				List<JSONObject> takeless = null;
				try {
					// If fetching the bids throws, the task stays at phase 2 and is settled on a later run.
					paticipantsAndBids = tasktable.getBids(task.task_ID, task.getData_number());
					takeless = tasktable.getFaildBids(task.task_ID, task.getData_number());
				} catch (Exception e) {
					logger.warn("竞价结算时出错！！"+e.toString());
					continue;
				}
				
				// With no winners the task goes straight to phase 4, and the failed-bid
				// transactions are left unchanged in this case.
				if (paticipantsAndBids == null || paticipantsAndBids.size() == 0) {
					// 没有中标者 直接更新到phase=4即可
					tasktable.modify(task.task_ID, 4, null, null);
				}
				else {				
					for (JSONObject temp : paticipantsAndBids) {
						String participant = temp.getString("userId");
						// Winners are appended to task.participants, which is written to the table
						// with phase 3 after all winners and losers are handled.
						task.participants.add(participant);
						// The bid is rounded to cents for the message: 12.3456 becomes 1234.56,
						// rounds to 1235 and gives 12.35.
						double cost = temp.getDouble("bidPrice");
						//保留两位小数
						cost = Math.round(cost*100)/100.0;
						//推送消息			
						Date date = new Date(task.end_time);
						SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String message = "您的报价￥"+cost+"已被系统采纳，"+ df2.format(date) + "之前完成任务获取奖励!";
						logger.warn("message"+message+"username"+participant);
						Push.pushMessage2User(message, participant);
						
						Transaction tempTransaction = null;
						//根据taskID,userID拿到transaction
						List<Transaction> unfinishedTransactions = usertable.getAllTransationByPhase(participant, 1);
						for(Transaction item: unfinishedTransactions){
							if(item.getTaskID().equals(task.getTask_ID())){
								tempTransaction = item;
								break;
							}
						}
						//中标的将第一阶段的转换为第二阶段
						if(tempTransaction != null)
							usertable.modifyTransationPhase(tempTransaction.getTransactionID(), 2, null);
											
					}
					
					// 把没选上的已完成投标交易状态改为phase=4,投标失败
					if(takeless != null)
					for (JSONObject tempjson : takeless) {
						// Each losing bidder's first phase-1 transaction for this task moves to
						// phase 4.
						String takelessuser = tempjson.getString("userId");
						Transaction tempTransaction = null;
						//根据taskID,userID拿到transaction
						List<Transaction> unfinishedTransactions = usertable.getAllTransationByPhase(takelessuser, 1);
						for(Transaction item: unfinishedTransactions){
							if(item.getTaskID().equals(task.getTask_ID())){
								tempTransaction = item;
								break;
							}
						}
						if(tempTransaction != null)
							usertable.modifyTransationPhase(tempTransaction.getTransactionID(), 4, null);
					}																		
					// Only reached when there was at least one winner. Pass 3 later reads this
					// participant list.
					tasktable.modify(task.task_ID, 3, task.participants, null);
				}
			}
		}
		
		tasks4select = null;
		
		// 如果phase为3,且deadline已经过
		// 更新任务状态从3到4
		List<Task> tasks2update = retrieveTasks(3);
		for (Task task : tasks2update) {
			long now = new Date().getTime();
			// Tasks still inside their time window stay at phase 3.
			if (task.end_time < now) {
				// Phase 4 is written first for every incentive type. A periodic task with rounds
				// left is written again below with phase 1, and that later write follows this one.
				tasktable.modify(task.task_ID, 4, null, null);
			//如果是竞价模式，未完成的中标者全员转入phase=5，交易不成功
			if(task.getIncentive_type() == 2){
				List<String> userList = task.getParticipants();
				if(userList != null)
				{
					for(String tmpUser: userList){
						Transaction tempTransaction = null;
						// Winners whose transaction for this task is still at phase 2 move to
						// phase 5 once the window has closed.
						List<Transaction> unfinishedTransactions = usertable.getAllTransationByPhase(tmpUser, 2);
						for(Transaction item: unfinishedTransactions){
							if(item.getTaskID().equals(task.getTask_ID())){
								tempTransaction = item;
								break;
							}
						}
						//已中标未完成将第二阶段的转换为phase=5
						if(tempTransaction != null)
							usertable.modifyTransationPhase(tempTransaction.getTransactionID(), 5, null);
					}
				}
			}
			
			// 周期任务的最后一轮到期，给本轮参与者发奖励并结束任务
			if(task.getIncentive_type() == 3 && task.thisRound == task.totalRound) {
				// Worked bonus example: with budgetThisRound 100 and three submitters, the bonuses
				// are 25, 12.5 and 6.25, totalling 43.75. Each extra submitter adds half the
				// previous share, so the total stays below 50.
				int dataReceivedPerRound = task.getParticipantsPerRound().size(); // 本轮收到的数据量
				String tmpUser = null; // 为了代码简洁一点，引入的临时中间变量
				double last_bonus = 0; // 为了代码简洁一点，引入的临时中间变量
				double last_bonus_sum = 0; // 本轮都要分出去多少钱
				// 按到达顺序给本轮参与者发奖励，第i名得本轮预算的0.5*0.5^(i+1)
				
				
				DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
				for (int i = 0; i < dataReceivedPerRound; i++) {
					tmpUser = task.participantsPerRound.get(i);
					last_bonus = task.budgetThisRound * 0.5 * Math.pow(0.5, i + 1);
					
					// The value is rounded to cents through a "0.00" string, formatted with a '.'
					// separator whatever the default locale, as Double.valueOf expects.
					last_bonus = Double.valueOf(df.format(last_bonus));
					last_bonus_sum += last_bonus;
					usertable.setTransation(tmpUser, task.getTask_ID(), 0, last_bonus, 6, null);
					usertable.setEarnAndTimes(tmpUser, usertable.getEarn(tmpUser)+last_bonus);
					
				}
				// Per-data price rounded to cents: 100 over 3 gives 33.33, so three submissions
				// with the bonuses above take 99.99 + 43.75 = 143.74 from budgetRemains.
				double per_price_temp = Math.round(task.budgetThisRound/task.data_numberThisRound*100)/100.0;
				task.budgetRemains -= last_bonus_sum;
				task.budgetRemains -= per_price_temp * dataReceivedPerRound;	
				
				// 该任务没有下一轮了，本轮结束
				task.budgetThisRound = 0;// 预算清零
				task.data_numberRemains -= dataReceivedPerRound;
				task.data_numberThisRound = 0;// 这轮需求数清零
				
				// thisRound equals totalRound here, so after the increment it is one past
				// totalRound.
				task.thisRound++;
				task.participantsPerRound.clear(); // 清空本轮参与者
				// The whole task object is written with phase 4, carrying the cleared round
				// counters.
				tasktable.modify(task.task_ID, 4, task);
			}// 周期任务的本轮到期但还有后续轮次
			else if(task.getIncentive_type() == 3 && task.thisRound < task.totalRound){
				// The round has closed by time, so fewer submissions than data_numberThisRound may
				// have arrived.
				int dataReceivedPerRound = task.getParticipantsPerRound().size(); // 本轮收到的数据量
				String tmpUser = null; // 为了代码简洁一点，引入的临时中间变量
				double last_bonus = 0; // 为了代码简洁一点，引入的临时中间变量
				double last_bonus_sum = 0; // 本轮都要分出去多少钱
				// 按到达顺序给本轮参与者发奖励，第i名得本轮预算的0.5*0.5^(i+1)
				
				
				DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
				for (int i = 0; i < dataReceivedPerRound; i++) {
					tmpUser = task.participantsPerRound.get(i);
					last_bonus = task.budgetThisRound * 0.5 * Math.pow(0.5, i + 1);
					
					last_bonus = Double.valueOf(df.format(last_bonus));
					last_bonus_sum += last_bonus;
					usertable.setTransation(tmpUser, task.getTask_ID(), 0, last_bonus, 6, null);
					usertable.setEarnAndTimes(tmpUser, usertable.getEarn(tmpUser)+last_bonus);
					
				}
				double per_price_temp = Math.round(task.budgetThisRound/task.data_numberThisRound*100)/100.0;// 每笔数据的单价
				
				// timeXi is the time elapsed since the round began, which is at least the round
				// length because end_time has passed. A one-day round checked after 1.25 days with
				// 2 of 4 submissions gives 0.8 * 0.5 = 0.4.
				double x = computeResultPerRound(task.end_time - task.begin_time, now - task.begin_time, dataReceivedPerRound, task.data_numberThisRound);
				task.budgetRemains -= last_bonus_sum; // 扣掉前面几名用户分出去的奖励
				task.budgetRemains -= per_price_temp * dataReceivedPerRound;	
				task.data_numberRemains -= dataReceivedPerRound;
				
				// 计算下一轮数据需求
				if(task.data_numberRemains < (task.totalRound - task.thisRound)){
					// 剩总量赶不上预期的量
					task.data_numberThisRound = task.data_numberRemains;
				}else{
					// 按预期量，剩余需求平均拆分
					int thisRoundDataNum = task.data_numberRemains / (task.totalRound - task.thisRound);
					task.data_numberThisRound = thisRoundDataNum;
				}
				// x is written into the current round's record only when the last record belongs
				// to this round, that is, when roundInfo holds exactly thisRound entries.
				// thisRound must be at least 1 here.
				if (task.thisRound == task.roundInfo.size()) {
					task.roundInfo.get(task.thisRound - 1).xiPerRound = x;
				}
				
				// The order of these calls matters. d is computed before the new record is
				// appended, the status compares the previous record's d with the new d, and the
				// budget scales the previous record's budget.
				double nextDi = computeDiPerRound(task.roundInfo, x);// 更新当前的d
				int nextPPerRound = computeStatus(task.roundInfo.get(task.roundInfo.size() - 1).diPerRound , nextDi);// 更新当前的p
				double nextBudget = nextRoundBudget(task.roundInfo, task.budgetRemains, task.totalRound - task.thisRound, nextDi);// 更新当前的budget
				// The appended record pairs this round's x with the d, p and budget for the next
				// round.
				InfoPerRound infoPerRound = new InfoPerRound(x, nextDi, nextPPerRound, nextBudget);
				task.roundInfo.add(infoPerRound);// 更新这一轮的记录
				task.budgetThisRound = nextBudget;// 更新预算
				task.thisRound++;
				task.participantsPerRound.clear(); // 清空本轮参与者
				// begin_time must take the old end_time before end_time moves. Timestamps are
				// milliseconds, as they are compared with Date.getTime(), so a day is 86400 * 1000.
				task.begin_time = task.end_time;
				// 86400 * 1000 = 86,400,000 is evaluated in int arithmetic, below
				// Integer.MAX_VALUE, so it does not overflow before being added to the long.
				task.end_time = task.end_time + 86400 * 1000;
				// The new begin_time is the old end_time, which is already past, so the next run's
				// first pass pushes the new round straight away.
				tasktable.modify(task.task_ID, 1, task); // 开始下一轮(改phase=1)
				}
			}
		}

	}
	
	/**
	 * 本轮结束时的衡量成果值
	 * @return
	 */
	
	public static double computeResultPerRound(long timeTh, long timeXi, int nXi, int n){
	    // Computed in double: 86400 / 43200 * 3 / 4 gives 1.5.
	    double result = (double) timeTh / timeXi * nXi / n;
	    // A sooner or fuller round gives a larger x. Because the division is done in double, a
	    // zero timeXi or n gives Infinity or NaN rather than throwing.
	    return result;
	}
	
	/**
	 * 计算质量值d：若上一轮p为1，则倒序累加连续p为1的各轮的1/x，否则取1/xi
	 * 
	 * @return
	 */
	public static double computeDiPerRound(List<InfoPerRound> roundList, double xi){
		// Needs a non-empty list, because the last record's p selects the branch.
		int num = roundList.size();
		double di = 0;
		int pi = roundList.get(num - 1).pPerRound;
		
		if(pi == 1){
			int i = num - 1;
			// Example: for records with p = 0, 1, 1 and x = 3, 2, 4, the loop stops at the first
			// record and d = 1/4 + 1/2 = 0.75. Records with x of 0 are skipped.
			while(i >= 0 && roundList.get(i).pPerRound == 1){
				// 倒序累加，直到遇到p不为1的轮
				if(roundList.get(i).xiPerRound != 0){
					di += 1.0 / roundList.get(i).xiPerRound;
				}
				i--;
			}
		}else{
			// The xi argument is only used when the last p is not 1. A zero xi gives d of 1.
			if(xi != 0)
				di = 1.0 / xi;
			else
				di = 1;
		}
		return di;
	}
	
	/**
	 * 该状态更新函数的示意性实现
	 * 
	 * @return
	 */
	public static int computeStatus(double di, double di1){
		double door = 0.5;
		// Example: d rising from 1.0 to 1.6 is an increase of 0.6, above 0.5, so the result is 0.
		// Rising to 1.4 gives 1.
		if(di1 - di > door)
			return 0; // d的增量超过阈值
		return 1; // 本轮成果可以接受
	}
	
	/**
	 * 迭代每轮经费
	 * @return
	 */
	public static double nextRoundBudget(List<InfoPerRound> roundList, double budgetRemains, double roundRemains, double di1){
		double budget = roundList.get(roundList.size() - 1).budgetPerRound;
		// Example: last budget 100 with d 0.8 gives 80, while 300 remaining over 2 rounds gives
		// 150, so the result is 80. A larger d can raise the budget only up to the even share of
		// what remains.
		double a = budget * di1;
		double b = budgetRemains / roundRemains;
		return Math.min(a, b);
	}
	
	/**
	 * @param args
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
	}
	/**
	 * Inserts 10 generated tasks, then prints the tasks stored under phases 1 to 4.
	 */
	public static void testTaskInsert(){
		try {
			List<Task> tasks=tasks4test(10);
			System.out.println(tasks.toString());
			for (Task task : tasks) {
				task.insertTask2Hbase();
			}
			//按phase查询
			for (int i = 1; i < 5; i++) {
				List<Task> phasestasks =retrieveTasks(i);
				for (Task task : phasestasks) {
					System.out.println(task.toString());
				}
			}
		} catch (DOMException e) {
			e.printStackTrace();
		}
	}
/**
 * Records one submission by userName for taskID and pays by incentive_type. The result is false
 * only when a bidding user has no phase-2 transaction for the task; every other path returns true.
 */
public static boolean complete(String userName, String taskID){//更新了交易以及transaction
	
	UserTable usertable = new UserTable();
	TaskTable tasktable = new TaskTable();
	// The row key is the UTF-8 bytes of the task ID, as Bytes.toBytes produces.
	Task task = tasktable.getTaskInfo(Bytes.toBytes(taskID));
	if(task.incentive_type == 1){
		/**
		 * 定价模式
		 */
		//生成交易记录
		logger.warn("定价任务");
		// Price per data item rounded to cents: budget 200 over 3 items gives 66.67.
		double costPerData = (Math.round(task.budget/task.data_number*100)/100.0);
		usertable.setTransation(userName, taskID, costPerData, 3, null);
		usertable.setEarnAndTimes(userName, usertable.getEarn(userName)+costPerData);
		logger.warn("加入参与者列表");
		task.participants.add(userName);
		// The task completes only when the participant count exactly equals data_number. A user
		// who submits twice is added twice and counted twice.
		if(task.participants.size() == task.data_number){
			tasktable.modify(taskID, 4, task.participants, null);
		}
		else{
			// Otherwise the grown participant list is written with 0 as the phase argument.
			tasktable.modify(taskID, 0, task.participants, null);
		}
	}else if(task.incentive_type == 2){
		/**
		 * 竞价模式
		 * 
		 * 根据taskID和userID来找phase为2的transaction,修改phase为3
		 * 
		 */
		List<Transaction> tran = usertable.getAllTransationByPhase(userName, 2);
		String transactionNo = null;
		Transaction tempTransaction = null;
		for(Transaction item: tran){
			logger.warn(item.toString());
			if(item.getTaskID().equals(task.task_ID)){
				transactionNo = item.getTransactionID();
				tempTransaction = item;
				break;
			}
		}
		if(transactionNo != null){
			logger.warn("找到交易记录"+tempTransaction.toString());
			usertable.modifyTransationPhase(transactionNo, 3, null);
			logger.warn("修改交易记录phase完毕");
		}else{
			logger.warn("没有找到相应交易记录");
			return false;
		}
		
		double prize = 0;
		
		prize = tempTransaction.getEarn();
		usertable.setEarnAndTimes(userName, usertable.getEarn(userName)+prize);
		logger.warn("更改参与者名单");
		List<String> participants = task.getParticipants();
		for(String en: participants)
			logger.warn("参与者名单"+en);
		// Removes the first occurrence of the user. The task moves to phase 4 once no winners
		// remain, and that write follows the write with 0.
		participants.remove(userName); // 修改参与者名单
		tasktable.modify(task.getTask_ID(), 0, participants, null);
		if(participants.size() == 0)
			tasktable.modify(taskID, 4, null, null);
	}
	
	
	// A separate if, not else-if. Its pay uses the current round's budget divided by its demand,
	// rounded to cents.
	if(task.incentive_type==3){
		logger.warn("周期任务");
		double earnPerData = (Math.round(task.budgetThisRound/task.data_numberThisRound*100)/100.0);
		usertable.setTransation(userName, taskID, earnPerData, 3, null);
		usertable.setEarnAndTimes(userName, usertable.getEarn(userName)+earnPerData);
		logger.warn("加入参与者列表");
		task.participants.add(userName);
		// The user is added to both the whole-task list and the per-round list. The per-round
		// position decides the bonus rank.
		task.participantsPerRound.add(userName);
		//本轮数据已收满且还有后续轮次，进入下一轮
		if(task.participantsPerRound.size() == task.data_numberThisRound && task.thisRound < task.totalRound){
			int dataReceivedPerRound = task.getParticipantsPerRound().size(); // 本轮收到的数据量
			String tmpUser = null; // 为了代码简洁一点，引入的临时中间变量
			double last_bonus = 0; // 为了代码简洁一点，引入的临时中间变量
			double last_bonus_sum = 0; // 本轮都要分出去多少钱
			// 按到达顺序给本轮参与者发奖励，第i名得本轮预算的0.5*0.5^(i+1)
			
			
			DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
			for (int i = 0; i < dataReceivedPerRound; i++) {
				tmpUser = task.participantsPerRound.get(i);
				last_bonus = task.budgetThisRound * 0.5 * Math.pow(0.5, i + 1);
				
				last_bonus = Double.valueOf(df.format(last_bonus));
				last_bonus_sum += last_bonus;
				usertable.setTransation(tmpUser, task.getTask_ID(), 0, last_bonus, 6, null);
				usertable.setEarnAndTimes(tmpUser, usertable.getEarn(tmpUser)+last_bonus);
				
			}
			double per_price_temp = Math.round(task.budgetThisRound/task.data_numberThisRound*100)/100.0;
			
			long now = new Date().getTime();
			double x = computeResultPerRound(task.end_time - task.begin_time, now - task.begin_time, dataReceivedPerRound, task.data_numberThisRound);
			task.budgetRemains -= last_bonus_sum;
			task.budgetRemains -= per_price_temp * dataReceivedPerRound;	
			task.data_numberRemains -= dataReceivedPerRound;
			
			// 计算下一轮数据需求
			if(task.data_numberRemains < (task.totalRound - task.thisRound)){
				// 剩总量赶不上预期的量
				task.data_numberThisRound = task.data_numberRemains;
			}else{
				// 按预期量，剩余需求平均拆分
				int thisRoundDataNum = task.data_numberRemains / (task.totalRound - task.thisRound);
				task.data_numberThisRound = thisRoundDataNum;
			}
			if (task.thisRound == task.roundInfo.size()) {
				task.roundInfo.get(task.thisRound - 1).xiPerRound = x;
			}
			
			double nextDi = computeDiPerRound(task.roundInfo, x);// 更新当前的d
			int nextPPerRound = computeStatus(task.roundInfo.get(task.roundInfo.size() - 1).diPerRound , nextDi);// 更新当前的p
			double nextBudget = nextRoundBudget(task.roundInfo, task.budgetRemains, task.totalRound - task.thisRound, nextDi);// 更新当前的budget
			InfoPerRound infoPerRound = new InfoPerRound(x, nextDi, nextPPerRound, nextBudget);
			task.roundInfo.add(infoPerRound);// 更新这一轮的记录
			task.budgetThisRound = nextBudget;// 更新预算
			task.thisRound++;
			task.participantsPerRound.clear(); // 清空本轮参与者
			// The next round starts at the old end_time, not at the current time, so an early
			// close does not shorten the next round's window.
			task.begin_time = task.end_time;
			task.end_time = task.end_time + 86400 * 1000;
			tasktable.modify(task.task_ID, 1, task); // 开始下一轮(改phase=1)
		}else if(task.participantsPerRound.size() == task.data_numberThisRound && task.thisRound >= task.totalRound){
			//本轮数据已收满且已是最后一轮，任务结束
			int dataReceivedPerRound = task.getParticipantsPerRound().size(); // 本轮收到的数据量
			String tmpUser = null; // 为了代码简洁一点，引入的临时中间变量
			double last_bonus = 0; // 为了代码简洁一点，引入的临时中间变量
			double last_bonus_sum = 0; // 本轮都要分出去多少钱
			// 按到达顺序给本轮参与者发奖励，第i名得本轮预算的0.5*0.5^(i+1)
			
			
			DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
			for (int i = 0; i < dataReceivedPerRound; i++) {
				tmpUser = task.participantsPerRound.get(i);
				last_bonus = task.budgetThisRound * 0.5 * Math.pow(0.5, i + 1);
				
				last_bonus = Double.valueOf(df.format(last_bonus));
				last_bonus_sum += last_bonus;
				usertable.setTransation(tmpUser, task.getTask_ID(), 0, last_bonus, 6, null);
				usertable.setEarnAndTimes(tmpUser, usertable.getEarn(tmpUser)+last_bonus);
								
			}
			double per_price_temp = Math.round(task.budgetThisRound/task.data_numberThisRound*100)/100.0;// 每笔数据的单价
			
			task.budgetRemains -= last_bonus_sum;
			task.budgetRemains -= per_price_temp * dataReceivedPerRound;	
			task.data_numberRemains -= dataReceivedPerRound;
			
			task.budgetThisRound = 0; // 预算清零
			task.data_numberThisRound = 0;// 这轮需求数清零
			
			task.thisRound++;
			task.participantsPerRound.clear();
			
			tasktable.modify(task.task_ID, 4, task);
			
		}else{
			// Until the round fills, both participant lists are written back with 0 as the phase
			// argument.
			tasktable.modify(taskID, 0, task.participants, task.participantsPerRound, null);
		}
	}
	return true;
}
	@Override
	public boolean equals(Object obj) {
		// Equality depends only on task_ID, so two copies of the same stored task are equal even
		// when their phase or participants differ.
		if (!(obj instanceof Task)) {
			return false;
		}
				Task t = (Task) obj;
				if (t.task_ID.equals(this.task_ID)) {
					return true;
				}
		return false;
	}
	
	
	
	public String generatePushMessage() {
		StringBuilder sb=new StringBuilder();
		String description = getTask_description();
		// task_type values 1 to 3 pick the request text, and any other value adds no prefix.
		switch (task_type) {
		case 1:
			sb.append("我们需要一张照片，在"+description+"，");
			break;
		case 2:
			sb.append("我们需要声音和光照数据，在"+description+"，");
			break;
		case 3:
			sb.append("我们需要您解决一个问题，在"+description+"，");
			break;
		default:
			break;
		}
		
		if(incentive_type == 1){
			// Fixed-price tasks show the per-item reward rounded to cents, such as 200 over 3
			// giving 66.67. Every other incentive type asks the user for a price.
			double multiRewardPrice = budget/data_number;
			multiRewardPrice = Math.round(multiRewardPrice*100)/100.0;
			sb.append("奖励￥"+multiRewardPrice+"，快来参与！");
		}
		else{
			sb.append("上报价格参与吧！");
		}
		
		return sb.toString();
	}
}
