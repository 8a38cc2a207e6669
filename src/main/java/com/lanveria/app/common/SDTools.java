/*
 * Saves Bitmaps as PNG files and wraps the storage checks around that. isExternalStorageWriteable
 * asks for the write permission at runtime on Android 6.0 and later, using the request code from
 * HandlerManager. saveBitmap takes the static lock, clears any earlier file through deleteFile,
 * then writes a new one.
 */
package com.lanveria.app.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginelnbenxiqp.main.Game;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SDTools
 * 保存图片
 * Android6.0要动态申请“写入外部存储权限”权限
 */
public class SDTools {

	/**
	 * Zero-length array used only as a monitor; being static, it serialises every saveBitmap call
	 * in the process, not just calls for the same file.
	 */
	private static byte[] lock = new byte[0];
	public static final String PNG_SUFFIX = "";

	/**
	 * 删除相应文件
	 */
	private static boolean deleteFile(String sPath){
		// Returns false both when no file exists and when delete fails; saveBitmap ignores the
		// result, because FileOutputStream truncates a file that is still there.
		boolean flag = false;
		File file = new File(sPath);
		if (file.exists()){
			flag = file.delete();
		}
		return flag;
	}

	/**
	 * 检查写入外部存储权限，没有则申请；始终返回true
	 */
	public static boolean isExternalStorageWriteable(){
        //Android6.0 动态申请写入外部存储权限
        final String PERMISSIONS_STORAGE[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //进行权限检查，需要动态申请“写入外部存储权限”,如果没有则申请
            int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(Game.mActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // requestPermissions only opens the system dialog and returns at once, so a caller
            // that writes straight after this may still lack the permission; the answer comes
            // later with code PERMISSION_WRITE_EXTERNAL_STORAGE.
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED){
                //没有写入外部存储权限
                ActivityCompat.requestPermissions(Game.mActivity, PERMISSIONS_STORAGE,HandlerManager.PERMISSION_WRITE_EXTERNAL_STORAGE);
                return true;
            }
        }
        //已获得写入外部存储权限
		String state = Environment.getExternalStorageState();
		Log.d("getExternalStorageState",state);
		if(state.equals(Environment.MEDIA_BAD_REMOVAL)||state.equals(Environment.MEDIA_CHECKING)
		||state.equals(Environment.MEDIA_MOUNTED)||state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
		||state.equals(Environment.MEDIA_NOFS)||state.equals(Environment.MEDIA_REMOVED)
		||state.equals(Environment.MEDIA_SHARED)||state.equals(Environment.MEDIA_UNMOUNTABLE)
				||state.equals(Environment.MEDIA_UNMOUNTED)){
			return true;
		}
		return true;
	}

	/**
	 * 判断SDCard是否存在 [当没有外挂SD卡时，内置ROM也被识别为存在sd卡]，始终返回true
	 */
	public static boolean isSDCardAvailable() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		return true;
	}

	/**
	 * 保存bitmap到文件中
	 */
	public static boolean saveBitmap(Context context, String strPath,
			String strFileName, Bitmap bmp) {
		boolean bRet = false;
		synchronized (lock) {
			if (strPath == null || strPath.length() == 0) {
				return false;
			}
			if (strFileName == null || strFileName.length() == 0) {
				return false;
			}

			if (bmp == null || bmp.isRecycled()) {
				return false;
			}
			// No separator is inserted, so strPath must end with one: "/sdcard/img/" plus "a.png"
			// gives "/sdcard/img/a.png", but "/sdcard/img" would give "/sdcard/imga.png".
			strPath = strPath + strFileName;
			deleteFile(strPath);
			File mfile = new File(strPath);
			try {
				// The parent directory is not created here; if it is missing, createNewFile throws
				// IOException and the save returns false.
				mfile.createNewFile();
			} catch (IOException e) {
				Log.e("SDTools", e.toString());
				return bRet;
			}

			FileOutputStream mFileOutputStream = null;
			try {
				mFileOutputStream = new FileOutputStream(mfile);
			} catch (FileNotFoundException e) {
				Log.e("SDTools", e.toString());
				return bRet;
			}
			// PNG is lossless, so the quality value 100 does not change the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream);
			try {
				mFileOutputStream.flush();
				mFileOutputStream.close();
				bRet = true;
			} catch (IOException e) {
				Log.e("SDTools", e.toString());
			} finally {
				// Closes again so the handle is released even when flush threw; an error from this
				// second close is swallowed.
				if (mFileOutputStream != null) {
					try {
						mFileOutputStream.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return bRet;
	}

}
