/*
 * Runs the hand-run entry points against a live HBase and checks their effects by reading the
 * tables back. The tables persist and are shared between runs, so most assertions compare counts
 * taken before and after the call instead of absolute values.
 */
package Incentives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Incentive.UserTable;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

/** The entry points run by hand: Test.main, Push.main, RoundTask's XML set-up, Task's sample tasks (task.xml at the root). */
public class MainsTest {

	/**
	 * Adds up, over the inclusive phase range, the number of tasks stored in each phase.
	 */
	private static int countTasks(int fromPhase, int toPhase) {
		int count = 0;
		for (int phase = fromPhase; phase <= toPhase; phase++) {
			count += new TaskTable().getTasksByTaskphase(phase).size();
		}
		return count;
	}

	@Test
	public void sampleUserIsRegistered() {
		Incentives.Test.main(new String[0]);
		// Test.main should store user "123" with exactly this token.
		assertEquals("c79c53c29cbdf036c351decb477cb5b8ad889d292d7bff7a3a37e6219e507464", new UserTable().getToken("123"));
	}

	@Test
	public void taskFromXmlIsPushedToEachNamedUser() throws Exception {
		UserTable users = new UserTable();
		// 32 UUID hex digits plus 32 fixed digits make a 64-character token that is unique to this
		// run, so the gateway output can be matched to this test only.
		String one = UUID.randomUUID().toString().replace("-", "") + "11111111111111111111111111111111";
		String two = UUID.randomUUID().toString().replace("-", "") + "22222222222222222222222222222222";
		users.set("user_one", "pw", 0, one);
		users.set("user_two", "pw", 0, two);

		Push.main(new String[0]);

		assertTrue(TestSupport.gatewayPrinted(one, "北京邮电大学主楼", "25.0"));
		assertTrue(TestSupport.gatewayPrinted(two, "北京邮电大学主楼", "25.0"));
	}

	@Test
	public void pushSkipsAUserWithoutATokenAndClosesEachConnection() throws Exception {
		// A user without a token counts as success, so the call returns true.
		assertTrue(Push.pushMessage2User("no token", "unregistered-" + UUID.randomUUID()));
		Push.pushMessage2User("one user", TestSupport.newUser());
		Push.pushMessage2Users("some users", Arrays.asList(TestSupport.newUser(), TestSupport.newUser()));

		// Starts at 1 so the loop runs at least once. It then polls for up to 50 × 100 ms = 5 s
		// until no thread named MonitoringThread- is left.
		long open = 1;
		for (int i = 0; i < 50 && open > 0; i++) {
			Thread.sleep(100);
			// the push library reads each open gateway connection on a thread of this name
			open = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("MonitoringThread-")).count();
		}
		assertEquals(0, open);
	}

	@Test
	public void roundTaskFromXmlIsStoredWithItsInitialBudget() throws Exception {
		int before = 0;
		for (Task task : Task.retrieveTasks(1)) {
			// Counts phase-1 tasks with a budget of 400.0 / 2 / 4 = 50.0. Counting before and
			// after ignores tasks left by earlier runs.
			before += task.getBudget() == 400.0 / 2 / 4 ? 1 : 0;
		}
		RoundTask.configureRoundTaskFromXML("task.xml");
		int after = 0;
		for (Task task : Task.retrieveTasks(1)) {
			after += task.getBudget() == 400.0 / 2 / 4 ? 1 : 0;
		}
		assertEquals(before + 1, after);
	}

	@Test
	public void sampleTasksAreStoredInPairs() {
		// tasks4test(5) should yield 4 tasks, and testTaskInsert should add 10 rows across phases
		// 1 to 4.
		assertEquals(4, Task.tasks4test(5).size());
		int before = countTasks(1, 4);
		Task.testTaskInsert();
		assertEquals(before + 10, countTasks(1, 4));
	}
}
