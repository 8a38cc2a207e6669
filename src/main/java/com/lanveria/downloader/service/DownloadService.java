/*
 * Background service that downloads an APK in one of two modes chosen by the start intent. Online
 * mode reports progress by local broadcast and into the "usrInfo" preferences. Offline-update mode
 * shows a progress notification and then a tap-to-install notification. Each mode builds its
 * FileDownloader on its own worker thread and ignores new requests while that downloader or thread
 * is busy. On success, either mode records the APK path and package details in preferences and
 * sends them as JSON to the Lua event "updateAPK"; failures send the same event with null. Bound
 * clients can start or stop online downloads with their own listeners through the binder.
 */
package com.lanveria.downloader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lanveria.app.common.SDTools;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.downloader.network.DownloadFinishListener;
import com.lanveria.downloader.network.DownloadProgressListener;
import com.lanveria.downloader.network.DownloaderCreatedListener;
import com.lanveria.downloader.network.FileDownloader;
import com.lanveria.downloader.util.ApkInstallHelper;
import com.lanveria.downloader.util.AppCheckHelper;
import com.lanveria.downloader.util.LocalBroadcastUtil;
import com.lanveria.engine.made.Dict;
import com.lanveria.enginelnbenxiqp.main.GameActivity;
import com.lanveria.enginelnbenxiqp.main.R;
import com.lanveria.util.JsonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {

	/**
	 * Start-type values read from KEY_START_TYPE in onStart; any other value is ignored there.
	 */
	public static final int TYPE_DOWNLOAD_ONLINE_VERSION = 1;

	public static final int TYPE_UPDATE_OFFLINE_VERSION = 2;

	public static final String KEY_DOWNLOAD_PATH = "download_path";

	public static final String KEY_SAVE_PATH = "save_path";

	public static final String KEY_THREAD_NUM = "thread_num";

	public static final String KEY_START_TYPE = "start_type";

	public static final String KEY_PROGRESS = "download_progress";

	private static final String TAG = DownloadService.class.getSimpleName();

	/**
	 * Created lazily in onBind and reused for every later bind.
	 */
	private DownloadServiceBinder mBinder;

	/**
	 * Online-mode downloader. It is assigned on the worker thread and read from binder and
	 * listener calls, so it stays null until that thread has run its constructor.
	 */
	private FileDownloader mDownloader;

	/**
	 * Offline-update downloader, kept apart from mDownloader so the two modes can run side by
	 * side.
	 */
	private FileDownloader mUpdater;

	// The downloaders are made on these threads, so a live thread counts as downloading.
	private Thread mDownloadThread;

	private Thread mUpdateThread;

	/**
	 * Uses a different id from the progress notification, which is posted under
	 * R.layout.dfqp_main, so the finish notice is not replaced by late progress updates.
	 */
	private static final int OFFLINE_VERSION_DOWNLOAD_FINISHED_NOTIFY_ID = 1;

	private NotificationManager mManager;

	/**
	 * Null while no progress notification is shown; the first progress callback in
	 * updateLocalVersion builds it.
	 */
	private Notification mUpdateNotifcation;

	public class DownloadServiceBinder extends Binder {

		/**
		 * Returns 0 until the worker thread has constructed the downloader.
		 */
		public int getFileSize() {
			return mDownloader != null ? mDownloader.getFileSize() : 0;
		}

		/**
		 * Unlike the onStart path, this lets a bound client supply its own listeners, including a
		 * created listener.
		 */
		public void startDownload(String downloadPath, File savedir,
				int threadNum, DownloadProgressListener progressListener,
				DownloadFinishListener finishListener,
				DownloaderCreatedListener createdListener) {
			DownloadService.this.download(downloadPath, savedir, threadNum,
					progressListener, finishListener, createdListener);
		}

		public void stopDownload() {
			DownloadService.this.stopDownloader();
		}
	}

	private void broadcastProgress(int progress) {
		LocalBroadcastUtil.sendDownloadUpdateBroadcast(progress);
	}

	/**
	 * Cancels only the progress notification; the finish notification remains.
	 */
	private void cancelNotifies() {
		if (mUpdateNotifcation != null) {
			mManager.cancel(R.layout.dfqp_main);
			mUpdateNotifcation = null;
		}
	}

	/**
	 * Default listeners for the onStart path: progress goes to updateNotification, which
	 * broadcasts and saves it, and completion goes to onDownloadFinished.
	 */
	private void download(String downloadPath, File savedir, int threadNum) {
		download(
				downloadPath,
				savedir,
				threadNum,
				new DownloadProgressListener() {
					@Override
					public void onDownloadSize(int size) {
						updateNotification(size);
					}
				},
				new DownloadFinishListener() {
					@Override
					public void onDownloadFinshed(String apkPath) {
						onDownloadFinished(apkPath);
					}
				}, null);
	}

	private void download(String downloadPath, File savedir, int threadNum,
			DownloadProgressListener progressListener,
			DownloadFinishListener finishListener,
			DownloaderCreatedListener createdListener) {
		// Checks the thread as well as the downloader because mDownloader is still null, or stale,
		// until the new thread assigns it.
		if (mDownloader != null && mDownloader.isDownloading()
				|| mDownloadThread != null && mDownloadThread.isAlive()) {
			return;
		}
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Clears the previous download's recorded results first, so Lua never sees
						// an old APK path or version alongside a new download.
						SharedPreferences sp = getSharedPreferences("usrInfo",
								Context.MODE_PRIVATE);
						Editor e = sp.edit();
						e.remove("downloadApkPath");
						e.remove("downStatus");
						e.remove("downloadApkPackageName");
						e.remove("downloadApkVersionName");
						e.remove("downloadApkVersionCode");
						e.remove("downloading");
						e.commit();
						// The constructor runs on the worker thread; if it throws, the outer catch
						// clears the flag and notifies Lua with null.
						mDownloader = new FileDownloader(DownloadService.this,
								downloadPath, savedir, threadNum,
								createdListener);
						mDownloader.setDownloadProgressListener(progressListener);
						mDownloader.setDownloadFinishListener(finishListener);
						try {
							// Runs on this worker thread, which stays alive while it does, keeping
							// the guard above closed.
							mDownloader.syncDownload();
						} catch (Exception e1) {
							e1.printStackTrace();
							// Removes the downloading flag that saveInXML set to 1, so a failed
							// transfer is not left marked as in progress.
							getSharedPreferences("usrInfo",
									Context.MODE_PRIVATE).edit()
									.remove("downloading").commit();
							GameActivity.mActivity.runOnLuaThread(new Runnable() {
								public void run() {
									HandlerManager.getHandlerManager()
											.luaCallEvent("updateAPK", null);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
						getSharedPreferences("usrInfo", Context.MODE_PRIVATE)
								.edit().remove("downloading").commit();
						GameActivity.mActivity.runOnLuaThread(new Runnable() {
							public void run() {
								HandlerManager.getHandlerManager().luaCallEvent(
										"updateAPK", null);
							}
						});
					}
				}
			});
			// Stored so the guard in later calls can check the thread while mDownloader is not yet
			// assigned.
			mDownloadThread = thread;
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
			GameActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("updateAPK",
							null);
				}
			});
		}
	}

	/**
	 * downStatus and downloading set to 0 mark the download finished; the package fields are
	 * written only when the APK can be parsed.
	 */
	private void onDownloadFinished(String apkPath) {
		try {
			Editor e = getSharedPreferences("usrInfo", Context.MODE_PRIVATE)
					.edit();
			e.putString("downloadApkPath", apkPath);
			e.putInt("downStatus", 0);
			e.putInt("downloading", 0);

			PackageInfo packageInfo = AppCheckHelper.getUninstalledApkInfo(
					getApplicationContext(), apkPath);
			// If packageInfo is null, the JSON sent to Lua carries apk_path alone.
			Map<String, String> apkInfo = new HashMap<String, String>();
			apkInfo.put("apk_path", apkPath);
			if (packageInfo != null) {
				apkInfo.put("package_version_code",
						packageInfo.versionCode + "");
				apkInfo.put("package_version_name",
						packageInfo.versionName);
				apkInfo.put("package_name", packageInfo.packageName);
				e.putString("downloadApkPackageName", packageInfo.packageName);
				e.putString("downloadApkVersionName", packageInfo.versionName);
				e.putInt("downloadApkVersionCode", packageInfo.versionCode);
			}
			e.commit();
			final JsonUtil json = new JsonUtil(apkInfo);
			GameActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					// The status is set on the Lua thread just before the event, so the Lua
					// handler reads 3.
					Dict.setInt("version_status", "status", 3);
					HandlerManager.getHandlerManager().luaCallEvent("updateAPK",
							json.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the progress notification for one whose tap opens the install intent for apkPath;
	 * FLAG_AUTO_CANCEL removes it after that tap.
	 */
	private void onFinishedUpdateNotification(String apkPath) {
		mManager.cancel(R.layout.dfqp_main);
		mUpdateNotifcation = null;
		Notification n = new Notification();
		n.icon = R.drawable.push;
		n.tickerText = getString(R.string.lanveria_app_name) + "下载完毕";
		n.contentView = new RemoteViews(getPackageName(), R.layout.dfqp_notification_finish);
		Intent installIntent = ApkInstallHelper.getInstallApkIntentbypassQQ(this, apkPath);
		n.contentIntent = PendingIntent.getActivity(this, 0,installIntent, 0);
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		mManager.notify(OFFLINE_VERSION_DOWNLOAD_FINISHED_NOTIFY_ID, n);

	}

	/**
	 * Called on each progress callback; commit writes synchronously, so a crash keeps the last
	 * saved percent.
	 */
	private void saveInXML(int progress, String url) {
		Editor e = getSharedPreferences("usrInfo", Context.MODE_PRIVATE).edit();
		e.putInt("downProgress", progress);
		e.putInt("downStatus", 1);
		e.putInt("downloading", 1);
		// An empty URL leaves the previously saved downUrl in place.
		if (!TextUtils.isEmpty(url)) {
			e.putString("downUrl", url);
		}
		e.commit();
	}

	/**
	 * Stops both modes and drops their references, so the busy guards pass once the threads have
	 * ended; the downloading flag is cleared even if nothing was running.
	 */
	private void stopDownloader() {
		if (mDownloader != null) {
			mDownloader.stopDownload();
			mDownloader = null;
		}
		if (mUpdater != null) {
			mUpdater.stopDownload();
			mUpdater = null;
		}
		getSharedPreferences("usrInfo", Context.MODE_PRIVATE).edit()
				.remove("downloading").commit();
	}

	/**
	 * Offline mode downloads with one thread and no created listener; a request is skipped while
	 * the updater or its thread is busy.
	 */
	private void updateLocalVersion(String downloadPath, File savedir) {
		try {
			if ((mUpdater == null || !mUpdater.isDownloading())
					&& (mUpdateThread == null || !mUpdateThread.isAlive())) {
				mUpdateThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							mUpdater = new FileDownloader(
									DownloadService.this, downloadPath, savedir,
									1, null);
							mUpdater.setDownloadProgressListener(new DownloadProgressListener() {
								@Override
								public void onDownloadSize(int size) {
									if (mUpdateNotifcation == null) {
										mUpdateNotifcation = new Notification();

										mUpdateNotifcation.icon = R.drawable.push;
										mUpdateNotifcation.tickerText = getString(R.string.lanveria_app_name) + "下载中";
										mUpdateNotifcation.contentView = new RemoteViews(getPackageName(),R.layout.dfqp_notification_downloading);
										
										Intent infoIntent = new Intent();
										mUpdateNotifcation.contentIntent = PendingIntent.getActivity(DownloadService.this,0, infoIntent, 0);
										// FLAG_NO_CLEAR stops the user from swiping the progress
										// notice away; it is removed by cancel or by the finish
										// path.
										mUpdateNotifcation.flags |= Notification.FLAG_NO_CLEAR;
									}
									// For example, 512000 of 2048000 bytes gives (int)(100 × 0.25)
									// = 25. A file size of 0 produces Infinity or NaN, which the
									// cast turns into Integer.MAX_VALUE or 0.
									int progress = (int) (100f * ((float) size / mUpdater.getFileSize()));
									mUpdateNotifcation.contentView.setTextViewText(R.id.tvProgress, getString(R.string.lanveria_app_name) + "下载中：" + progress + "%");
									mUpdateNotifcation.contentView.setProgressBar(R.id.pbProgress, 100, progress, false);
									// Reusing the same id replaces the previous progress
									// notification instead of stacking new ones.
									mManager.notify(R.layout.dfqp_main,mUpdateNotifcation);
								}
							});
							mUpdater.setDownloadFinishListener(
								new DownloadFinishListener() {
									@Override
									public void onDownloadFinshed(String apkPath) {
										// The finish notification is posted before preferences are
										// written and Lua is told.
										onFinishedUpdateNotification(apkPath);
										onDownloadFinished(apkPath);
									}
								}
							);
							try {
								mUpdater.syncDownload();
							} catch (Exception e) {
								e.printStackTrace();
								// On failure the progress notification is removed so it does not
								// stay stuck; the offline path does not touch the downloading
								// flag.
								if(mUpdateNotifcation != null){
									mManager.cancel(R.layout.dfqp_main);
									mUpdateNotifcation = null;
								}
								GameActivity.mActivity.runOnLuaThread(new Runnable() {
									public void run() {
										HandlerManager.getHandlerManager()
												.luaCallEvent("updateAPK", null);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
							GameActivity.mActivity.runOnLuaThread(new Runnable() {
								public void run() {
									HandlerManager.getHandlerManager()
											.luaCallEvent("updateAPK", null);
								}
							});
						}
					}
				});
				mUpdateThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			GameActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					HandlerManager.getHandlerManager().luaCallEvent("updateAPK",
							null);
				}
			});
		}
	}

	private void updateNotification(int size) {
		if (mDownloader != null) {
			// Uses the same percentage formula as the offline path, then both broadcasts the value
			// and saves it with the download URL.
			int progress = (int) (100f * ((float) size / mDownloader.getFileSize()));
			String url = mDownloader.getDownloadUrl();
			broadcastProgress(progress);
			saveInXML(progress, url);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (mBinder == null) {
			mBinder = new DownloadServiceBinder();
		}
		return mBinder;
	}

	@Override
	public void onCreate() {
		// The manager is set before any start request can post or cancel notifications.
		mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stops any running transfers before removing the progress notification.
		stopDownloader();
		cancelNotifies();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Storage is checked before the intent is read; on failure Lua gets status 1 and a null
		// event, and no download starts.
		if (!SDTools.isExternalStorageWriteable()) {
			Toast.makeText(GameActivity.mActivity, "SD卡不存在或空间不足，不能下载！", Toast.LENGTH_SHORT).show();
			GameActivity.mActivity.runOnLuaThread(new Runnable() {
				public void run() {
					Dict.setInt("version_status", "status", 1);
					HandlerManager.getHandlerManager().luaCallEvent("updateAPK",
							null);
				}
			});
			return;
		}
		if (intent != null) {
			// A missing start type defaults to online download. A missing or empty URL or save
			// path returns silently, without notifying Lua.
			int startType = intent.getIntExtra(KEY_START_TYPE,
					TYPE_DOWNLOAD_ONLINE_VERSION);
			String downloadPath = intent.getStringExtra(KEY_DOWNLOAD_PATH);
			String saveDirPath = intent.getStringExtra(KEY_SAVE_PATH);
			if (TextUtils.isEmpty(downloadPath)
					|| TextUtils.isEmpty(saveDirPath)) {
				return;
			}
			switch (startType) {
			case TYPE_UPDATE_OFFLINE_VERSION:
				updateLocalVersion(downloadPath, new File(saveDirPath));
				break;
			case TYPE_DOWNLOAD_ONLINE_VERSION:
				// A missing thread count defaults to 1.
				int threadNum = intent.getIntExtra(KEY_THREAD_NUM, 1);
				download(downloadPath, new File(saveDirPath), threadNum);
				break;
			}
		}
		super.onStart(intent, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base implementation calls onStart above, where the actual work is done.
		return super.onStartCommand(intent, flags, startId);
	}
}
