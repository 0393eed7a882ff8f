package com.jalmetec.sso.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalmetec.sso.stubs.SsoCentreStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SSO中心推送的文件更新, 对着SSO中心替身的文件服务 */
public class FileUpdateTest {
	static File folder = new File("target/centre-files");
	static String fileService;

	@BeforeAll
	static void files() throws Exception {
		folder.mkdirs();
		Files.write(new File(folder, "a.txt").toPath(), "更新 a".getBytes("UTF-8"));
		// 2500 bytes with the 1024-byte block size below gives 3 blocks (1024, 1024, 452), so the
		// short last block is exercised.
		byte[] big = new byte[2500];
		// The fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(big);
		Files.write(new File(folder, "b.bin").toPath(), big);
		// Port 0 lets the system choose a free port; the real one is read back from the server.
		fileService = "http://127.0.0.1:" + new SsoCentreStub(0, "k1", folder, 1024).server.getAddress().getPort() + "/sso/file";
	}

	static String update(String type, String... ids) throws Exception {
		StringBuilder list = new StringBuilder();
		for (String id : ids) {
			// TargetPath /upd puts the files under Web.WEBAPP/upd, where the test reads them back.
			list.append(list.length() > 0 ? "," : "").append("{\"AttID\":\"" + id + "\",\"AttName\":\"" + id + "\",\"TargetPath\":\"/upd\"}");
		}
		return Web.call("/ssoSecurityFileUpdate", "{\"MessageType\":\"" + type + "\",\"ServerUrl\":\"" + fileService
				+ "\",\"MessageData\":{\"VersionNo\":\"1\",\"AttmentList\":[" + list + "]}}")[2];
	}

	/** 临时目录中以GUID命名的目录 */
	static Set<String> tempFolders() {
		Set<String> names = new HashSet<String>(Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list()));
		// Only names of exactly 32 lowercase hex characters count.
		names.removeIf(name -> !name.matches("[0-9a-f]{32}"));
		return names;
	}

	@Test
	public void updateSystemDownloadsBlocks() throws Exception {
		Set<String> before = tempFolders();
		assertEquals("{\"Message\":\"更新成功！\",\"Success\":true}", update("UpdateSystem", "a.txt", "b.bin"));
		for (String name : new String[] { "a.txt", "b.bin" }) {
			assertArrayEquals(Files.readAllBytes(new File(folder, name).toPath()),
					Files.readAllBytes(new File(Web.WEBAPP, "upd/" + name).toPath()));
		}
		Set<String> after = tempFolders();
		// Any GUID-named folder left after the update is one the update created and did not
		// remove.
		after.removeAll(before);
		assertEquals("[]", after.toString());
	}

	@Test
	public void failedUpdates() throws Exception {
		// c.txt does not exist in the file folder, so the whole update must fail.
		assertEquals("{\"Message\":\"附件不存在: c.txt\",\"Success\":false}", update("UpdateSystem", "a.txt", "c.txt"));
		// Only UpdateSystem is accepted as MessageType.
		assertEquals("{\"Message\":\"更新请求失败\",\"Success\":false}", update("Other", "a.txt"));
	}
}
