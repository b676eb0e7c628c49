/*
 * Map overlay whose taps hide the info balloons of every BRMyLocationOverlay and
 * StoresItemizedOverlay currently on the MapView. This happens whether the tap lands on one of its
 * items or on any point of the map. Both onTap overrides return true, so the tap is reported as
 * handled. Items are added through addOverlay, and ItemizedOverlay reads them back through size
 * and createItem.
 */
package com.calmemex.gorebate;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class DeleteBalloonOverlay extends ItemizedOverlay<OverlayItem> 
{
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	private MapView		mMapView;
    
    public DeleteBalloonOverlay(Drawable defaultMarker, MapView mapview) 
    {
    	super(defaultMarker);
    	
    	mMapView = mapview;
    }

    @Override
    protected OverlayItem createItem(int i) 
    {
      return mOverlays.get(i);
    }

    public int size() 
    {
      return mOverlays.size();
    }    
    
    
    @Override 
    protected boolean onTap(int i) 
    {
      hideAllBalloons();

      return true;
    }
    
    private void hideAllBalloons()
    {
    	List<Overlay> ovlList = mMapView.getOverlays();
        // Walks every overlay on the map and checks for both types independently.
        for (Overlay ovl:ovlList)
        {
        	if (ovl instanceof BRMyLocationOverlay)
        	{
        		((BRMyLocationOverlay)ovl).HideBalloon();
        	}   		

        	if (ovl instanceof StoresItemizedOverlay)
        	{
        		((StoresItemizedOverlay)ovl).HideBalloon();
        	}   		
        }    	
    }    

    @Override
    public boolean onTap(GeoPoint p, MapView mapView)
    {
    	hideAllBalloons();

        return true;
    }   
    
    public void addOverlay(OverlayItem overlay) 
    {
        mOverlays.add(overlay);
        // populate must follow each change to the list so that ItemizedOverlay re-reads size and
        // createItem. Without it the new item is not drawn or tappable.
        populate();
    }  
}
