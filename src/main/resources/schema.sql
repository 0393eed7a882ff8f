-- 本地DB模式的表结构(PostgreSQL)
-- 用户: password 为密码的MD5(小写十六进制), user_account_control 同AD (2 禁用, 0x800000 密码过期)
CREATE TABLE IF NOT EXISTS sso_user (
	login_name varchar(64) PRIMARY KEY,
	password varchar(32) NOT NULL,
	user_account_control integer NOT NULL DEFAULT 512
);

-- 帐号策略: 策略名 -> 值
CREATE TABLE IF NOT EXISTS sso_account_policy (
	policy_name varchar(64) PRIMARY KEY,
	policy_value varchar(256)
);
