/*
 * Plain data holder summarizing one task's money and participation, with a getter and setter for
 * every field and no logic of its own.
 */
package Incentives;

import java.util.ArrayList;
import java.util.List;

public class TaskReport {
	private int ID;
	private String taskID;
	private double budget;
	private double outgoing;
	public String getTaskID() {
		return taskID;
	}
	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}
	/**
	 * Starts as an empty list, so the getter returns a non-null list until the setter replaces it;
	 * the getter returns the live list, so changes made by callers show up here.
	 */
	private List<String> participants=new ArrayList<String>();
	private double timeUsed;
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
	public double getOutgoing() {
		return outgoing;
	}
	public void setOutgoing(double outgoing) {
		this.outgoing = outgoing;
	}
	public List<String> getParticipants() {
		return participants;
	}
	public void setParticipants(List<String> participants) {
		this.participants = participants;
	}
	public double getTimeUsed() {
		return timeUsed;
	}
	public void setTimeUsed(double timeUsed) {
		this.timeUsed = timeUsed;
	}

	
}
