/*
 * Parsed Alipay notification: Alipay's trade number, its status and the notify time, which the
 * table update writes.
 */
package com.evvito.alipay.model;

import java.util.Date;

public class ResponseAlipay extends CommonAlipay {
	/**
	 * True only for TRADE_SUCCESS or TRADE_FINISHED with a matching sign, then replaced by the
	 * stored IS_VALID.
	 */
	private boolean aValid;
    private String aTransactionNo ;
    private String aTransactionStatus;
    /**
     * Null when the request has no notify_time.
     */
    private Date   aPayDate;

	public boolean getAValid() {
		return aValid;
	}
	public void setAValid(boolean aValid) {
		this.aValid = aValid;
	}

	public String getATransactionNo() {
		return aTransactionNo;
	}
	public void setATransactionNo(String aTransactionNo) {
		this.aTransactionNo = aTransactionNo;
	}
	public String getATransactionStatus() {
		return aTransactionStatus;
	}
	public void setATransactionStatus(String aTransactionStatus) {
		this.aTransactionStatus = aTransactionStatus;
	}
	public Date getAPayDate() {
		return aPayDate;
	}
	public void setAPayDate(Date aPayDate) {
		this.aPayDate = aPayDate;
	}

}
