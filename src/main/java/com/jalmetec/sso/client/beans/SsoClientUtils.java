package com.jalmetec.sso.client.beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 客户端配置(setting.xml)
 */
public class SsoClientUtils {
	/**
	 * 配置文件位置:先在ClassPath中找,再作为文件路径
	 */
	public static String CONFIG_LOCATION = "setting.xml";
	/**
	 * 应用根目录
	 */
	public static String CONTENT_PAHT;
	/**
	 * 系统代码 system-code
	 */
	public static String SYSTEM_CODE;
	/**
	 * 密钥 key
	 */
	public static String KEY;
	/**
	 * 是否禁用 is-forbidden
	 */
	public static boolean IS_FORBIDDEN = false;
	/**
	 * 登录模式 local-auth-mode: SSO、AD、DB
	 */
	public static String AD_OR_DB_MODE = "SSO";
	/**
	 * 令牌保存方式 token-save-mode: head、attr
	 */
	public static String TOOKEN_SAVE_MODE = "attr";
	/**
	 * 本地登录页面 logon-page
	 */
	public static String LOGON_URL;
	/**
	 * 主页 home-page
	 */
	public static String DEFAULT_URL;
	/**
	 * 域名列表,每项: "regex" 正则(Pattern), "loginUrl" 登录地址
	 */
	public static List<Map<String, Object>> DOMAIN_LIST = new ArrayList<Map<String, Object>>();
	/**
	 * 数据库 db,用户名与密码为BASE64
	 */
	public static String DB_DATASOURCE;
	public static String DB_NAME;
	public static String DB_USERID;
	public static String DB_PASSWORD;
	/**
	 * AD ad,用户名与密码为BASE64
	 */
	public static String AD_SERVER;
	/**
	 * Appended after "@" to form the userPrincipalName searched for.
	 */
	public static String AD_DOMAIN;
	/**
	 * Search base for the user lookup, searched with subtree scope.
	 */
	public static String AD_DIRECTORYPATH;
	public static String AD_USERNAME;
	public static String AD_PASSWORD;
	/**
	 * 数据库中的帐号策略
	 */
	public static Map<String, String> ACCOUNT_POLICY;
}
