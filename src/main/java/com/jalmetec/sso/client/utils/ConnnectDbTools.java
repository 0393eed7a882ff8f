package com.jalmetec.sso.client.utils;

import com.jalmetec.sso.client.beans.SsoClientUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地DB模式的数据库访问(PostgreSQL,表结构见schema.sql)
 */
public class ConnnectDbTools {

	private Connection getConnection() throws Exception {
		// Loads the PostgreSQL driver explicitly so DriverManager can find it.
		Class.forName("org.postgresql.Driver");
		// Credentials are stored as Base64 and decoded on every connection.
		return DriverManager.getConnection(
				"jdbc:postgresql://" + SsoClientUtils.DB_DATASOURCE + "/" + SsoClientUtils.DB_NAME,
				new String(Base64Tools.getFromBASE64(SsoClientUtils.DB_USERID), "UTF-8"),
				new String(Base64Tools.getFromBASE64(SsoClientUtils.DB_PASSWORD), "UTF-8"));
	}

	/**
	 * 用户状态(user_account_control),用户名或密码不对时为-1
	 */
	public int getUserDbStatus(String loginName, String userPwd) throws Exception {
		Connection conn = getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(
					"select user_account_control from sso_user where login_name = ? and password = ?");
			ps.setString(1, loginName);
			// The password column holds the lowercase MD5 hex of the password, compared as text.
			ps.setString(2, MD5Helper.GetMD5(userPwd));
			ResultSet rs = ps.executeQuery();
			// Only the first row counts; no row gives -1.
			return rs.next() ? rs.getInt(1) : -1;
		} finally {
			// A new connection per call, closed here even when the query fails.
			conn.close();
		}
	}

	/**
	 * 帐号策略:策略名 -> 值
	 */
	public Map<String, String> getDbPasswordAccountPolicy() throws Exception {
		Connection conn = getConnection();
		try {
			ResultSet rs = conn.createStatement().executeQuery("select policy_name, policy_value from sso_account_policy");
			Map<String, String> policy = new HashMap<String, String>();
			while (rs.next()) {
				policy.put(rs.getString(1), rs.getString(2));
			}
			return policy;
		} finally {
			conn.close();
		}
	}
}
