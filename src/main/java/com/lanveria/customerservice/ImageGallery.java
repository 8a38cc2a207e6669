/*
 * Opens the system image picker or camera for a Lua script and later hands that script the path of
 * a compressed copy of the image. One shared instance keeps the host activity. The static lua_id
 * and savePath carry the pending callback and target path from the request to the result.
 * showCallery or showCpture retain the Lua id, record savePath and start an activity for result.
 * sendFileToLua later takes the resulting file, compresses it into savePath on the Lua thread,
 * calls the retained id with that path and releases it.
 */
package com.lanveria.customerservice;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lanveria.engine.made.GhostLib;
import com.lanveria.enginelnbenxiqp.main.Game;

import java.io.File;

public class ImageGallery {
	
	private static final String TAG = "ImageGallery";
	
	public static final int REQUEST_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 101;
	
	public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 102;
	
	public static final String CALL_EVENT_REQUEST_IMAGE = "RequestImage";
	
	public static final String CALL_EVENT_CAPTURE_IMAGE = "CaptureImage";
	
	public static final int HANDLER_SHOW_REQUEST_IMAGE = 120;
	
	public static final int HANDLER_SHOW_CAPTURE_IMAGE = 121;
	
	private static ImageGallery mImageGallery = null;
	
	/**
	 * -1 means no callback is pending; only one id is held at a time, so a new request replaces
	 * any earlier one.
	 */
	private static int lua_id = -1;
	
	private Activity m_ac;
	
	public static String savePath;
	
	private ImageGallery(Activity activity)
	{
		m_ac = activity;
	}
	
	/**
	 * The first check is unsynchronized and initInstance repeats it under the lock; once the
	 * instance exists, the activity argument of later calls is ignored.
	 */
	public static ImageGallery getInstance(Activity activity)
	{
		if(mImageGallery == null)
		{
			initInstance(activity);
		}
		return mImageGallery;
	}
	private static synchronized void initInstance(Activity activity)
	{
		if(mImageGallery == null)
		{
			mImageGallery = new ImageGallery(activity);
		}
	}
	
	/**
	 * The old id is released before the new one is retained, so a replaced request does not keep
	 * its Lua reference alive.
	 */
	private void retainLuaId(int id){
		if(lua_id != -1)
		{
			GhostLib.releaseLuaId(lua_id);
		}
		lua_id = id;
		GhostLib.retainLuaId(lua_id);
	}
	
	
	/**
	 * If the file is missing, nothing happens. If compression fails, the id stays retained until
	 * the next retainLuaId call releases it.
	 */
	public static void sendFileToLua(final File file,final String savePath){		
		if(!file.exists()){
			Log.d("lanveria_kefu", "image file is not exist");
			return;
		}
		Game.getInstance().runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				if(IMImageUtils.compressImage(file.getAbsolutePath(), savePath))
				{
					if(lua_id != -1)
					{
						GhostLib.callLuaIdWithArgs(lua_id, savePath);
						GhostLib.releaseLuaId(lua_id);
						// Resetting to -1 stops a second result from calling an id that was
						// already released.
						lua_id = -1;
					}
				}
			}
		});
	}
	
	public void showCallery(String path,int id)
	{
		if(path != null)
		{
			retainLuaId(id);
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			savePath = path;
			// When no app handles ACTION_PICK, nothing is launched, but the id and savePath have
			// already been stored.
			if (intent.resolveActivity(m_ac.getPackageManager()) != null) 
			{
				m_ac.startActivityForResult(intent, REQUEST_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}
	}
	public void showCpture(String path,int id)
	{
		if(path != null)
		{
			retainLuaId(id);
			savePath = path;
			// EXTRA_OUTPUT makes the camera app write the full-size photo to savePath rather than
			// returning a thumbnail.
			Uri fileUri = Uri.fromFile(new File(savePath));
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
	
			// The extras after EXTRA_OUTPUT are outside the standard capture contract, so a camera
			// app may ignore them.
			intent.putExtra("camerasensortype", 2);
			intent.putExtra("android.intent.extras.CAMERA_FACING",
					Camera.CameraInfo.CAMERA_FACING_FRONT);// 设置默认摄像头 前置摄像头
															// 设置成0,则是后置摄像头
			intent.putExtra("autofocus", true);// 自动对焦
			intent.putExtra("fullScreen", true);// 全屏
			intent.putExtra("showActionIcons", false);
			intent.putExtra("android.intent.extra.screenOrientation", 0);
			m_ac.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}
}
