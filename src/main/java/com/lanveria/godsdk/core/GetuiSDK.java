/*
 * Plugs the Getui push SDK into the GodSDK plugin protocol. initSDK reads an app id, key and
 * secret from the manifest meta-data and starts PushManager only when all three are non-empty,
 * also registering GetuiIntentService to receive client ids and messages. getPluginByType hands
 * out the one GetuiPush made in the constructor for PUSH. That object fails alias and tag-removal
 * requests through the listener, turns setTag result codes into success or failure callbacks, and
 * offers extra methods that take their arguments from a parameter map.
 */
package com.lanveria.godsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanveria.godsdk.callback.ActivityLifeCycleListener;
import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.protocol.PushPluginProtocol;
import com.lanveria.godsdk.protocol.SDKPluginProtocol;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

public class GetuiSDK implements SDKPluginProtocol {

	/**
	 * Created once per GetuiSDK, so every PUSH lookup on the same plugin returns this same object.
	 */
	private GetuiPush mGetuiPush;

	public GetuiSDK() {
		mGetuiPush = new GetuiPush();
	}

	@Override
	public boolean initSDK(Activity activity, Map<String, String> settings,
			SDKListener listener) {
		// Stays false unless all three manifest values are non-empty; a missing meta-data bundle
		// or a failed package lookup also returns false after logging.
		boolean result = false;
		String pkgName = activity.getApplicationContext().getPackageName();
		try {
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				String appid = appInfo.metaData.getString("PUSH_APPID");
				String appkey = appInfo.metaData.getString("PUSH_APPKEY");
				String appsecret = appInfo.metaData.getString("PUSH_APPSECRET");
				GodSDK.getInstance().getDebugger().i("GetuiSDK PUSH_APPID == " + appid);
				GodSDK.getInstance().getDebugger().i("GetuiSDK PUSH_APPKEY == " + appkey);
				// the secret itself is never written to the log
				GodSDK.getInstance().getDebugger().i("GetuiSDK PUSH_APPSECRET == " + (TextUtils.isEmpty(appsecret) ? appsecret : "***"));
				if (!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(appkey) && !TextUtils.isEmpty(appsecret)) {
					result = true;
					PushManager.getInstance().initialize(activity.getApplicationContext(), null);
					PushManager.getInstance().registerPushIntentService(activity.getApplicationContext(), GetuiIntentService.class);
				} else {
					GodSDK.getInstance().getDebugger().e("GetuiSDK初始化参数为空");
				}
			} else {
				GodSDK.getInstance().getDebugger().e("AndroidManifest.xml metaData参数不存在");
			}
		} catch (PackageManager.NameNotFoundException e) {
			GodSDK.getInstance().getDebugger().e("GetuiSDK initSDK Exception", e);
		}
		return result;
	}
	
	/**
	 * Non-static inner class, so each instance is bound to a GetuiSDK. Alias and tag-removal
	 * requests never reach PushManager; they fail at once through the listener, and with a null
	 * listener they do nothing.
	 */
	public class GetuiPush implements PushPluginProtocol {

		public final static String PUSH_NAME = "getuiPush";
		
		@Override
		public void addAlias(Context context, String alias,
				PushListener pushListener) {
			if (pushListener != null) {
				CallbackStatus status = CallbackStatus.obtain();
				status.setMainStatus(40100);
				status.setSubStatus(40101);
				status.setMsg("个推不支持设置别名");
				
				pushListener.onAddAliasFailed(status, getPushName());
			}
		}

		@Override
		public String getRegistrationId(Context context) {
			// Each call asks PushManager afresh and logs the value; nothing is cached here.
			String clientid = PushManager.getInstance().getClientid(context);
			GodSDK.getInstance().getDebugger().i("GetuiSDK getRegistrationId() == " + clientid);
			return clientid;
		}

		@Override
		public boolean isSupportAddAlias() {
			return false;
		}

		@Override
		public boolean isSupportRemoveAlias() {
			return false;
		}

		@Override
		public boolean isSupportRemovetTags() {
			return false;
		}

		/**
		 * Of the four support checks, setting tags is the only one reported as supported.
		 */
		@Override
		public boolean isSupportSetTags() {
			return true;
		}

		@Override
		public void removeAlias(Context context, String alias,
				PushListener pushListener) {
			if (pushListener != null) {
				CallbackStatus status = CallbackStatus.obtain();
				status.setMainStatus(40300);
				status.setSubStatus(40301);
				status.setMsg("个推不支持去除别名");
				
				pushListener.onRemoveAliasFailed(status, getPushName());
			}
		}

		@Override
		public void removeTags(Context context, List<String> tags,
				PushListener pushListener) {
			if (pushListener != null) {
				CallbackStatus status = CallbackStatus.obtain();
				status.setMainStatus(40700);
				status.setSubStatus(40701);
				status.setMsg("个推不支持去除标签");
				
				pushListener.onRemoveTagsFailed(status, getPushName());
			}
		}

		@Override
		public void setTags(Context context, List<String> tags,
				PushListener pushListener) {
			// Passing a null serial makes the four-argument form generate one from the current
			// time.
			setTags(context, tags, pushListener, null);
		}
		
		/**
		 * The four-argument form does the real work; the interface overload above hands on to it.
		 */
		public void setTags(Context context, List<String> tags,
				PushListener pushListener, String sn) {
			try {
				// A null tag list throws here and is caught below, so the caller gets
				// onSetTagsFailed rather than an exception.
				Tag[] tagParam = new Tag[tags.size()];
				for (int i = 0; i < tags.size(); i++) {
					Tag t = new Tag();
					t.setName(tags.get(i));
					tagParam[i] = t;
				}
				// When no serial is given, the current time in milliseconds, as text, is used.
				if(sn == null)
					sn = String.valueOf(System.currentTimeMillis());
				int resultCode = PushManager.getInstance().setTag(context,
						tagParam, sn);

				String msg = "";
				// Result 0 is the only success path and returns early. Every other code, listed or
				// not, picks a message and then falls through to the shared failure callback after
				// the switch.
				switch (resultCode) {
				case 0:
					msg = "个推设置标签成功";
					if (pushListener != null) {
						CallbackStatus status = CallbackStatus.obtain();
						status.setMainStatus(40400);
						status.setSubStatus(40400);
						status.setMsg(msg);
						pushListener.onSetTagsSuccess(status, getPushName());
					}
					return;
				case 20001:
					msg = "个推设置标签失败，tag数量过大，最大不能超过200个";
					break;
				case 20002:
					msg = "设置标签失败, 频率过快, 两次间隔应大于1s";
					break;
				case 20003:
					msg = "设置标签失败, 标签重复";
					break;
				case 20004:
					msg = "设置标签失败, 服务未初始化成功";
					break;
				case 20005:
					msg = "设置标签失败, 未知异常";
					break;
				case 20006:
					msg = "设置标签失败, tag 为空";
					break;
				case 20008:
					msg = "还未登陆成功";
					break;
				case 20009:
					msg = "该应用已经在黑名单中,请联系售后支持!";
					break;
				case 20010:
					msg = "已存 tag 超过限制";
					break;
				default:
					msg = "个推设置标签失败，setTag异常";
					break;
				}

				GodSDK.getInstance().getDebugger().i("个推结果设置tag结果: " + msg);
				// Both failure paths use main status 40500 and sub status -2, so callers can tell
				// failures apart only by the message text.
				if (pushListener != null) {
					CallbackStatus status = CallbackStatus.obtain();
					status.setMainStatus(40500);
					status.setSubStatus(-2);
					status.setMsg(msg);
					pushListener.onSetTagsFailed(status, getPushName());
				}
			} catch (Exception e) {
				// Any exception, such as one from a null tag list, is logged together with the
				// tags and reported with the same failure statuses as a bad result code.
				GodSDK.getInstance().getDebugger().e("GetuiSDK setTags Exception tags == " + tags, e);
				if (pushListener != null) {
					CallbackStatus status = CallbackStatus.obtain();
					status.setMainStatus(40500);
					status.setSubStatus(-2);
					status.setMsg("个推设置标签发生异常");
					pushListener.onSetTagsFailed(status, getPushName());
				}
			}
		}

		@Override
		public void turnOffPush(Context context) {
			PushManager.getInstance().turnOffPush(context.getApplicationContext());
		}

		@Override
		public void turnOnPush(Context context) {
			PushManager.getInstance().turnOnPush(context.getApplicationContext());
		}

		@Override
		public String getPushName() {
			return PUSH_NAME;
		}
		
		/**
		 * 获取个推SDK开关状态；
		 * 
		 */
		public boolean isPushTurnedOn(Map params, SpecialMethodListener listener)
		{
			boolean turnedOn = false;
			// The map must hold a Context under the key "context"; without it the next call throws
			// a NullPointerException, which this method does not catch.
			Context context = (Context) params.get("context");
			turnedOn = PushManager.getInstance()
					.isPushTurnedOn(context.getApplicationContext());
			GodSDK.getInstance().getDebugger()
					.i("GetuiSDK isPushTurnedOn == " + turnedOn);
			return turnedOn;
		}

		public String getVersion(Map params, SpecialMethodListener listener)
		{
			// Reads the Context from the same "context" key as isPushTurnedOn.
			Context context = (Context) params.get("context");
			return PushManager.getInstance().getVersion(context);

		}

		public boolean sendFeedbackMessage(Map<String, Object> params, SpecialMethodListener listener)
		{
			boolean allow = false;
			try
			{
				// Expected keys are "Activity" with a capital A, "taskid", "messageid" and
				// "actionid". A missing actionid fails on unboxing, and any such exception is
				// logged and leaves the result false.
				Activity activity = (Activity) params.get("Activity");
				String taskid = (String) params.get("taskid");
				String messageid = (String) params.get("messageid");
				int actionid = (Integer) params.get("actionid");
				GodSDK.getInstance().getDebugger().d(
						"activity = " + activity + " taskid=" + taskid
								+ " messageid=" + messageid + " actionid="
								+ actionid);
				allow = PushManager.getInstance().sendFeedbackMessage(
						activity, taskid, messageid, actionid);

			} catch (Exception e)
			{
				// printExceptionMsg belongs to the enclosing GetuiSDK, reachable because GetuiPush
				// is an inner class.
				GodSDK
						.getInstance().getDebugger()
						.e("GetuiPush sendFeedbackMessage Exception = "
								+ printExceptionMsg(e));

			}
			return allow;
		}
	}

	@Override
	public boolean isQuitRequired() {
		return false;
	}

	@Override
	public void release(Activity activity) {
	}

	@Override
	public void quit(Activity activity, SDKListener listener) {
	}

	@Override
	public ActivityLifeCycleListener getActivityLifeCycleListener() {
		return null;
	}

	@Override
	public Object getPluginByType(PluginType type) throws Exception {
		// Only PluginType.PUSH yields a plugin; every other type returns null rather than
		// throwing.
		Object obj = null;
		switch (type) {
		case PUSH:
			obj = mGetuiPush;
			break;
		default:
			break;
		}
		return obj;
	}
	
	/**
	 * Builds one string holding the stack trace of e followed by the traces of each cause in its
	 * chain, so it can be logged in a single call.
	 */
	public String printExceptionMsg(Throwable e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		e.printStackTrace(pw);
		Throwable cause = e.getCause();
		while (cause != null)
		{
			cause.printStackTrace(pw);
			cause = cause.getCause();
		}

		pw.close();
		return sw.toString();
	}
}
