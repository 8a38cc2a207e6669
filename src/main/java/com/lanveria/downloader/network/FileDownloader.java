/*
 * Downloads one HTTP resource into a file named after the last segment of the URL path. When the
 * size is known, it fetches the file as byte ranges on parallel threads. The constructor sends one
 * unranged request to learn the size, then fixes the thread count and the file, and then tells the
 * created listener. syncDownload sets the file's length and runs one thread per range. It joins
 * all of them before it rethrows a thread's failure, honours a stop or checks the byte total.
 * Worker threads report progress through the synchronized onRead.
 */
package com.lanveria.downloader.network;

import android.content.Context;

import com.lanveria.app.debug.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP into a folder, split into threadNum byte ranges fetched at the
 * same time. The constructor asks the server for the size; syncDownload does the work on the
 * calling thread and returns once the file is complete, stopped, or throws on failure.
 */
public class FileDownloader {

	private static final String TAG = "FileDownloader";
	private static final int TIMEOUT = 10000;

	private final String mDownloadUrl;
	private final File mSaveFile;
	private final int mThreadNum;
	private int mFileSize;
	/**
	 * The running total across all threads; once syncDownload has reset it, only onRead adds to
	 * it.
	 */
	private int mDownloadSize;
	private volatile boolean mDownloading;
	private volatile boolean mStopped;
	private DownloadProgressListener mProgressListener;
	private DownloadFinishListener mFinishListener;

	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum,
			DownloaderCreatedListener createdListener) throws IOException {
		mDownloadUrl = downloadUrl;
		HttpURLConnection conn = open(0, -1);
		try {
			// Any answer other than 200 throws, so no downloader is built and the created listener
			// is not called.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + downloadUrl);
			}
			mFileSize = conn.getContentLength();
		} finally {
			conn.disconnect();
		}
		// Ranges need the size; without it one thread reads the whole body.
		mThreadNum = mFileSize > 0 ? Math.max(1, threadNum) : 1;
		String name = new URL(downloadUrl).getPath();
		// For a path /a/b.apk this gives b.apk; a path ending in '/' gives "", replaced below by
		// download.
		name = name.substring(name.lastIndexOf('/') + 1);
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		mSaveFile = new File(saveDir, name.length() > 0 ? name : "download");
		if (createdListener != null) {
			createdListener.onDownloaderCreated(this);
		}
	}

	/** A connection for bytes start..end; end -1 asks for the whole file. */
	private HttpURLConnection open(int start, int end) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(mDownloadUrl).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (end >= 0) {
			conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		}
		return conn;
	}

	public void setDownloadProgressListener(DownloadProgressListener listener) {
		mProgressListener = listener;
	}

	public void setDownloadFinishListener(DownloadFinishListener listener) {
		mFinishListener = listener;
	}

	public int getFileSize() {
		return mFileSize;
	}

	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public boolean isDownloading() {
		return mDownloading;
	}

	public void stopDownload() {
		mStopped = true;
	}

	public void syncDownload() throws Exception {
		mDownloading = true;
		mStopped = false;
		mDownloadSize = 0;
		try {
			RandomAccessFile file = new RandomAccessFile(mSaveFile, "rw");
			// Setting the length first lets each thread seek to its own offset; with an unknown
			// size the file starts empty and grows as it is written.
			file.setLength(Math.max(mFileSize, 0));
			file.close();
			// One range per thread; with one thread, the whole body without a range.
			int block = (mFileSize + mThreadNum - 1) / mThreadNum;
			// Fewer threads than asked may run: 5 bytes on 4 threads gives block 2 and count 3,
			// covering 0-1, 2-3 and 4-4.
			int count = mThreadNum > 1 ? (mFileSize + block - 1) / block : 1;
			final Exception[] errors = new Exception[count];
			Thread[] threads = new Thread[count];
			for (int i = 0; i < count; i++) {
				final int index = i;
				final int start = i * block;
				final int end = count > 1 ? Math.min(start + block, mFileSize) - 1 : -1;
				threads[i] = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							downloadRange(start, end);
						} catch (Exception e) {
							// Failures are kept per index, so every thread is joined before the
							// lowest-index failure is rethrown.
							errors[index] = e;
						}
					}
				});
				threads[i].start();
			}
			for (Thread thread : threads) {
				thread.join();
			}
			for (Exception e : errors) {
				if (e != null) {
					throw e;
				}
			}
			// A stop returns with a partial file and without calling the finish listener.
			if (mStopped) {
				Log.i(TAG, "stopped: " + mDownloadUrl);
				return;
			}
			if (mFileSize > 0 && mDownloadSize != mFileSize) {
				throw new IOException("got " + mDownloadSize + " of " + mFileSize + " bytes");
			}
		} finally {
			mDownloading = false;
		}
		if (mFinishListener != null) {
			mFinishListener.onDownloadFinshed(mSaveFile.getAbsolutePath());
		}
	}

	private void downloadRange(int start, int end) throws IOException {
		HttpURLConnection conn = open(start, end);
		RandomAccessFile file = new RandomAccessFile(mSaveFile, "rw");
		try {
			// A ranged request must get 206; a server that ignores Range and answers 200 fails
			// here instead of writing the whole body at this range's offset.
			int expected = end >= 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK;
			if (conn.getResponseCode() != expected) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for bytes " + start + "-" + end);
			}
			file.seek(start);
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int read;
			while (!mStopped && (read = in.read(buffer)) != -1) {
				file.write(buffer, 0, read);
				onRead(read);
			}
			in.close();
		} finally {
			file.close();
			conn.disconnect();
		}
	}

	/**
	 * Synchronized because every worker calls it. The listener runs on that worker thread and gets
	 * the running total, not the chunk size.
	 */
	private synchronized void onRead(int read) {
		mDownloadSize += read;
		if (mProgressListener != null) {
			mProgressListener.onDownloadSize(mDownloadSize);
		}
	}
}
