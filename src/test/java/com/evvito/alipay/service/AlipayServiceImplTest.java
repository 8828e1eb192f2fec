/*
 * Checks payment URL building, notification handling and the paid lookup against a Derby in-memory
 * database seeded once from the schema script. setUp loads the settings before any service call.
 * requestPayment runs before every test: it empties the table and issues a fresh request for order
 * 1001, so each test starts with one unpaid row. reply builds a mocked notification from a fixed
 * parameter map, and row flattens the order's stored columns into one space-separated string for
 * comparison.
 */
package com.evvito.alipay.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evvito.alipay.common.CommonProperties;
import com.evvito.alipay.dao.AlipayInterface;
import com.evvito.alipay.model.PaymentAlipay;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three jobs on an in-memory Derby database, with conf/alipay.properties as the settings. Each
 * sign here was computed with md5sum over the sorted parameters and the sample key.
 */
public class AlipayServiceImplTest {
	/**
	 * OK signs a reply carrying TRADE_SUCCESS and WAIT signs one carrying WAIT_BUYER_PAY, each
	 * with the notify time the tests pair it with; pairing either with another status makes the
	 * sign wrong.
	 */
	private static final String OK = "912e482af6d84b18a191107c36f68bd6";
	private static final String WAIT = "0a50946ad07a0e9c9f170db6b351609b";
	/**
	 * Static so the in-memory database and its table persist across all tests.
	 */
	private static Connection conn;
	private AlipayService service = new AlipayServiceImpl();
	private PaymentAlipay pay = new PaymentAlipay();
	private String url;

	@BeforeClass
	public static void setUp() throws Exception {
		// The expected URL and signs below rest on the values this file supplies.
		new CommonProperties().getProp().load(new FileInputStream("conf/alipay.properties"));
		conn = DriverManager.getConnection("jdbc:derby:memory:test;create=true");
		conn.createStatement().execute(new Scanner(AlipayServiceImplTest.class
				.getResourceAsStream("/alipay_interface.sql"), "UTF-8").useDelimiter("\\A").next());
	}

	@Before
	public void requestPayment() throws Exception {
		// Every test reuses order 1001, and a repeated order keeps its existing row, so the
		// previous test's row must go first.
		conn.createStatement().execute("DELETE FROM ALIPAY_INTERFACE");
		pay.setAOrderID("1001");
		pay.setAAmount(12.5);
		pay.setADescription("Books");
		pay.setATransactionType("SALE");
		pay.setAShopperRefID(7);
		pay.setANotifyURL("http://shop.example/notify");
		pay.setAReturnURL("http://shop.example/return");
		url = service.getURL(conn, pay);
	}

	@Test
	public void paymentRequestIsSignedAndRecordsTheOrderUnpaid() throws Exception {
		// Parameters appear in ascending name order with URL-encoded values, and sign and
		// sign_type come last, outside that order.
		assertEquals("https://mapi.alipay.com/gateway.do?_input_charset=utf-8&it_b_pay=30m"
				+ "&notify_url=http%3A%2F%2Fshop.example%2Fnotify&out_trade_no=1001&partner=2088000000000001"
				+ "&payment_type=1&return_url=http%3A%2F%2Fshop.example%2Freturn&seller_id=2088000000000001"
				+ "&service=create_direct_pay_by_user&subject=Books&total_fee=12.5"
				+ "&sign=d98593544be6794cc64af8f4d6066bda&sign_type=MD5", url);
		// An unpaid flag N, the type, shopper and amount from the request, and no trade number,
		// status or pay date until a reply arrives.
		assertEquals("N SALE 7 12.5 null null null", row());
	}

	@Test
	public void paymentRequestEncodesAsDeclaredAndFailsWhenTheOrderIsNotRecorded() throws Exception {
		// the tests run with a platform charset other than utf-8; a repeated order keeps its row
		pay.setADescription("书");
		// 书 percent-encoded as its UTF-8 bytes shows that the declared charset is used, not the
		// platform one.
		assertTrue(service.getURL(conn, pay).contains("&subject=%E4%B9%A6&"));
		pay.setAOrderID("1002");
		// Order 1002 is new, so its insert actually runs; the overlong type makes it fail, and
		// getURL must throw the SQLException rather than return a URL.
		pay.setATransactionType("A TRANSACTION TYPE LONGER THAN ITS COLUMN");
		try {
			service.getURL(conn, pay);
			fail();
		} catch (SQLException expected) {
		}
	}

	@Test
	public void signedSuccessReplyMarksTheOrderPaidForGood() throws Exception {
		// A signed success reply stores trade number, status and pay date and sets IS_VALID to Y;
		// the timestamp reads back with a .0 fraction.
		assertTrue(service.updateTransaction(conn, reply(OK, "TRADE_SUCCESS", "2026-12-17 10:00:00")).getAValid());
		String paid = "Y SALE 7 12.5 2026121700001 TRADE_SUCCESS 2026-12-17 10:00:00.0";
		assertEquals(paid, row());
		// A later signed WAIT_BUYER_PAY reply is still reported valid, yet the paid row stays
		// unchanged.
		assertTrue(service.updateTransaction(conn, reply(WAIT, "WAIT_BUYER_PAY", "2026-12-17 09:55:00")).getAValid());
		assertEquals(paid, row());
	}

	@Test
	public void paidLookupReadsTheRow() throws Exception {
		AlipayInterface db = new AlipayInterface();
		// isTrxValid is false for the unpaid row, true once it is paid, and false for an order
		// with no row.
		assertFalse(db.isTrxValid(conn, "1001"));
		service.updateTransaction(conn, reply(OK, "TRADE_SUCCESS", "2026-12-17 10:00:00"));
		assertTrue(db.isTrxValid(conn, "1001"));
		assertFalse(db.isTrxValid(conn, "9999"));
	}

	@Test
	public void replyWithWrongOrNoSignChangesNothing() throws Exception {
		// WAIT's sign does not match the TRADE_SUCCESS parameters, and a null sign fails too;
		// neither touches the row.
		assertFalse(service.updateTransaction(conn, reply(WAIT, "TRADE_SUCCESS", "2026-12-17 10:00:00")).getAValid());
		assertFalse(service.updateTransaction(conn, reply(null, "TRADE_SUCCESS", "2026-12-17 10:00:00")).getAValid());
		assertEquals("N SALE 7 12.5 null null null", row());
	}

	@Test
	public void replyRules() throws Exception {
		// without notify_time there is no pay date, and the update is skipped
		assertFalse(service.updateTransaction(conn,
				reply("2e1af0f3b4878f0ba0058c1198a0c844", "TRADE_SUCCESS", null)).getAValid());
		assertEquals("N SALE 7 12.5 null null null", row());
		// a status other than success or finished is recorded but leaves the order unpaid
		assertFalse(service.updateTransaction(conn, reply(WAIT, "WAIT_BUYER_PAY", "2026-12-17 09:55:00")).getAValid());
		// The waiting status is stored with its trade number and time, but IS_VALID stays N.
		assertEquals("N SALE 7 12.5 2026121700001 WAIT_BUYER_PAY 2026-12-17 09:55:00.0", row());
	}

	private HttpServletRequest reply(String sign, String status, String notifyTime) {
		// LinkedHashMap keeps insertion order for getParameterNames, and a null value makes
		// getParameter return null for that name.
		final Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("out_trade_no", "1001");
		params.put("total_fee", "12.5");
		params.put("trade_no", "2026121700001");
		params.put("trade_status", status);
		params.put("notify_time", notifyTime);
		params.put("sign", sign);
		params.put("sign_type", "MD5");
		HttpServletRequest req = mock(HttpServletRequest.class);
		// Both answers read the map at call time, so each getParameterNames call gets a fresh
		// enumeration.
		when(req.getParameter(anyString())).thenAnswer(inv -> params.get(inv.getArgument(0)));
		when(req.getParameterNames()).thenAnswer(inv -> Collections.enumeration(params.keySet()));
		return req;
	}

	private String row() throws Exception {
		// Reads order 1001's columns in fixed order; getString renders a null as the text null,
		// giving strings such as N SALE 7 12.5 null null null.
		PreparedStatement ps = conn.prepareStatement("SELECT IS_VALID, TRX_TYPE, SHOPPER_REF_NO, CHARGE_AMT, "
				+ "TRX_CODE, TRX_STATUS, PAY_DATE FROM ALIPAY_INTERFACE WHERE ORDER_ID=?");
		ps.setString(1, "1001");
		ResultSet rs = ps.executeQuery();
		rs.next();
		StringBuffer row = new StringBuffer(rs.getString(1));
		for (int i = 2; i <= 7; i++) {
			row.append(" " + rs.getString(i));
		}
		rs.close();
		ps.close();
		return row.toString();
	}
}
