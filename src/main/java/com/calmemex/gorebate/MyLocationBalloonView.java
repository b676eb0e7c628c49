package com.calmemex.gorebate;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

/**
 * The balloon shown over the user's own location on the map: the item's title and snippet.
 */
public class MyLocationBalloonView extends FrameLayout {

	private TextView title;
	private TextView snippet;
	private View layout;

	public MyLocationBalloonView(Context context, int balloonBottomOffset) {
		super(context);

		// Bottom padding raises the balloon's content by balloonBottomOffset pixels inside this
		// frame.
		setPadding(0, 0, 0, balloonBottomOffset);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's own root size is not applied; the params below
		// size it instead.
		View v = inflater.inflate(R.layout.map_my_location_balloon, null);

		layout = v;
		layout.setVisibility(View.VISIBLE);

		title = (TextView) v.findViewById(R.id.balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);

		FrameLayout.LayoutParams params =
			new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		addView(v, params);
	}

	/**
	 * A null title or snippet hides its view instead of showing empty text.
	 */
	public void setData(OverlayItem item) {
		// The layout is made visible again on every call, whatever its visibility was before.
		layout.setVisibility(View.VISIBLE);
		setText(title, item.getTitle());
		setText(snippet, item.getSnippet());
	}

	private static void setText(TextView view, String text) {
		if (text != null) {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		} else {
			view.setVisibility(View.GONE);
		}
	}
}
