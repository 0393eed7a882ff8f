/*
 * 替身(stand-in): Active Directory。用UnboundID的内存目录服务器,只在本机回环地址上,
 * 载入 stubs/ad-users.ldif 中带 userPrincipalName、userAccountControl 的用户。
 * 管理员绑定: cn=Directory Manager / secret。启动: java ... AdServerStub [端口] [ldif]
 */
package com.jalmetec.sso.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

public class AdServerStub {

	public static InMemoryDirectoryServer start(int port, String ldif) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=local");
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		config.setSchema(null); // AD的属性不在标准schema中
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, ldif);
		server.startListening();
		return server;
	}

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 10389,
				args.length > 1 ? args[1] : "stubs/ad-users.ldif");
		System.out.println("AD stand-in on ldap://127.0.0.1:" + server.getListenPort());
	}
}
