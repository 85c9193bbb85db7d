/*
 * Settles task completions through the TaskComplete servlet, which is asynchronous, and through
 * Task.complete, which is synchronous. It then reads back user earnings, ledger phases and the
 * task row. Three kinds of task are covered: fixed-price, bidding and round-based. Because the
 * servlet settles on another thread, its test polls before asserting.
 */
package Incentives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Incentive.UserTable;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TaskCompleteTest {
	/**
	 * Both table objects point at the shared live tables.
	 */
	private UserTable users = new UserTable();
	private TaskTable tasks = new TaskTable();

	@Test
	public void completingAFixedPriceTaskPaysItsShareAndClosesItWhenFull() throws Exception {
		String user = TestSupport.newUser();
		Task task = TestSupport.storedTask(1, 3, -1, 60, 100, 3);

		// The servlet answers 000 before settlement has run, so the loop polls earnings for up to
		// 10 s.
		assertEquals("000", TestSupport.get(new TaskComplete(), "userName", user, "taskID", task.getTask_ID()).getString("code"));
		for (int i = 0; i < 100 && users.getEarn(user) == 0; i++) {
			Thread.sleep(100);
		}
		// The expected 100 / 3 is checked as exactly 33.33, so the share is rounded to two
		// decimals.
		assertEquals(33.33, users.getEarn(user), 1e-9);
		// After one completion out of three the transaction is in phase 3, and the task stays open
		// in phase 3.
		assertEquals(3, TestSupport.phaseOf(users, user, task.getTask_ID()));
		assertEquals(3, TestSupport.reload(task).getTask_phase());
		assertEquals(task.getTask_ID(), TestSupport.get(new MyTasks(), "userName", user, "password", "pw").getJSONObject("msg")
				.getJSONObject("historyTasks").getJSONArray("tasks").getJSONObject(0).getString("taskID"));

		// Two more completions fill all three places, which moves the task to phase 4 with three
		// participants.
		Task.complete(TestSupport.newUser(), task.getTask_ID());
		Task.complete(TestSupport.newUser(), task.getTask_ID());
		assertEquals(4, TestSupport.reload(task).getTask_phase());
		assertEquals(3, TestSupport.reload(task).getParticipants().size());
	}

	@Test
	public void completingABiddingTaskPaysTheWinningBidOnly() {
		String winner = TestSupport.newUser();
		Task task = TestSupport.storedTask(2, 3, -1, 60, 100, 1);
		// Phase 0 changes only the participant list, which makes the user a bid winner. The
		// phase-2 ledger row stands for the winning bid.
		tasks.modify(task.getTask_ID(), 0, new ArrayList<String>(Arrays.asList(winner)), null);
		users.setTransation(winner, task.getTask_ID(), 20, 2, null);

		// A user who is not a participant is refused, and nothing is paid.
		assertFalse(Task.complete(TestSupport.newUser(), task.getTask_ID()));
		assertTrue(Task.complete(winner, task.getTask_ID()));

		// The winner is paid the bid of 20 and its ledger row moves to phase 3.
		assertEquals(20, users.getEarn(winner), 1e-9);
		assertEquals(3, TestSupport.phaseOf(users, winner, task.getTask_ID()));
		assertEquals(4, TestSupport.reload(task).getTask_phase());
	}

	@Test
	public void roundTaskMovesToItsNextRoundWhenTheRoundIsFullAndEndsAfterTheLast() {
		String first = TestSupport.newUser();
		String second = TestSupport.newUser();
		Task task = TestSupport.storedTask(3, 3, -60, 60, 200, 2);
		// Round state: round 1 of 2, 50 of the 200 budget spent in round 1, and one datum wanted
		// this round.
		task.setTotalRound(2);
		task.setThisRound(1);
		task.setBudgetRemains(200);
		task.setBudgetThisRound(50);
		task.setData_numberRemains(2);
		task.setData_numberThisRound(1);
		task.setRoundInfo(new ArrayList<InfoPerRound>(Arrays.asList(new InfoPerRound(1, 1, 0, 50))));
		tasks.modify(task.getTask_ID(), 0, task);

		Task.complete(first, task.getTask_ID());
		Task secondRound = TestSupport.reload(task);
		assertEquals(1, secondRound.getTask_phase());
		assertEquals(2, secondRound.getThisRound());
		// The first completion pays 50 + 12.5, and the remaining budget drops by the same 12.5 and
		// by the 50 round budget.
		assertEquals(50 + 12.5, users.getEarn(first), 1e-9);
		assertEquals(200 - 12.5 - 50, secondRound.getBudgetRemains(), 1e-9);
		assertEquals(1, secondRound.getData_numberThisRound());

		Task.complete(second, task.getTask_ID());
		Task ended = TestSupport.reload(task);
		assertEquals(4, ended.getTask_phase());
		// After the last round, thisRound goes past totalRound to 3 and the task is closed in
		// phase 4.
		assertEquals(3, ended.getThisRound());
		assertEquals(Arrays.asList(first, second), ended.getParticipants());
	}
}
