/*
 * Static file helpers for copying, creating, deleting, probing and writing files. Copy and write
 * call closeQuietly in their finally blocks, so their streams are closed even when a read or write
 * throws. writeFile relies on createFile to make any missing parent directories first.
 */
package com.lanveria.app.file;

import com.lanveria.app.debug.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/**
	 * 复制单个文件
	 * 
	 * @param oldPath
	 *            String 原文件路径
	 * @param newPath
	 *            String 复制后路径
	 */
	public static void copyFile(String oldPath, String newPath) {
		int bytesum = 0;
		int byteread = 0;
		// The target is removed up front, so when oldPath does not exist the call leaves no file
		// at newPath at all.
		deleteFile(newPath);
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				inStream = new FileInputStream(oldPath); // 读入原文件
				fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; // 字节数 文件大小
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();

		} finally {
			closeQuietly(fs, inStream);
		}
	}

	public static boolean createFile(String filePath) {
		try {
			File newfile = new File(filePath);
			if (!newfile.exists()) {
				if (!newfile.getParentFile().exists()) {
					newfile.getParentFile().mkdirs();
				}
				// Returns createNewFile's result only for a new file; a path that already exists
				// returns true through the last line.
				return newfile.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/** 删除父目录以及父目录下的所有内容 */
	public static void deleteDirectory(File dir) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				deleteDirectory(files[i]);
			}
		}
		dir.delete();
	}

	/**
	 * 删除文件
	 * 
	 * @param path
	 */
	public static boolean deleteFile(String path) {
		boolean delete = false;
		File file = new File(path);
		// Returns false both when the file is absent and when the delete fails.
		if (file.exists()) {
			delete = file.delete();
		}
		return delete;
	}

	/**
	 * 判断文件是否可读
	 * 
	 * @param filePath
	 */
	public static boolean isCanReadFile(String filePath) {
		boolean isCanRead = false;
		try {
			File file = new File(filePath);
			// canRead is false for a path that does not exist, so a missing file reports as not
			// readable.
			if (file.canRead()) {
				isCanRead = true;
			}
		} catch (Exception e) {
			Log.e("FileUtil", e.toString());

		}
		return isCanRead;
	}

	/**
	 * 判断文件是否可写
	 * 
	 * @param filePath
	 */
	public static boolean isCanWriteFile(String filePath) {
		boolean isCanWrite = false;
		try {
			File file = new File(filePath);
			if (file.canWrite()) {
				isCanWrite = true;
			}
		} catch (Exception e) {
			Log.e("FileUtil", e.toString());

		}
		return isCanWrite;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param filePath
	 */
	public static boolean isFileExist(String filePath) {
		boolean isExist = false;
		File file = new File(filePath);
		if (file.exists()) {
			isExist = true;
		}
		return isExist;
	}

	// 创建文件并写入流内容
	public static boolean writeFile(String filePath, InputStream is) {
		FileOutputStream out = null;
		try {
			if (createFile(filePath)) {
				out = new FileOutputStream(filePath);
				int len = -1;
				byte[] b = new byte[1024 * 50];
				while ((len = is.read(b)) != -1){
					out.write(b, 0, len);
				}
				out.flush();
				if (out != null)
					out.close();
				if (is != null)
					is.close();
				return true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(out, is);
		}
		return false;
	}

	// 关闭流（出错时也关闭），忽略关闭时的异常
	static void closeQuietly(Closeable... streams) {
		// Null entries are skipped and a failed close is only logged, so every later stream in the
		// list is still closed.
		for (Closeable stream : streams) {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				Log.e("FileUtil", e.toString());
			}
		}
	}

}
