/*
 * Holds one user's transaction on a task and provides static helpers that read and write
 * transactions through Incentive.UserTable. Each helper creates its own UserTable and returns its
 * result unchanged, so no state is shared between calls. toString renders all six fields as one
 * JSON object.
 */
package Incentives;

import Incentive.UserTable;

import java.util.List;

import net.sf.json.JSONObject;

public class Transaction {
	private String transactionID;
	private String userID;
	private String taskID;
	private double earn;
	private double bonus;
	private int transactionPhase;

	@Override
	public String toString() {
		// Each key is accumulated once on a fresh object, so every key maps to a single value
		// rather than an array.
		JSONObject json = new JSONObject();
		json.accumulate("transactionID", transactionID);
		json.accumulate("userID", userID);
		json.accumulate("taskID", taskID);
		json.accumulate("earn", earn);
		json.accumulate("bonus", bonus);
		json.accumulate("transactionPhase", transactionPhase);
		return json.toString();
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	public double getEarn() {
		return earn;
	}

	public void setEarn(double earn) {
		this.earn = earn;
	}

	public double getBonus() {
		return bonus;
	}

	public void setBonus(double bonus) {
		this.bonus = bonus;
	}

	public int getTransactionPhase() {
		return transactionPhase;
	}

	public void setTransactionPhase(int transactionPhase) {
		this.transactionPhase = transactionPhase;
	}

	/**
	 * Returns whatever UserTable gives back for the user, with no filtering by phase.
	 */
	public static List<Transaction> getAllTransactions(String userID) {
		UserTable userTable = new UserTable();
		List<Transaction> allTransactions = userTable
				.getAllTransactions(userID);
		return allTransactions;
	}

	/**
	 * 按照传入的状态，返回某个用户所处于的某种状态的任务
	 * @param userID
	 * 		用户ID
	 * @param phase
	 * 		交易或任务状态
	 * @return
	 * 		交易列表
	 */
	public static List<Transaction> getAllTransactionsByPhase(String userID,
			int phase) {
		UserTable userTable = new UserTable();
		List<Transaction> allTransactions = userTable.getAllTransationByPhase(
				userID, phase);
		return allTransactions;
	}

	/**
	 * 在交易通道中设置某个交易
	 * @param transaction
	 * 		交易说明
	 * @return
	 * 		是否成功设置
	 */
	public static boolean setTransaction(Transaction transaction) {
		// Only the user ID, task ID, earn and phase are forwarded; bonus and transactionID are not
		// written, and the last argument is always null.
		UserTable userTable = new UserTable();
		return userTable.setTransation(transaction.getUserID(),
				transaction.getTaskID(), transaction.getEarn(),
				transaction.getTransactionPhase(), null);
	}

	public static boolean modifyTransactionPhase(String transactionID, int phase) {
		UserTable userTable = new UserTable();
		// The transaction ID and the new phase are passed through, with null as the last argument.
		return userTable.modifyTransationPhase(transactionID, phase, null);
	}

	public static void main(String[] args) {
	}
}
