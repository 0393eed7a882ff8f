package com.jalmetec.sso.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmetec.sso.client.beans.ServiceResult;
import com.jalmetec.sso.client.beans.SsoClientUtils;
import com.jalmetec.sso.client.servlet.LocalModelDBValidataionImpl;
import com.jalmetec.sso.stubs.AdServerStub;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 本地模式: DB(本机PostgreSQL)与AD(替身)登录、验证码、记住密码 */
public class LocalModeTest {

	@BeforeAll
	static void users() throws Exception {
		// Port 0 picks a free port; Web.adPort must be set before any settings() call, which
		// writes it into the ad server URL.
		Web.adPort = AdServerStub.start(0, "stubs/ad-users.ldif").getListenPort();
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/sso", "sso", "sso")) {
			// signIn expects alice (512) to be accepted and bob (514) and carol (8389120) to be
			// refused; dave has an empty password.
			c.createStatement().execute("delete from sso_user; delete from sso_account_policy;"
					+ "insert into sso_user values ('alice', md5('alice123'), 512), ('bob', md5('bob123'), 514),"
					+ " ('carol', md5('carol123'), 8389120), ('dave', md5(''), 512); insert into sso_account_policy values ('max_age', '90')");
		}
	}

	/** 取验证码图片, 返回session中的验证码 */
	static String captcha() throws Exception {
		String png = Web.call("/ssoLocalModelCodeAndPwd?random=0.5", null)[2];
		// A PNG starts with byte 0x89, which is not valid UTF-8, so decoding it yields U+FFFD
		// before "PNG".
		assertTrue(png.startsWith("\uFFFDPNG") && png.contains("IHDR"));
		// Reads the code stored in the same session, which works only because the session cookie
		// is kept between calls.
		return Web.call("/app?call=code", null)[2];
	}

	static String form(String user, String pwd, String code, boolean remember) throws Exception {
		// Only ReturnUrl is URL-encoded; users, passwords and codes used here must not contain
		// '&', '=' or '+'.
		return "LocalModelUserName=" + user + "&LocalModelUserPwd=" + pwd + "&LocalModelValidateCode=" + code
				+ "&LocalModelRememberPwd=" + remember + "&ReturnUrl=" + URLEncoder.encode(Web.base + "/index.jsp", "UTF-8");
	}

	static String sessionId() {
		// Throws NoSuchElementException if no JSESSIONID cookie has been received yet.
		return Web.COOKIES.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID")).findFirst().get().getValue();
	}

	static void signIn(String mode) throws Exception {
		Web.settings(mode, "attr", "logon-page='/login.html'");
		String login = Web.base + "/login.html?ReturnUrl=" + URLEncoder.encode(Web.base + "/index.jsp", "UTF-8");
		// Without a session the page redirects to logon-page, carrying the original URL as
		// ReturnUrl.
		assertEquals(login, Web.call("/index.jsp", null)[1]);
		String[][] refused = { { "alice", "wrong" }, { "alice", "" }, { "nobody", "alice123" }, { "bob", "bob123" }, { "carol", "carol123" } };
		for (String[] user : refused) {
			assertEquals(login, Web.call("/index.jsp", form(user[0], user[1], captcha(), false))[1], mode + " " + user[0]);
		}
		assertEquals(login, Web.call("/index.jsp", form("alice", "alice123", "", false))[1]); // 没取验证码
		String code = captcha();
		assertEquals(login, Web.call("/index.jsp", form("alice", "alice123", "XXXXX", false))[1]);
		assertEquals(login, Web.call("/index.jsp", form("alice", "alice123", code, false))[1]); // 验证码已用过
		String fresh = captcha();
		// The session id before sign-in; a successful sign-in must hand out a different one.
		String fixed = sessionId();
		// Lowercased on purpose: the code check must ignore case.
		String[] page = Web.call("/index.jsp", form("alice", "alice123", fresh.toLowerCase(), true));
		assertTrue(page[2].contains(">alice<"), mode + " " + page[2]);
		assertNotEquals(fixed, sessionId());
		// The next request stays signed in through the session alone.
		assertTrue(Web.call("/index.jsp", null)[2].contains(">alice<"));
	}

	@Test
	public void dbSignIn() throws Exception {
		signIn("DB");
	}

	@Test
	public void adSignIn() throws Exception {
		signIn("AD");
	}

	@Test
	public void checkLoginServletInLocalMode() throws Exception {
		Web.settings("DB", "attr", "logon-page='/login.html'");
		String json = Web.call("/ssoCheckLogin", null)[2];
		assertEquals(13, Web.code(json));
		assertTrue(json.contains("/login.html?ReturnUrl="), json);
		assertEquals(13, Web.code(Web.call("/ssoCheckLogin", form("alice", "wrong", captcha(), false))[2]));
		assertEquals(1, Web.code(Web.call("/ssoCheckLogin", form("alice", "alice123", captcha(), false))[2]));
		// A check after a successful sign-in gives 11, not 1.
		assertEquals(11, Web.code(Web.call("/ssoCheckLogin", null)[2]));
		Web.settings("DB", "attr", "");
		// Without a logon-page attribute an unsigned check gives 12 instead of 13.
		assertEquals(12, Web.code(Web.call("/ssoCheckLogin", null)[2]));
	}

	@Test
	public void rememberedPassword() throws Exception {
		// Expected result is user:password:remember; the password comes back only when remember is
		// true.
		String[][] cases = { { "alice", "alice123", "true", "alice:alice123:true" }, { "alice", "alice123", "false", "alice::false" },
				{ "dave", "", "true", "dave::true" } };
		for (String[] c : cases) {
			Web.settings("DB", "attr", "logon-page='/login.html'");
			Web.call("/index.jsp", form(c[0], c[1], captcha(), Boolean.parseBoolean(c[2])));
			JSONObject r = new JSONObject(Web.call("/ssoLocalModelCodeAndPwd", "LocalModelUserName=remenberChecked")[2]);
			assertEquals(c[3], r.get("UserName") + ":" + r.get("UserPwd") + ":" + r.get("rememberPassword"));
			// Message joins user, the remember flag as sent and the returned password.
			assertEquals(c[0] + ":" + c[2] + ":" + r.get("UserPwd"), r.get("Message"));
		}
		// With no cookies left, nothing is remembered.
		Web.COOKIES.getCookieStore().removeAll();
		JSONObject r = new JSONObject(Web.call("/ssoLocalModelCodeAndPwd", "LocalModelUserName=remenberChecked")[2]);
		assertEquals("::false", r.get("UserName") + ":" + r.get("UserPwd") + ":" + r.get("rememberPassword"));
	}

	@Test
	public void dbValidation() throws Exception {
		Web.settings("DB", "attr", "");
		assertEquals(512, new LocalModelDBValidataionImpl().LoginValidataion("alice", "alice123").getData());
		assertEquals(-1, new LocalModelDBValidataionImpl().LoginValidataion("alice", "alice12").getData());
		// Nothing is expected to answer on port 1, so validation must report failure instead of
		// throwing.
		SsoClientUtils.DB_DATASOURCE = "127.0.0.1:1";
		ServiceResult down = new LocalModelDBValidataionImpl().LoginValidataion("alice", "alice123");
		assertEquals(false, down.getSuccess());
	}

	@Test
	public void filterStartReadsAccountPolicy() throws Exception {
		// Cleared first so the check below proves the restart filled it again.
		SsoClientUtils.ACCOUNT_POLICY = null;
		// Restarting the context runs the filter's start again, which reads sso_account_policy
		// (max_age 90 from users()).
		Web.ctx.stop();
		Web.ctx.start();
		assertEquals("90", SsoClientUtils.ACCOUNT_POLICY.get("max_age"));
	}

	@Test
	public void logoutEndsLocalSession() throws Exception {
		signIn("DB");
		assertEquals(1000, Web.code(Web.call("/ssoLocalModelLogout", null)[2]));
		assertTrue(Web.call("/index.jsp", null)[1].contains("/login.html?ReturnUrl="));
	}
}
