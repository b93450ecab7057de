/*
 * Path helpers over java.io.File that list app-writable external directories, create or empty
 * directories, delete a file and take a file extension. Results from mkdirs and delete are not
 * reported to the caller.
 */
package com.ralnoza.androidclient.util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件及目录操作
 *
 */
public class FileUtils {

	/**
	 * 获取存储卷上本应用可写的目录,没有时返回null
	 * @param context
	 * @return
	 */
	public static List<String> getVolumePaths(Context context) {
		File[] directories = context.getExternalFilesDirs(null);
		List<String> paths = new ArrayList<String>();
		for(int i=0; i<(directories==null ? 0 : directories.length); i++) {
			if(directories[i]!=null) { //存储卷不可用时为null
				paths.add(directories[i].getAbsolutePath());
			}
		}
		// Callers get null, not an empty list, when no volume is available.
		return paths.isEmpty() ? null : paths;
	}

	/**
	 * 创建目录
	 * @param path
	 * @return 以"/"结尾的目录路径
	 */
	public static String createDirectory(String path) {
		new File(path).mkdirs();
		// The slash is added whether or not mkdirs succeeded, so callers can append file names
		// directly.
		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * 删除目录下的文件及子目录,保留目录本身
	 * @param path
	 */
	public static void deleteFilesInDirectory(String path) {
		// listFiles returns null when the path is not a readable directory, and the loop then runs
		// zero times.
		File[] files = new File(path).listFiles();
		for(int i=0; i<(files==null ? 0 : files.length); i++) {
			if(files[i].isDirectory()) {
				// Children are emptied first because File.delete fails on a non-empty directory.
				deleteFilesInDirectory(files[i].getPath());
			}
			files[i].delete();
		}
	}

	/**
	 * 删除文件
	 * @param path
	 */
	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/**
	 * 获取扩展名(不含"."),没有时返回""
	 * @param fileName
	 * @return
	 */
	public static String getExtensionName(String fileName) {
		int index = fileName==null ? -1 : fileName.lastIndexOf('.');
		// Example: "a.tar.gz" gives "gz", and "name." gives an empty string.
		return index==-1 ? "" : fileName.substring(index + 1);
	}
}
