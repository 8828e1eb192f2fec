/*
 * Outbound payment request: it adds the transaction type and shopper reference stored on insert,
 * and the return and notify URLs placed in the payment URL.
 */
package com.evvito.alipay.model;

public class PaymentAlipay extends CommonAlipay {

	private String aTransactionType;
	/**
	 * Written with setInt into SHOPPER_REF_NO; it stays 0 unless set.
	 */
	private int aShopperRefID;
	private String aReturnURL;
	private String aNotifyURL;

	public String getATransactionType() {
		return aTransactionType;
	}

	public void setATransactionType(String aTransactionType) {
		this.aTransactionType = aTransactionType;
	}

	public int getAShopperRefID() {
		return aShopperRefID;
	}

	public void setAShopperRefID(int aShopperRefID) {
		this.aShopperRefID = aShopperRefID;
	}

	public String getAReturnURL() {
		return aReturnURL;
	}

	public void setAReturnURL(String aReturnURL) {
		this.aReturnURL = aReturnURL;
	}

	public String getANotifyURL() {
		return aNotifyURL;
	}

	public void setANotifyURL(String aNotifyURL) {
		this.aNotifyURL = aNotifyURL;
	}

}
