/*
 * Publishes a two-round task through the TaskPublish servlet, then finds it among the phase-1
 * tasks to check how budget and data are split into the first round. A second case checks that a
 * begin time that is not a date gets code 001. The store is shared with other runs, so the new
 * task is picked out by a random latitude.
 */
package Incentives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Incentive.UserTable;

import net.sf.json.JSONObject;

import org.junit.Test;

public class TaskPublishTest {

	@Test
	public void publishedRoundTaskIsStoredAtPhaseOneWithItsFirstRound() throws Exception {
		String user = TestSupport.newUser();
		// A latitude in [30, 31) that no other stored task is likely to share.
		double lat = 30 + Math.random();
		JSONObject answer = TestSupport.get(new TaskPublish(), "lat", String.valueOf(lat), "lon", "116.365", "incentiveType", "3",
				"budget", "200", "beginTime", "2026-12-16 08:00", "endTime", "2026-12-17 08:00", "dataNumber", "4", "roundNumber", "2",
				"taskDescription", "主楼门口");

		assertEquals("000", answer.getString("code"));
		JSONObject msg = answer.getJSONObject("msg");
		assertTrue(msg.getJSONArray("userNames").contains(user));
		assertEquals(new UserTable().getAllUserNames().size(), msg.getInt("userNumber"));
		Task stored = null;
		for (Task task : Task.retrieveTasks(1)) {
			// Exact double comparison: the stored latitude must be the sent one minus 0.007. If no
			// task matches, stored stays null and the first assertion below throws
			// NullPointerException.
			if (task.getLat() == lat - 0.007) {
				stored = task;
			}
		}
		assertEquals(3, stored.getIncentive_type());
		assertEquals("主楼门口", stored.getTask_description());
		assertEquals(2, stored.getTotalRound());
		assertEquals(1, stored.getThisRound());
		// A budget of 200 and 4 data over 2 rounds must leave round one with 50 budget and 2 data,
		// with all 4 data still remaining.
		assertEquals(50, stored.getBudgetThisRound(), 1e-9);
		assertEquals(2, stored.getData_numberThisRound());
		assertEquals(4, stored.getData_numberRemains());
		assertEquals(1, stored.getRoundInfo().size());
		assertEquals(50, stored.getRoundInfo().get(0).budgetPerRound, 1e-9);
	}

	@Test
	public void malformedTimeIsRefused() throws Exception {
		JSONObject answer = TestSupport.get(new TaskPublish(), "lat", "39.9", "lon", "116.3", "incentiveType", "1",
				"beginTime", "tomorrow", "endTime", "2026-12-17 08:00");
		assertEquals("001", answer.getString("code"));
	}
}
