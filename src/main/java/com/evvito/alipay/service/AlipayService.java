package com.evvito.alipay.service;

import com.evvito.alipay.model.PaymentAlipay;
import com.evvito.alipay.model.ResponseAlipay;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the payment redirect and handles the gateway's reply. Opening, committing and closing the
 * Connection stay with the caller.
 */
public interface AlipayService {

	/**
	 * get payment url
	 * @param conn
	 * @param payObj
	 * @return the payment url
	 */
	public String getURL(Connection conn,PaymentAlipay payObj) throws Exception ;

	/**
	 * receive payment response and update transaction
	 * @param conn
	 * @param req
	 * @return the parsed response
	 */

	public ResponseAlipay updateTransaction(Connection conn,HttpServletRequest req) throws Exception;
}
