/*
 * Static logging facade that sends info and error calls to one shared LogBean, starting as
 * DefaultLogBean; setLogBean replaces it for every caller, and a null bean drops messages.
 */
package com.jalmetec.sso.client.beans;

public class SsoLogger {

    private static LogBean logBean = new DefaultLogBean();

	public LogBean getLogBean() {
		return logBean;
	}

	public void setLogBean(LogBean logBean) {
		SsoLogger.logBean = logBean;
	}

	public static void info(String message) {
		if (null != logBean) {
			logBean.info(message);
		}
	}

	public static void info(Exception e) {
		if (null != logBean) {
			logBean.info(e);
		}
	}

	public static void error(String message) {
		if (null != logBean) {
			logBean.error(message);
		}
	}

	public static void error(Exception e) {
		if (null != logBean) {
			logBean.error(e);
		}
	}
}
