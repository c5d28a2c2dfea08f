/*
 * Queues the APK download through the system DownloadManager using one shared instance, and keeps
 * the returned id so that DownloadFinishReceiver can tell this download's completion broadcast
 * from any other. startDownloading needs MainActivity.getInstance() to return an activity, because
 * that activity supplies the destination directory and the DownloadManager service.
 */
package com.ixmevo.autobrowser;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * 用系统 DownloadManager 下载新版本 APK，下载完成后由 DownloadFinishReceiver 安装
 */
public class DownloadHelper {

    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private static DownloadHelper instance;

    /**
     * Stays -1 until the first enqueue, and each later call overwrites it, so only the most recent
     * download gets installed when it finishes.
     */
    public long downloadId = -1;

    public static synchronized DownloadHelper getInstance() {
        if (instance == null) {
            instance = new DownloadHelper();
        }
        return instance;
    }

    public void startDownloading(String url) {
        MainActivity activity = MainActivity.getInstance();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(APK_MIME_TYPE);
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "autobrowser.apk");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = manager.enqueue(request);
    }
}
