/*
 * Builds a screen of contact and link rows, each added as a footer view to a list whose adapter
 * has no cursor and so no rows of its own. Each row carries its action data in text views: email
 * rows hold an address, subject and body, and web rows hold an address and a failover address. A
 * click reads all of these back from the tapped row. It then picks an action based on which fields
 * are non-empty: compose an email, open EmbeddedWebView, or share the friend message.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.calmemex.utilities.BRUtilities;
import com.calmemex.utilities.Launchalot;

public class Links extends Activity 
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.links);

    	ListView lv = (ListView) findViewById(R.id.linkList);
    	
    	// Footers are added before setAdapter, which older platform versions require. Passing true
    	// makes each footer selectable so the item click listener receives it.
    	lv.addFooterView( getEmailListItem(getText(R.string.link_contact_name).toString(), getText(R.string.link_contact_email).toString(), getText(R.string.link_contact_subject).toString(), getText(R.string.link_contact_text).toString()), null, true );
    	lv.addFooterView( getWebListItem(getText(R.string.link_support_name).toString(), getText(R.string.link_support_address).toString(), getText(R.string.link_support_failover).toString()), null, true );
    	
    	int linkFriendTextResourceId;
    	// The friend message text differs when BRUtilities.isAmazonMode returns true.
    	if (BRUtilities.isAmazonMode(this))
    		linkFriendTextResourceId = R.string.link_friend_text_amazon;
    	else
    		linkFriendTextResourceId = R.string.link_friend_text;    	
    	// The empty address keeps this row out of the email branch of the click handler, so its
    	// subject decides what happens.
    	lv.addFooterView( getEmailListItem(getText(R.string.link_friend_name).toString(), "", getText(R.string.link_friend_subject).toString(), getText(linkFriendTextResourceId).toString()), null, true );
    	lv.addFooterView( getWebListItem(getText(R.string.link_calmemex_name).toString(), getText(R.string.link_calmemex_address).toString(), getText(R.string.link_calmemex_failover).toString()), null, true );

    	// With a null cursor the adapter reports no rows, and it exists only so the footers are
    	// shown.
    	lv.setAdapter( 
    			new SimpleCursorAdapter( 
    					this, 
    					R.layout.link_item, 
    					null, 
    					new String[] {}, 
    					new int[] {} ));
    	
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
                {
                	// The fields are read from the tapped view because each footer stores its own
                	// action data in its text views.
                	TextView nameView = (TextView) view.findViewById(R.id.link_name);
                	String name = nameView.getText().toString();
                	TextView emailView = (TextView) view.findViewById(R.id.link_email);
                	String address = emailView.getText().toString();
                	TextView subjectView = (TextView) view.findViewById(R.id.link_email_subject);
                	String subject = subjectView.getText().toString();
                	TextView contentView = (TextView) view.findViewById(R.id.link_email_content);
                	String content = contentView.getText().toString();   
                	TextView webView = (TextView) view.findViewById(R.id.link_web_address);
                	String webAddress = webView.getText().toString();                	
                	TextView failoverView = (TextView) view.findViewById(R.id.link_web_failover);
                	String failOver = failoverView.getText().toString(); 
                                    		
            		// Order matters: an address wins over a web address, which wins over a
            		// subject. A row with none of them does nothing.
            		if (address.length() > 0)
            			emailLink(address, subject, content);
            		else if (webAddress.length() > 0)
            			openWebLink(name, webAddress, failOver);
            		else if (subject.length() > 0)
            		{
                    	// In that mode the friend message goes to the email composer with no
                    	// recipient. Otherwise it goes to Launchalot for sharing.
                    	if (BRUtilities.isAmazonMode(Links.this))
                    		emailLink(null, subject, content);
                    	else
                    		shareLink(subject, content);
            		}
            		
                }
         });	
    }
    

	protected void emailLink(String address, String subject, String content) 
	{
		Intent i = new Intent(Intent.ACTION_SEND); 
		i.setType("vnd.android.cursor.dir/email_v2"); 
		// A null address leaves out EXTRA_EMAIL, so the composer opens with no recipient filled
		// in.
		if (address != null)
			i.putExtra(Intent.EXTRA_EMAIL, new String[] {address}); 
		i.putExtra(Intent.EXTRA_SUBJECT, subject); 
		i.putExtra(Intent.EXTRA_TEXT, content); 
		startActivity(i); 
	}	
	
	protected void shareLink(String subject, String content) 
	{
		Intent i = new Intent(Intent.ACTION_SEND); 
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject); 
		i.putExtra(Intent.EXTRA_TEXT, content); 
		
		// These extras carry the link, blurb and picture text from string resources, alongside the
		// subject and body.
		i.putExtra("com.bottlerocket.intent.extra.FBlink", getText(R.string.link_friend_fb_link));
		i.putExtra("com.bottlerocket.intent.extra.FBblurb", getText(R.string.link_friend_fb_text));
		i.putExtra("com.bottlerocket.intent.extra.FBpic", getText(R.string.fb_brand_img_url));
		
		// The explicit class sends the intent straight to Launchalot rather than through a system
		// chooser.
		i.setClass(this, Launchalot.class);
		
		startActivity(i);
	}
	
	protected void openWebLink(String name, String webAddress, String failoverAddress)
	{
        Intent i = new Intent();
        i.setClass( getApplicationContext(), EmbeddedWebView.class );
        // When isNetworkAvailable returns false, the failover address is loaded instead.
        if (BRUtilities.isNetworkAvailable(this))
        	i.putExtra("url", webAddress);
        else
        	i.putExtra("url", failoverAddress);
        i.putExtra("screen_title", name);
        startActivity(i); 
	}
	
    private View getEmailListItem(String name, String emailAddress, String emailSubject, String emailContent) 
    {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated with no parent because the view becomes a list footer. Only the name and email
    	// fields are set here.
    	View v = inflater.inflate(R.layout.link_item, null); 
    	TextView nameView = (TextView) v.findViewById(R.id.link_name);
    	nameView.setText(name);
    	TextView emailView = (TextView) v.findViewById(R.id.link_email);
    	emailView.setText(emailAddress);
    	TextView subjectView = (TextView) v.findViewById(R.id.link_email_subject);
    	subjectView.setText(emailSubject);
    	TextView contentView = (TextView) v.findViewById(R.id.link_email_content);
    	contentView.setText(emailContent);
    	
    	return v;
    }
    
    private View getWebListItem(String name, String webAddress, String failoverAddress) 
    {    	
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Same row layout as the email rows, but only the name and the two web fields are set.
    	View v = inflater.inflate(R.layout.link_item, null); 
    	TextView nameView = (TextView) v.findViewById(R.id.link_name);
    	nameView.setText(name);
    	TextView webView = (TextView) v.findViewById(R.id.link_web_address);
    	webView.setText(webAddress);
    	TextView failoverView = (TextView) v.findViewById(R.id.link_web_failover);
    	failoverView.setText(failoverAddress);    	
    	
    	return v;
    }
    
    
}
