package com.lanveria.downloader.network;

/**
 * Called from inside the FileDownloader constructor, once size and save file are set.
 */
public interface DownloaderCreatedListener {
	/** The downloader knows the file's size and place and can be started. */
	void onDownloaderCreated(FileDownloader downloader);
}
