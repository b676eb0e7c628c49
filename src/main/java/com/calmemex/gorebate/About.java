/*
 * Shows the about screen: it inflates the about layout, then fills the version text view with a
 * version label, the installed package's version name read from the package manager, and a
 * revision string on the next line, set in a named typeface.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

public class About extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind to our new view
        setContentView(R.layout.about);
        
        TextView version = (TextView) this.findViewById(R.id.tvVersion);
        
        Context currentContext = this.getApplicationContext();

        try {
            PackageInfo piCurrent = currentContext.getPackageManager().getPackageInfo(
                    currentContext.getPackageName(), PackageManager.GET_ACTIVITIES);

            // With versionName 2.1, for example, the text reads the version label, a space, 2.1, a
            // line break, then the revision string.
            version.setText(getText(R.string.version) + " " + piCurrent.versionName + "\n" + getText(R.string.app_rev));
            
            // Typeface.create looks the family up by name and falls back to a default face when no
            // such family is installed.
            Typeface tf = Typeface.create("Helvetica Neue Med",Typeface.NORMAL); 
            version.setTypeface(tf); 
            
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the text view keeps what the layout gave it and the
            // error is only printed.
            e.printStackTrace();
            
        }


    }

}
