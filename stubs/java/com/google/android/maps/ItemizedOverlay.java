// Stand-in for the Google Maps add-on library (com.google.android.maps), for this project running
// under Robolectric.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items that share one marker. The items are the ones the subclass gave through
 * createItem at the last populate(); a tap goes to the nearest item within the marker's size.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Bounds the marker so that its centre sits on the point. */
	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	/** Bounds the marker so that its bottom centre sits on the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		int tolerance = Math.max(mDefaultMarker.getBounds().width(), mDefaultMarker.getBounds().height());
		int hit = -1;
		double best = 0;
		for (int i = 0; i < mItems.size(); i++) {
			Point at = mapView.toPixels(mItems.get(i).getPoint());
			double d = Math.hypot(at.x - tap.x, at.y - tap.y);
			if (d <= tolerance && (hit < 0 || d < best)) {
				hit = i;
				best = d;
			}
		}
		return hit >= 0 && onTap(hit);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Draws no shadow and only the default marker, unlike the library, which draws shadows and
		// each item's own marker.
		if (shadow) {
			return;
		}
		for (Item item : mItems) {
			Point at = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(at.x, at.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
