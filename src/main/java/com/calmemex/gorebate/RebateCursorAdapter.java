package com.calmemex.gorebate;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.torlator.tools.ImageManager;

/**
 * An adapter that saves a little bit of extra information to populate rebate list views with.
 *
 */
public class RebateCursorAdapter extends SimpleCursorAdapter {
	/**
	 * Row state is kept in fields shared across getView calls, so this adapter must only be used
	 * from one thread.
	 */
	private View mMyView;
	private Cursor mMyItem;
	private ViewHolder mViewHolder;
	/**
	 * Selects which columns the rows carry: SORT_PRODUCT and SORT_CATEGORY_ID rows have "type" and
	 * "logo_url", SORT_CATEGORY rows have neither.
	 */
	private int mSortMode;
	
	public static final int SORT_CATEGORY = 1;
	public static final int SORT_PRODUCT = 0;
	public static final int SORT_CATEGORY_ID = 2;
	
	private ImageManager mImageManager;
	
	public RebateCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int mode) {
		super(context, layout, c, from, to);
		mSortMode = mode;
		
		mImageManager = new ImageManager(context);
	}
	
	/**
	 * Caches the column indexes and icon view of a list row.
	 */
	static class ViewHolder {
		int typeIndex;
		int imageIndex;
		ImageView productIcon;
	}
	
	/**
	 * Binds the row icon: product rebates load their logo, all others show the
	 * default listing icon.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mMyView = super.getView(position, convertView, parent);
		mMyItem = (Cursor) getItem(position);
		
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			
			mViewHolder.productIcon = (ImageView) mMyView.findViewById(R.id.list_item_type);
			
			// Any mode other than the three constants leaves both indexes at 0, so column 0 would
			// then be read as the type.
			switch (mSortMode) {
			case SORT_PRODUCT:
			case SORT_CATEGORY_ID:
				mViewHolder.typeIndex = mMyItem.getColumnIndex("type");
				mViewHolder.imageIndex = mMyItem.getColumnIndex("logo_url");
				break;
			case SORT_CATEGORY:
				// category rows have no type or logo column
				mViewHolder.typeIndex = -1;
				mViewHolder.imageIndex = -1;
				break;
			}

			mMyView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) mMyView.getTag();
		}
		
		int type;
		// a -1 type means its a category not an rebate
		if (mViewHolder.typeIndex == -1) {
			// 3 is any value other than 1, so category rows always get the default listing icon.
			type = 3;
		}
		else {
			type = mMyItem.getInt(mViewHolder.typeIndex);
		}
		if (type == 1) {
			// The icon stays hidden until the image manager delivers the logo for the URL stored
			// in the tag.
			mViewHolder.productIcon.setVisibility(View.INVISIBLE);
			mViewHolder.productIcon.setTag(mMyItem.getString(mViewHolder.imageIndex));
			
			mImageManager.getImage(mMyItem.getString(mViewHolder.imageIndex),
					new ImageManager.ImageViewImageRunnable(mViewHolder.productIcon,
							ImageManager.ImageRunnable.FLAG_DECODE_IN_BACKGROUND | ImageManager.ImageViewImageRunnable.FLAG_SET_VISIBLE_AFTER_DOWNLOAD | ImageManager.ImageViewImageRunnable.FLAG_MATCH_TAG));
		} else {
			mViewHolder.productIcon.setImageResource(R.drawable.ic_calmemex_listing);
			// a recycled row's logo, still loading, must not land on this row
			mViewHolder.productIcon.setTag(null);
			mViewHolder.productIcon.setVisibility(View.VISIBLE);
		}
		
		return mMyView;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
}
