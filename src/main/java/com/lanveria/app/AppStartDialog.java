/*
 * Shows a startup screen as a dialog over a `Game` activity. When a raw resource named
 * "startvedio" exists it plays that video; otherwise it shows static picture, title and
 * description images and then a loading dialog. The screen closes only after both of two events:
 * the caller reports loading through `dismissOnLuaLoaded`, and any video has finished and faded
 * out. Whichever event comes second does the close, then calls `splashScreenFinish` on the
 * activity, so the activity passed in must be a `Game`. `stopByParent` and `restartByParent` pause
 * and resume the video only while it is still playing.
 */
package com.lanveria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lanveria.enginelnbenxiqp.main.Game;
import com.lanveria.enginelnbenxiqp.main.R;
import com.lanveria.widget.CustomVideoView;
import com.lanveria.widget.LoadingDialog;

/*
 * 启动对话框：如果有启动视频则播放视频，否则显示静态启动图片并显示载入对话框；
 * lua 资源加载完成并且视频播放完毕后关闭。
 */
public class AppStartDialog extends AlertDialog {
	@Override
	public void dismiss() {
		super.dismiss();
	}

	public void dimissDialogImmediately() {
		super.dismiss();
	}

	private ImageView mImageViewPicture;
	private ImageView mImageTittle;
	private ImageView mImageDesc;

	private Activity activity;

	private CustomVideoView mVideoView;

	/**
	 * `isVideo` records which path `onCreate` chose and stays true once set; `isVideoPlaying` is
	 * cleared when the video completes; `isPlayingOver` is set after the fade-out ends;
	 * `isLuaLoaded` is set by `dismissOnLuaLoaded`.
	 */
	private boolean isVideoPlaying = false;
	private boolean isVideo = false;
	private boolean isLuaLoaded = false;
	private boolean isPlayingOver = false;
	private AppLoadingListener listener;

	/**
	 * Stays 1 until `onCreate` replaces it with `getLayoutScale()`; `adapterScreen` multiplies
	 * margins and sizes by it.
	 */
	private float m_layoutScale = 1;

	private LoadingDialog mLoadingDialog;

	public AppStartDialog(Activity activity) {
		super(activity, R.style.lanveria_loading_scene_dialog);
		this.activity = activity;
	}

	public interface AppLoadingListener {
		public void onFinished();
	}

	/**
	 * 按照屏幕大小调整图片大小
	 */
	private void adapterScreen(ImageView imageview) {
		// The image's background must be a `BitmapDrawable`, or this cast throws. Dividing by
		// density turns bitmap pixels into layout units; for example, a 400 px wide bitmap at
		// density 2 gives 200.
		Bitmap drawableBitmap = ((BitmapDrawable) imageview.getBackground())
				.getBitmap();
		float scale = activity.getResources().getDisplayMetrics().density;
		int width = (int) (drawableBitmap.getWidth() / scale);
		int height = (int) (drawableBitmap.getHeight() / scale);
		Log.v("splash_dev", "width:" + width + "height:" + height + "scale:"+m_layoutScale);
		if (imageview.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) imageview
					.getLayoutParams();
			margins.leftMargin = (int) (margins.leftMargin * m_layoutScale);
			margins.rightMargin = (int) (margins.rightMargin * m_layoutScale);
			margins.topMargin = (int) (margins.topMargin * m_layoutScale);
			margins.bottomMargin = (int) (margins.bottomMargin * m_layoutScale);

			// With scale 1.5 the 200-unit width from above becomes 300 px.
			margins.width = (int) (width * m_layoutScale);// 图片真实宽度
			margins.height = (int) (height * m_layoutScale);// 图片真实高度
			margins.setMargins(margins.leftMargin, margins.topMargin,
					margins.rightMargin, margins.bottomMargin);
			imageview.requestLayout();
		}
	}

	/**
	 * 关闭载入对话框
	 */
	private void closeLoadingDialog() {
		// Failures while dismissing are ignored. The reference is cleared either way, so
		// `showLoading` will build a fresh dialog next time.
		try {
			if (mLoadingDialog != null) {
				if (mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				mLoadingDialog = null;
			}

		} catch (Exception e) {

		}

	}

	private float getLayoutScale() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Fits a 1280x720 design by taking the smaller ratio so the layout stays inside the
		// screen. For 1920x1080 both ratios are 1.5; for 2400x1080 they are 1.875 and 1.5, so 1.5
		// is used.
		float curScalePercentW = (float) screenWidth / 1280;
		float curScalePercentH = (float) screenHeight / 720;
		return (curScalePercentW < curScalePercentH) ? curScalePercentW
				: curScalePercentH;
	}

	private void hideImage(ImageView image) {
		image.setVisibility(View.INVISIBLE);
	}

	private void onVideoOver() {
		Animation alphaAni = AnimationUtils.loadAnimation(getContext(),
				R.anim.lanveria_start_fade_out);
		alphaAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Set before the loading check so that a later `dismissOnLuaLoaded` sees the video
				// as finished and closes the screen itself.
				isPlayingOver = true;
				if (isLuaLoaded) {
					if (listener != null)
						listener.onFinished();
					else
						dismiss();
					((Game) activity).splashScreenFinish();
				} else {
					// Loading is not done yet, so the loading dialog is shown instead.
					// `dismissOnLuaLoaded` finishes the screen later, and `onStop` closes this
					// loading dialog when the screen is dismissed.
					showLoading();
				}
			}
		});
		mVideoView.startAnimation(alphaAni);
	}

	private void playTittleAnim() {
		Animation titleAnium = AnimationUtils.loadAnimation(getContext(),
				R.anim.lanveria_start_title_out);
		mImageTittle.startAnimation(titleAnium);
		titleAnium.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				hideImage(mImageTittle);
			}
		});
		Animation deAnium = AnimationUtils.loadAnimation(getContext(),
				R.anim.lanveria_start_desc_out);
		mImageDesc.startAnimation(deAnium);
		deAnium.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				hideImage(mImageDesc);
			}
		});
	}

	/**
	 * 播放视频
	 */
	private void playVedio() {
		// Both flags are set before playback starts, so the pause and resume calls from the parent
		// take effect straight away.
		isVideo = true;
		isVideoPlaying = true;
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				isVideoPlaying = false;
				onVideoOver();
			}
		});
		int resid = getResID("startvedio", "raw");
		String uri = "android.resource://" + getContext().getPackageName() + "/"
				+ resid;
		mVideoView.setVideoPath(uri);
		mVideoView.start();
	}

	private void showLoading() {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(activity);
			Window window = mLoadingDialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams lp = window.getAttributes();
			// With bottom gravity, `y` lifts the loading dialog 130 px above the bottom edge.
			lp.y = 130;
			window.setAttributes(lp);
		}
		mLoadingDialog.showDialogForever("游戏玩命加载中，请稍等片刻~");
	}

	/**
	 * 显示启动界面
	 */
	private void showStartScreenImage() {
		int bgid = getResID("start_screen_pricture", "drawable");
		mImageViewPicture.setBackgroundResource(bgid);
		mImageViewPicture.setVisibility(View.VISIBLE);

		bgid = getResID("tittle", "drawable");
		mImageTittle.setBackgroundResource(bgid);
		mImageTittle.setVisibility(View.VISIBLE);
		adapterScreen(mImageTittle);

		bgid = getResID("desc", "drawable");
		mImageDesc.setBackgroundResource(bgid);
		mImageDesc.setVisibility(View.VISIBLE);
		adapterScreen(mImageDesc);

		// A 1 ms countdown posts `showLoading` to a later message on the thread's looper, so the
		// loading dialog appears after `onCreate` has returned.
		CountDownTimer timer = new CountDownTimer(1, 1) {
			@Override
			public void onFinish() {
				// 显示载入对话框
				showLoading();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		};
		timer.start();
	}

	private void toGameAndPlayAnim() {
		// 关闭载入画面
		closeLoadingDialog();

		// Closing runs only when the picture's fade-out ends; the title and description images
		// animate out alongside it.
		Animation alphaAni = AnimationUtils.loadAnimation(getContext(),
				R.anim.lanveria_start_fade_out);// 动画效果执行完毕之后就可以关闭这个dialog了
		alphaAni.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (listener != null)
					listener.onFinished();
				else
					dismiss();
				((Game) activity).splashScreenFinish();
			}
		});
		// 设置动画
		mImageViewPicture.startAnimation(alphaAni);
		playTittleAnim();
	}


	/**
	 * Looks the name up in the app's own package and returns 0 when no such resource exists, which
	 * `onCreate` relies on.
	 */
	public int getResID(String p_name, String p_defType) {
		return activity.getResources().getIdentifier(p_name, p_defType,
				getContext().getPackageName());
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(activity).inflate(
				R.layout.dfqp_start_screen, null);
		setContentView(view);
		m_layoutScale = getLayoutScale();
		mImageViewPicture = (ImageView) findViewById(R.id.imageviewpicture);
		mImageTittle = (ImageView) findViewById(R.id.tittle);
		mImageDesc = (ImageView) findViewById(R.id.desc);

		mVideoView = (CustomVideoView) findViewById(R.id.startVideo);
		int resid = getResID("startvedio", "raw");
		// A nonzero id means the video is bundled, so the video path is chosen; otherwise the
		// static images are shown.
		if (resid > 0) {
			playVedio();
		} else {
			showStartScreenImage();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the first Back press so the user cannot close the startup screen; repeated key
		// events fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// The loading dialog is a separate window, so it is closed here to keep it from staying on
		// screen after this dialog stops.
		closeLoadingDialog();
		super.onStop();
	}

	public void restartByParent() {
		// The null check covers calls made before `onCreate`; pausing and resuming apply only
		// while the video has not completed.
		if (mVideoView != null && isVideo && isVideoPlaying) {
			mVideoView.start();
		}

	}

	/**
	 * 播放完提示消息
	 * 
	 * @param listener
	 */
	public void setLoadingListener(AppLoadingListener listener) {
		this.listener = listener;
	}

	public void stopByParent() {
		if (mVideoView != null && isVideo && isVideoPlaying) {
			mVideoView.pause();
		}
	}

	/**
	 * Returns true if the screen closed now. It returns false while the video is still running,
	 * and in that case `onVideoOver` closes the screen after the fade-out, because `isLuaLoaded`
	 * is already true.
	 */
	public boolean dismissOnLuaLoaded() {
		isLuaLoaded = true;
		if (isVideo) {
			if (isPlayingOver) {
				dismiss();
				((Game) activity).splashScreenFinish();
				return true;
			} else {
				return false;
			}
		} else {
			dismiss();
			((Game) activity).splashScreenFinish();
			return true;
		}

	}
}
