package com.obrolio.entities;

import java.util.Date;

/**
 * Trial state of an account. No field is validated, and trialEnd is stored and returned as the
 * same Date instance.
 */
public class TrialUser {

	private String accountStatus;

	/**
	 * Boxed Boolean: it defaults to false but can be set to null, so unboxing callers must check
	 * for null.
	 */
	private Boolean trialCustomer = false;

	private Date trialEnd;

	/**
	 * @return the accountStatus
	 */
	public String getAccountStatus() {
		return accountStatus;
	}

	/**
	 * @return the trialCustomer
	 */
	public Boolean getTrialCustomer() {
		return trialCustomer;
	}

	/**
	 * @return the trialEnd
	 */
	public Date getTrialEnd() {
		return trialEnd;
	}

	/**
	 * @param accountStatus
	 *            the accountStatus to set
	 */
	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}

	/**
	 * @param trialCustomer
	 *            the trialCustomer to set
	 */
	public void setTrialCustomer(Boolean trialCustomer) {
		this.trialCustomer = trialCustomer;
	}

	/**
	 * @param trialEnd
	 *            the trialEnd to set
	 */
	public void setTrialEnd(Date trialEnd) {
		this.trialEnd = trialEnd;
	}
}
