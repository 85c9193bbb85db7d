/*
 * Plain data holder for the budget given to one round of a task, keyed by round-task number, task
 * ID and the round's number within the combined task; it has only getters and setters.
 */
package Incentives;

/*
 * 预算表，记录自己分配的任务对应的预算
 */
public class Budget {
	private int roundTaskID;//轮次编号
	private String taskID;//任务编号
	private int ID;//集成任务中的轮次编号
	/**
	 * Unlike the other fields this one is package-private, so classes in Incentives can read it
	 * directly as well as through getBudget.
	 */
	double budget;//预算
	
	public int getRoundTaskID() {
		return roundTaskID;
	}
	public void setRoundTaskID(int roundTaskID) {
		this.roundTaskID = roundTaskID;
	}
	public String getTaskID() {
		return taskID;
	}
	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public double getBudget() {
		return budget;
	}
	public void setBudget(double budget) {
		this.budget = budget;
	}
	
}
