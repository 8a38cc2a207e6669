/*
 * Turns a JSON request into a background HTTP download and reports the outcome to a Lua event.
 * doDownload reads the URL and target path, onDoDownload runs httpDownload through ThreadTask, and
 * the boolean result is kept in a field of the task object. That result is then handed to
 * HandlerManager on the Lua thread as "success" or null.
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

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownload {
	public static final String	TAG_LOG	= "FileDownload";
	
	/**
	 * 解析参数并调用下载函数接收下载动作
	 * */
	public void doDownload(String param,String keyEvent){
		// A missing loadUrl or savePath key, or malformed JSON, lands in the catch below, so only
		// a log line results and the Lua event never fires.
		try {
			JSONObject jobj = new JSONObject(param);
			String loadUrl = jobj.getString("loadUrl");
			String savaPath = jobj.getString("savePath");
			Log.i(TAG_LOG, "loadUrl:"+loadUrl);
			Log.i(TAG_LOG, "savaPath:"+savaPath);
			onDoDownload(loadUrl, savaPath,10000,keyEvent);
		} catch (JSONException e) {
			Log.i(TAG_LOG, e.toString());
		}
	}
	
	/**
	 * Streams the URL body straight into savePath, replacing any existing file there; returns true
	 * only when the read reached end of stream, false on a malformed URL or any I/O failure.
	 */
	public boolean httpDownload(String downloadUrl,String savePath) {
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
				fos.write(buffer, 0, numRead);
			}
			Log.i("getVersion", "getVersion xml  下载成功");
			return true;
		} catch (FileNotFoundException e) {
			Log.i("getVersion", "getVersion:"+e.toString());
		} catch (IOException e) {
			Log.i("getVersion", "getVersion:"+e.toString());
		} finally {
			// Runs on success and failure alike, so both streams are closed before either return
			// value reaches the caller.
			FileUtil.closeQuietly(fos, is);
		}
		return false;
	}

	/**
	 * 文件下载功能
	 * @param loadUrl 下载路径
	 * @param savePath 下载保存路径
	 * @param timeoutTask 未使用
	 * @param event  下载完成回调事件名
	 * */
	public void onDoDownload(final String loadUrl,final String savePath,int timeoutTask,final String event){
		 ThreadTask.start(GameActivity.mActivity,"", false, new OnThreadTask() {
			// Shared between the callbacks: written by onThreadRun and read later by the Runnable
			// posted from onAfterUIRun.
			boolean saveSuccess = false;
			@Override
			public void onUIBackPressed() {
			}
			@Override
			public void onThreadRun() {
				Log.i(TAG_LOG, "开始下载....");
				saveSuccess = httpDownload(loadUrl, savePath);
			}
			@Override
			public void onAfterUIRun() {
				GameActivity.mActivity.runOnLuaThread(
						new Runnable() {
					public void run() {
						Log.i(TAG_LOG, "下载结果："+(saveSuccess?"成功":"失败"));
						HandlerManager.getHandlerManager().luaCallEvent(event, saveSuccess?"success":null);
					}
				});
			}
		});
	}
	
	
	
}
