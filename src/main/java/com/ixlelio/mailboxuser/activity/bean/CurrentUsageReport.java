/*
 * Carries one usage report: the plan, the rate, and totals for mail, scan, deposit, shred, forward
 * and trash, all kept as strings.
 */
package com.ixlelio.mailboxuser.activity.bean;

public class CurrentUsageReport {

    /**
     * Fields are public and also have accessors, so either route reads the same value. Plan and
     * Rate are capitalized, so their setters assign them without this, because the lower-case
     * parameter names don't clash.
     */
    public String Plan;
    public String Rate;
    /**
     * Totals are stored as strings, so callers must parse them before doing arithmetic.
     */
    public String mailTotalNum;
    public String scanTotalNum;
    public String depositTotalNum;
    public String shredTotalNum;
    public String forwardTotalNum;
    public String trashTotalNum;

	public String getPlan() {
		return Plan;
	}

	public void setPlan(String plan) {
		Plan = plan;
	}

	public String getRate() {
		return Rate;
	}

	public void setRate(String rate) {
		Rate = rate;
	}

	public String getMailTotalNum() {
		return mailTotalNum;
	}

	public void setMailTotalNum(String mailTotalNum) {
		this.mailTotalNum = mailTotalNum;
	}

	public String getScanTotalNum() {
		return scanTotalNum;
	}

	public void setScanTotalNum(String scanTotalNum) {
		this.scanTotalNum = scanTotalNum;
	}

	public String getDepositTotalNum() {
		return depositTotalNum;
	}

	public void setDepositTotalNum(String depositTotalNum) {
		this.depositTotalNum = depositTotalNum;
	}

	public String getShredTotalNum() {
		return shredTotalNum;
	}

	public void setShredTotalNum(String shredTotalNum) {
		this.shredTotalNum = shredTotalNum;
	}

	public String getForwardTotalNum() {
		return forwardTotalNum;
	}

	public void setForwardTotalNum(String forwardTotalNum) {
		this.forwardTotalNum = forwardTotalNum;
	}

	public String getTrashTotalNum() {
		return trashTotalNum;
	}

	public void setTrashTotalNum(String trashTotalNum) {
		this.trashTotalNum = trashTotalNum;
	}
}
