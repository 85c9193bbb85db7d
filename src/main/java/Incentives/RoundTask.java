/*
 * Holds the round settings for a task split into rounds: the number of rounds, the time interval
 * per round and the total budget. configureRoundTaskFromXML first reads the task with
 * Task.importTaskFromXML. It then parses the same file again for roundNumber, roundTimeInterval
 * and totalBudget. Finally it sets the task's budget from getInitBudget and stores the task
 * through TaskTable.createTask.
 */
package Incentives;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RoundTask {
	private int id;// 轮次ID
	private int roundNumber;// 预算的总轮次
	private double roundTimeInterval;// 每轮的时间片间隔
	private double totalBudget;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRoundNumber() {
		return roundNumber;
	}

	public void setRoundNumber(int roundNumber) {
		this.roundNumber = roundNumber;
	}

	public double getRoundTimeInterval() {
		return roundTimeInterval;
	}

	public void setRoundTimeInterval(double roundTimeInterval) {
		this.roundTimeInterval = roundTimeInterval;
	}

	public double getTotalBudget() {
		return totalBudget;
	}

	public void setTotalBudget(double totalBudget) {
		this.totalBudget = totalBudget;
	}

	/**
	 * The result is a quarter of the average budget per round: a total of 1000 over 5 rounds gives
	 * 1000 / 5 / 4 = 50. Because totalBudget is a double, a roundNumber of 0 gives Infinity, or
	 * NaN when the total is also 0, rather than an exception.
	 */
	public double getInitBudget() {
		// 初始预算的ratio = 1/4 of averge budget pre round
		return this.totalBudget / this.roundNumber / 4;
	}

	public static void configureRoundTaskFromXML(String XMLPath) throws ParserConfigurationException, SAXException, IOException, DOMException, ParseException {
		Task task = Task.importTaskFromXML(XMLPath);
		RoundTask roundTask = new RoundTask();
		File taskFile = new File(XMLPath);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE及外部实体
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document document = dBuilder.parse(taskFile);
		document.getDocumentElement().normalize();

		Element taskElement = document.getDocumentElement();

		// getElementsByTagName searches every descendant and only the first match counts. If a tag
		// is missing, item(0) returns null and getTextContent then throws NullPointerException.
		roundTask.roundNumber = Integer.parseInt(taskElement.getElementsByTagName("roundNumber").item(0).getTextContent());// 总轮次
		roundTask.roundTimeInterval = Double.parseDouble(taskElement.getElementsByTagName("roundTimeInterval").item(0).getTextContent());                                                     
		roundTask.totalBudget = Double.parseDouble(taskElement.getElementsByTagName("totalBudget").item(0).getTextContent());
		
		// The budget is set before createTask, so the stored task carries the starting budget
		// instead of anything read from the XML.
		task.setBudget(roundTask.getInitBudget());
		// 把任务添加到数据库中
		TaskTable taskTable = new TaskTable();
		taskTable.createTask(task, null);
		if (task.getIncentive_type() == 1) {
			// 可分配的任务
			for (int i = 1; i < roundTask.roundNumber; i++) {
			}
		}
	}
}
