/*
 * Checks the bidding, my-tasks and new-tasks servlets against tasks that TestSupport stores
 * directly, and checks that geocoding a bad location yields an empty address. Each case makes
 * fresh users and tasks, so tasks are looked up by ID in the returned lists; find gives null when
 * a task is absent.
 */
package Incentives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Incentive.UserTable;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class UserTasksTest {

	private static JSONObject find(JSONArray tasks, Task task) {
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.getJSONObject(i).getString("taskID").equals(task.getTask_ID())) {
				return tasks.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void bidIsStoredAndShowsInMyTasks() throws Exception {
		String user = TestSupport.newUser();
		// Incentive type 2 at phase 2, begun a minute ago and ending in an hour, with budget 100
		// and 2 data.
		Task task = TestSupport.storedTask(2, 2, -1, 60, 100, 2);

		assertEquals("000", TestSupport.get(new Bidding(), "userName", user, "password", "pw", "taskID", task.getTask_ID(), "bid", "12.5")
				.getString("code"));

		assertEquals(user, new TaskTable().getBids(task.getTask_ID(), 2).get(0).getString("userId"));
		// The bid must also leave the bidder a zero-bonus transaction for the task in phase 1.
		assertEquals(1, TestSupport.phaseOf(new UserTable(), user, task.getTask_ID()));
		JSONObject shown = find(TestSupport.get(new MyTasks(), "userName", user, "password", "pw").getJSONObject("msg")
				.getJSONObject("inBiddingTasks").getJSONArray("tasks"), task);
		assertEquals(12.5, shown.getDouble("biddingBonus"), 1e-9);
		// The address comes from the stub geocoder for the fixed coordinates that storedTask uses.
		assertEquals(TestSupport.ADDRESS, shown.getString("address"));
	}

	@Test
	public void biddingAndMyTasksNeedTheUsersPassword() throws Exception {
		String user = TestSupport.newUser();
		Task task = TestSupport.storedTask(2, 2, -1, 60, 100, 2);

		assertEquals("001", TestSupport.get(new Bidding(), "userName", user, "password", "wrong", "taskID", task.getTask_ID(), "bid", "5")
				.getString("code"));
		// A refused bid is not stored.
		assertEquals(0, new TaskTable().getBids(task.getTask_ID(), 2).size());
		// Both a missing password and a name that was never registered give 001.
		assertEquals("001", TestSupport.get(new MyTasks(), "userName", user).getString("code"));
		assertEquals("001", TestSupport.get(new MyTasks(), "userName", "unregistered-" + user).getString("code"));
	}

	@Test
	public void failedGeocodingGivesAnEmptyAddress() {
		// NaN is not finite, so the stub geocoder answers with a non-zero status, which GeoCoding
		// turns into an empty string.
		assertEquals("", ps.util.GeoCoding.baiducoor2address(Double.NaN, 116.35));
	}

	@Test
	public void newTasksListsOpenTasksTheUserHasNotTakenUp() throws Exception {
		String user = TestSupport.newUser();
		String bidder = TestSupport.newUser();
		Task bidding = TestSupport.storedTask(2, 2, -1, 60, 100, 1);
		Task fixedPrice = TestSupport.storedTask(1, 3, -1, 60, 100, 2);
		Task biddingInProgress = TestSupport.storedTask(2, 3, -1, 60, 100, 1);
		Task bidOn = TestSupport.storedTask(2, 2, -1, 60, 100, 1);
		TestSupport.get(new Bidding(), "userName", bidder, "password", "pw", "taskID", bidding.getTask_ID(), "bid", "9");
		TestSupport.get(new Bidding(), "userName", user, "password", "pw", "taskID", bidOn.getTask_ID(), "bid", "8");

		JSONArray tasks = TestSupport.get(new newTasks(), "userName", user).getJSONObject("msg").getJSONArray("tasks");

		JSONObject biddingShown = find(tasks, bidding);
		// Another user's bid shows in this task's bidInfo.
		assertEquals(bidder, biddingShown.getJSONArray("bidInfo").getJSONObject(0).getString("userId"));
		assertTrue(find(tasks, fixedPrice).getString("taskDescription").contains("50.0"));
		// A bidding task already at phase 3 is left out.
		assertEquals(null, find(tasks, biddingInProgress));
		// A task is hidden from the user who bid on it but still shown to other users.
		assertEquals(null, find(tasks, bidOn));
		assertFalse(find(TestSupport.get(new newTasks(), "userName", bidder).getJSONObject("msg").getJSONArray("tasks"),
				bidOn) == null);
	}
}
