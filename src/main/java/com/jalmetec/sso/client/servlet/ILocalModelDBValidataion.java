/*
 * Contract for checking a local login name and password against a database.
 */
package com.jalmetec.sso.client.servlet;

import com.jalmetec.sso.client.beans.ServiceResult;

public interface ILocalModelDBValidataion {
	ServiceResult LoginValidataion(String loginName, String userPwd);
}
