/*
 * Downloads an update archive and extracts it into the folder that holds the archive, then reports
 * one combined result to the Lua event "getUpdate". The background step calls httpDownload and
 * then ZipUtil.Unzip on the same path. Both flags are held as fields of the task object, and both
 * must be true for "success" to be sent; otherwise null is sent.
 */
package com.lanveria.app.file;

import com.lanveria.app.common.OnThreadTask;
import com.lanveria.app.common.ThreadTask;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginelnbenxiqp.main.GameActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 文件解压缩功能 get Update 使用
 * */
public class FileUnZip {

	public void doDownLoad(final String httpUrl,final String savePath,int timeoutTask) {
		ThreadTask.start(GameActivity.mActivity, "", false,
				new OnThreadTask() {
					boolean saveSuccess = false;
					boolean unZipSuccess = false;

					@Override
					public void onUIBackPressed() {

					}

					@Override
					public void onThreadRun() {
						// Extraction is attempted even when the download failed; the combined
						// check in the Lua callback is what makes a failed download report null.
						saveSuccess =  httpDownload(httpUrl, savePath);
						ZipUtil zipUtil = new ZipUtil();
						unZipSuccess = zipUtil.Unzip(savePath);
					}

					@Override
					public void onAfterUIRun() {

						GameActivity.mActivity.runOnLuaThread(new Runnable() {

							public void run() {
								Log.i("getUpdate", "getUpdate  最终结果："+ (saveSuccess&&unZipSuccess?"成功":"失败"));
								HandlerManager.getHandlerManager().luaCallEvent("getUpdate",saveSuccess&&unZipSuccess?"success":null);
							}
						});
					}
				});
	}

	/**
	 * Overwrites savePath and returns true only after end of stream; the running byte total of
	 * each read is printed to standard output.
	 */
	public boolean httpDownload(String downloadUrl,String savePath) {
		Log.i("getUpdate", "getUpdate zip  开始下载 ......");
		int tmpFileSize = 0;
		URL url = null;
		try {
			url = new URL(downloadUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URLConnection conn = url.openConnection();
			is = conn.getInputStream();
			fos = new FileOutputStream(savePath);
			byte[] buffer = new byte[1204];
			int numRead = 0;
			while ((numRead = is.read(buffer)) != -1) {
				tmpFileSize += numRead;
				System.out.println(tmpFileSize);
				fos.write(buffer, 0, numRead);
			}
			Log.i("getUpdate", "getUpdate zip  下载成功");
			return true;
		} catch (FileNotFoundException e) {
			Log.i("getUpdate", "getUpdate zip  下载 失败 文件不能找到");
		} catch (IOException e) {
			Log.i("getUpdate", "getUpdate zip  下载 失败 路径异常");
		} finally {
			FileUtil.closeQuietly(fos, is);
		}
		return false;
	}
}
