/*
 * Builds a pull-to-refresh header row from a WebViewParam: an image followed by a column with a
 * subtitle and a bold title. update switches the image and the title text between the "up" and
 * "down" states. Instances must come from create, because update relies on the image, text and
 * param that create sets.
 */
package com.lanveria.engine.device;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HeaderView extends LinearLayout
{
	public WebViewImpl.WebViewParam param;
	private Drawable imageDown, imageUp;
	private ImageView image;
	private TextView text;
	
	public HeaderView(Context context) {
		super(context);
	}
	
	/**
	 * Builds the whole view tree on the activity; the image gets the fixed size refreshImageW by
	 * refreshImageH and starts in the up state.
	 */
	public static HeaderView create(WebViewImpl.WebViewParam param) 
	{
		HeaderView view = new HeaderView(Device.getActivity());
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		view.param = param;
		view.setLayoutParams(lp);
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// Drawable.createFromPath returns null for a file it can't decode, which leaves the image
		// empty in that state.
		view.imageUp = Drawable.createFromPath(view.param.refreshImageUp);	
		view.imageDown = Drawable.createFromPath(view.param.refreshImageDown);
					
		view.image = new ImageView(Device.getActivity());
		view.image.setLayoutParams(new LinearLayout.LayoutParams(view.param.refreshImageW, view.param.refreshImageH));
		
		view.image.setImageDrawable(view.imageUp);
		view.image.setScaleType(ScaleType.FIT_END);
		view.addView(view.image);
		
		LinearLayout l = new LinearLayout(Device.getActivity());
		l.setOrientation(LinearLayout.VERTICAL);
		l.setBackgroundColor(Color.TRANSPARENT);
		view.addView(l);
		
		// The subtitle is set once here, and update never changes it.
		TextView subTitle = new TextView(Device.getActivity());
		subTitle.setText(view.param.refreshSubTitle);
		subTitle.setTextAppearance(Device.getActivity(), android.R.style.TextAppearance_Medium);
		l.addView(subTitle);
		
		TextView title = new TextView(Device.getActivity());
		title.setText(view.param.refreshTitleUp);
		title.setTextAppearance(Device.getActivity(), android.R.style.TextAppearance_Medium);
		title.setTypeface(title.getTypeface(), Typeface.BOLD);
		l.addView(title);
		
		// Only the bold title is kept, so update changes that line alone.
		view.text = title;
		
		return view;
	}
	
	public void update(boolean up)
	{
		if (up) {
			image.setImageDrawable(imageUp);	
			text.setText(param.refreshTitleUp);			
		} else {
			image.setImageDrawable(imageDown);				
			text.setText(param.refreshTitleDown);
		}
	}
}
