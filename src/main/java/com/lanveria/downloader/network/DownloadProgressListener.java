package com.lanveria.downloader.network;

/**
 * Called from the range threads, one call at a time; size is the running total.
 */
public interface DownloadProgressListener {
	/** size bytes of the file are saved so far. */
	void onDownloadSize(int size);
}
