/*
 * Callbacks for a pull-to-refresh gesture: pulling, ready to release, refreshing.
 */
package com.lanveria.engine.device;

import android.view.View;

public interface OnPullListener {
	/** 下拉。 */
	public void onPulling(View view);

	/** 可以松开。 */
	public void onCanRefreshing(View view);

	/** 刷新。 */
	public void onRefreshing(View view);

}
