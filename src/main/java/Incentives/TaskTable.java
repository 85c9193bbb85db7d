/*
 * Keeps tasks in the HBase table task, one row per task id. Task fields are stored as text in the
 * info family through HBaseUtility, and the bid family holds one column per bidding user.
 * createTask writes the fixed fields. The modify overloads update the phase, the participant lists
 * and, for round tasks, the per-round state. getTaskInfo reads everything back, with missing
 * numbers as 0 and missing lists as empty. Bids are read in ascending price order and split at k:
 * the first k are winners and the rest are failed bids.
 */
package Incentives;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

import ps.util.HBaseUtility;

/**
 * 任务表task：行键为任务编号，列族info存任务字段，列族bid存报价（列名为用户名）
 */
public class TaskTable {
	/**
	 * The bid family is written directly with put.addColumn, because HBaseUtility.addColumn always
	 * writes to info.
	 */
	private static final byte[] BID = Bytes.toBytes("bid");
	private Table table;

	public TaskTable() {
		// Both families have to be listed here, because they are only applied when the table is
		// first created.
		table = HBaseUtility.getTable("task", "info", "bid");
	}

	public boolean createTask(Task task, Object reserved) {
		// A missing id is filled in on the caller's Task object, so the caller can read the
		// generated id afterwards.
		if (task.getTask_ID() == null) {
			task.setTask_ID(UUID.randomUUID().toString());
		}
		Put put = new Put(Bytes.toBytes(task.getTask_ID()));
		HBaseUtility.addColumn(put, "lat", task.getLat());
		HBaseUtility.addColumn(put, "lon", task.getLon());
		HBaseUtility.addColumn(put, "grid_ID", task.getGrid_ID());
		HBaseUtility.addColumn(put, "task_description", task.getTask_description());
		HBaseUtility.addColumn(put, "incentive_type", task.getIncentive_type());
		HBaseUtility.addColumn(put, "task_type", task.getTask_type());
		HBaseUtility.addColumn(put, "budget", task.getBudget());
		HBaseUtility.addColumn(put, "data_number", task.getData_number());
		HBaseUtility.addColumn(put, "task_phase", task.getTask_phase());
		HBaseUtility.addColumn(put, "begin_time", task.getBegin_time());
		HBaseUtility.addColumn(put, "end_time", task.getEnd_time());
		HBaseUtility.addColumn(put, "bidding_deadling", task.getBidding_deadling());
		HBaseUtility.addColumn(put, "radius", task.getRadius());
		HBaseUtility.addColumn(put, "totalRound", task.getTotalRound());
		// Lists are stored as JSON array text, and toList parses them back when the task is read.
		HBaseUtility.addColumn(put, "participants", JSONArray.fromObject(task.getParticipants()));
		return HBaseUtility.put(table, put);
	}

	public boolean createRoundTask(Task task, Object reserved) {
		// The round fields are not written by createTask, so this second write adds them. Phase 0
		// leaves the phase that createTask just stored. Because && short-circuits, modify is
		// skipped when the create fails.
		return createTask(task, reserved) && modify(task.getTask_ID(), 0, task);
	}

	/**
	 * Takes raw row-key bytes, so the ids returned by getTasksByTaskphase can be passed straight
	 * in. Returns null when no row exists.
	 */
	public Task getTaskInfo(byte[] taskID) {
		Result result = HBaseUtility.get(table, new Get(taskID));
		if (result.isEmpty()) {
			return null;
		}
		Task task = new Task();
		task.setTask_ID(Bytes.toString(taskID));
		task.setLat(HBaseUtility.getNumber(result, "lat"));
		task.setLon(HBaseUtility.getNumber(result, "lon"));
		task.setGrid_ID((int) HBaseUtility.getNumber(result, "grid_ID"));
		task.setTask_description(HBaseUtility.getColumn(result, "task_description"));
		task.setIncentive_type((int) HBaseUtility.getNumber(result, "incentive_type"));
		task.setTask_type((int) HBaseUtility.getNumber(result, "task_type"));
		task.setBudget(HBaseUtility.getNumber(result, "budget"));
		task.setData_number((int) HBaseUtility.getNumber(result, "data_number"));
		task.setTask_phase((int) HBaseUtility.getNumber(result, "task_phase"));
		// Times are stored as long text and read through a double, which is exact for millisecond
		// timestamps because they are far below 2^53.
		task.setBegin_time((long) HBaseUtility.getNumber(result, "begin_time"));
		task.setEnd_time((long) HBaseUtility.getNumber(result, "end_time"));
		task.setBidding_deadling((long) HBaseUtility.getNumber(result, "bidding_deadling"));
		task.setRadius(HBaseUtility.getNumber(result, "radius"));
		task.setTotalRound((int) HBaseUtility.getNumber(result, "totalRound"));
		// These round fields are absent on tasks that are not round tasks, so they read back as 0.
		task.setThisRound((int) HBaseUtility.getNumber(result, "thisRound"));
		task.setBudgetRemains(HBaseUtility.getNumber(result, "budgetRemains"));
		task.setBudgetThisRound(HBaseUtility.getNumber(result, "budgetThisRound"));
		task.setData_numberRemains((int) HBaseUtility.getNumber(result, "data_numberRemains"));
		task.setData_numberThisRound((int) HBaseUtility.getNumber(result, "data_numberThisRound"));
		task.setParticipants(toList(HBaseUtility.getColumn(result, "participants")));
		task.setParticipantsPerRound(toList(HBaseUtility.getColumn(result, "participantsPerRound")));
		String roundInfo = HBaseUtility.getColumn(result, "roundInfo");
		if (roundInfo != null) {
			// 每轮一条记录"xi,di,p,budget"，记录之间以分号隔开
			List<InfoPerRound> infos = new ArrayList<InfoPerRound>();
			// Each record is split by position into xi, di, p and budget, the same order in which
			// modify writes them. For example, "1.0,1.0,0,50.0" gives one InfoPerRound. p must be
			// integer text.
			for (String info : roundInfo.split(";")) {
				String[] values = info.split(",");
				infos.add(new InfoPerRound(Double.parseDouble(values[0]), Double.parseDouble(values[1]),
						Integer.parseInt(values[2]), Double.parseDouble(values[3])));
			}
			task.setRoundInfo(infos);
		}
		return task;
	}

	public List<byte[]> getTasksByTaskphase(int phase) {
		List<byte[]> taskIDs = new ArrayList<byte[]>();
		// Matches the phase as exact text, so 3 matches "3". Rows without a task_phase column are
		// left out.
		Scan scan = new Scan().setFilter(HBaseUtility.equalFilter("task_phase", phase));
		for (Result result : HBaseUtility.scan(table, scan)) {
			taskIDs.add(result.getRow());
		}
		return taskIDs;
	}

	/** phase为0时不改状态，列表为null时不改该列表 */
	public boolean modify(String taskID, int phase, List<String> participants, Object reserved) {
		return modify(taskID, phase, participants, null, reserved);
	}

	public boolean modify(String taskID, int phase, List<String> participants, List<String> participantsPerRound,
			Object reserved) {
		Put put = new Put(Bytes.toBytes(taskID));
		// 0 serves as "leave unchanged", so a phase of 0 can never be stored through modify.
		if (phase != 0) {
			HBaseUtility.addColumn(put, "task_phase", phase);
		}
		if (participants != null) {
			HBaseUtility.addColumn(put, "participants", JSONArray.fromObject(participants));
		}
		if (participantsPerRound != null) {
			HBaseUtility.addColumn(put, "participantsPerRound", JSONArray.fromObject(participantsPerRound));
		}
		return HBaseUtility.put(table, put);
	}

	/** 保存周期任务的轮次状态与时间 */
	public boolean modify(String taskID, int phase, Task task) {
		Put put = new Put(Bytes.toBytes(taskID));
		if (phase != 0) {
			HBaseUtility.addColumn(put, "task_phase", phase);
		}
		HBaseUtility.addColumn(put, "begin_time", task.getBegin_time());
		HBaseUtility.addColumn(put, "end_time", task.getEnd_time());
		HBaseUtility.addColumn(put, "totalRound", task.getTotalRound());
		HBaseUtility.addColumn(put, "thisRound", task.getThisRound());
		HBaseUtility.addColumn(put, "budgetRemains", task.getBudgetRemains());
		HBaseUtility.addColumn(put, "budgetThisRound", task.getBudgetThisRound());
		HBaseUtility.addColumn(put, "data_numberRemains", task.getData_numberRemains());
		HBaseUtility.addColumn(put, "data_numberThisRound", task.getData_numberThisRound());
		HBaseUtility.addColumn(put, "participants", JSONArray.fromObject(task.getParticipants()));
		HBaseUtility.addColumn(put, "participantsPerRound", JSONArray.fromObject(task.getParticipantsPerRound()));
		if (task.getRoundInfo() != null) {
			StringBuilder roundInfo = new StringBuilder();
			for (InfoPerRound info : task.getRoundInfo()) {
				// A ";" goes in front of every record except the first, so the text has no leading
				// separator and splits back into exactly one record per round.
				roundInfo.append(roundInfo.length() == 0 ? "" : ";").append(info.xiPerRound).append(',')
						.append(info.diPerRound).append(',').append(info.pPerRound).append(',').append(info.budgetPerRound);
			}
			HBaseUtility.addColumn(put, "roundInfo", roundInfo);
		}
		return HBaseUtility.put(table, put);
	}

	public boolean insertBid(String taskID, String userName, double bid, Object reserved) {
		Put put = new Put(Bytes.toBytes(taskID));
		// The column name is the user name, so a second bid by the same user replaces the first.
		// The price is stored as the text of a double, for example 20 becomes "20.0".
		put.addColumn(BID, Bytes.toBytes(userName), Bytes.toBytes(String.valueOf(bid)));
		return HBaseUtility.put(table, put);
	}

	/** 报价最低的k个，由低到高 */
	public List<JSONObject> getBids(String taskID, int k) {
		List<JSONObject> bids = getAllBids(taskID);
		// The copy gives the caller its own list instead of a subList view. With bids of 10, 20
		// and 30 and k = 5, min(5, 3) returns all three.
		return new ArrayList<JSONObject>(bids.subList(0, Math.min(k, bids.size())));
	}

	/** 没进入最低k个的报价 */
	public List<JSONObject> getFaildBids(String taskID, int k) {
		List<JSONObject> bids = getAllBids(taskID);
		// The complement of getBids. With bids of 10, 20 and 30 and k = 2, only the 30 bid is
		// returned. When k is at least the number of bids, the list is empty.
		return new ArrayList<JSONObject>(bids.subList(Math.min(k, bids.size()), bids.size()));
	}

	private List<JSONObject> getAllBids(String taskID) {
		// addFamily limits the read to the bid columns. A task with no bids gives an empty Result,
		// and the method returns an empty list.
		Result result = HBaseUtility.get(table, new Get(Bytes.toBytes(taskID)).addFamily(BID));
		List<JSONObject> bids = new ArrayList<JSONObject>();
		if (!result.isEmpty()) {
			// getFamilyMap is ordered by column name, that is by user name. Because List.sort is
			// stable, bids with equal prices keep that order after the price sort.
			for (Map.Entry<byte[], byte[]> bid : result.getFamilyMap(BID).entrySet()) {
				JSONObject json = new JSONObject();
				json.accumulate("userId", Bytes.toString(bid.getKey()));
				json.accumulate("bidPrice", Double.parseDouble(Bytes.toString(bid.getValue())));
				bids.add(json);
			}
		}
		// Bids of 30, 10 and 20 come out as 10, 20, 30.
		bids.sort(Comparator.comparingDouble(bid -> bid.getDouble("bidPrice")));
		return bids;
	}

	/**
	 * A missing column gives an empty list, never null.
	 */
	private static List<String> toList(String json) {
		List<String> list = new ArrayList<String>();
		if (json != null) {
			for (Object item : JSONArray.fromObject(json)) {
				list.add(item.toString());
			}
		}
		return list;
	}
}
