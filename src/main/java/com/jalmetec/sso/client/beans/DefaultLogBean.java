package com.jalmetec.sso.client.beans;

/**
 * 默认日志:信息写标准输出,错误写标准错误
 */
public class DefaultLogBean implements LogBean {

	public void info(String log) {
		System.out.println(log);
	}

	/**
	 * Info stack traces go to standard output, error ones to standard error.
	 */
	public void info(Throwable t) {
		t.printStackTrace(System.out);
	}

	public void error(String log) {
		System.err.println(log);
	}

	public void error(Throwable t) {
		t.printStackTrace();
	}

}
