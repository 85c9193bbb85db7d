/*
 * Creates a TaskTable, then writes one user record through UserTable.set with fixed values.
 */
package Incentives;

import Incentive.UserTable;

public class Test {
	public static void main(String[] args) {
		new TaskTable();
		UserTable userTable=new UserTable();
		userTable.set("123", "123", 0, "c79c53c29cbdf036c351decb477cb5b8ad889d292d7bff7a3a37e6219e507464");
	}
}
