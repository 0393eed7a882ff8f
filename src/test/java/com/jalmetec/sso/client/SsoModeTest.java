package com.jalmetec.sso.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalmetec.sso.stubs.SsoCentreStub;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SSO模式: 过滤器、ssoCheckLogin、CheckLoginUtils, 对着SSO中心替身 */
public class SsoModeTest {
	static String centre;

	@BeforeAll
	static void startCentre() throws Exception {
		SsoCentreStub stub = new SsoCentreStub(0, "k1", new File("."), 1024);
		// Must be set before Web.settings(), which builds login-url from this port.
		Web.centrePort = stub.server.getAddress().getPort();
		centre = "http://127.0.0.1:" + Web.centrePort + "/sso/";
	}

	static boolean hasToken() throws Exception {
		// Only cookies for the localhost base count, not ones held for 127.0.0.1.
		return Web.COOKIES.getCookieStore().get(new URI(Web.base)).stream().anyMatch(c -> c.getName().equals("sso_session_id"));
	}

	@Test
	public void filterSignsInThroughCentre() throws Exception {
		// Both token save modes must give the same sign-in behaviour.
		for (String save : new String[] { "attr", "head" }) {
			Web.settings("SSO", save, "");
			// The root redirects first; the second hop is the redirect to the centre.
			String[] r = Web.call(Web.call("/", null)[1], null);
			assertEquals("302", r[0]);
			assertTrue(r[1].startsWith(centre + "login?") && r[1].contains("&flag=1&systemCode=DEMO&modelType=1&ReturnUrl="), r[1]);
			assertTrue(Web.call(r[1], null)[2].contains("value='DEMO'"));
			r = Web.call(centre + "login", "user=alice&systems=X,DEMO&ReturnUrl=" + URLEncoder.encode(Web.base + "/index.jsp", "UTF-8"));
			assertTrue(r[1].startsWith(Web.base + "/index.jsp?sso_session_id="), r[1]);
			assertTrue(Web.call(r[1], null)[2].contains(">alice<"), save);
			assertTrue(hasToken());
			// Asked twice to show that later requests without the token parameter stay signed in.
			assertTrue(Web.call("/index.jsp", null)[2].contains(">alice<"));
			assertTrue(Web.call("/index.jsp", null)[2].contains(">alice<"));

			// flag=3 signs out: the client sends the browser to the centre and drops its token
			// cookie.
			r = Web.call("/index.jsp?flag=3", null);
			assertTrue(r[1].startsWith(centre + "login?"));
			assertTrue(!hasToken());
		}
	}

	@Test
	public void tokenRules() throws Exception {
		Web.settings("SSO", "attr", "");
		long hour = 3600 * 1000L, now = System.currentTimeMillis();
		String good = SsoCentreStub.token("alice", "DEMO", now + hour, "k1");
		// Rows: good token; altered body; wrong key; malformed; expired; systems with DEMO2 but
		// not DEMO, so only an exact system code matches; no systems; empty token.
		String[][] cases = { // 令牌, 结果码, flag(空: 不跳转也不放行)
				{ good, "10", null }, { good.replace(".", "x."), "7", "1" }, { SsoCentreStub.token("alice", "DEMO", now + hour, "k2"), "7", "1" },
				{ "bm8.x", "7", "1" }, { SsoCentreStub.token("alice", "DEMO", now - hour, "k1"), "8", "1" },
				{ SsoCentreStub.token("alice", "X,DEMO2", now + hour, "k1"), "4", "2" },
				{ SsoCentreStub.token("alice", "", now + hour, "k1"), "5", "" }, { "", "6", "1" } };
		for (String[] c : cases) {
			String json = Web.call("/ssoCheckLogin?sso_session_id=" + c[0], null)[2];
			assertEquals(c[1], "" + Web.code(json), c[0]);
			String[] page = Web.call("/index.jsp?sso_session_id=" + c[0], null);
			// An empty flag means the page is served (200) but without the user.
			if (c[2] == null || c[2].isEmpty()) {
				assertEquals("200", page[0]);
				assertEquals(c[2] == null, page[2].contains(">alice<"), c[0]);
			} else {
				assertTrue(page[1].startsWith(centre + "login?") && page[1].contains("&flag=" + c[2] + "&"), c[0] + " " + page[1]);
			}
		}
		String other = Web.base.replace("localhost", "127.0.0.1");
		assertEquals(3, Web.code(Web.call(other + "/ssoCheckLogin", null)[2]));
		assertTrue(Web.call(other + "/index.jsp", null)[1].contains("&flag=2&"));
	}

	@Test
	public void unknownTokenSaveModeIsServerError() throws Exception {
		for (String mode : new String[] { "SSO", "DB" }) {
			// token-save-mode 'cookie' is not accepted; the result must be a 500 with no
			// NullPointerException shown.
			Web.settings(mode, "cookie", "");
			String[] page = Web.call("/index.jsp", null);
			assertEquals("500", page[0], mode);
			assertFalse(page[2].contains("NullPointerException"), page[2]);
		}
	}

	@Test
	public void checkLoginUtils() throws Exception {
		Web.settings("SSO", "attr", "");
		for (String call : new String[] { "check", "checkFile" }) {
			Web.COOKIES.getCookieStore().removeAll();
			String json = Web.call("/app?call=" + call, null)[2];
			// Without a token the answer is code 2 with modelType=2, unlike the filter's
			// modelType=1.
			assertTrue(Web.code(json) == 2 && json.contains("&modelType=2&"), json);
			Web.setCookie("sso_session_id=" + SsoCentreStub.token("bob", "DEMO", System.currentTimeMillis() + 60000, "k1"));
			// The first check with a valid token gives 1; the repeat gives 11 because the session
			// is already signed in.
			assertEquals(1, Web.code(Web.call("/app?call=" + call, null)[2]));
			assertEquals(11, Web.code(Web.call("/app?call=" + call, null)[2]));
		}
		// The file is changed without reloading, so ssoLoginCheck must read the forbidden flag
		// from the path it is given.
		Files.write(Web.SETTING.toPath(), new String(Files.readAllBytes(Web.SETTING.toPath()), "UTF-8")
				.replace("is-forbidden='false'", "is-forbidden='true'").getBytes("UTF-8"));
		assertEquals("{\"resDesc\":\"该系统禁用状态\",\"resCode\":0}", Web.call("/app?call=check", null)[2]);
		// Restores an enabled setting for later tests.
		Web.settings("SSO", "attr", "");
	}

	@Test
	public void deleteAllCookiesAndLogoutUrl() throws Exception {
		Web.settings("SSO", "attr", "");
		Web.setCookie("sso_session_id=abc");
		String json = Web.call("/app?call=deleteCookies", null)[2];
		// Deleting cookies answers 100 with a centre login URL carrying flag=3.
		assertTrue(Web.code(json) == 100 && json.contains(centre + "login?challengeNumber="), json);
		assertTrue(json.endsWith("&flag=3&systemCode=DEMO\"}"), json);
		assertTrue(!hasToken());

		assertEquals(centre + "ssologout", Web.call("/app?call=logoutUrl", null)[2]);
		String[] r = Web.call(centre + "login", "user=alice&systems=DEMO&ReturnUrl=" + URLEncoder.encode(Web.base + "/index.jsp?flag=3", "UTF-8"));
		assertTrue(Web.call(r[1], null)[2].contains(">alice<"));
		// ssologout clears the centre cookie and sends back to ReturnUrl with flag=3 added.
		r = Web.call(centre + "ssologout?ReturnUrl=" + URLEncoder.encode(Web.base + "/index.jsp", "UTF-8"), null);
		assertEquals(Web.base + "/index.jsp?flag=3", r[1]);
		r = Web.call(r[1], null);
		assertTrue(!hasToken());
		// With the centre cookie gone, the centre shows its form instead of signing the user
		// straight back in.
		assertTrue(Web.call(r[1], null)[2].contains("<form"));
	}

	@Test
	public void checkPointLogsThroughSsoLogger() throws Exception {
		Web.settings("SSO", "attr", "");
		// A bad token must be reported through SsoLogger, not only to stdout.
		String lines = Web.logged(() -> Web.call("/index.jsp?sso_session_id=bad", null)).toString();
		assertTrue(lines.contains("SSO false"), lines);
	}
}
