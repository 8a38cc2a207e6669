package com.lanveria.downloader.network;

/**
 * Called at the end of a syncDownload that neither stopped nor failed.
 */
public interface DownloadFinishListener {
	/** The whole file is saved at filePath. */
	void onDownloadFinshed(String filePath);
}
