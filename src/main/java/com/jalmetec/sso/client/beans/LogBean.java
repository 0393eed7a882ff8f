/*
 * Logging callback that takes a message or a throwable at info or error level.
 */
package com.jalmetec.sso.client.beans;

public interface LogBean {

	public void info(String log);

	public void info(Throwable t);

	public void error(String log);

	public void error(Throwable t);

}
