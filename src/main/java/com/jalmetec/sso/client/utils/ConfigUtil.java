package com.jalmetec.sso.client.utils;

import com.jalmetec.sso.client.beans.SsoClientUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 读写配置文件setting.xml
 */
public class ConfigUtil {

	/**
	 * 配置文件:先在ClassPath中找,再作为文件路径
	 */
	private File getConfigFile() throws Exception {
		// A class-path hit counts only when it is a real file, so writes can go back to it; a
		// resource inside a jar falls through to the plain path.
		URL url = ConfigUtil.class.getClassLoader().getResource(SsoClientUtils.CONFIG_LOCATION);
		if (url != null && "file".equals(url.getProtocol())) {
			return new File(url.toURI());
		}
		// Relative paths resolve against the working directory.
		return new File(SsoClientUtils.CONFIG_LOCATION);
	}

	/**
	 * 读取配置到SsoClientUtils
	 */
	public void loadConfig() throws Exception {
		Element root = read().getDocumentElement();
		// Settings are attributes of the root element; absent attributes become null.
		SsoClientUtils.SYSTEM_CODE = value(root, "system-code");
		SsoClientUtils.KEY = value(root, "key");
		// A missing is-forbidden parses as false.
		SsoClientUtils.IS_FORBIDDEN = Boolean.parseBoolean(value(root, "is-forbidden"));
		// Missing local-auth-mode or token-save-mode overwrite the defaults with null.
		SsoClientUtils.AD_OR_DB_MODE = value(root, "local-auth-mode");
		SsoClientUtils.TOOKEN_SAVE_MODE = value(root, "token-save-mode");
		SsoClientUtils.LOGON_URL = value(root, "logon-page");
		SsoClientUtils.DEFAULT_URL = value(root, "home-page");

		List<Map<String, Object>> domainList = new ArrayList<Map<String, Object>>();
		// Searches all descendants, not just direct children.
		NodeList domains = root.getElementsByTagName("domain");
		for (int i = 0; i < domains.getLength(); i++) {
			Element domain = (Element) domains.item(i);
			Map<String, Object> map = new HashMap<String, Object>();
			// An invalid regex throws here, after the earlier fields are set; DOMAIN_LIST keeps
			// its old value because it is assigned only after the loop.
			map.put("regex", Pattern.compile(domain.getAttribute("regex")));
			map.put("loginUrl", domain.getAttribute("login-url"));
			domainList.add(map);
		}
		// A whole new list is assigned, so code still iterating the old list sees it unchanged.
		SsoClientUtils.DOMAIN_LIST = domainList;

		// child() creates an empty element when missing, so an absent section gives all-null
		// values.
		Element db = child(root, "db");
		SsoClientUtils.DB_DATASOURCE = value(db, "datasource");
		SsoClientUtils.DB_NAME = value(db, "dbname");
		SsoClientUtils.DB_USERID = value(db, "userid");
		SsoClientUtils.DB_PASSWORD = value(db, "password");

		Element ad = child(root, "ad");
		SsoClientUtils.AD_SERVER = value(ad, "server");
		SsoClientUtils.AD_DOMAIN = value(ad, "domain");
		SsoClientUtils.AD_DIRECTORYPATH = value(ad, "directorypath");
		SsoClientUtils.AD_USERNAME = value(ad, "username");
		SsoClientUtils.AD_PASSWORD = value(ad, "password");
	}

	/**
	 * 修改禁用状态
	 */
	public void UpdateForbidden(boolean isForbidden) throws Exception {
		Document doc = read();
		// Only the file changes; IS_FORBIDDEN in memory keeps its value until loadConfig runs
		// again.
		doc.getDocumentElement().setAttribute("is-forbidden", String.valueOf(isForbidden));
		write(doc);
	}

	/**
	 * 修改密钥及数据库、AD连接信息
	 */
	public boolean UpdateSecretyKey(String key, String dbdatasource, String dbname, String dbuserid,
			String dbpassword, String adserver, String addomain, String addirectorypath, String adusername,
			String adpassword) throws Exception {
		Document doc = read();
		Element root = doc.getDocumentElement();
		// Written to the file only; the loaded settings change on the next loadConfig.
		root.setAttribute("key", key);
		Element db = child(root, "db");
		db.setAttribute("datasource", dbdatasource);
		db.setAttribute("dbname", dbname);
		db.setAttribute("userid", dbuserid);
		db.setAttribute("password", dbpassword);
		Element ad = child(root, "ad");
		ad.setAttribute("server", adserver);
		ad.setAttribute("domain", addomain);
		ad.setAttribute("directorypath", addirectorypath);
		ad.setAttribute("username", adusername);
		ad.setAttribute("password", adpassword);
		write(doc);
		// Always true when no exception is thrown.
		return true;
	}

	private Document read() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getConfigFile());
	}

	private void write(Document doc) throws Exception {
		File file = getConfigFile();
		PosixFileAttributeView view = Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class);
		// Refuses when the file is not writable or, on POSIX file systems, lacks owner write; view
		// is null elsewhere.
		if (!file.canWrite() || (view != null
				&& !view.readAttributes().permissions().contains(PosixFilePermission.OWNER_WRITE))) {
			throw new Exception("Access_denied");
		}
		// Overwrites the whole file in place.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
	}

	/**
	 * 取子元素,没有则新建
	 */
	private Element child(Element parent, String name) {
		// Only the first matching descendant is used.
		NodeList list = parent.getElementsByTagName(name);
		if (list.getLength() > 0) {
			return (Element) list.item(0);
		}
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	/**
	 * 属性值,未配置时为null
	 */
	private String value(Element element, String name) {
		String value = element.getAttribute(name);
		// Empty and missing attributes both give null.
		return value.equals("") ? null : value;
	}
}
