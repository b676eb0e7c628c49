// Stand-in for the Google Maps add-on library (com.google.android.maps), for this project running
// under Robolectric.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it keeps its centre, zoom, overlays and child views, draws the overlays,
 * places MODE_MAP children at their points (Web Mercator, 256 pixels per tile), and gives a tap
 * to the overlays from the top one down until one takes it.
 */
public class MapView extends ViewGroup {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 1;
	private boolean mBuiltInZoomControls;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The API key is ignored; the library needs a valid one to load tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public void setBuiltInZoomControls(boolean on) {
		// Only stored; no zoom controls appear, unlike the library.
		mBuiltInZoomControls = on;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	void moveTo(GeoPoint center, int zoom) {
		mCenter = center;
		mZoom = zoom;
		requestLayout();
		invalidate();
	}

	/**
	 * Gives a tap at the point to the overlays, last added first, until one returns true.
	 */
	public boolean dispatchTap(GeoPoint p) {
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap(p, this)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every ACTION_UP counts as a tap; there is no panning or pinch zoom as in the library.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			dispatchTap(fromPixels((int) event.getX(), (int) event.getY()));
		}
		return true;
	}

	private double worldSize() {
		return Math.scalb(256.0, mZoom);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 / 360.0 + 0.5) * worldSize();
	}

	private double worldY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * worldSize();
	}

	/** The view pixel of a point. */
	Point toPixels(GeoPoint p) {
		return new Point((int) Math.round(getWidth() / 2 + worldX(p) - worldX(mCenter)),
				(int) Math.round(getHeight() / 2 + worldY(p) - worldY(mCenter)));
	}

	/** The point under a view pixel. */
	GeoPoint fromPixels(int x, int y) {
		double wx = x - getWidth() / 2 + worldX(mCenter);
		double wy = y - getHeight() / 2 + worldY(mCenter);
		double lng = (wx / worldSize() - 0.5) * 360.0;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / worldSize()) * 2 * Math.PI)) - Math.PI / 2);
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Rect out = new Rect(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof LayoutParams && ((LayoutParams) lp).mode == LayoutParams.MODE_MAP) {
				Point at = toPixels(((LayoutParams) lp).point);
				Gravity.apply(((LayoutParams) lp).alignment, out.width(), out.height(),
						new Rect(at.x, at.y, at.x, at.y), out);
			}
			child.layout(out.left, out.top, out.right, out.bottom);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, true, when);
			overlay.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Places a child view at a point on the map, aligned to it by a Gravity value.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.alignment = alignment;
		}
	}
}
