/*
 * Checks a login against the database by asking ConnnectDbTools for the user's status code and
 * wrapping that code in a ServiceResult.
 */
package com.jalmetec.sso.client.servlet;

import com.jalmetec.sso.client.beans.ServiceResult;
import com.jalmetec.sso.client.utils.ConnnectDbTools;

public class LocalModelDBValidataionImpl implements ILocalModelDBValidataion {

	@Override
	public ServiceResult LoginValidataion(String loginName, String userPwd) {
		ServiceResult sr = new ServiceResult();
		ConnnectDbTools conn = new ConnnectDbTools();
		try {
			// Success only means the lookup completed, and the status integer in data carries the
			// real outcome. Any exception gives success false with no data set.
			int userDbStatus = conn.getUserDbStatus(loginName, userPwd);
			sr.setData(userDbStatus);
			sr.setSuccess(true);
			sr.setMessage("调用成功");
		} catch (Exception e) {
			e.printStackTrace();
			sr.setSuccess(false);
			sr.setMessage("调用失败");
		}
		return sr;
	}
}
