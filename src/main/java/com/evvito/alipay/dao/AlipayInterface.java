package com.evvito.alipay.dao;

import com.evvito.alipay.common.CommonConstant;
import com.evvito.alipay.model.PaymentAlipay;
import com.evvito.alipay.model.ResponseAlipay;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Data access for ALIPAY_INTERFACE rows keyed by ORDER_ID. A failed insert is thrown, unless the
 * order's row is already there. The update and the lookup log SQL errors instead of throwing them.
 */
public class AlipayInterface {
	private static Logger log = Logger.getLogger(AlipayInterface.class);

	/**
	 * insert purchase Transaction
	 * 
	 * @param conn
	 * @param pay
	 */
	public void insertTransaction(Connection conn, PaymentAlipay pay) throws SQLException {
		PreparedStatement ps = null;
		int paramIndex = 1;
		try {
			// New rows always start with IS_VALID N, and only updateTransaction can set Y.
			// CREATE_DATETIME is taken from the database clock.
			ps = conn.prepareStatement("INSERT INTO ALIPAY_INTERFACE "
					+ "(ORDER_ID, TRX_TYPE, SHOPPER_REF_NO, "
					+ "CHARGE_AMT, IS_VALID, CREATE_DATETIME ) "
					+ "VALUES(?,?,?,?,?,CURRENT TIMESTAMP)");
			ps.setString(paramIndex++, pay.getAOrderID());
			ps.setString(paramIndex++, pay.getATransactionType());
			ps.setInt(paramIndex++, pay.getAShopperRefID());
			ps.setDouble(paramIndex++, pay.getAAmount());
			ps.setString(paramIndex++, CommonConstant.IS_VALID_N);
			log.info(ps.executeUpdate() + "  transaction record inserted.");
		}catch (SQLException ex) {
			log.error("Insert status fail. " + ex.getMessage(),ex);
			// A repeated request for an order that is already recorded keeps its row.
			if (!"23505".equals(ex.getSQLState())) {
				throw ex;
			}
		}catch (Exception ex) {
			log.error("Insert status fail" + ex.getMessage(),ex);
			throw ex;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * update purchase transaction
	 * 
	 * @param conn
	 * @param res
	 */
	public void updateTransaction(Connection conn, ResponseAlipay res) {
		PreparedStatement ps = null;
		int paramIndex = 1;
		try {
			// The IS_VALID != Y guard makes a row final once it is Y. A repeated response for that
			// order then updates 0 rows, and so does an order that was never inserted.
			ps = conn.prepareStatement("UPDATE ALIPAY_INTERFACE SET "
					+ "TRX_CODE=?,TRX_STATUS=?,PAY_DATE=?,"
					+ "MODIFY_DATETIME=CURRENT TIMESTAMP,IS_VALID=? WHERE ORDER_ID=? "
					+ "AND IS_VALID!=?");
			ps.setString(paramIndex++, res.getATransactionNo());
			ps.setString(paramIndex++, res.getATransactionStatus());
			// A null pay date throws here. The exception is caught and logged, so the whole update
			// is skipped.
			ps.setTimestamp(paramIndex++, new Timestamp(res.getAPayDate().getTime()));
			// Bind order must match the placeholders: code, status, date, valid flag, order id,
			// guard value.
			ps.setString(paramIndex++, res.getAValid()? CommonConstant.IS_VALID_Y:CommonConstant.IS_VALID_N);
			ps.setString(paramIndex++, res.getAOrderID());
			ps.setString(paramIndex++, CommonConstant.IS_VALID_Y);
			log.info(ps.executeUpdate() + "  transaction record updated. orderID["+res.getAOrderID()+"]");
		}catch (SQLException ex) {
			log.error("Update status fail. " + ex.getMessage(),ex);
		}catch (Exception ex) {
			log.error("Update status fail" + ex.getMessage(),ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}

	}

	/**
	 * get  transaction isValid
	 * 
	 * @param conn
	 * @param orderId
	 * @return true if the transaction is marked valid
	 */
	public boolean isTrxValid(Connection conn,String orderId){
		boolean valid = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = conn.prepareStatement("SELECT IS_VALID FROM alipay_INTERFACE WHERE ORDER_ID=? ");
			ps.setString(1,orderId);
			rs = ps.executeQuery();
			// Only the first row for the order is read. A missing row gives false, and a NULL
			// IS_VALID throws inside the try, which also gives false.
			if (rs.next() && rs.getObject("IS_VALID").equals(CommonConstant.IS_VALID_Y)) {
				valid = true;
			}
		} catch (SQLException ex) {
			log.error(" select isvalid fail. " + ex.getMessage(),ex);
		} catch (Exception ex) {
			log.error(" select isvalid fail" + ex.getMessage(),ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return valid;
	}
}
