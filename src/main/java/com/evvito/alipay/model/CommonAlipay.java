/*
 * Base bean for the order ID, amount and description, which payment requests and Alipay responses
 * share through plain getters and setters.
 */
package com.evvito.alipay.model;

public class CommonAlipay {
	private String aOrderID;
	private double aAmount;
	private String aDescription;
	public String getAOrderID() {
		return aOrderID;
	}
	public void setAOrderID(String aOrderID) {
		this.aOrderID = aOrderID;
	}
	public double getAAmount() {
		return aAmount;
	}
	public void setAAmount(double aAmount) {
		this.aAmount = aAmount;
	}
	public String getADescription() {
		return aDescription;
	}
	public void setADescription(String aDescription) {
		this.aDescription = aDescription;
	}
}
