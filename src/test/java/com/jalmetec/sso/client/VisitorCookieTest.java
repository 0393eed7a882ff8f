package com.jalmetec.sso.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** VisitorCookie: SaveInfo写的cookie由新的VisitorCookie读回 */
public class VisitorCookieTest {

	@Test
	public void savedCookieReadsBack() throws Exception {
		Web.settings("SSO", "attr", "");
		// Without a saved cookie: empty name, false, and an empty password.
		assertEquals(":false:", Web.call("/app?call=visitorRead", null)[2]);
		Web.call("/app?call=visitorSave&name=alice&remember=true&pwd=p%40ss", null);
		// %40 is sent URL-encoded and must read back as '@'.
		assertEquals("alice:true:p@ss", Web.call("/app?call=visitorRead", null)[2]);
		Web.call("/app?call=visitorSave&name=alice&remember=false&pwd=p%40ss", null);
		// With remember false the password must not be kept.
		assertEquals("alice:false:", Web.call("/app?call=visitorRead", null)[2]);
	}
}
