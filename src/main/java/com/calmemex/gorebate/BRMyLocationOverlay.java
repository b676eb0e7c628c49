/*
 * Map overlay that holds the user's location marker and pops a balloon over it when the marker is
 * tapped. Items live in mOverlays; addOverlay and setOverlay change that list and call populate,
 * so the base class re-reads it through size and createItem. A tap calls ShowBalloon, which first
 * hides the balloons of every location and store overlay on the map. It then creates the balloon
 * once and reuses it afterwards, pins it to the item's point and pans the map there. The balloon's
 * touch listener sends each finger-up to onBalloonTap, which hides the balloon again.
 */
package com.calmemex.gorebate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class BRMyLocationOverlay extends ItemizedOverlay<OverlayItem> 
{

	/**
	 * Backing list for createItem and size; every change to it must be followed by populate.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;
	private MapView mMapView;
    private MyLocationBalloonView mBalloon;
    /**
     * True when ShowBalloon reuses a balloon that is already a child of the map, so only its
     * layout params change.
     */
    private boolean mBalloonRecycled;
	/**
	 * The balloon's inner layout: it receives the touch listener, and its background shows the
	 * pressed state.
	 */
	private View mClickRegion;
	
	/**
	 * With this constructor mContext and mMapView stay null, so onTap only consumes the tap and
	 * never shows a balloon.
	 */
	public BRMyLocationOverlay(Drawable defaultMarker) 
	{
		// boundCenter sets the marker's bounds so that its centre sits on the item's point.
		super(boundCenter(defaultMarker));
	}

	public BRMyLocationOverlay(Drawable defaultMarker,Context context, MapView mapview)
	{
		super(boundCenter(defaultMarker));
		mContext = context;
		mMapView = mapview;
	}

	@Override
	protected OverlayItem createItem(int i) 
	{
		return mOverlays.get(i);
	}

	@Override
	public int size() 
	{
		return mOverlays.size();
	}

	/**
	 * Returns true, consuming the tap. The index is ignored because ShowBalloon always shows item
	 * 0.
	 */
	protected boolean onTap(int index) 
	{
	    if(mContext != null)
	    {
	    	ShowBalloon();
	    }
	    return (true);
     }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) 
    {
    	// The shadow argument is replaced by false, so the base class draws the marker without a
    	// shadow on both passes.
    	super.draw(canvas, mapView, false);
    }

    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) 
    {
    	return super.draw(canvas, mapView, false, when);
    }
	
	public void addOverlay(OverlayItem overlay) 
	{
	    mOverlays.add(overlay);
	    populate();
	}

	/** Replaces the single item, e.g. with the user's newest position. */
	public void setOverlay(OverlayItem overlay)
	{
	    // Clearing first keeps the list at one item, which is the item ShowBalloon reads at index
	    // 0.
	    mOverlays.clear();
	    addOverlay(overlay);
	}
	
	private void ShowBalloon()
	{
	    if (mBalloon == null) 
	    {
            // The balloon is created on the first tap and kept; later taps reuse it.
            mBalloon = new MyLocationBalloonView(mContext, 0);
            mClickRegion = mBalloon.findViewById(R.id.balloon_layout);
            mBalloonRecycled = false;
        } 
	    else 
        {
            mBalloonRecycled = true;
        }
	    // Precondition: at least one item has been added, since createItem(0) reads the list
	    // directly.
	    final int thisIndex = 0;

	    final OverlayItem currentItem = createItem(thisIndex);

	    // show the store balloon view
	    hideAllBalloons(mMapView.getOverlays());
	    // The balloons on all overlays, including this one, have just been hidden, so only this
	    // balloon is visible.
	    mBalloon.setData(currentItem);
	    MapView.LayoutParams params = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT,
                currentItem.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
        // MODE_MAP anchors the balloon to the geo point, with its bottom centre on that point, so
        // it moves with the map as it pans.
        params.mode = MapView.LayoutParams.MODE_MAP;

        setBalloonTouchListener(thisIndex);

        mBalloon.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.balloon_grow));
        mBalloon.setVisibility(View.VISIBLE);

        // A reused balloon already has the map as its parent, and adding a view that has a parent
        // throws. So it only gets new layout params.
        if (mBalloonRecycled) 
        {
            mBalloon.setLayoutParams(params);
        } 
        else 
        {
            mMapView.addView(mBalloon, params);
        }
        
        // Pans the map so the item's point is centred.
        mMapView.getController().animateTo(currentItem.getPoint());
	}

    /**
     * Whatever this returns is ignored; onTouch builds its own result.
     */
    protected boolean onBalloonTap(int index) 
    {
        	HideBalloon();
            return (false);
	}
    
    public void HideBalloon()
    {
        // Only a visible balloon is hidden, so the shrink animation never plays on a balloon that
        // is gone or was never created.
        if (isBalloonVisible()) 
        {
        	mBalloon.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.balloon_shrink));
        	mBalloon.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the balloons of location and store overlays only; other overlay types on the map are
     * skipped.
     */
    private void hideAllBalloons(List<?> overlays) 
    {
        for (Object overlay : overlays) 
        {
            if (overlay instanceof BRMyLocationOverlay) 
            {
            	((BRMyLocationOverlay) overlay).HideBalloon();
            }
            if (overlay instanceof StoresItemizedOverlay) 
            {
                ((StoresItemizedOverlay) overlay).HideBalloon();
            }
        }
    }
    
    /**
     * Returns false until the first tap creates the balloon.
     */
    public boolean isBalloonVisible() 
    {
        if (mBalloon != null) 
        {
            return mBalloon.getVisibility() == View.VISIBLE;
        }
        return false;
    }
	
    private void setBalloonTouchListener(final int thisIndex) 
    {
        try 
        {
            // Checks that the runtime class itself declares onBalloonTap. If it doesn't,
            // NoSuchMethodException is thrown and no listener is installed.
            this.getClass().getDeclaredMethod("onBalloonTap", int.class);

            mClickRegion.setOnTouchListener(new View.OnTouchListener() 
            {
                public boolean onTouch(View v, MotionEvent event) 
                {
                    boolean result = false;
                    // Set the press state of the balloon based on the action:
                    boolean invokeOnBalloonTap = false;
                    // Finds the balloon layout through the touched view's parent, to reach the
                    // background drawable that shows the press.
                    View l =  ((View) v.getParent()).findViewById(R.id.balloon_layout);
                    Drawable d = l.getBackground();

                    // Down sets the pressed state. Up clears it and hides the balloon through
                    // onBalloonTap. Any other action, such as move or cancel, returns false and
                    // leaves the state as it is.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) 
                    {
                        int[] states = {android.R.attr.state_pressed};
                        if (d.setState(states)) 
                        {
                            d.invalidateSelf();
                        }
                        result = true;
                    } 
                    else if (event.getAction() == MotionEvent.ACTION_UP) 
                    {
                        // An empty state set returns the background to its normal look.
                        int newStates[] = {};
                        if (d.setState(newStates)) 
                        {
                            d.invalidateSelf();
                        }
                        invokeOnBalloonTap = true;
                        result = true;
                    } 

                    if (invokeOnBalloonTap) 
                    {
                        onBalloonTap(thisIndex);
                    }
                    return result;
                }
            });

        } 
        catch (SecurityException e) 
        {
            Log.e("MyLocationOverlay", "setBalloonTouchListener reflection SecurityException");
            return;
        } 
        catch (NoSuchMethodException e) 
        {
            // we should be overriding this method...
        }
    }
}
