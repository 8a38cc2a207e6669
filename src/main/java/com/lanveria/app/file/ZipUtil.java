/*
 * Reads and clears a small numeric trailer at the end of a zip file, extracts zip archives into a
 * directory, deletes previously extracted update content, and packs a single file into a zip. The
 * trailer is read backwards from the end: the COMMENT_FLAG bytes come last, a 2-byte little-endian
 * length sits before them, and when that length is 4 a 4-byte little-endian unsigned value sits
 * before that. Both Unzip overloads check each file entry with isInsideOutPath and return false on
 * any failure.
 */
package com.lanveria.app.file;

import com.lanveria.app.debug.Log;
import com.lanveria.enginelnbenxiqp.main.Game;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private static final String TAG = "ZipUtil";
	/** 长度字段占用2个字节(short) */
	private static final int SHORT_LEN = 2;
	/** 文件末尾的注释标志 */
	private static final byte[] COMMENT_FLAG = new byte[] { 'b', 'o', 'y', 'a',
			'a' };

	/**
	 * 
	 * @Description: 获取zip文件末尾的自定义注释：读取4字节整形值，然后转换为字符串。
	 */
	public static String getZipComment(String zipFilePath) {
		File diffFile = new File(zipFilePath);
		RandomAccessFile aFile = null;
		String comment = "";
		try {
			aFile = new RandomAccessFile(diffFile, "r");
			// 读取末尾标志
			byte[] consBytes = COMMENT_FLAG;
			byte[] totalbBytes = new byte[consBytes.length];
			// Example: for a 100-byte file the flag is read from offset 95, the length from 93 and
			// 94, and a 4-byte value from 89 to 92; any length other than 4 leaves the result
			// empty.
			long consOffset = aFile.length() - totalbBytes.length;
			aFile.seek(consOffset);
			aFile.readFully(totalbBytes);

			String flagString = new String(totalbBytes, "UTF-8");
			String cons = new String(consBytes, "UTF-8");
			if (cons.equals(flagString)) {
				// 获取comment（4字节）长度
				long commentLenOffset = consOffset - SHORT_LEN;
				byte[] commentLenBytes = new byte[SHORT_LEN];
				aFile.seek(commentLenOffset);
				aFile.readFully(commentLenBytes);
				short commentLen = stream2Short(commentLenBytes, 0);
				// 获取comment
				if (commentLen == 4) {
					byte[] commentBytes = new byte[commentLen];
					commentLenOffset -= commentBytes.length;
					aFile.seek(commentLenOffset);
					aFile.readFully(commentBytes);
					comment = String.valueOf(unsigned4BytesToInt(commentBytes,
							0));
				}
			}
			// An all-0xFF value (4294967295, equal to COMMENT_MAX_VALUE) counts as no value and
			// yields an empty string; after an I/O error the last line returns comment as it
			// stood, normally empty.
			return comment.equals(COMMENT_MAX_VALUE) ? "" : comment;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (aFile != null) {
				try {
					aFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return comment;
	}

	/**
	 * 
	 * @Description: 将zip文件注释长度字段置为0。
	 */
	public static void resetZipComment(String zipFilePath) {
		File diffFile = new File(zipFilePath);
		RandomAccessFile aFile = null;
		try {
			aFile = new RandomAccessFile(diffFile, "rw");
			// 跳过末尾标志
			byte[] consBytes = COMMENT_FLAG;
			byte[] totalbBytes = new byte[consBytes.length];
			long totalbOffset = aFile.length() - totalbBytes.length;
			long comentOffset = totalbOffset - SHORT_LEN;

			// 获取comment（4字节）长度
			byte[] commentLenBytes = new byte[SHORT_LEN];
			aFile.seek(comentOffset);
			aFile.readFully(commentLenBytes);
			short commentLen = stream2Short(commentLenBytes, 0);
			// 获取注释长度字段位置
			long flagOffset = comentOffset - commentLen - SHORT_LEN;

			aFile.seek(flagOffset);
			aFile.write(new byte[] { 0x00, 0x00 });
		} catch (Exception e) {
			// 出错时忽略
		} finally {
			if (aFile != null) {
				try {
					aFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * @Description: 短整型转字节流(小端)
	 */
	public static byte[] short2Stream(short len) {
		// Example: 4 becomes {0x04, 0x00}; array() returns the whole backing array, so flip has no
		// effect on the result.
		ByteBuffer buffer = ByteBuffer.allocate(SHORT_LEN);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(len);
		buffer.flip();
		return buffer.array();
	}

	/**
	 * 
	 * @Description: 字节流转短整型(小端)
	 */
	public static short stream2Short(byte[] buf, int pos) {
		// buf[pos] is the low byte and buf[pos + 1] the high byte; getShort(0) reads at an
		// absolute index, so the position left by put does not matter. Example: {0x04, 0x00} gives
		// 4.
		ByteBuffer buffer = ByteBuffer.allocate(SHORT_LEN);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(buf[pos]);
		buffer.put(buf[pos + 1]);
		return buffer.getShort(0);
	}

	public static long unsigned4BytesToInt(byte[] buf, int pos) {
		int firstByte = 0x000000FF & buf[pos];
		int secondByte = 0x000000FF & buf[pos + 1];
		int thirdByte = 0x000000FF & buf[pos + 2];
		int fourthByte = 0x000000FF & buf[pos + 3];
		// Each byte is masked to 0..255 before shifting, and the final long mask removes sign
		// extension. Example: {0x01, 0x02, 0x00, 0x00} gives 1 + 2*256 = 513, and four 0xFF bytes
		// give 4294967295.
		return (firstByte | (secondByte << 8) | (thirdByte << 16) | (fourthByte << 24)) & 0xFFFFFFFFL;
	}

	/** 最大值 */
	private static final String COMMENT_MAX_VALUE = "4294967295";

	/** 判断解压目标文件是否位于输出目录之内 */
	private static boolean isInsideOutPath(String outPath, File target) throws IOException {
		// Appending a character and taking the parent yields the directory part of outPath, with
		// or without a trailing separator: "/data/up/" becomes "/data/up/x", whose parent is
		// "/data/up". The separator added below stops "/data/upx/a" from matching; canonical paths
		// resolve ".." before comparing.
		File base = new File(outPath + "x").getAbsoluteFile().getParentFile();
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * outPath is joined to entry names by plain concatenation, so it must end with a separator.
	 * Directory entries are skipped, and folders are created from each file's own parent instead;
	 * closing the ZipInputStream also closes inStream.
	 */
	public boolean Unzip(InputStream inStream, String outPath) {
		Log.i(TAG, "getUpdate zip : 开始解压");
		ZipInputStream Zin = null;
		BufferedOutputStream outFile = null;
		try {
			Zin = new ZipInputStream(new BufferedInputStream(
					inStream));
			String szName = "";

			ZipEntry entry;
			while ((entry = Zin.getNextEntry()) != null) {

				int size = 0;
				byte[] buffer = new byte[8192];

				szName = entry.getName();

				if (entry.isDirectory()) {
					continue;
				} else {
					File fileObj = new File(outPath + szName);
					if (!isInsideOutPath(outPath, fileObj)) {
						throw new IOException("zip entry outside output path: " + szName);
					}
					File parent = new File(fileObj.getParent());
					if (!parent.exists()) {
						parent.mkdirs();
					}

					if (fileObj.exists()) {
						fileObj.delete();
					}
					fileObj.createNewFile();

					FileOutputStream fbout = new FileOutputStream(fileObj);
					outFile = new BufferedOutputStream(
							fbout, 8192);

					while ((size = Zin.read(buffer, 0, buffer.length)) != -1) {
						outFile.write(buffer, 0, size);
					}
					outFile.flush();
					outFile.close();
				}
			}
			Zin.close();
			Log.i(TAG, "getUpdate zip : 解压成功");
			return true;
		} catch (FileNotFoundException e) {
			Log.i(TAG, e.toString());
			return false;
		} catch (Exception e) {
			Log.i(TAG, e.toString());
			return false;
		} finally {
			// Also runs after every return; it closes the last entry's output stream, if any, and
			// the zip stream, ignoring close errors.
			FileUtil.closeQuietly(outFile, Zin);
		}
	}

	/**
	 * Extracts into the folder that holds the zip itself: "/sdcard/up/a.zip" gives outPath
	 * "/sdcard/up/". A path without "/" returns false before anything is opened.
	 */
	public boolean Unzip(String zipFilePath) {
		Log.i(TAG, "getUpdate zip :" + zipFilePath + " 开始解压");

		int linpos = zipFilePath.lastIndexOf("/");
		if (linpos == -1) {
			return false;
		}
		String outPath = zipFilePath.substring(0, linpos) + "/";
		ZipInputStream zipInputStream = null;
		BufferedOutputStream outFile = null;
		try {

			FileInputStream fi = new FileInputStream(zipFilePath);
			zipInputStream = new ZipInputStream(
					new BufferedInputStream(fi));

			ZipEntry zipEntry = null;
			String szName = "";
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				byte[] buf = new byte[4096];
				szName = zipEntry.getName();

				File extraFile = new File(outPath + szName);
				File fileObj = new File(extraFile.getParent());
				if (zipEntry.isDirectory()) {
					continue;
				} else {
					if (!isInsideOutPath(outPath, extraFile)) {
						throw new IOException("zip entry outside output path: " + szName);
					}
					if (!fileObj.exists()) {
						fileObj.mkdirs();
					}
					FileOutputStream fos = new FileOutputStream(extraFile);
					outFile = new BufferedOutputStream(fos,
							4096);
					int readedBytes = 0;
					while ((readedBytes = zipInputStream.read(buf, 0, 4096)) != -1) {
						outFile.write(buf, 0, readedBytes);
					}

					outFile.flush();
					outFile.close();
				}
			}
			zipInputStream.close();

			Log.i(TAG, "getUpdate zip :" + zipFilePath + " 解压成功");
			return true;
		} catch (FileNotFoundException e) {
			Log.i(TAG, e.toString());
			return false;
		} catch (IOException e) {
			Log.i(TAG, e.toString());
			return false;
		} finally {
			FileUtil.closeQuietly(outFile, zipInputStream);
		}
	}

	/**
	 * 删除老版本的脚本和资源文件(只删除更新下来的)
	 * */
	public void deleteOlderFiles() {

		// Under filesDir/update/, every child of scripts and images is deleted except a games
		// folder, and inside games only common and common2 are removed.
		String[] folders = { "scripts", "images" };
		for (String folder : folders) {
			boolean notCommonScripts = false;
			String path = Game.mActivity.getApplication().getFilesDir()
					.toString()
					+ File.separator + "update" + File.separator + folder + File.separator;
			File file = new File(path);
			File[] array = file.listFiles();// 取所有文件目录
			if (array == null) {// 目录不存在（尚未下载过更新）
				continue;
			}
			for (File f : array) {
				if (f.getName().equals("games")) {// games目录不整体删除，只删除其中的common目录
					notCommonScripts = true;
				} else {
					FileUtil.deleteDirectory(f);
				}
			}

			if (notCommonScripts) {
				array = new File(path + "games" + File.separator).listFiles();
				for (File f : array) {
					String name = f.getName();
					if (name.equals("common") || name.equals("common2")) {
						FileUtil.deleteDirectory(f);
					}
				}

			}
		}
	}

	/**
	 * Writes oriFilePath as one entry named after its file name, with no directory part; returns
	 * zipFilePath on success and null on any I/O error. Flushing after each chunk pushes the data
	 * through the zip stream before the next read.
	 */
	public String zipFile(String oriFilePath, String zipFilePath) {
		String result = null;

		File oriFile = new File(oriFilePath);
		BufferedInputStream bis = null;
		ZipOutputStream zos = null;

		try {
			// get a input stream of the original file.
			// then create a output stream.
			InputStream is = new FileInputStream(oriFile);
			bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			FileOutputStream os = new FileOutputStream(zipFilePath);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			zos = new ZipOutputStream(bos);

			// I don't put directory in consideration, so just only put one
			// single file.
			ZipEntry entry = new ZipEntry(oriFile.getName());
			zos.putNextEntry(entry);

			// int bis.read(buffer) return -1 that means read over.
			// read buffer.
			// then write to ZipOutputStream.
			while (true) {
				int readLen = bis.read(buffer);
				if (readLen == -1)
					break;
				zos.write(buffer, 0, readLen);
				zos.flush();
			}

			bis.close();
			zos.close();
			result = zipFilePath;
		} catch (FileNotFoundException e) {
			Log.i(TAG, e.toString());
			result = null;
		} catch (IOException e) {
			Log.i(TAG, e.toString());
			result = null;
		} finally {
			FileUtil.closeQuietly(bis, zos);
		}

		return result;
	}
}
