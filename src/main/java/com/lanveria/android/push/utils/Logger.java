/*
 * Wraps android.util.Log behind one global switch that stays off until setEnabled(true) is called.
 * Each level method joins its arguments into one message and logs it under a fixed tag.
 * TaggedLogger does the same with a tag chosen by the caller, under the same switch.
 */
package com.lanveria.android.push.utils;

import android.util.Log;

/**
 *日志工具封装类
 */

public class Logger {

	private static String tag = "LanveriaAndroidPush";
	/**
	 * 是否显示Log,默认为false
	 * true为开启，false为关闭。
	 */
	private static boolean enabled = false;

	/**
	 * 设置是否显示Log
	 * @param enabled true 显示Log，false 不显示Log
	 */
	public static void setEnabled(boolean enabled){
		Logger.enabled = enabled;
	}

	/**
	 * 输出DEBUG级别的Log.
	 * @param objectArr 可变的需要打印的对象
	 */
	public  static <T> void debug(T... objectArr){
		if(enabled){
			int size = objectArr.length;
			if(size>=1){
				// The first argument must not be null because toString() is called on it directly.
				// Later nulls are skipped and the rest are joined with "\n\r", so debug("a", null,
				// "b") logs "a\n\rb". A call with no arguments logs nothing.
				String message = objectArr[0].toString();
				for(int index=1;index<size;index++){
					if(objectArr[index]!=null){
						message = message+"\n\r"+objectArr[index].toString();
					}
				}
				Log.d(tag, message);
			}
		}
	}

	/**
	 * 输出ERROR级别的Log.
	 * @param objectArr 可变的需要打印的对象
	 */
	public static <T> void error(T... objectArr){
		if(enabled){
			int size = objectArr.length;
			if(size>=1){
				String message = objectArr[0].toString();
				for(int index=1;index<size;index++){
					if(objectArr[index]!=null){
						message = message+"\n\r"+objectArr[index].toString();
					}
				}
				Log.e(tag, message);
			}
		}
	}

	/**
	 * 输出INFO级别的Log.
	 * @param objectArr 可变的需要打印的对象
	 */
	public static <T> void info(T... objectArr){
		if(enabled){
			int size = objectArr.length;
			if(size>=1){
				String message = objectArr[0].toString();
				for(int index=1;index<size;index++){
					if(objectArr[index]!=null){
						message = message+"\n\r"+objectArr[index].toString();
					}
				}
				Log.i(tag,message);
			}
		}
	}

	/**
	 * Reads the enclosing class's enabled flag, so Logger.setEnabled switches this logger too.
	 */
	public static class TaggedLogger {
		/**
		 * 输出DEBUG级别的Log.
		 * @param tag Log标签
		 * @param objectArr 可变的需要打印的对象
		 */
		public  static <T> void debug(String tag,T... objectArr){
			if(enabled){
				int size = objectArr.length;
				if(size>=1){
					String message = objectArr[0].toString();
					for(int index=1;index<size;index++){
						if(objectArr[index]!=null){
							message = message+"\n\r"+objectArr[index].toString();
						}
					}
					Log.d(tag, message);
				}
			}
		}
	}
}
