/*
 * Checks Task's static round formulas with fixed numbers, and TaskTable's split of bids into
 * winners and failures against a live table. The expected values are computed by hand in the
 * assertions, so a change to a formula should show up here first.
 */
package Incentives;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the round-based incentive rests on, and the choice of winning bids. */
public class RoundRulesTest {

	@Test
	public void roundResultIsNotTruncated() {
		// Expects exactly 1.5 within 1e-9, so a result truncated to 1 fails the test.
		assertEquals(1.5, Task.computeResultPerRound(86400, 43200, 3, 4), 1e-9);
	}

	@Test
	public void qualitySumsBackOverAcceptedRoundsOtherwiseTakesTheInverseResult() {
		// Only rounds with p = 1 add 1/xi: 1/2 + 1/0.5 = 2.5, and the p = 0 round with xi = 4 is
		// ignored.
		List<InfoPerRound> accepted = Arrays.asList(new InfoPerRound(4, 1, 0, 10), new InfoPerRound(2, 1, 1, 10),
				new InfoPerRound(0.5, 1, 1, 10));
		assertEquals(1 / 2.0 + 1 / 0.5, Task.computeDiPerRound(accepted, 8), 1e-9);
		List<InfoPerRound> rejected = Arrays.asList(new InfoPerRound(2, 1, 0, 10));
		// With no accepted round the result is 1 over the passed result, so 4 gives 0.25. A passed
		// 0 gives 1 instead of dividing by zero.
		assertEquals(0.25, Task.computeDiPerRound(rejected, 4), 1e-9);
		assertEquals(1, Task.computeDiPerRound(rejected, 0), 1e-9);
	}

	@Test
	public void statusRejectsAQualityRiseAboveTheThreshold() {
		// 1.2 is above the threshold and gives status 0, while 1.0 gives status 1.
		assertEquals(0, Task.computeStatus(0.5, 1.2));
		assertEquals(1, Task.computeStatus(0.5, 1.0));
	}

	@Test
	public void nextBudgetIsTheSmallerOfScaledAndEvenShare() {
		List<InfoPerRound> rounds = Arrays.asList(new InfoPerRound(1, 1, 0, 100));
		// The last round's budget of 100 scaled by 0.75 is 75, and 300 over 2 rounds is 150, so
		// the result is 75. With 100 remaining, the even share is 50 and wins.
		assertEquals(75, Task.nextRoundBudget(rounds, 300, 2, 0.75), 1e-9);
		assertEquals(50, Task.nextRoundBudget(rounds, 100, 2, 0.75), 1e-9);
	}

	@Test
	public void lowestBidsWinLowestFirstAndTheRestFail() {
		TaskTable tasks = new TaskTable();
		Task task = TestSupport.storedTask(2, 2, -1, 60, 100, 2);
		String a = TestSupport.newUser();
		String b = TestSupport.newUser();
		tasks.insertBid(task.getTask_ID(), a, 30, null);
		tasks.insertBid(task.getTask_ID(), b, 10, null);
		tasks.insertBid(task.getTask_ID(), TestSupport.newUser(), 20, null);

		// Bids of 30, 10 and 20 with k = 2: b at 10 ranks first, 20 ranks second, and a at 30 is
		// the only failed bid.
		assertEquals(b, tasks.getBids(task.getTask_ID(), 2).get(0).getString("userId"));
		assertEquals(20, tasks.getBids(task.getTask_ID(), 2).get(1).getDouble("bidPrice"), 1e-9);
		assertEquals(a, tasks.getFaildBids(task.getTask_ID(), 2).get(0).getString("userId"));
		assertEquals(1, tasks.getFaildBids(task.getTask_ID(), 2).size());
		// With k = 5, larger than the 3 bids, every bid wins and none fails.
		assertEquals(3, tasks.getBids(task.getTask_ID(), 5).size());
		assertEquals(0, tasks.getFaildBids(task.getTask_ID(), 5).size());
	}
}
