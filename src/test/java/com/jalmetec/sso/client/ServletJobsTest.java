package com.jalmetec.sso.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmetec.sso.client.beans.SsoClientUtils;
import com.jalmetec.sso.client.beans.SsoLogger;
import com.jalmetec.sso.client.utils.MD5Helper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** SSO中心调用的servlet: 禁用系统、更新密钥、退出;日志 */
public class ServletJobsTest {

	static String forbid(String isForbidden, long offsetMillis, String key) throws Exception {
		// Local time with second precision; the servlet must compare it against its own clock.
		String sdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMillis));
		// The sign is the MD5 of isForbidden, sdate and key joined with no separator.
		String sign = MD5Helper.GetMD5(isForbidden + sdate + key);
		return Web.call("/ssoForbiddenSystem?isForbidden=" + isForbidden + "&sdate=" + URLEncoder.encode(sdate, "UTF-8")
				+ "&sign=" + sign, null)[2];
	}

	@Test
	public void forbiddenSystem() throws Exception {
		Web.settings("SSO", "attr", "");
		assertEquals("OK", forbid("true", 0, "k1"));
		// The flag is written into the setting file, not only kept in memory.
		assertTrue(new String(Files.readAllBytes(Web.SETTING.toPath())).contains("is-forbidden=\"true\""));
		assertTrue(Web.call("/index.jsp", null)[2].contains("系统被禁用"));
		assertEquals(0, Web.code(Web.call("/ssoCheckLogin", null)[2]));
		assertEquals("OK", forbid("false", 0, "k1"));
		// Once enabled again, the page redirects to sign-in instead of showing the forbidden page.
		assertEquals("302", Web.call("/index.jsp", null)[0]);

		assertEquals("sign_error", forbid("true", 0, "wrong"));
		// Ten minutes ahead falls outside the accepted time window.
		assertEquals("time_error", forbid("true", 10 * 60 * 1000, "k1"));
		assertEquals("Parameters_ERROR", forbid("maybe", 0, "k1"));
		// Makes the setting file read-only; the next Web.settings() call makes it writable again.
		Web.SETTING.setWritable(false);
		assertEquals("Access_denied_setting.xml", forbid("true", 0, "k1"));
		// A failed write must leave the in-memory flag unchanged.
		assertEquals(false, SsoClientUtils.IS_FORBIDDEN);
	}

	/** 更新密钥, sign为各参数值相连加signKey的MD5 */
	static String keyUpdate(String key2, String signKey) throws Exception {
		// dbpassword carries a space that the client must store as '+', as checked below; the sign
		// covers the value with the space.
		String[][] params = { { "key2", key2 }, { "dbdatasource", "127.0.0.1:5432" }, { "dbname", "sso2" }, { "dbuserid", "c3Nv" },
				{ "dbpassword", "YSs b2" }, { "adserver", "ldap://127.0.0.1:389" }, { "addomain", "corp.local" },
				{ "addirectorypath", "dc=corp" }, { "adusername", "dQ==" }, { "adpassword", "cA==" } };
		StringBuilder query = new StringBuilder(), signed = new StringBuilder();
		for (String[] p : params) {
			query.append(p[0]).append('=').append(URLEncoder.encode(p[1], "UTF-8")).append('&');
			// The values are joined in this order with no separator, so changing the order changes
			// the sign.
			signed.append(p[1]);
		}
		return Web.call("/ssoSecurityKeyUpdate?" + query + "sign=" + MD5Helper.GetMD5(signed + signKey), null)[2];
	}

	@Test
	public void securityKeyUpdate() throws Exception {
		Web.settings("SSO", "attr", "");
		assertEquals("sign_error", keyUpdate("2yek", "wrong"));
		// A bad sign leaves the key unchanged.
		assertEquals("k1", SsoClientUtils.KEY);
		assertEquals("ok", keyUpdate("2yek", "k1"));
		assertEquals("key2", SsoClientUtils.KEY);
		assertEquals("sso2", SsoClientUtils.DB_NAME);
		assertEquals("YSs+b2", SsoClientUtils.DB_PASSWORD);
		assertEquals("corp.local", SsoClientUtils.AD_DOMAIN);
		// The new key takes effect at once for the other servlets, and the old one is refused.
		assertEquals("OK", forbid("false", 0, "key2"));
		assertEquals("sign_error", forbid("false", 0, "k1"));
		// Signed with key2 because the key was already replaced above; a blank key2 is refused.
		assertEquals("读取密钥为空", keyUpdate(" ", "key2"));
	}

	@Test
	public void localModelLogoutInSsoMode() throws Exception {
		Web.settings("SSO", "attr", "");
		Web.setCookie("sso_session_id=abc");
		String body = Web.call("/ssoLocalModelLogout", null)[2];
		assertTrue(body.contains("\"ssoReturnUrl\":\"/index.jsp\""), body);
		assertEquals(1000, Web.code(body));
		// Every cookie for the base URL must be gone, not only sso_session_id.
		assertTrue(Web.COOKIES.getCookieStore().get(new URI(Web.base)).isEmpty(), Web.COOKIES.getCookieStore().getCookies().toString());
	}

	@Test
	public void loggerUsesDefaultUntilReplaced() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The second argument, true, flushes on every println, so the buffer is complete when
		// read.
		System.setOut(new PrintStream(buffer, true));
		try {
			SsoLogger.info("to stdout");
		} finally {
			// Restored in finally so a failure cannot leave stdout captured for later tests.
			System.setOut(out);
		}
		assertTrue(buffer.toString().contains("to stdout"));

		assertEquals("[to bean]", Web.logged(() -> {
			SsoLogger.error("to bean");
			return null;
		}).toString());
	}
}
