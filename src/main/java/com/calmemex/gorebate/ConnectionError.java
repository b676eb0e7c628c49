/*
 * Screen with no title bar that tells the user a connection failed, with its title and message set
 * from string resources; okay_click finishes it.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ConnectionError extends Activity 
{
	final int splashTime = 500;
	  
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // This must be requested before setContentView, or requesting the feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.connection_error);
        
        TextView title = (TextView)findViewById(R.id.dialog_title);
    	TextView message = (TextView)findViewById(R.id.dialog_message);
        
        title.setText(R.string.connection_error);
    	message.setText(R.string.connection_message);
    }
	
	   // callback when okay button is pressed
	public void okay_click(View v) 
	{
        finish();
    }   
}
