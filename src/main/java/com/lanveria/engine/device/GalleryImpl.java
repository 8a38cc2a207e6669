/*
 * Lets the native engine have the user pick an image, then either crop it or save a scaled copy,
 * and reports the outcome through nativeEvent on the render thread. open() starts the system
 * chooser. The host forwards activity results to onActivityResult, which routes by request code to
 * onResultGallery or onResultCrop. onResultGallery turns the returned Uri into a file path with
 * checkPath and then calls crop() or Utils.saveBitmap. The public fields must be set before
 * open(), galleryImageFile carries the picked file between these steps, and saveImageToGallery is
 * a separate static path that copies a file into the media store.
 */
package com.lanveria.engine.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class GalleryImpl
{	
	/**
	 * Runs Utils.insertImage on a new background thread and returns true at once, so a
	 * FileNotFoundException is only printed and never reaches the caller.
	 */
	public static boolean saveImageToGallery(final String path)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {
					Utils.insertImage(Device.getContext().getContentResolver(), path, null, null);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();

		return true;
	}
	
	/**
	 * Result codes sent as the first argument of nativeEvent; only GALLERY_OPEN_SUCCESS comes with
	 * a file name, and the failure reports here send an empty string.
	 */
	private static final int GALLERY_OPEN_SUCCESS = 1;
	private static final int GALLERY_OPEN_CANCEL = 0;
	private static final int GALLERY_OPEN_ERROR = -1;
	private static final int GALLERY_OPEN_NO_PERMISSION = -2;
	
	/**
	 * Native callback; in this class it is invoked only from Runnables posted to the render thread
	 * by onResultFailed and onResultSuccess.
	 */
	static native void nativeEvent(int result, String path);

	
    /**
     * Values for the format field; any value other than IMAGE_PNG is treated as JPEG, both for the
     * crop output and for saveBitmap.
     */
    private static final int IMAGE_PNG = 0;
    private static final int IMAGE_JPG = 1;
    
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they are
     * public and not final, so other code can assign them.
     */
    public static int REQ_ID_GALLERY = 0;
    public static int REQ_ID_CROP = 0;

	/**
	 * Request settings: title labels the chooser, path is the output directory, width and height
	 * set the target size, quality applies only to saveBitmap, and edit chooses cropping over a
	 * direct save.
	 */
	public String title;
	public String path;
	public int width;
	public int height;
	public int quality;
	public int format;
	public boolean edit;

    /**
     * Picked file set by onResultGallery and read by crop(); both result helpers clear it, so it
     * is only meaningful between a pick and its report.
     */
    private File galleryImageFile = null;
    /**
     * Random name of the crop output; onResultCrop reports only this name, not the directory, as
     * the success value.
     */
    private String cropImageName;
    
    /**
     * Starts the system crop activity on galleryImageFile and writes to path plus a random name;
     * any exception, including a missing or unreadable file, is reported as GALLERY_OPEN_ERROR.
     */
    private void crop()
    {
        try {

            if (!galleryImageFile.exists() || !galleryImageFile.canRead())
                throw new Exception("can't open file");
            
            Uri source = Uri.fromFile(galleryImageFile);
            // Both the aspect ratio and the output size come from the same Point, so the crop box
            // stays locked to that ratio.
            Point ratio = Utils.calcScaleSize(galleryImageFile.getAbsolutePath(), width, height);
            cropImageName = Utils.randomFileName(format == IMAGE_PNG ? ".png" : ".jpg");

            // Adds a trailing separator so the name joins as a child, e.g. "/sdcard/out" becomes
            // "/sdcard/out/"; the field itself is changed. An empty path gives -1 on both sides,
            // so nothing is added.
            if (path.lastIndexOf(File.separator) != path.length() - 1) {
            	path += File.separator;
            }
            
            Uri output = Uri.parse("file://" + path + cropImageName);
            
            Intent intent = new Intent("com.android.camera.action.CROP");  
            intent.setDataAndType(source, "image/*");
            intent.putExtra("aspectX", ratio.x);
            intent.putExtra("aspectY", ratio.y);
            intent.putExtra("outputX", ratio.x);
            intent.putExtra("outputY", ratio.y);
            intent.putExtra("scale", true);
            // The result is not returned as data; the cropper is asked to write the file at
            // EXTRA_OUTPUT in the chosen format.
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
    		intent.putExtra("outputFormat", 
    				format == IMAGE_PNG ? Bitmap.CompressFormat.PNG.toString() : Bitmap.CompressFormat.JPEG.toString());
    		Device.getActivity().startActivityForResult(intent, REQ_ID_CROP);
    		
        } catch (Exception e) {
        	e.printStackTrace();
        	onResultFailed(GALLERY_OPEN_ERROR);
        }
    }
    
    /**
     * Clears the picked file and posts nativeEvent with the flag and an empty path to the render
     * thread, so native code is not called from the UI thread here.
     */
    private void onResultFailed(final int flag)
    {
        galleryImageFile = null;
        Device.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                nativeEvent(flag, "");
            }
        });
    }
    
    /**
     * Same as onResultFailed but reports success with the given name, which is a saved path or the
     * crop file name.
     */
    private void onResultSuccess(final String name)
    {
        galleryImageFile = null;
        Device.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run()
            {
                nativeEvent(GALLERY_OPEN_SUCCESS, name);
            }
        });
    }

    /**
     * Authority checks that checkPath uses to decide how a document Uri is resolved.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * For this authority checkPath takes the last path segment directly instead of querying the
     * provider.
     */
    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Queries only the "_data" column and returns the first row's value. It returns null when the
     * cursor is null or empty or the query throws, and the cursor is closed in finally in every
     * case.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {

        String file_path = null;
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndexOrThrow(column);
				file_path = cursor.getString(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
        
        return file_path;
    }
    
    /**
     * Maps a picked Uri to a file path, or returns null when no case matches. KitKat and later
     * document Uris are resolved per provider, other content Uris through the _data column, and
     * file Uris by their path.
     */
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
    private static String checkPath(Context context, Uri uri)
    {
        String path = null;
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        //sd卡内外的文件
        if(isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if(isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // Document ids have the form "type:rest", e.g. "primary:DCIM/a.jpg" gives external
                // storage + "/DCIM/a.jpg"; any volume other than "primary" leaves path null.
                String[] split = docId.split(":");
                String type = split[0];

                if("primary".equalsIgnoreCase(type)) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if(isDownloadsDocument(uri)) { //下载
                String id = DocumentsContract.getDocumentId(uri);
                // Only a numeric downloads document id is looked up; any other leaves the path
                // unresolved.
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    path = getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            else if(isMediaDocument(uri)) { //分类选择，图片，音频，视频
                String docId = DocumentsContract.getDocumentId(uri);
                // For example, "image:17" selects the Images table and queries the row with _id
                // 17.
                String[] split = docId.split(":");
                String type = split[0];
                Uri contentUri = null;

                final String MEDIA_TYPE_IMAGE = "image";
                final String MEDIA_TYPE_VIDEO = "video";
                final String MEDIA_TYPE_AUDIO = "audio";

                if(MEDIA_TYPE_IMAGE.equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if(MEDIA_TYPE_VIDEO.equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if(MEDIA_TYPE_AUDIO.equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                final String MEDIA_COL = "_id=?";

                final String[] selectionArgs = {
                        split[1]
                };
                path = getDataColumn(context, contentUri, MEDIA_COL, selectionArgs);
            }
        }
        else if("content".equalsIgnoreCase(uri.getScheme())) {
            // Return the remote address
            if(isGooglePhotosUri(uri))
                path = uri.getLastPathSegment();
            else
                path = getDataColumn(context, uri, null, null);
        }
        else if("file".equalsIgnoreCase(uri.getScheme())) {
            // A file Uri already holds the path, so no query is needed.
            path = uri.getPath();
        }
        return path;
    }
    
    /**
     * Opens a chooser for any openable image with title as its heading; the pick comes back
     * through onActivityResult under REQ_ID_GALLERY, and a failed launch is reported as
     * GALLERY_OPEN_ERROR.
     */
    public void open()
    {
        try
        {
            Intent intent  = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
		    Device.getActivity().startActivityForResult(
				Intent.createChooser(intent, title), REQ_ID_GALLERY);
		} catch (Exception e) {
			e.printStackTrace();
			onResultFailed(GALLERY_OPEN_ERROR);
		}
    }
    
    /**
     * error starts true and is cleared only when the Uri resolves to an existing, readable file.
     * With edit set, crop() reports its own failures, so error stays false. A result code other
     * than RESULT_OK is reported as a cancel.
     */
    private void onResultGallery(int resultCode, Intent data)
    {
    	if (resultCode == Activity.RESULT_OK) {

    		boolean error = true;
	    	Uri uri = data.getData();
	        if(uri != null) {
	    		String path = checkPath(Device.getActivity(), uri);
	    		
	    		if (path != null) {
                    galleryImageFile = new File(path);
	    		    if (galleryImageFile.exists() && galleryImageFile.canRead())
	    		    	error = false;
                
	    		    if (!error) {
	    		    	if (edit) {
	    		    		crop();
	    		    	} else {
                            // The local path is reused for the return value, while this.path (the
                            // output directory field) is where the scaled copy is written; a null
                            // return means the save failed.
                            path = Utils.saveBitmap(
                                    galleryImageFile,
                                    width,
                                    height,
                                    this.path,
                                    format == IMAGE_PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                                    quality
                            );
                            
	    		    		if (path == null) {
	    		    			error = true;
	    		    		} else {
	    		    			onResultSuccess(path);
	    		    		}
	    		    	}
	    		    }
	    		}
	    	}
	    	
	        if (error) {
	        	onResultFailed(GALLERY_OPEN_ERROR);
	        }

    	} else {
    		//cancel
    		onResultFailed(GALLERY_OPEN_CANCEL);
    	}
    }
    
    /**
     * A crop is reported as success only when the result is RESULT_OK and an Intent came back;
     * RESULT_OK without data is an error, and anything else is a cancel.
     */
    private void onResultCrop(int resultCode, Intent data)
    {
    	if (resultCode == Activity.RESULT_OK) {

    		if (data == null) {
    			onResultFailed(GALLERY_OPEN_ERROR);
    		} else {
    			onResultSuccess(cropImageName);
    		}
	    	
    	} else {
    		//cancel
    		onResultFailed(GALLERY_OPEN_CANCEL);
    	}    	
    }
    
	/**
	 * Entry point for forwarded activity results; returns true when the request code matched one
	 * of the two ids and false otherwise.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_ID_GALLERY)
			onResultGallery(resultCode, data);
		else if (requestCode == REQ_ID_CROP) 
			onResultCrop(resultCode, data);
		else 
			return false;
		
		return true;
	}
}
