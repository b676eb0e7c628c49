/*
 * Base class for the app's tabbed screens: it turns on the indeterminate progress indicator, loads
 * the shared tab layout, and lets subclasses build each tab's icon-and-label indicator.
 */
package com.calmemex.gorebate;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class CalmemexTabActivity extends TabActivity {
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.generic_tabs);
    }
	
    /**
     * Inflates a new view on each call, so every tab gets its own indicator; both arguments are
     * resource IDs, not strings.
     */
    protected View getIndicatorView(int text_resourceID, int icon_resourceID) {
    	View tabView = getLayoutInflater().inflate(R.layout.tab_widget, null);
    	ImageView icon = (ImageView)tabView.findViewById(R.id.tab_icon);
        TextView text = (TextView)tabView.findViewById(R.id.tab_text);
        
        // Display the provided icon
		icon.setImageResource(icon_resourceID);
		
		text.setText(text_resourceID);

    	return tabView;
    }
}
