package com.lanveria.android.push.utils;

import android.content.Context;

/**
 *
 * 资源文件获取类
 * 
 */
public class ResourceUtils {

	/**
	 * Lazily created singleton; the first caller's Context fixes the package whose R classes are
	 * used.
	 */
	private static ResourceUtils instance;

	/**
	 * Filled once by the constructor; a class left null makes every lookup on it return -1.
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
	 * @param paramContext 上下文
	 */
	private ResourceUtils(Context paramContext) {
		// The application context is kept so the singleton does not retain an Activity.
		this.context = paramContext.getApplicationContext();

		try {
			// getPackageName() returns the application id, so R must sit under that package. A
			// missing class is only logged, and the remaining lookups still run.
			drawableClass = Class.forName(this.context.getPackageName() + ".R$drawable");

		} catch (ClassNotFoundException localClassNotFoundException1) {
			Logger.error( "localClassNotFoundException1 = " + localClassNotFoundException1.toString());
		}
		try {
			layoutClass = Class.forName(this.context.getPackageName() + ".R$layout");

		} catch (ClassNotFoundException localClassNotFoundException2) {
			Logger.error( "localClassNotFoundException2 = " + localClassNotFoundException2.toString());
		}

		try {
			idClass = Class.forName(this.context.getPackageName() + ".R$id");

		} catch (ClassNotFoundException localClassNotFoundException3) {
			Logger.error( "localClassNotFoundException3 = " + localClassNotFoundException3.toString());
		}

		try {
			animClass = Class.forName(this.context.getPackageName() + ".R$anim");

		} catch (ClassNotFoundException localClassNotFoundException4) {
			Logger.error( "localClassNotFoundException4 = " + localClassNotFoundException4.toString());
		}

		try {
			styleClass = Class.forName(this.context.getPackageName() + ".R$style");

		} catch (ClassNotFoundException localClassNotFoundException5) {
			Logger.error( "localClassNotFoundException5 = " + localClassNotFoundException5.toString());
		}

		try {
			stringClass = Class.forName(this.context.getPackageName() + ".R$string");

		} catch (ClassNotFoundException localClassNotFoundException6) {
			Logger.error( "localClassNotFoundException6 = " + localClassNotFoundException6.toString());
		}

		try {
			arrayClass = Class.forName(this.context.getPackageName() + ".R$array");

		} catch (ClassNotFoundException localClassNotFoundException7) {
			Logger.error( "localClassNotFoundException7 = " + localClassNotFoundException7.toString());
		}
		try {
			rawClass = Class.forName(this.context.getPackageName() + ".R$raw");

		} catch (ClassNotFoundException localClassNotFoundException8) {
			Logger.error( "localClassNotFoundException8 = " + localClassNotFoundException8.toString());
		}
		try {
			mipmapClass = Class.forName(this.context.getPackageName() + ".R$mipmap");

		} catch (ClassNotFoundException localClassNotFoundException9) {
			Logger.error( "localClassNotFoundException9 = " + localClassNotFoundException9.toString());
		}
		try {
			colorClass = Class.forName(this.context.getPackageName() + ".R$color");

		} catch (ClassNotFoundException localClassNotFoundException10) {
			Logger.error( "localClassNotFoundException10 = " + localClassNotFoundException10.toString());
		}
	}

	/**
	 * 获取资源ID
	 * @param paramClass 类
	 * @param paramString 名称
	 * @return 资源ID
	 */
	private int getResourceId(Class<?> paramClass, String paramString) {
		// -1 means not found, both for an unloaded R class and for a missing or unreadable field.
		int i = -1;
		if (paramClass == null) {
			Logger.debug( "getRes(null," + paramString + ")");
			Logger.debug( "Class is null ,ResClass is not initialized.");
		} else {
			try {
				// R fields are static, so getInt ignores the String passed as the instance
				// argument.
				i = paramClass.getField(paramString).getInt(paramString);
			} catch (Exception localException) {
				Logger.debug( "getRes(" + paramClass.getName() + ", " + paramString + ")");
				Logger.debug( "Error getting resource. Make sure you have copied all resources (res/) from SDK to your project. ");
				Logger.debug(localException.getMessage());
			}
		}
		return i;
	}

	/**
	 * 获取默认实例对象
	 * @param paramContext 上下文
	 * @return 默认实例对象
	 */
	public static ResourceUtils getInstance(Context paramContext) {
		// Later calls ignore their Context and reuse the instance from the first call.
		if (instance == null) {
			instance = new ResourceUtils(paramContext);
		}
		return instance;
	}

	/**
	 * 获取drawable图片ID
	 * @param paramString 名称
	 * @return id
	 */
	public int getDrawableId(String paramString) {
		return getResourceId(drawableClass, paramString);
	}
	/**
	 * 获取mipmap图片ID
	 * @param paramString 名称
	 * @return id
	 */
	public int getMipmapId(String paramString) {
		return getResourceId(mipmapClass, paramString);
	}

}
