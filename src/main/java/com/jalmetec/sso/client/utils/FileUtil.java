package com.jalmetec.sso.client.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 复制文件,已存在则覆盖
	 */
	public static boolean copyFile(String from, String to) {
		try {
			// Errors are only printed; callers see false.
			Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 删除文件或目录(含其下所有内容)
	 */
	public static void del(String path) {
		File file = new File(path);
		// listFiles is null for plain files and missing paths, which ends the recursion; delete
		// failures are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				del(child.getPath());
			}
		}
		file.delete();
	}
}
