package com.jalmetec.sso.client.servlet;

import com.jalmetec.sso.client.beans.SsoClientUtils;
import com.jalmetec.sso.client.beans.SsoLogger;
import com.jalmetec.sso.client.utils.ConfigUtil;
import com.jalmetec.sso.client.utils.MD5Helper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用于接收sso中心发到各个业务系统的命令，修改各个密匙。该servlet供sso中心调用
 * 签名sign = MD5(key2到adpassword各参数值依次相连 + 当前密钥)
 * 
 */

public class SsoSecurityKeyUpdateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * 默认构造函数
	 */
	public SsoSecurityKeyUpdateServlet() {
		super();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		SsoLogger.info("业务系统开始更新密钥");
		
		String key2 = request.getParameter("key2");
		String dbdatasource = request.getParameter("dbdatasource");
		String dbname = request.getParameter("dbname");
		String dbuserid = request.getParameter("dbuserid");
		String dbpassword = request.getParameter("dbpassword");
		String adserver = request.getParameter("adserver");
		String addomain = request.getParameter("addomain");
		String addirectorypath = request.getParameter("addirectorypath");
		String adusername = request.getParameter("adusername");
		String adpassword = request.getParameter("adpassword");
		
		// The signature covers the raw parameter values, with key2 untrimmed and before the "+"
		// restoring below. The sender must sign exactly these strings.
		String result = "";

		// The key passed on is key2 trimmed and reversed, e.g. " abc" becomes "cba". A missing
		// key2 throws here, before any check.
		String _key2 = new StringBuffer(key2.trim()).reverse().toString();
		/*--------------------签名判断合法性-------------------*/
		if (!MD5Helper.GetMD5(new StringBuilder(key2).append(dbdatasource).append(dbname).append(dbuserid)
				.append(dbpassword).append(adserver).append(addomain).append(addirectorypath).append(adusername)
				.append(adpassword).append(SsoClientUtils.KEY).toString()).equals(request.getParameter("sign"))) {
			SsoLogger.error("业务系统更新密钥签名错误");
			result = "sign_error";
		} else if ("".equals(_key2)) {
			SsoLogger.error("业务系统读取密钥为空,不能更新密钥");
			result = "读取密钥为空";
		} else {
			SsoLogger.info("业务系统读取密钥成功");
			
			try {
				ConfigUtil configUtil = new ConfigUtil();
				// A "+" sent unencoded in a query or form value is decoded as a space. These
				// replacements put it back in the four credential values.
				if (configUtil.UpdateSecretyKey(_key2, dbdatasource, dbname, dbuserid.replace(" ", "+"),
						dbpassword.replace(" ", "+"),
						adserver,
						addomain,
						addirectorypath,
						adusername.replace(" ", "+"),
						adpassword.replace(" ", "+"))) {
					result = "ok";
					// The new configuration is reloaded only after a successful write.
					configUtil.loadConfig();
					SsoLogger.info("业务系统配置更新成功");					
				} else {
					result = "false";
					SsoLogger.info("业务系统配置更新失败");
				}
			} catch (Exception e) {
				result = e.toString();
				SsoLogger.error(result);
			}
		}

		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(result);

	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET.
		this.doGet(request, response);
	}
}
