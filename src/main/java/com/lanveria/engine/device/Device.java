/*
 * Static facade that gives native engine code access to Android device services: vibration, sound,
 * sensors, screen, storage and memory figures, locale, telephony, app version, and intents for the
 * dialer, SMS, browser, camera and gallery. The host calls init on the shared instance first,
 * which stores the Activity that every other method reads through getActivity or getContext, and
 * hands out request codes to the helper classes. Its lifecycle hooks onPause, onResume,
 * onActivityResult and onRequestPermissionsResult forward to those helpers. Work that touches
 * views is posted to the UI thread, while results bound for native code go back through
 * runOnRenderThread.
 */
package com.lanveria.engine.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import com.lanveria.engine.made.AppActivity;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Device{

	/**
	 * Single shared instance; the host calls its init and lifecycle methods, and helpers use it to
	 * reach runOnRenderThread.
	 */
	static private Device mInstance = new Device(); // inner instance

	/**
	 * Set only by init; every method that reaches a system service or window goes through it, so
	 * init must run before any of them.
	 */
	private static Activity mActivity = null;
	private static TelephonyManager mTelephonyManager = null;
	private static Vibrator mVibrator = null;
    /**
     * Most recent camera request; each openCamera call replaces it, and onActivityResult asks it
     * first.
     */
    private static CameraImpl mCamera = null; // photo/crop
    /**
     * Most recent gallery request; each openGallery call replaces it, and onActivityResult asks it
     * after the camera.
     */
    private static GalleryImpl mGallery = null; // pick photo/crop
    
    private static SensorManager mSensorManager = null;
    private static Sensor mStepCounter = null;
    
    /**
     * Step counter baseline read and written by StepCounterListener; 0 means no baseline yet, so
     * enabling the counter resets it and the next sensor event sets a new one.
     */
    static int mStepNumOld = 0;
    
	/**
	 * Cached by getUserAgent after the first lookup.
	 */
	private static String userAgent = null;
	
	public Device() {
		super();
	}

	/**
	 * Plays the default notification sound once per call, using the Activity as context.
	 */
	public static void Beep(){
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager . TYPE_NOTIFICATION );
		Ringtone r = RingtoneManager . getRingtone ( getActivity (), notification );
		r.play();
	}
	
	/**
	 * Negative durations are ignored and 0 stops any running vibration; the service is looked up
	 * once and then reused, and devices without a vibrator make this a no-op.
	 */
	public static void Vibrate(int milliseconds) {
		if (milliseconds < 0)
			return;

		if (mVibrator == null)
			mVibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);

		if (mVibrator.hasVibrator() == false)
			return;

		if (milliseconds == 0)
			mVibrator.cancel();
		else
			mVibrator.vibrate(milliseconds);
	}
	
	/**
	 * The delay is passed unchanged to ShakeImpl, which owns the accelerometer listener.
	 */
	public static void enableShakeEvent(boolean enable, int delay) {

		if (enable)
			ShakeImpl.startAccelerometer(delay);
		else
			ShakeImpl.stopAccelerometer();
	}
	
	@SuppressLint("InlinedApi") public static void enableStepCounterEvent(boolean enable) {

		// The step counter sensor type exists from API 19, so older systems never register.
		if (Build.VERSION.SDK_INT < 19) {	
			return;
		}
		
		if (mSensorManager == null)
			mSensorManager = (SensorManager) Device.getActivity().getSystemService(Context.SENSOR_SERVICE);
		
		boolean hasStepCounter = hasStepCounter();
		
		if (enable) {

			// Registers only when no counter is held yet, so a repeated enable adds no second
			// registration; resetting the baseline makes StepCounterListener count from this
			// moment on.
			if(hasStepCounter && mStepCounter == null) {
				
				mStepNumOld = 0;
				
				mStepCounter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
				mSensorManager.registerListener(StepCounterListener.instance(), mStepCounter, SensorManager.SENSOR_DELAY_GAME);
			}
		}
		else if(mStepCounter != null) {
			
			// Clearing the sensor lets a later enable register again.
			mSensorManager.unregisterListener(StepCounterListener.instance(), mStepCounter);
			mStepCounter = null;
		}
	}

	@SuppressWarnings("deprecation")
	public static Activity getActivity() {
		return mActivity;
	}
	
	public static Context getContext() {
		return mActivity;
	}
	
	public static String getCurrentCountry() {

		return getActivity().getResources().getConfiguration().locale.getCountry();
	}

	/**
	 * Returns a BCP 47 tag on API 21 and up; older systems get the language alone, or language,
	 * dash and country, so en with US gives en-US.
	 */
	public static String getCurrentLanguage() {

		Locale locale = getActivity().getResources().getConfiguration().locale;
		String lang = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			lang = locale.toLanguageTag();
		else
			if (locale.getCountry().length() == 0) {
				lang = locale.getLanguage();
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(locale.getLanguage()).append("-").append(locale.getCountry());
				lang = sb.toString();
		}
		return lang;
	}
	
	/**
	 * Returns the Bluetooth adapter name, or an empty string when there is no adapter or the
	 * lookup throws.
	 */
	public static String getDeviceName() {

		String deviceName = "";
		try {
			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			if (ba != null)
				deviceName = ba.getName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceName;
	}

	/**
	 * Diagonal in inches from each side's pixels over its dpi; for example 1080 by 1920 pixels at
	 * 480 dpi gives 2.25 and 4 inches, so about 4.59.
	 */
	public static double getInches() {

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		float x = dm.heightPixels / dm.ydpi;
		float y = dm.widthPixels / dm.xdpi;

		return Math.sqrt(y * y + x * x);
	}
	
    public static Device getInstance() {
        return mInstance;
    }
	
	/**
	 * Memory the system reports as currently available, in bytes.
	 */
	public static long getMemoryAvailable() {
		
	    ActivityManager am = (ActivityManager)Device.getContext().getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	    am.getMemoryInfo(memInfo);
	    
	    return memInfo.availMem;
	}
	
	/**
	 * Total RAM in bytes on API 16 and up; older systems, which lack totalMem, get 1048576
	 * instead.
	 */
	public static long getMemoryMax() {
		
		long total = 1024 * 1024;
		
		if (Build.VERSION.SDK_INT >= 16) {

		    ActivityManager am = (ActivityManager)Device.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		    am.getMemoryInfo(memInfo);
		    
		    total = memInfo.totalMem;
		}
	    
	    return total;
	}
	
	
	public static String getPackageName() {
		
		return Device.getContext().getPackageName();
	}
	
	/**
	 * Line number from the telephony service; any exception or a null result becomes an empty
	 * string.
	 */
	public static String getPhoneNumber() {

		TelephonyManager tm = getTelephonyManager();
		String number = null;
		
		try {
		
			number = tm.getLine1Number();
		
		} catch(Exception e) {
			
			e.printStackTrace();
		}
		
		if(number == null)
			number = "";
		
		return number;
	}

	/**
	 * Type 2 means the external storage directory and 1 the data partition; any other value
	 * returns 0. Free bytes are the block size times the available blocks.
	 */
	public static long getStorageAvailable(int type) {
		
		long size = 0;

		if(type == Device.STORAGE_EXTERNAL) {
			
			android.os.StatFs sf = new android.os.StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			
			// Before API 18 only int getters exist; the cast widens before multiplying, since
			// 4096-byte blocks times one million blocks is about 4.1 billion, past the int range.
			if(Build.VERSION.SDK_INT >= 18)
				size = sf.getBlockSizeLong() * sf.getAvailableBlocksLong();
			else
				size = (long)sf.getBlockSize() * sf.getAvailableBlocks();
		}	
		
		if(type == Device.STORAGE_INTERNAL) {
			
			android.os.StatFs sf = new android.os.StatFs(Environment.getDataDirectory().getAbsolutePath());
			
			if(Build.VERSION.SDK_INT >= 18)
				size = sf.getBlockSizeLong() * sf.getAvailableBlocksLong();
			else
				size = (long)sf.getBlockSize() * sf.getAvailableBlocks();
		}
		
		return size;
	}

	/**
	 * Same paths and type values as getStorageAvailable, but counts all blocks, which gives the
	 * capacity in bytes.
	 */
	public static long getStorageMax(int type) {
		
		long size = 0;

		if(type == Device.STORAGE_EXTERNAL) {
			
			android.os.StatFs sf = new android.os.StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

			if(Build.VERSION.SDK_INT >= 18)
				size = sf.getBlockSizeLong() * sf.getBlockCountLong();
			else
				size = (long)sf.getBlockSize() * sf.getBlockCount();
		}
		
		if(type == Device.STORAGE_INTERNAL) {
			
			android.os.StatFs sf = new android.os.StatFs(Environment.getDataDirectory().getAbsolutePath());
			
			if(Build.VERSION.SDK_INT >= 18)
				size = sf.getBlockSizeLong() * sf.getBlockCountLong();
			else
				size = (long)sf.getBlockSize() * sf.getBlockCount();
		}
		
		return size;
	}
	
	/**
	 * Fetched once and cached; synchronized so that concurrent first calls do a single lookup.
	 */
	public static synchronized TelephonyManager getTelephonyManager() {

		if (mTelephonyManager == null)
			mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

		return mTelephonyManager;
	}

	public static String getTimeZone() {

	        return TimeZone.getDefault().getID();
	}
	
	/**
	 * Returns a new random UUID on each call, not a stable device identifier.
	 */
	public static String getUUID() {

        return UUID.randomUUID().toString();
	}
	
	/**
	 * A WebView must be built on the UI thread, so the first call posts that work and blocks until
	 * the string is stored; later calls return the cached value.
	 */
	public static synchronized String getUserAgent() {
		
		if (userAgent != null) // fast path
			return userAgent;

		final Object sync = new Object();

		// The caller holds sync until wait releases it, so the UI runnable cannot notify before
		// the caller is waiting.
		synchronized (sync) {
			
			Runnable runnable = new Runnable() {
				public void run() {

					synchronized (sync) {
						
						WebView webView = new WebView(Device.getContext());
						
						userAgent = webView.getSettings().getUserAgentString(); 
						sync.notify();
					}
				}
			};

			getActivity().runOnUiThread(runnable);

			try {
				sync.wait();
			}
            catch (InterruptedException ex) {
                // Restores the interrupt flag; userAgent may still be null in that case.
                Thread.currentThread().interrupt();
            }
		}

		return userAgent;
	}
	
	/**
	 * Version code as decimal text, or an empty string when the package lookup fails.
	 */
	public static String getVersionCode() {
		
		PackageManager packageManager = getContext().getPackageManager();
        String versionCode = "";        
        try {
             versionCode = Integer.toString(packageManager.getPackageInfo(AppActivity.getInstance().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
	}
	
	/**
	 * Version name from the package info, or an empty string if the package is not found.
	 */
	public static String getVersionName() {


		PackageManager packageManager = getContext().getPackageManager();
        String versionName = "";
        try {
        	versionName = packageManager.getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
	}
	
	/**
	 * False below API 19; otherwise whether the system declares the step counter feature.
	 */
	@SuppressLint("InlinedApi") public static boolean hasStepCounter() {

		if (Build.VERSION.SDK_INT < 19) {
			return false; 
		}
		
		return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
	}
	
	/**
	 * Same diagonal as getInches; anything above 6.9 inches counts as a tablet, so the 4.59-inch
	 * example above does not.
	 */
	public static boolean isTablet() {

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		float x = dm.heightPixels / dm.ydpi;
		float y = dm.widthPixels / dm.xdpi;
		double inches = Math.sqrt(y * y + x * x);

		return inches > 6.9;
	}
	
	/**
	 * Window flags are changed on the UI thread, so the change is posted there and takes effect
	 * later.
	 */
	public static void keepScreenOn(final boolean enable) {

		getActivity().runOnUiThread(new Runnable() {
			
			public void run() {

				if(enable)
					getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
	/**
	 * Implemented in native code; these deliver sensor data to the engine.
	 */
	public static native void nativeAccelerometerEvent(float x, float y, float z, double timestamp);
	
	public static native void nativeAlloc();
	
	public static native void nativeStepCounterEvent(final int num);
	
	/**
	 * Each call replaces the stored request, so only the latest camera request receives its
	 * activity result.
	 */
	public static void openCamera(int id, int width, int height, int format,
			int quality, String path, boolean edit) {

		mCamera = new CameraImpl();
		mCamera.id = id;
		mCamera.path = path;
		mCamera.edit = edit;
		mCamera.format = format;
		mCamera.quality = quality;
		mCamera.width = width;
		mCamera.height = height;

		mCamera.open(); // start
	}
	
	/**
	 * Opens the dialer with the number filled in; the user still has to place the call.
	 */
	public static void openDialer(String number) {

		Intent i = new Intent(Intent.ACTION_DIAL);
		i.setData(Uri.parse("tel:" + number));
		getActivity().startActivity(i);
	}
	
	public static void openGallery(int width, int height, int format, int quality,
			String path, boolean edit, String title) {

		mGallery = new GalleryImpl();
		mGallery.path = path;
		mGallery.title = title;
		mGallery.edit = edit;
		mGallery.width = width;
		mGallery.height = height;
		mGallery.format = format;
		mGallery.quality = quality;

		mGallery.open(); // start
	}
	
	public static void openSms(String number, String text) {

		// The smsto scheme with an sms_body extra prefills a message to the number for the user to
		// send.
		String url = "smsto:" + number;
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		i.putExtra("sms_body", text);
		i.putExtra("compose_mode", true);
		getActivity().startActivity(i);
	}
	
	public static void openUrl(String url) {
		
		if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
			url = "http://" + url;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		getActivity().startActivity(i);
	}
	
	/**
	 * The value goes straight into the window's screenBrightness attribute, written on the UI
	 * thread.
	 */
	public static void setBrightness(final float brightness) {

		getActivity().runOnUiThread(new Runnable() {
			
			public void run() {

				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				
				lp.screenBrightness = brightness;
				getActivity().getWindow().setAttributes(lp);
			}
		});
	}
	
	public static void showToast(String text, int duration, int pos) {

		// ToastImpl takes the position before the duration, so the two are swapped here.
		ToastImpl.showToast(text, pos, duration);
	}
	
	/**
	 * Four consecutive request codes start at reqIdCamera; for 100 the camera gets 100, its crop
	 * 101, the gallery 102 and its crop 103, so the host must keep 100 to 103 free.
	 */
	public void init(Activity activity, int reqIdCamera, int reqIdPermission) {

		Device.mActivity = activity;
		
		CameraImpl.REQ_ID_CAMERA = reqIdCamera++;
		CameraImpl.REQ_ID_CROP = reqIdCamera++;
		
		GalleryImpl.REQ_ID_GALLERY = reqIdCamera++;
		GalleryImpl.REQ_ID_CROP = reqIdCamera++;
		
		// Then each helper is initialised; PermissionsImpl receives its own request code.
		ContactsImpl.init();
		PowerInfoImpl.init();
		NetworkInfoImpl.init();
		DialogImpl.init();
		SensorImpl.init();
		ShakeImpl.init();
		ClipboardImpl.init();
		GeoLocationImpl.init();
		MemoryInfoImpl.init();
		WebViewImpl.Init();
		PopupLogger.Init();
		RawAudioRecorder.Init();
		RawAudioPlayer.Init();
		PermissionsImpl.init(reqIdPermission);
	}
	
	
	/**
	 * Offers the result to the camera request, then the gallery request; true means one of them
	 * consumed it, false leaves it to the caller.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		if (mCamera != null) {

			if (mCamera.onActivityResult(requestCode, resultCode, data))
				return true;
		}

		if (mGallery != null) {

			if (mGallery.onActivityResult(requestCode, resultCode, data))
				return true;
		}
		
		return false;
	}
	
	/**
	 * onResume calls the same helpers in the same order.
	 */
	public void onPause() {

		DialogImpl.onPause();
		SensorImpl.onPause();
		ShakeImpl.onPause();
		PowerInfoImpl.onPause();
	}
	
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		return PermissionsImpl.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onResume() {

		DialogImpl.onResume();
		SensorImpl.onResume();
		ShakeImpl.onResume();
		PowerInfoImpl.onResume();
	}

	/**
	 * Posts to AppActivity's Lua thread; helpers use it so native callbacks run there rather than
	 * on the UI or sensor thread.
	 */
	public void runOnRenderThread(Runnable runnable) {
		
		AppActivity.getInstance().runOnLuaThread(runnable);
	}
	
	/**
	 * Private, so callers pass the raw values 1 and 2 to the storage methods.
	 */
	private static final int STORAGE_INTERNAL = 1;
	
    private static final int STORAGE_EXTERNAL = 2;
}
