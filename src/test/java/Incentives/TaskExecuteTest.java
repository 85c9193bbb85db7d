/*
 * Calls Task.execute directly on tasks whose time windows are already under way or already over.
 * It then checks the phase transitions, the ledger phases and the earnings, and what the push
 * gateway printed. Each test covers one transition: opening a fixed-price task, closing bidding
 * with the lowest bids winning, closing an ended bidding task, and moving a round task to its next
 * round.
 */
package Incentives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Incentive.UserTable;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TaskExecuteTest {
	private UserTable users = new UserTable();
	private TaskTable tasks = new TaskTable();

	@Test
	public void startedFixedPriceTaskIsPushedAndOpened() throws Exception {
		String user = TestSupport.newUser();
		Task task = TestSupport.storedTask(1, 1, -1, 60, 100, 4);
		// This task's window has not started yet, so execute must leave it in phase 1.
		Task later = TestSupport.storedTask(1, 1, 60, 120, 100, 4);

		Task.execute();

		assertEquals(3, TestSupport.reload(task).getTask_phase());
		assertEquals(1, TestSupport.reload(later).getTask_phase());
		// The push to the user must include their token, the address and the amount 25.0.
		assertTrue(TestSupport.gatewayPrinted(users.getToken(user), TestSupport.ADDRESS, "25.0"));
	}

	@Test
	public void biddingClosesWithTheLowestBidsWinning() throws Exception {
		String high = TestSupport.newUser();
		String low = TestSupport.newUser();
		Task task = TestSupport.storedTask(2, 2, -1, 60, 100, 1);
		// The bids go through the Bidding servlet, so its password check and storage are exercised
		// too.
		TestSupport.get(new Bidding(), "userName", high, "password", "pw", "taskID", task.getTask_ID(), "bid", "30");
		TestSupport.get(new Bidding(), "userName", low, "password", "pw", "taskID", task.getTask_ID(), "bid", "20");

		Task.execute();

		Task closed = TestSupport.reload(task);
		assertEquals(3, closed.getTask_phase());
		// Only the lowest bid, 20, wins. The winner's ledger row goes to phase 2 and the losing
		// bid's row to phase 4.
		assertEquals(Arrays.asList(low), closed.getParticipants());
		assertEquals(2, TestSupport.phaseOf(users, low, task.getTask_ID()));
		assertEquals(4, TestSupport.phaseOf(users, high, task.getTask_ID()));
		assertTrue(TestSupport.gatewayPrinted(users.getToken(low), "20.0"));
	}

	@Test
	public void endedBiddingTaskClosesAndUnfinishedWinnersFail() {
		String winner = TestSupport.newUser();
		// The window is already over while the winner's ledger row is still in phase 2, so execute
		// marks the row 5 and closes the task in phase 4.
		Task task = TestSupport.storedTask(2, 3, -60, -1, 100, 1);
		tasks.modify(task.getTask_ID(), 0, Arrays.asList(winner), null);
		users.setTransation(winner, task.getTask_ID(), 20, 2, null);

		Task.execute();

		assertEquals(4, TestSupport.reload(task).getTask_phase());
		assertEquals(5, TestSupport.phaseOf(users, winner, task.getTask_ID()));
	}

	@Test
	public void endedRoundPaysArrivalBonusesAndOpensTheNextRound() {
		String first = TestSupport.newUser();
		String second = TestSupport.newUser();
		Task task = TestSupport.storedTask(3, 3, -60, -1, 400, 8);
		task.setTotalRound(2);
		task.setThisRound(1);
		task.setBudgetRemains(400);
		task.setBudgetThisRound(100);
		task.setData_numberRemains(8);
		task.setData_numberThisRound(4);
		// Two arrivals in round 1 of 2, with budget 100 and 4 data this round.
		task.setParticipantsPerRound(new ArrayList<String>(Arrays.asList(first, second)));
		task.setRoundInfo(new ArrayList<InfoPerRound>(Arrays.asList(new InfoPerRound(1, 1, 0, 100))));
		tasks.modify(task.getTask_ID(), 0, task);

		Task.execute();

		Task next = TestSupport.reload(task);
		assertEquals(1, next.getTask_phase());
		assertEquals(2, next.getThisRound());
		// The first arrival earns 25 and the second 12.5. The remaining budget drops by 37.5 and
		// by 2 × 25, giving 312.5.
		assertEquals(25, users.getEarn(first), 1e-9);
		assertEquals(12.5, users.getEarn(second), 1e-9);
		assertEquals(400 - 37.5 - 2 * 25, next.getBudgetRemains(), 1e-9);
		// Both remaining and this-round data become 8 − 2 = 6, and the per-round arrival list is
		// emptied.
		assertEquals(6, next.getData_numberRemains());
		assertEquals(6, next.getData_numberThisRound());
		assertEquals(0, next.getParticipantsPerRound().size());
		assertEquals(2, next.getRoundInfo().size());
		// The next round starts where the old one ended and lasts one day, which is 86,400,000 ms.
		assertEquals(task.getEnd_time(), next.getBegin_time());
		assertEquals(task.getEnd_time() + 86400000L, next.getEnd_time());
	}
}
