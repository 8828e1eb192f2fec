/*
 * Runs a one-servlet web app. main loads the schema script into the in-memory database, then
 * serves every path through this servlet on the port from the first argument, or 8080. Each
 * request opens its own connection, and the request URI picks one of three outcomes: a payment
 * redirect, an answer to a gateway notification, or a 404.
 */
package com.evvito.alipay.example;

import com.evvito.alipay.model.PaymentAlipay;
import com.evvito.alipay.service.AlipayService;
import com.evvito.alipay.service.AlipayServiceImpl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example of the web shop's part, in embedded Jetty on an in-memory Derby database that stands in
 * for DB2: /pay sends the browser to the gateway, and /notify takes the gateway's reply.
 */
public class AlipayExample extends HttpServlet {
	private static Logger log = Logger.getLogger(AlipayExample.class);
	private static final String DB_URL = "jdbc:derby:memory:alipay";
	private AlipayService service = new AlipayServiceImpl();

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		// create=true makes Derby build the in-memory database, which outlives this connection for
		// the life of the JVM, so doGet can open it by the bare URL.
		Connection conn = DriverManager.getConnection(DB_URL + ";create=true");
		// The \\A delimiter makes Scanner return the whole script as one token, which is run as a
		// single statement.
		conn.createStatement().execute(new Scanner(AlipayExample.class
				.getResourceAsStream("/alipay_interface.sql"), "UTF-8").useDelimiter("\\A").next());
		conn.close();
		Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(AlipayExample.class, "/*");
		server.setHandler(context);
		server.start();
		log.info("Alipay example serves /pay and /notify on port " + server.getURI().getPort());
		server.join();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(DB_URL);
			if ("/pay".equals(req.getRequestURI())) {
				PaymentAlipay pay = new PaymentAlipay();
				pay.setAOrderID(req.getParameter("order"));
				// A missing or non-numeric amount or shopper throws here; the catch below wraps
				// that in a ServletException.
				pay.setAAmount(Double.parseDouble(req.getParameter("amount")));
				pay.setADescription(req.getParameter("subject"));
				pay.setAShopperRefID(Integer.parseInt(req.getParameter("shopper")));
				pay.setATransactionType(req.getParameter("type"));
				String notifyUrl = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + "/notify";
				pay.setANotifyURL(notifyUrl);
				pay.setAReturnURL(notifyUrl);
				resp.sendRedirect(service.getURL(conn, pay));
			} else if ("/notify".equals(req.getRequestURI())) {
				// Writes success only when the processed notification comes back valid; otherwise
				// it writes fail.
				resp.getWriter().print(service.updateTransaction(conn, req).getAValid() ? "success" : "fail");
			} else {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Exception ex) {
			throw new ServletException(ex);
		} finally {
			// Closing in finally frees the connection on every path, and a close failure is
			// swallowed so it does not replace the request's own result or exception.
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POSTed notifications get the same routing as GET.
		doGet(req, resp);
	}
}
