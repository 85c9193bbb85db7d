/*
 * Mutable record of one bidding round's figures: the number of bidders, the probability that i is
 * active, the highest bid and that round's budget.
 */
package Incentives;

public class InfoPerRound {
	public int pPerRound;//每一轮的竞标者个数
	public double diPerRound;//每一轮i活动的概率
	public double xiPerRound;//每一轮中最高出价
	public double budgetPerRound;//第i轮预算

	/**
	 * The arguments come highest bid first and bidder count third, which is not the order of the
	 * fields, so callers must pass them positionally in this order.
	 */
	public InfoPerRound(double xiPerRound,double diPerRound, int pPerRound, double budgetPerRound) {
		this.pPerRound = pPerRound;
		this.diPerRound = diPerRound;
		this.xiPerRound = xiPerRound;
		this.budgetPerRound = budgetPerRound;
	}
	
}
