/*
 * Looks up the host app's resource ids by name through reflection on its generated R inner
 * classes, so code can refer to resources it was not compiled against. The first getInstance call
 * loads each R$type class from the package name and caches it in a static field. Lookups then read
 * the named static int field and return -1 whenever the class or field is missing.
 */
package com.lanveria.android.push.utils;

import android.content.Context;

/**
 *
 * 资源文件获取类
 * 
 */
public class ResourceUtils {

	/**
	 * Created on the first getInstance call; later calls return it and ignore the context they
	 * pass.
	 */
	private static ResourceUtils instance;

	/**
	 * Filled by the constructor. A class stays null when the app has no resources of that type,
	 * and lookups against it return -1.
	 */
	private static Class idClass = null;
	private static Class drawableClass = null;
	private static Class layoutClass = null;
	private static Class animClass = null;
	private static Class styleClass = null;
	private static Class stringClass = null;
	private static Class arrayClass = null;
	private static Class rawClass = null;
	private static Class mipmapClass = null;
	private static Class colorClass = null;

	private Context context;

	/**
	 * 构造函数
	 * @param context 上下文
	 */
	private ResourceUtils(Context context) {
		// Keeps the application context rather than the one passed in, so the long-lived singleton
		// does not hold a shorter-lived context.
		this.context = context.getApplicationContext();

		try {
			// Each type is loaded in its own try, so a missing R$drawable does not stop the others
			// from loading; the failure is only logged.
			drawableClass = Class.forName(this.context.getPackageName() + ".R$drawable");

		} catch (ClassNotFoundException e) {
			Logger.error( "localClassNotFoundException1 = " + e.toString());
		}
		try {
			layoutClass = Class.forName(this.context.getPackageName() + ".R$layout");

		} catch (ClassNotFoundException e) {
			Logger.error( "localClassNotFoundException2 = " + e.toString());
		}

		try {
			idClass = Class.forName(this.context.getPackageName() + ".R$id");

		} catch (ClassNotFoundException e) {
			Logger.error( "localClassNotFoundException3 = " + e.toString());
		}

		try {
			animClass = Class.forName(this.context.getPackageName() + ".R$anim");

		} catch (ClassNotFoundException e) {
			Logger.error( "localClassNotFoundException4 = " + e.toString());
		}

		try {
			styleClass = Class.forName(this.context.getPackageName() + ".R$style");

		} catch (ClassNotFoundException e) {
			Logger.error( "localClassNotFoundException5 = " + e.toString());
		}

		try {
			stringClass = Class.forName(this.context.getPackageName() + ".R$string");

		} catch (ClassNotFoundException e) {
			Logger.error( "localClassNotFoundException6 = " + e.toString());
		}

		try {
			arrayClass = Class.forName(this.context.getPackageName() + ".R$array");

		} catch (ClassNotFoundException e) {
			Logger.error( "localClassNotFoundException7 = " + e.toString());
		}
		try {
			rawClass = Class.forName(this.context.getPackageName() + ".R$raw");

		} catch (ClassNotFoundException e) {
			Logger.error( "localClassNotFoundException8 = " + e.toString());
		}
		try {
			mipmapClass = Class.forName(this.context.getPackageName() + ".R$mipmap");

		} catch (ClassNotFoundException e) {
			Logger.error( "localClassNotFoundException9 = " + e.toString());
		}
		try {
			colorClass = Class.forName(this.context.getPackageName() + ".R$color");

		} catch (ClassNotFoundException e) {
			Logger.error( "localClassNotFoundException10 = " + e.toString());
		}
	}

	/**
	 * 获取资源ID
	 * @param resClass 类
	 * @param name 名称
	 * @return 资源ID
	 */
	private int getResourceId(Class<?> resClass, String name) {
		// -1 is the result whenever the class or field cannot be read.
		int resourceId = -1;
		if (resClass == null) {
			Logger.debug( "getRes(null," + name + ")");
			Logger.debug( "Class is null ,ResClass is not initialized.");
		} else {
			try {
				// Field.getInt ignores its argument for static fields, so passing the name works.
				// A missing or non-int field throws into the catch and leaves -1.
				resourceId = resClass.getField(name).getInt(name);
			} catch (Exception e) {
				Logger.debug( "getRes(" + resClass.getName() + ", " + name + ")");
				Logger.debug( "Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ");
				Logger.debug(e.getMessage());
			}
		}
		return resourceId;
	}

	/**
	 * 获取默认实例对象
	 * @param context 上下文
	 * @return 默认实例对象
	 */
	public static ResourceUtils getInstance(Context context) {
		if (instance == null) {
			instance = new ResourceUtils(context);
		}
		return instance;
	}

	/**
	 * 获取drawable图片ID
	 * @param name 名称
	 * @return id
	 */
	public int getDrawableId(String name) {
		return getResourceId(drawableClass, name);
	}
	/**
	 * 获取mipmap图片ID
	 * @param name 名称
	 * @return id
	 */
	public int getMipmapId(String name) {
		return getResourceId(mipmapClass, name);
	}

}
