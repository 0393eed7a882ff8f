/*
 * 替身(stand-in): SSO中心。不是真正的SSO中心,只为本地运行和测试客户端:
 * /sso/login 登录表单并签发令牌, /sso/ssologout 退出, /sso/file 文件更新用的文件服务。
 * 启动: java ... SsoCentreStub <端口> <密钥> [文件目录] [块大小]
 */
package com.jalmetec.sso.stubs;

import com.jalmetec.sso.client.utils.Base64Tools;
import com.jalmetec.sso.client.utils.MD5Helper;
import com.jalmetec.sso.client.utils.StringInputStreamUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SsoCentreStub {
	private static final String CENTRE_COOKIE = "sso_centre_user";
	private final String key;
	private final File folder;
	private final int blockSize;
	public final HttpServer server;

	public SsoCentreStub(int port, String key, File folder, int blockSize) throws IOException {
		this.key = key;
		this.folder = folder;
		this.blockSize = blockSize;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sso/login", this::login);
		server.createContext("/sso/ssologout", ex -> logout(ex, query(ex.getRequestURI().getRawQuery())));
		server.createContext("/sso/file", this::file);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new SsoCentreStub(Integer.parseInt(args[0]), args[1], new File(args.length > 2 ? args[2] : "."),
				args.length > 3 ? Integer.parseInt(args[3]) : 65536);
		System.out.println("SSO centre stand-in on http://127.0.0.1:" + args[0] + "/sso/login");
	}

	/** 令牌: BASE64(loginid|systems|expire|menuInfo).MD5(BASE64部分+密钥) */
	public static String token(String user, String systems, long expire, String key) {
		String body = Base64Tools.getBASE64((user + "|" + systems + "|" + expire + "|").getBytes(StandardCharsets.UTF_8));
		return body + "." + MD5Helper.GetMD5(body + key);
	}

	private void login(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String known = cookie(ex);
		if ("POST".equals(ex.getRequestMethod())) {
			q = query(StringInputStreamUtil.Inputstr2Str_Reader(ex.getRequestBody(), "UTF-8"));
			String user = q.get("user") + "|" + q.get("systems");
			ex.getResponseHeaders().add("Set-Cookie", CENTRE_COOKIE + "=" + URLEncoder.encode(user, "UTF-8") + "; Path=/");
			back(ex, q.get("ReturnUrl"), "sso_session_id=" + signed(user));
		} else if ("3".equals(q.get("flag"))) {
			logout(ex, q);
		} else if ("2".equals(q.get("flag"))) {
			send(ex, 403, "text/html", "<html><body>access denied</body></html>");
		} else if (known != null) {
			back(ex, q.get("ReturnUrl"), "sso_session_id=" + signed(known));
		} else {
			send(ex, 200, "text/html", "<html><body><form method='post' action='/sso/login'>"
					+ "user <input name='user'> systems <input name='systems' value='" + esc(q.get("systemCode")) + "'>"
					+ "<input type='hidden' name='ReturnUrl' value='" + esc(q.get("ReturnUrl")) + "'>"
					+ "<button type='submit'>login</button></form></body></html>");
		}
	}

	private void logout(HttpExchange ex, Map<String, String> q) throws IOException {
		ex.getResponseHeaders().add("Set-Cookie", CENTRE_COOKIE + "=; Path=/; Max-Age=0");
		if (q.get("ReturnUrl") != null) {
			back(ex, q.get("ReturnUrl"), "flag=3");
		} else {
			send(ex, 200, "text/html", "<html><body>signed out</body></html>");
		}
	}

	/** 文件服务: GetAttaFileInfoSerivce 文件信息, GetAttaFileBlockService 文件块 */
	private void file(HttpExchange ex) throws IOException {
		JSONObject msg = new JSONObject(StringInputStreamUtil.Inputstr2Str_Reader(ex.getRequestBody(), "UTF-8"));
		File f = new File(folder, new File(msg.getString("AttID")).getName());
		JSONObject result = new JSONObject().put("Success", f.isFile()).put("Message", "");
		if (!f.isFile()) {
			result.put("Message", "附件不存在: " + msg.getString("AttID"));
		} else if ("GetAttaFileInfoSerivce".equals(msg.optString("fag"))) {
			result.put("Data", new JSONObject().put("FileName", f.getName()).put("AttachmentID", msg.getString("AttID"))
					.put("BlockCount", (f.length() + blockSize - 1) / blockSize)
					.put("Md5Code", md5(Files.readAllBytes(f.toPath()))));
		} else {
			try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
				long start = (long) msg.getInt("BlockIndex") * blockSize;
				byte[] block = new byte[(int) Math.max(0, Math.min(blockSize, f.length() - start))];
				in.seek(start);
				in.readFully(block);
				result.put("Data", new JSONObject().put("FileData", Base64Tools.getBASE64(block)).put("MD5Code", md5(block)));
			}
		}
		send(ex, 200, "application/json", result.toString());
	}

	private String signed(String user) {
		String[] parts = user.split("\\|", 2);
		return token(parts[0], parts[1], System.currentTimeMillis() + 3600 * 1000L, key);
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(data)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 回到ReturnUrl,去掉其中原有的flag与sso_session_id参数 */
	private static void back(HttpExchange ex, String returnUrl, String param) throws IOException {
		String url = returnUrl.replaceAll("([?&])(flag|sso_session_id)=[^&]*&?", "$1").replaceAll("[?&]$", "");
		ex.getResponseHeaders().add("Location", url + (url.contains("?") ? "&" : "?") + param);
		send(ex, 302, "text/plain", "");
	}

	private static String cookie(HttpExchange ex) throws IOException {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new java.util.ArrayList<String>())) {
			for (String c : header.split(";\\s*")) {
				if (c.startsWith(CENTRE_COOKIE + "=") && c.length() > CENTRE_COOKIE.length() + 1) {
					return URLDecoder.decode(c.substring(CENTRE_COOKIE.length() + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	private static Map<String, String> query(String s) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : s == null ? new String[0] : s.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return map;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
