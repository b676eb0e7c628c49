/*
 * Builds a map balloon view that shows a store's title, a product count line and an optional
 * image. The constructor inflates the balloon layout once and keeps its child views. setData fills
 * these child views from a StoreOverlayItem, and setImage can also be called on its own.
 */
package com.calmemex.gorebate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StoreBalloonView extends FrameLayout {
	
	private TextView title;
    private TextView snippet;
    private ImageView image;
    private RelativeLayout layout;
    
    private Context mContext;
	
	public StoreBalloonView(Context context, int balloonBottomOffset) {
		super(context);

		// Bottom padding raises the balloon content by the given offset.
		setPadding(0, 0, 0, balloonBottomOffset);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the layout's own root attributes are not applied, so WRAP_CONTENT
		// params are supplied when the view is added below.
		View v = inflater.inflate(R.layout.map_store_balloon, null);
		
		layout = (RelativeLayout) v;
		layout.setVisibility(View.VISIBLE);
		
		title = (TextView) v.findViewById(R.id.balloon_item_title); 
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		
		image = (ImageView) v.findViewById(R.id.balloon_image);
        
		FrameLayout.LayoutParams params =
			new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		addView(v, params);
	}
	
	public void setData(StoreOverlayItem item, int drawable) {
		setData(item, getResources().getDrawable(drawable));
	}
	
	public void setData(StoreOverlayItem item, Drawable drawable) {
		// Builds the count line, for example 1 gives "1 Product Available" while 0 or 3 give "0
		// Products Available" and "3 Products Available".
		int productCountInt = item.getProductCount();
		String productCountString; 
		if (productCountInt == 1)
			productCountString = "1 Product Available";
		else
			productCountString = productCountInt + " Products Available";
		
		setData(item.getTitle(), productCountString);
		setImage(drawable);
	}
	
	private void setData(String _title, String _snippet) {
		layout.setVisibility(View.VISIBLE);
		
		// A null title hides the title view rather than showing empty text.
		if (_title != null) {
			title.setVisibility(View.VISIBLE);
			title.setText(_title);
		}else{
			title.setVisibility(View.GONE);
		}

		// The public setData always passes a non-null snippet, so only a null here would hide it.
		if (_snippet != null) {
			snippet.setVisibility(View.VISIBLE);
			snippet.setText(_snippet);
		}else {
			snippet.setVisibility(View.GONE);
		}
	}
	
	
	public void setImage(Drawable drawable) {
		if (drawable != null) {
			image.setImageDrawable(drawable);
			// The grow animation is attached again each time a non-null drawable is set; a null
			// drawable hides the image.
			image.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.grow_from_right));
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}
	}
}
