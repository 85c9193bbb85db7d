/*
 * Stores two transactions for a fresh user and moves one of them to phase 3. It then checks that
 * listing by phase returns only the matching transactions, and an empty list for an unused phase
 * or for a user with none.
 */
package Incentives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class TransactionTest {

	@Test
	public void transactionsAreStoredListedByPhaseAndMoved() {
		String user = TestSupport.newUser();
		Transaction transaction = new Transaction();
		transaction.setUserID(user);
		transaction.setTaskID("task-a");
		transaction.setEarn(12.5);
		transaction.setTransactionPhase(1);
		assertTrue(Transaction.setTransaction(transaction));
		// The same object is stored again with only its task ID changed. It must still give a
		// second record, listed after the first.
		transaction.setTaskID("task-b");
		Transaction.setTransaction(transaction);

		List<Transaction> all = Transaction.getAllTransactions(user);
		assertEquals(2, all.size());
		assertEquals("task-a", all.get(0).getTaskID());
		assertEquals(12.5, all.get(0).getEarn(), 1e-9);
		assertTrue(Transaction.modifyTransactionPhase(all.get(0).getTransactionID(), 3));

		List<Transaction> inPhase1 = Transaction.getAllTransactionsByPhase(user, 1);
		assertEquals(1, inPhase1.size());
		assertEquals("task-b", inPhase1.get(0).getTaskID());
		assertEquals("task-a", Transaction.getAllTransactionsByPhase(user, 3).get(0).getTaskID());
		assertEquals(0, Transaction.getAllTransactionsByPhase(user, 2).size());
		assertEquals(0, Transaction.getAllTransactionsByPhase(TestSupport.newUser(), 1).size());
	}
}
