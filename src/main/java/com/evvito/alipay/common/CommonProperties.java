/*
 * Reads Alipay settings from a properties file on disk into one static Properties object that
 * every instance shares. Each getter fetches one key through getProp. A missing or empty value is
 * logged as an error but still returned, so callers can receive null or an empty string.
 */
package com.evvito.alipay.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CommonProperties {

	private static Logger  log = Logger.getLogger(CommonProperties.class);
	private static final String PROPERTIES_FILE = "/data/alipay/alipay.properties";
	/**
	 * Static, so all instances see the same loaded settings.
	 */
	private static Properties prop = new Properties();

	public Properties getProp() {
		// Loads only while empty. If the file can't be read, the error is logged and the next call
		// tries again. A file with no keys is also read again on each call.
		if (prop.isEmpty()) {
			try (FileInputStream fis = new FileInputStream(PROPERTIES_FILE)) {
				prop.load(fis);
			} catch (IOException ex) {
				log.error(ex.getMessage(), ex);
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
			}
		}
		return prop;
	}

	public String getPaymentUrl() {
		String paymentUrl = getProp().getProperty("payment.url");
		if (paymentUrl == null || paymentUrl.equalsIgnoreCase("")) {
			log.error("payment.url cannot be empty!");
		}
		return paymentUrl;
	}

	public String getService() {
		String service = getProp().getProperty("service");
		if (service == null || service.equalsIgnoreCase("")) {
			log.error("service cannot be empty!");
		}
		return service;
	}

	public String getPartnerId() {
		String partnerId = getProp().getProperty("partner.id");
		if (partnerId == null || partnerId.equalsIgnoreCase("")) {
			log.error("partner.id cannot be empty!");
		}
		return partnerId;
	}

	public String getPayment_type() {
		String payment_type = getProp().getProperty("payment_type");
		if (payment_type == null || payment_type.equalsIgnoreCase("")) {
			log.error("payment_type cannot be empty!");
		}
		return payment_type;
	}

	public String getKey() {
		String key = getProp().getProperty("key");
		if (key == null || key.equalsIgnoreCase("")) {
			log.error("key cannot be empty!");
		}
		return key;
	}
	
	public String getTrxExpireTime() {
		String trxExpireTime = getProp().getProperty("transaction.expire.time");
		if (trxExpireTime == null || trxExpireTime.equalsIgnoreCase("")) {
			log.error("transaction expire time cannot be empty!");
		}
		return trxExpireTime;
	}

}
