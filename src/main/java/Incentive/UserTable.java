/*
 * Stores user accounts and a transaction ledger in two HBase tables through HBaseUtility, with
 * every field kept as text in the info family. User rows are keyed by user name and hold password,
 * earn, token and times. Ledger rows are keyed by a fresh timestamped id and point back to a user
 * and a task, with a phase number. Reads never fail on a missing row or column: text values come
 * back null and numbers come back 0, so a user who does not exist looks like one with no earnings.
 */
package Incentive;

import Incentives.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.util.Bytes;

import ps.util.HBaseUtility;

/**
 * 用户表user（行键为用户名）与交易表transaction（行键为交易编号）
 */
public class UserTable {
	/**
	 * Both handles come from HBaseUtility's shared connection, and the constructor creates the
	 * tables on first use.
	 */
	private Table userTable;
	private Table transactionTable;

	public UserTable() {
		userTable = HBaseUtility.getTable("user", "info");
		transactionTable = HBaseUtility.getTable("transaction", "info");
	}

	/**
	 * Overwrites password, earn and token on the row, but leaves times unchanged. Returns false
	 * when the write fails rather than throwing.
	 */
	public boolean set(String userName, String password, double earn, String token) {
		Put put = new Put(Bytes.toBytes(userName));
		HBaseUtility.addColumn(put, "password", password);
		HBaseUtility.addColumn(put, "earn", earn);
		HBaseUtility.addColumn(put, "token", token);
		return HBaseUtility.put(userTable, put);
	}

	/** 用户存在且密码与所存的一致 */
	public boolean checkPassword(String userName, String password) {
		// A missing user or column gives null from getColumn, which never equals a non-null
		// password, so unknown users fail the check.
		return password != null && password.equals(HBaseUtility.getColumn(getUser(userName), "password"));
	}

	public String getToken(String userName) {
		return HBaseUtility.getColumn(getUser(userName), "token");
	}

	/**
	 * Returns 0 both for a user with no earnings and for a user who does not exist.
	 */
	public double getEarn(String userName) {
		return HBaseUtility.getNumber(getUser(userName), "earn");
	}

	/** 记下新的收入，参与次数加一 */
	public boolean setEarnAndTimes(String userName, double earn) {
		Put put = new Put(Bytes.toBytes(userName));
		HBaseUtility.addColumn(put, "earn", earn);
		// Earn is replaced, not added, so the caller passes the new total. Times is read back from
		// the stored row, where a missing column counts as 0, so the first call stores 1.
		HBaseUtility.addColumn(put, "times", (int) HBaseUtility.getNumber(getUser(userName), "times") + 1);
		return HBaseUtility.put(userTable, put);
	}

	public List<String> getAllUserNames() {
		List<String> userNames = new ArrayList<String>();
		// A full-table scan, which yields one user name per row.
		for (Result result : HBaseUtility.scan(userTable, new Scan())) {
			userNames.add(Bytes.toString(result.getRow()));
		}
		return userNames;
	}

	public boolean setTransation(String userName, String taskID, double earn, int phase, Object reserved) {
		// Records the transaction with a bonus of 0.
		return setTransation(userName, taskID, earn, 0, phase, reserved);
	}

	/**
	 * The row key is millis + "_" + a random UUID, so two transactions written in the same
	 * millisecond still get distinct rows.
	 */
	public boolean setTransation(String userName, String taskID, double earn, double bonus, int phase, Object reserved) {
		// 编号以时间开头，扫描时按生成先后排列
		Put put = new Put(Bytes.toBytes(System.currentTimeMillis() + "_" + UUID.randomUUID()));
		HBaseUtility.addColumn(put, "userID", userName);
		HBaseUtility.addColumn(put, "taskID", taskID);
		HBaseUtility.addColumn(put, "earn", earn);
		HBaseUtility.addColumn(put, "bonus", bonus);
		HBaseUtility.addColumn(put, "phase", phase);
		return HBaseUtility.put(transactionTable, put);
	}

	public List<Transaction> getAllTransactions(String userName) {
		// equalFilter drops rows that have no userID column, and it matches the user name as exact
		// text.
		return getTransactions(new Scan().setFilter(HBaseUtility.equalFilter("userID", userName)));
	}

	public List<Transaction> getAllTransationByPhase(String userName, int phase) {
		// A FilterList built this way requires every filter to pass, so a row must match both the
		// user and the phase. The phase is compared as its text, so phase 2 matches the stored
		// "2".
		FilterList filters = new FilterList(HBaseUtility.equalFilter("userID", userName),
				HBaseUtility.equalFilter("phase", phase));
		return getTransactions(new Scan().setFilter(filters));
	}

	/**
	 * A Put on an id that does not exist creates a new row holding only phase, so callers must
	 * pass an id read from the ledger.
	 */
	public boolean modifyTransationPhase(String transactionID, int phase, Object reserved) {
		Put put = new Put(Bytes.toBytes(transactionID));
		HBaseUtility.addColumn(put, "phase", phase);
		return HBaseUtility.put(transactionTable, put);
	}

	/**
	 * Builds a Transaction from each row the scan returns. Numeric columns that are missing become
	 * 0, and phase is narrowed from the double that getNumber returns.
	 */
	private List<Transaction> getTransactions(Scan scan) {
		List<Transaction> transactions = new ArrayList<Transaction>();
		for (Result result : HBaseUtility.scan(transactionTable, scan)) {
			Transaction transaction = new Transaction();
			transaction.setTransactionID(Bytes.toString(result.getRow()));
			transaction.setUserID(HBaseUtility.getColumn(result, "userID"));
			transaction.setTaskID(HBaseUtility.getColumn(result, "taskID"));
			transaction.setEarn(HBaseUtility.getNumber(result, "earn"));
			transaction.setBonus(HBaseUtility.getNumber(result, "bonus"));
			transaction.setTransactionPhase((int) HBaseUtility.getNumber(result, "phase"));
			transactions.add(transaction);
		}
		return transactions;
	}

	/**
	 * For an absent user the Result is empty, and every HBaseUtility read on it then gives null or
	 * 0.
	 */
	private Result getUser(String userName) {
		return HBaseUtility.get(userTable, new Get(Bytes.toBytes(userName)));
	}
}
