/*
 * Handles DownloadManager completion broadcasts in four steps. It acts only on the id stored in
 * DownloadHelper, looks up the local path of the downloaded file, and reads the archive's package
 * name. Only when that name matches this app does it start the installer, using the
 * DownloadManager's content URI. Each failed check returns silently, so an unknown id, a missing
 * row or a file that is not a matching APK leaves no trace.
 */
package com.ixmevo.autobrowser.broadcast;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.ixmevo.autobrowser.DownloadHelper;

/**
 * 新版本 APK 下载完成：确认是本应用的包后打开系统安装界面
 */
public class DownloadFinishReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // -1 is both the extra's default and DownloadHelper's initial value, so a broadcast
        // without an id is dropped before the comparison.
        if (id == -1 || id != DownloadHelper.getInstance().downloadId) {
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // 升级地址来自明文 HTTP 应答，只安装本应用的包（同包名的签名由系统安装器校验）
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        String uri = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
        cursor.close();
        PackageInfo info = uri == null ? null : context.getPackageManager().getPackageArchiveInfo(Uri.parse(uri).getPath(), 0);
        if (info == null || !context.getPackageName().equals(info.packageName)) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(manager.getUriForDownloadedFile(id), DownloadHelper.APK_MIME_TYPE);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
