/*
 * Shows a one-second splash screen, clears cached images older than four hours, then counts
 * launches and moves on to the Dashboard screen. A worker thread waits out the splash time. Unless
 * the activity has been destroyed, it bumps the stored launch count. On the 1st, 5th and 10th
 * launch it posts a message to mHandler instead of launching. mHandler then asks the user to turn
 * on auto alerts when they are off, and a Yes leads to a confirmation dialog. Every dialog button
 * sends a message back to mHandler, and message 0 finally opens the Dashboard.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;

import com.torlator.service.ImageDownloadService;

public class Splash extends Activity {
	
	/**
	 * Holds only the launch count; the auto alert flag lives in the default shared preferences
	 * instead.
	 */
	public static final String PREFS_NAME = "CalmemexPrefs";
	/**
	 * Splash length in milliseconds, counted down in 100 ms sleeps by the worker thread.
	 */
	final int splashTime = 1000;
	private Thread splashThread;
	// Set once this splash is destroyed (Back, or a rotation that makes a new one): it launches nothing.
	private volatile boolean mDestroyed;
    

    @Override
    public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.splash);
      
      // Clean out Cached Images that are older than 4 hours
      ImageDownloadService.deleteOldCachedImages(getApplicationContext(), (1000*60*60*4));
      
      splashThread = new Thread() {
    	    @Override
    	    public void run() {
    	    	
    	    	try {
    	    		// Adds up nominal sleep lengths, so ten sleeps of 100 ms end the loop at 1000;
    	    		// real elapsed time can be somewhat longer.
    	    		int elapsedTime = 0;
    	    		while(elapsedTime < splashTime) {
    	    			sleep(100);
    	    			elapsedTime = elapsedTime + 100;
    	    		}
    	    	} catch (Exception e) {
    	    		// Interrupted by onDestroy; the check below then launches nothing
    	    	} finally {
    	    		// Returning before getLaunchCount means a splash that was destroyed does not
    	    		// bump the stored count.
    	    		if (mDestroyed)
    	    			return;
    	    		// Prompt about auto alerts on the 1st, 5th and 10th launch, otherwise move on
    	    		long count = getLaunchCount();
    	    		if (count == 1 || count == 5 || count == 10) {
    	    			// The what code is 10 plus the count, so 1, 5 and 10 map to 11, 15 and 20,
    	    			// matching the handler cases; the dialog is then built and shown on the
    	    			// main thread rather than on this worker.
    	    			mHandler.sendMessage(Message.obtain(mHandler, (int) (10+count)));
    	    		}
    	    		else {
    	    			// Any other count goes straight to the Dashboard from this worker thread.
    	    			launchFirstActivity();
    	    		}

    	    	}
    	    }
      };
      
      splashThread.start();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The flag is set before the interrupt so that, when the interrupted sleep unwinds into
    	// the finally block, it already reads true.
    	mDestroyed = true;
    	splashThread.interrupt();
    }
    
    /**
     * Created as a field during construction, so it handles messages on the main thread; codes are
     * 0 to launch, 1 to enable alerts and confirm, and 11, 15 or 20 to prompt.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // continue to the first activity - sent when a dialog is dismissed
                case 0:
                	launchFirstActivity();
                    break;
                case 1:
                	// Stores the flag first, then shows a confirmation whose OK button sends
                	// message 0.
                	enableAutoAlert();
                	showEnabledAlert();
                	break;
                    
                case 11: // After 1 launches of the app
                	checkSettings(R.string.alert_auto_not_enabled1);
                	break;
                case 15: // After 5 launches of the app
                	checkSettings(R.string.alert_auto_not_enabled5);
                	break;
                case 20: // After 10 launches of the app
                	checkSettings(R.string.alert_auto_not_enabled10);
                	break;
            }
        }
    };
    
    /**
     * Reads the stored count, adds one, saves it and returns it: a missing key reads as 0, so the
     * first run returns 1, and a stored 4 becomes 5, which triggers a prompt.
     */
    private long getLaunchCount() {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	long launchCount = settings.getLong("launchCount", 0);
    	long newLaunchCount = launchCount + 1;
		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("launchCount", newLaunchCount);

		// Don't forget to commit your edits!!!
		editor.commit();
		return newLaunchCount;
    }
    private void checkSettings(int messageID) {
    	boolean autoAlertEnabled = isAutoAlertEnabled();
    	boolean showAlert = false;
    	// The prompt appears only while auto alerts are off; otherwise the flow continues straight
    	// to the Dashboard.
    	if (!autoAlertEnabled) {
    		showAlert = true;
    	}
    	
    	if (showAlert == true) {
    		
    		///////////  Yes / No Enable Auto Alerts Dialog
    		final Message okay = Message.obtain();
            okay.setTarget(mHandler);
            okay.what = 1;
            
    		final Message cancel = Message.obtain();
            cancel.setTarget(mHandler);
            cancel.what = 0;
      
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		// Not cancelable, so Back cannot dismiss it without a choice, and one of the two
    		// messages is always sent.
    		builder.setMessage(messageID)
    		       .setTitle(R.string.alert_auto_not_enabled_title)
    		       .setIcon(0)
    		       .setCancelable(false)
    		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                okay.sendToTarget();
    		           }
    		       })
    		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                cancel.sendToTarget();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();
    		
    	}
    	else {
    		launchFirstActivity();
    	}
    }
    private boolean isAutoAlertEnabled() {
	    // Uses the default preferences file, not PREFS_NAME; a missing key counts as disabled.
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getBoolean("auto_alerts", false);
	}
	
	private void enableAutoAlert() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putBoolean("auto_alerts", true);
		settingsEditor.commit();
	}
	
    private void showEnabledAlert() {
 		/////////// Ok Dialog
		final Message cancel = Message.obtain();
        cancel.setTarget(mHandler);
        cancel.what = 0;
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Also not cancelable, so its OK button is the only way on, sending message 0.
		builder.setMessage(R.string.alert_auto_alert_enabled)
		       .setTitle(R.string.alert_auto_alert_enabled_title)
		       .setIcon(0)
		       .setCancelable(false)
		       .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           		cancel.sendToTarget();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
    }
	
    private void launchFirstActivity() {
    	// Finishing first keeps the splash out of the back stack, so Back from the Dashboard does
    	// not return here.
    	finish();
    	
        Intent i = new Intent();
        i.setClass(getApplicationContext(), Dashboard.class);
        startActivity(i);
        
    }

}
