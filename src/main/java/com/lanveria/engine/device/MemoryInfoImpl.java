/*
 * Builds a snapshot of memory figures from three sources: system-wide numbers from
 * ActivityManager.MemoryInfo, Java heap numbers from Runtime, and per-process PSS and dirty-page
 * numbers from Debug.MemoryInfo. getMemoryInfo creates and fills a new object on every call. The
 * ActivityManager is fetched lazily behind a synchronized getter. The Debug figures are in
 * kilobytes, while the ActivityManager and Runtime figures are in bytes.
 */
package com.lanveria.engine.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

public class MemoryInfoImpl {
	
	public long totalMem;
	public long availMem;
	public long threshold;
	
	public long maxMemory;
	public long totalMemory;
	public long freeMemory;
	
	public long totalPss;
	public long totalPrivateDirty;
	public long totalSharedDirty;
	
	public long dalvikPrivateDirty;
	public long dalvikPss;
	public long dalvikSharedDirty;
	public long nativePrivateDirty;
	public long nativePss;
	public long nativeSharedDirty;
	public long otherPrivateDirty;
	public long otherPss;
	public long otherSharedDirty;

    private static ActivityManager activityManager = null;
    /**
     * Synchronized, so concurrent first calls cannot fetch the service twice; later calls return
     * the cached manager.
     */
    private synchronized static ActivityManager getActivityManager()
    {
    	if(activityManager == null)
    		activityManager = (ActivityManager)Device.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    	
    	return activityManager;
    }
    
	/**
	 * Does nothing; the ActivityManager is fetched on the first getMemoryInfo call.
	 */
	public static void init() {}
	
	public static MemoryInfoImpl getMemoryInfo() {
		MemoryInfoImpl info = new MemoryInfoImpl();
		ActivityManager am = getActivityManager();
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			info.totalMem = mi.totalMem;
		} else {
			// Before Jelly Bean the total is not read from mi; the fixed value is 256*1024*1024*2
			// = 536,870,912 bytes (512 MiB), which fits in an int before it is widened to long.
			info.totalMem = 256 * 1024 * 1024 * 2;
		}
		
		info.availMem = mi.availMem;
		info.threshold = mi.threshold;
		
		Runtime r = Runtime.getRuntime();
		info.maxMemory = r.maxMemory();
		info.totalMemory = r.totalMemory();
		info.freeMemory = r.freeMemory();
		
		Debug.MemoryInfo dmi = new Debug.MemoryInfo();
		Debug.getMemoryInfo(dmi);
		
		// The totals combine the Dalvik, native and other categories copied below.
		info.totalPss = dmi.getTotalPss();
		info.totalPrivateDirty = dmi.getTotalPrivateDirty();
		info.totalSharedDirty = dmi.getTotalSharedDirty();
		
		info.dalvikPrivateDirty = dmi.dalvikPrivateDirty;
		info.dalvikPss = dmi.dalvikPss;
		info.dalvikSharedDirty = dmi.dalvikSharedDirty;
		info.nativePrivateDirty = dmi.nativePrivateDirty;
		info.nativePss = dmi.nativePss;
		info.nativeSharedDirty = dmi.nativeSharedDirty;
		info.otherPrivateDirty = dmi.otherPrivateDirty;
		info.otherPss = dmi.otherPss;
		info.otherSharedDirty = dmi.otherSharedDirty;
		
		return info;
	}
}
