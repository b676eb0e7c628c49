/*
 * A map marker item that carries a store's product count and map logo URL alongside the point,
 * title and snippet that OverlayItem holds.
 */
package com.calmemex.gorebate;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class StoreOverlayItem extends OverlayItem {
		private int mProductCount;
		private String mMapLogoURL;
	
		public StoreOverlayItem(GeoPoint point, String title, String snippet, int product_count, String map_logo_url) {
			super(point, title, snippet);
			mProductCount = product_count;
			mMapLogoURL = map_logo_url;
		}
	
		public int getProductCount(){
			return mProductCount;
		}
	
		public String getLogoURL(){
			return mMapLogoURL;
		}
	}
