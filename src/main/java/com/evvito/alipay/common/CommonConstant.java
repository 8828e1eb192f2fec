/*
 * Shared constants: the request charset, the MD5 sign type, Alipay trade statuses, and the Y/N
 * flags kept in IS_VALID.
 */
package com.evvito.alipay.common;

public class CommonConstant {

    public static final String INPUT_CHARSET = "utf-8";
    public static final String SIGN_TYPE = "MD5";

    // Alipay response status
    public static final String STATUS_TRADE_FINISHED = "TRADE_FINISHED";
    public static final String STATUS_TRADE_SUCCESS = "TRADE_SUCCESS";
    public static final String STATUS_WAIT_BUYER_PAY = "WAIT_BUYER_PAY";
    public static final String STATUS_TRADE_CLOSED = "TRADE_CLOSED";

    /**
     * Only Y counts as valid; an insert writes N.
     */
    public static final String IS_VALID_Y = "Y";
    public static final String IS_VALID_N = "N";
}
