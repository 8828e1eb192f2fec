/*
 * Builds the signed Alipay payment URL and handles Alipay's payment notifications, using
 * CommonProperties settings and AlipayInterface for the table. getURL appends each parameter, adds
 * an MD5 sign that prepareParam computes over the same values unencoded, and then inserts the
 * order row. updateTransaction parses the notification and checks its sign with verifySign. Only
 * when the sign matches does it update the row and read back IS_VALID. Both public methods log and
 * rethrow any exception.
 */
package com.evvito.alipay.service;

import com.evvito.alipay.common.CommonConstant;
import com.evvito.alipay.common.CommonProperties;
import com.evvito.alipay.dao.AlipayInterface;
import com.evvito.alipay.model.PaymentAlipay;
import com.evvito.alipay.model.ResponseAlipay;
import com.evvito.alipay.util.MD5;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class AlipayServiceImpl implements AlipayService {
	private static Logger log = Logger.getLogger(AlipayServiceImpl.class);
	private CommonProperties prop = new CommonProperties();
	private AlipayInterface db = new AlipayInterface();

	/**
	 * get payment Url
	 */
	public String getURL(Connection conn,PaymentAlipay pay)  throws Exception {
		StringBuffer url = new StringBuffer();
		try {
			// If payment.url is missing, the URL starts with the bare query string.
			if (prop.getPaymentUrl() != null) {
				url.append(prop.getPaymentUrl());
			}
			url.append("?");
			// Called without a charset, so the platform default applies; this ASCII value comes
			// out unchanged.
			url.append("_input_charset=" + URLEncoder.encode(CommonConstant.INPUT_CHARSET));
			url.append("&it_b_pay="+prop.getTrxExpireTime());
			url.append("&notify_url=" + URLEncoder.encode(pay.getANotifyURL(), CommonConstant.INPUT_CHARSET));
			url.append("&out_trade_no=" + URLEncoder.encode(pay.getAOrderID(), CommonConstant.INPUT_CHARSET));
			url.append("&partner=" + URLEncoder.encode(prop.getPartnerId(), CommonConstant.INPUT_CHARSET));
			url.append("&payment_type="+ URLEncoder.encode(prop.getPayment_type(), CommonConstant.INPUT_CHARSET));
			url.append("&return_url=" + URLEncoder.encode(pay.getAReturnURL(), CommonConstant.INPUT_CHARSET));
			// The partner ID is sent again as seller_id; this value and service are appended
			// unencoded.
			url.append("&seller_id=" + prop.getPartnerId());
			url.append("&service=" + prop.getService());
			url.append("&subject=" + URLEncoder.encode(pay.getADescription(), CommonConstant.INPUT_CHARSET));
			// A double prints in Java's default form, so 100 gives 100.0. prepareParam formats it
			// the same way, so the signed value matches.
			url.append("&total_fee=" + pay.getAAmount());
			url.append(prepareParam(pay));
			url.append("&sign_type="+CommonConstant.SIGN_TYPE);
			// Runs only after the URL is complete; if the insert throws, no URL is returned.
			db.insertTransaction(conn, pay);
		}catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw ex;
		}
		return url.toString();
	}

	/**
	 * Receive Alipay response and update transaction
	 */
	public ResponseAlipay updateTransaction(Connection conn,HttpServletRequest req)  throws Exception{

		ResponseAlipay res = new ResponseAlipay();
		try {
			res.setAValid(false);
			res.setAOrderID(req.getParameter("out_trade_no"));
			if(req.getParameter("total_fee")!=null){
				// A non-numeric total_fee throws NumberFormatException, which is logged and
				// rethrown.
				res.setAAmount(Double.parseDouble(req.getParameter("total_fee")));
			}
			if(req.getParameter("trade_status")!=null&&
					(req.getParameter("trade_status").equalsIgnoreCase(CommonConstant.STATUS_TRADE_SUCCESS)
							||req.getParameter("trade_status").equalsIgnoreCase(CommonConstant.STATUS_TRADE_FINISHED))){
				res.setAValid(true);
			}
			res.setATransactionNo(req.getParameter("trade_no"));
			res.setATransactionStatus(req.getParameter("trade_status"));
			if(req.getParameter("notify_time")!=null){
				res.setAPayDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(req.getParameter("notify_time")));
			}
			res.setADescription(req.getParameter("subject"));
			// A failed sign leaves the row untouched and returns an invalid response.
			if (!verifySign(req)) {
				log.warn("Alipay response sign verification failed. orderID[" + res.getAOrderID() + "]");
				res.setAValid(false);
				return res;
			}
			db.updateTransaction(conn, res);
			// Final validity comes from the stored flag. The update skips rows already marked Y,
			// so a repeated notice still reads Y.
			res.setAValid(db.isTrxValid(conn,res.getAOrderID()));
		}catch (Exception ex) {
			log.error(ex.getMessage(),ex);
			throw ex;
		}
		return res;
	}

	/**
	 * verify the MD5 sign of the Alipay response parameters
	 * @param req
	 * @return true if the sign matches
	 */
	private boolean verifySign(HttpServletRequest req) throws Exception {
		String sign = req.getParameter("sign");
		if (sign == null || sign.length() == 0) {
			return false;
		}
		List<String> names = new ArrayList<String>();
		Enumeration<?> e = req.getParameterNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String value = req.getParameter(name);
			// Sign, sign_type and empty values are left out of the signed string.
			if (!"sign".equals(name) && !"sign_type".equals(name) && value != null && value.length() > 0) {
				names.add(name);
			}
		}
		// Natural string order puts '_' before lowercase letters, so _input_charset comes first,
		// as in prepareParam.
		Collections.sort(names);
		StringBuffer param = new StringBuffer();
		for (String name : names) {
			if (param.length() > 0) {
				param.append("&");
			}
			param.append(name + "=" + req.getParameter(name));
		}
		String expected = MD5.sign(param.toString(), prop.getKey(), CommonConstant.INPUT_CHARSET);
		if (expected == null) {
			return false;
		}
		// Both sides are lowercased, so hex case does not matter, and isEqual compares the full
		// byte arrays.
		return MessageDigest.isEqual(expected.toLowerCase().getBytes(CommonConstant.INPUT_CHARSET),
				sign.toLowerCase().getBytes(CommonConstant.INPUT_CHARSET));
	}

	/**
	 * build the sorted parameter string and return its MD5 sign parameter
	 * @param pay
	 * @return the "&sign=" parameter
	 */
	private String prepareParam(PaymentAlipay pay) {
		StringBuffer param = new StringBuffer();
		// Keys are in alphabetical order and values are unencoded; changing either alters the
		// sign.
		param.append("_input_charset="+CommonConstant.INPUT_CHARSET);
		param.append("&it_b_pay="+prop.getTrxExpireTime());
		param.append("&notify_url=" + pay.getANotifyURL());
		param.append("&out_trade_no=" + pay.getAOrderID());
		param.append("&partner=" + prop.getPartnerId());
		param.append("&payment_type="+prop.getPayment_type());
		param.append("&return_url=" + pay.getAReturnURL());
		param.append("&seller_id=" + prop.getPartnerId());
		param.append("&service=" + prop.getService());
		param.append("&subject=" + pay.getADescription());
		param.append("&total_fee=" + pay.getAAmount());
		return "&sign="+MD5.sign(param.toString(), prop.getKey(),CommonConstant.INPUT_CHARSET);
	}
}
