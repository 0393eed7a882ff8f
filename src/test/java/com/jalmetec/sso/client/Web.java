package com.jalmetec.sso.client;

import com.jalmetec.sso.client.beans.SsoClientUtils;
import com.jalmetec.sso.client.servlet.VisitorCookie;
import com.jalmetec.sso.client.utils.CheckLoginUtils;
import com.jalmetec.sso.client.utils.ConfigUtil;
import com.jalmetec.sso.client.utils.RandomValidateCode;
import com.jalmetec.sso.client.utils.StringInputStreamUtil;
import com.jalmetec.sso.client.utils.URLTool;
import com.jalmetec.sso.client.beans.LogBean;
import com.jalmetec.sso.client.beans.LoginUserInfo;
import com.jalmetec.sso.client.beans.SsoLogger;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** 测试用: 在Jetty中运行真实的web.xml(webapp复制到target/test-webapp),带cookie的HTTP请求,测试配置 */
public class Web {
	/**
	 * Every settings() call overwrites this file.
	 */
	public static final File SETTING = new File("target/test-setting.xml");
	public static final File WEBAPP = new File("target/test-webapp");
	/**
	 * A null store gives the default in-memory store; ACCEPT_ALL keeps cookies for both localhost
	 * and 127.0.0.1.
	 */
	public static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	public static String base;
	public static WebAppContext ctx;
	/**
	 * adPort starts at 1 so settings() can build an AD URL before LocalModeTest starts its
	 * directory.
	 */
	public static int centrePort, adPort = 1;

	static {
		try {
			// The webapp is copied into target so files written by tests, such as upd/, never land
			// in the sources.
			Path from = Paths.get("src/main/webapp");
			try (Stream<Path> files = Files.walk(from)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path to = WEBAPP.toPath().resolve(from.relativize(p).toString());
					// Directories are created only as parents of files, so empty directories are
					// not copied.
					if (!Files.isDirectory(to)) {
						Files.createDirectories(to.getParent());
						Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			Server server = new Server();
			ServerConnector connector = new ServerConnector(server);
			// Loopback only; no port is set, so a free one is chosen and read at startup.
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			ctx = new WebAppContext(WEBAPP.getPath(), "/");
			// Starts Jasper so the JSP pages in the copied webapp can be compiled and served.
			ctx.setAttribute("org.eclipse.jetty.containerInitializers",
					Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
			ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
			// Added beside the servlets from web.xml, at /app.
			ctx.addServlet(AppServlet.class, "/app");
			server.setHandler(ctx);
			server.start();
			base = "http://localhost:" + connector.getLocalPort();
			// Installed as the default handler so every HttpURLConnection sends and stores cookies
			// through COOKIES.
			CookieHandler.setDefault(COOKIES);
		} catch (Exception e) {
			// Any startup failure makes every test that touches Web fail.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** 写测试配置并载入; extra为根元素上的其他属性 */
	public static void settings(String mode, String save, String extra) throws Exception {
		String xml = "<sso-client system-code='DEMO' key='k1' is-forbidden='false' local-auth-mode='" + mode
				+ "' token-save-mode='" + save + "' home-page='/index.jsp' " + extra + ">"
				+ "<domain regex='^http://localhost:' login-url='http://127.0.0.1:" + centrePort + "/sso/login'/>"
				+ "<db datasource='127.0.0.1:5432' dbname='sso' userid='c3Nv' password='c3Nv'/>"
				+ "<ad server='ldap://127.0.0.1:" + adPort + "' domain='example.local' directorypath='dc=example,dc=local'"
				+ " username='Y249RGlyZWN0b3J5IE1hbmFnZXI=' password='c2VjcmV0'/></sso-client>";
		// Undoes a read-only file left by an earlier test before writing.
		SETTING.setWritable(true);
		Files.write(SETTING.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		SsoClientUtils.CONFIG_LOCATION = SETTING.getAbsolutePath();
		new ConfigUtil().loadConfig();
		// Each settings() call also starts without cookies, that is, signed out.
		COOKIES.getCookieStore().removeAll();
	}

	/** work运行期间经SsoLogger写出的信息与错误 */
	public static List<String> logged(Callable<?> work) throws Exception {
		List<String> lines = new ArrayList<String>();
		// The previous bean is restored in finally even when work throws; then no lines are
		// returned.
		LogBean previous = new SsoLogger().getLogBean();
		new SsoLogger().setLogBean(new LogBean() {
			// Only string messages are recorded; the Throwable overloads drop theirs.
			public void info(String log) { lines.add(log); }
			public void info(Throwable t) { }
			public void error(String log) { lines.add(log); }
			public void error(Throwable t) { }
		});
		try {
			work.call();
		} finally {
			new SsoLogger().setLogBean(previous);
		}
		return lines;
	}

	/** JSON结果中的resCode */
	public static int code(String json) {
		// Throws JSONException if the body is not JSON or has no resCode.
		return new org.json.JSONObject(json).getInt("resCode");
	}

	public static void setCookie(String cookie) throws Exception {
		// Stored as if base had sent Set-Cookie; Path=/ sends it with every path.
		COOKIES.put(new java.net.URI(base), Collections.singletonMap("Set-Cookie", Collections.singletonList(cookie + "; Path=/")));
	}

	/** GET(form为null)或POST表单,不跟随跳转: {状态码, Location, 内容} */
	public static String[] call(String url, String form) throws Exception {
		// Relative paths are resolved against base.
		HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
		// Redirects are not followed, so the Location header can be checked.
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			// Enabling output turns the request into a POST with a form-urlencoded content type.
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Bodies of 4xx and 5xx answers are only in the error stream, which may be null.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String[] { String.valueOf(c.getResponseCode()), c.getHeaderField("Location"),
				in == null ? "" : StringInputStreamUtil.Inputstr2Str_Reader(in, "UTF-8") };
	}

	/** 业务系统自己的servlet: 调用CheckLoginUtils、URLTool、VisitorCookie */
	public static class AppServlet extends HttpServlet {
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
			try {
				String call = req.getParameter("call");
				if (call.equals("check")) {
					CheckLoginUtils.ssoLoginCheck(req, resp, SsoClientUtils.CONFIG_LOCATION);
				} else if (call.equals("checkFile")) {
					CheckLoginUtils.ssoLoginCheck(req, resp, new File(SsoClientUtils.CONFIG_LOCATION));
				} else if (call.equals("deleteCookies")) {
					CheckLoginUtils.deleteAllCookies(req, resp);
				} else if (call.equals("logoutUrl")) {
					resp.getWriter().write(URLTool.getlogoutUrl(req));
				} else if (call.equals("code")) {
					resp.getWriter().write(String.valueOf(req.getSession().getAttribute(RandomValidateCode.RANDOMCODEKEY)));
				} else if (call.equals("visitorSave")) {
					VisitorCookie visitor = new VisitorCookie(req);
					LoginUserInfo user = new LoginUserInfo();
					user.setUserName(req.getParameter("name"));
					user.setRememberMe(Boolean.parseBoolean(req.getParameter("remember")));
					user.setPassword(req.getParameter("pwd"));
					visitor.setUserInfo(user);
					visitor.SaveInfo(resp);
				} else {
					LoginUserInfo user = new VisitorCookie(req).getUserInfo();
					resp.getWriter().write(user.getUserName() + ":" + user.isRememberMe() + ":" + user.getPassword());
				}
			} catch (Exception e) {
				// Wrapped so the container answers with an error status.
				throw new java.io.IOException(e);
			}
		}
	}
}
