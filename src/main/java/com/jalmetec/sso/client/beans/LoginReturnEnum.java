/*
 * Maps each login, access-check and cookie outcome to a numeric code and a description, and lets
 * callers look up a description by its code.
 */
package com.jalmetec.sso.client.beans;

public enum LoginReturnEnum {

    IS_FORBIDDEN(0, "该系统禁用状态"),
    LOGIN_SUCESS(1, "登录成功"), CROSS_DOMAIN_REDIRECT(2, "跨域跳转"),
    ACCESS_DENY_NOTIN_SETTINGLIS(3, "拒绝访问-域名不在配置的列表中"),
    ACCESS_DENY_NOTIN_SYS(4, "拒绝访问-不在访问的系统列表中"),
    ACCESS_DENY_NOTIN_OTHER(5, "拒绝访问-其他情况拒绝访问"),
    COOKIE_IVALID_NO(6, "cookie-不存在"),
    COOKIE_IVALID_MODIFIED(7, "cookie-被篡改"),
    COOKIE_IVALID_EXPIRE(8, "cookie-过期"),
    LOGOUT(9, "退出"),
    CHECK_FORWARD(10,"过滤通过-要直接转向URL"),
    CHECK_PASS(11,"过滤通过-继续后续校验流程"),
    LOCAL_LOGIN_ERROR_NOPAGE(12,"本地登录没有指定登录页面或主页"),
    LOCAL_LOGIN_ERROR_NOUSERINFO(13,"登录失败,没有登录用户信息"),
    SSO_CHECK_ERROR(99, "单点登录校验异常"), 
    LOCAL_CHECK_ERROR(98,"本地登录校验异常"),
    DELETE_COOKIE_SUCESS(100, "清除cookie成功");
	// 返回码
    private int resCode;
    // 返回说明
    private String resDesc;

    private LoginReturnEnum(int resCode, String resDesc) {
        this.resCode = resCode;
        this.resDesc = resDesc;
    }

    /**
     * Scans the constants in declaration order and returns the first description whose code
     * matches. The codes are all distinct, so 7 yields the tampered-cookie text, while an unused
     * code such as 50 returns null.
     */
    public static String getResDesc(int resCode) {
        for (LoginReturnEnum c : LoginReturnEnum.values()) {
            if (c.getResCode() == resCode) {
                return c.resDesc;
            }
        }

        return null;

    }

    public String getResDesc() {
        return resDesc;
    }

    public void setResDesc(String resDesc) {
        this.resDesc = resDesc;
    }

    public int getResCode() {
        return resCode;
    }

    /**
     * Enum constants are shared singletons, so this change is seen by every user of the constant,
     * including the code lookup above.
     */
    public void setResCode(int resCode) {
        this.resCode = resCode;
    }

}
