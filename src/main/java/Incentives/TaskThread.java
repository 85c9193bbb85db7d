/*
 * Runnable that calls Task.complete with the stored user name and task ID, logging a warning on
 * entry and on exit.
 */
package Incentives;

import org.apache.log4j.Logger;

public class TaskThread implements Runnable {
	private static Logger logger = Logger.getLogger(TaskThread.class);
	private String taskID;
	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Set both fields before the thread starts, because run reads them without checks.
	 */
	@Override
	public void run() {
		logger.warn("进入任务处理线程");
		Task.complete(userName, taskID);
		logger.warn("完成任务处理线程");

	}

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

}
