/*
 * Serves as the app's home screen. Each launch method starts one feature screen and logs a page
 * view to both analytics trackers. The nearby-rebate alarm is kept in step with the auto_alerts
 * preference. An int startup extra can jump straight to the near-me list or to reminders instead
 * of syncing the alarm. The sync also reruns when the More screen, which is started for a result,
 * returns. Any pending BackgroundLocationUpdated notification is cancelled whenever the screen is
 * created or resumed.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Dashboard extends Activity 
{
	/**
	 * Intent extra key read in onCreate. Its value is one of the STARTUP_ codes below, and 0 or an
	 * absent extra means a normal launch.
	 */
	public static final String PARAM_STARTUP = "startup";
	
	public static final int STARTUP_NEARME = 1;
	public static final int STARTUP_REMINDERS = 4;
	
	/**
	 * Request code that ties launchMore to the matching branch in onActivityResult.
	 */
	private static final int REQUEST_CODE_MORE = 1000;
	
	private GoogleAnalyticsTracker mBRStatTracker;
	private GoogleAnalyticsTracker mStatTracker;

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        
    	// Each tracker is started with its own account and dispatch period and is stopped in
    	// onDestroy. Every page view in this class is sent to both.
    	mStatTracker = GoogleAnalyticsTracker.getInstance();
    	mBRStatTracker = GoogleAnalyticsTracker.getInstance();
    	mStatTracker.start("UA-20874445-1", 20, this);
    	mBRStatTracker.start("UA-74219-5", 60, this);
        
        // A positive startup code opens a screen right away and skips the alarm sync, and codes
        // other than 1 and 4 match no case and do nothing. With 0, the alarm is started or stopped
        // to match auto_alerts.
        int startup = getIntent().getIntExtra(PARAM_STARTUP, 0);
        if (startup > 0)
        {
	        switch (startup)
	        {
	        case STARTUP_NEARME:
	        	// Passing true opens NearMeTabs with initial_tab set to 1.
	        	launchNearMeToList(null, true);
	        	break;
	        case STARTUP_REMINDERS:
	        	launchReminders(null);
	        	break;	        	
	        	
	        }	        
        }
        else
        {
	        if (isAlertMeEnabled())
	        	startNearbyRebateAlarm();
	        else
	        	stopNearbyRebateAlarm();
        }         
        
        // get reference to the notification manager
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel the outstanding notification
        nm.cancel(BackgroundLocationUpdated.NOTIFICATION_ID);   
        
        mStatTracker.trackPageView("/Dashboard");
    	mBRStatTracker.trackPageView("/Dashboard");        
    }
    
    @Override
    protected void onResume() 
    {
    	// Repeated here because onCreate runs only once, while a notification can be posted while
    	// this screen sits in the background.
    	super.onResume();
        // get reference to the notification manager
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel the outstanding notification
        nm.cancel(BackgroundLocationUpdated.NOTIFICATION_ID);    	
    }
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	mStatTracker.stop();
    	mBRStatTracker.stop();
    }      
    
    @Override
    public void onAttachedToWindow() 
    {
    	super.onAttachedToWindow();
    	// Asks for a 32-bit RGBA_8888 window surface.
    	getWindow().setFormat(PixelFormat.RGBA_8888);
    }    

	/**
	 * Opens the near-me screen without the initial_tab extra.
	 */
	public void launchNearMe(View v)
	{
		launchNearMeToList(v, false);		
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
         switch (requestCode) 
         {
         case REQUEST_CODE_MORE:
        	 // Any result code, including a cancel, reaches this branch. The preference is re-read
        	 // so the alarm matches whatever auto_alerts holds after the More tabs close.
        	 if (isAlertMeEnabled())
        		 startNearbyRebateAlarm();
        	 else
        		 stopNearbyRebateAlarm();        		 
        	 break;
         }        
    }

    
	/**
	 * The View argument is not read, so onCreate can pass null.
	 */
	public void launchNearMeToList(View v, boolean listMode)
	{
		Intent nearMeIntent = new Intent();
    	nearMeIntent.setClass( getApplicationContext(), NearMeTabs.class );
    	nearMeIntent.putExtra(NearMeTabs.PARAM_MODE, NearMeTabs.MODE_NEAR_ME);
    	if (listMode)
    		nearMeIntent.putExtra("initial_tab", 1);
    	startActivity(nearMeIntent);
    	
    	mStatTracker.trackPageView("/NearMe");
    	mBRStatTracker.trackPageView("/NearMe");    	
	}
	
	public void launchBrowse(View v)
	{
		Intent browseIntent = new Intent();
		browseIntent.setClass( getApplicationContext(), CategoryList.class );
		browseIntent.putExtra(CategoryList.PARAM_MODE, CategoryList.MODE_GLOBAL);
		startActivity(browseIntent);
    	
    	mStatTracker.trackPageView("/Browse");
    	mBRStatTracker.trackPageView("/Browse");    	
	}
	
	public void launchFavorites(View v)
	{
		Intent favoritesIntent = new Intent();
    	favoritesIntent.setClass( getApplicationContext(), FavoriteStores.class );
    	startActivity(favoritesIntent);
    	
    	mStatTracker.trackPageView("/Favorites");
    	mBRStatTracker.trackPageView("/Favorites");    	
	}
	
	public void launchReminders(View v)
	{
		Intent i = new Intent();
    	i.setClass( getApplicationContext(), ReminderTabs.class );
    	startActivity(i);

    	mStatTracker.trackPageView("/Reminders");
    	mBRStatTracker.trackPageView("/Reminders");
	}
	
	public void launchMyRebates(View v)
	{
		Intent myRebatesIntent = new Intent();
    	myRebatesIntent.setClass( getApplicationContext(), MyRebateTabs.class );
    	startActivity(myRebatesIntent);
    	
    	mStatTracker.trackPageView("/MyRebates");
    	mBRStatTracker.trackPageView("/MyRebates");
	}
	
	public void launchMore(View v)
	{
		Intent moreIntent = new Intent();
		moreIntent.setClass( getApplicationContext(), MoreTabs.class );
		// Started for a result so that onActivityResult can re-sync the alarm when this screen
		// returns.
		startActivityForResult(moreIntent, REQUEST_CODE_MORE);

    	mStatTracker.trackPageView("/More");
    	mBRStatTracker.trackPageView("/More");    	
	}
	
    public void startNearbyRebateAlarm()
    {
		// Both start and stop go through startService; the service reads the command.
		Intent intent = new Intent(Dashboard.this, NearbyRebateService.class);
		intent.putExtra(NearbyRebateService.PARAM_COMMAND, NearbyRebateService.START);
		startService(intent);         	 
    }
    
    public void stopNearbyRebateAlarm()
    {
		Intent intent = new Intent(Dashboard.this, NearbyRebateService.class);
		intent.putExtra(NearbyRebateService.PARAM_COMMAND, NearbyRebateService.STOP);
		startService(intent);         	 
    }    
    
    /**
     * Returns false when auto_alerts has never been saved.
     */
    private boolean isAlertMeEnabled()
    {
    	return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_alerts", false);    	
    }
    
}
