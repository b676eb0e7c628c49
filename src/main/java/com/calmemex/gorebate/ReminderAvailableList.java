/*
 * Lists the user's favorited rebates, either those still running or those already ended, chosen by
 * the "expired" boolean extra; both tabs of ReminderTabs use this same screen. Tapping a row looks
 * the rebate up again by id and opens RebateDetails with that id as the "rebate" extra. The
 * context menu's delete action only clears the favorite flag, cancels the rebate's reminder alarm
 * through ReminderReceiver.setReminder and tells observers of the rebates URI to reload.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.calmemex.provider.GoRebate;

public class ReminderAvailableList extends ListActivity {
	public static final int MENU_ITEM_REFRESH = Menu.FIRST;

	/**
	 * Columns read for each row; the adapter binds only product_list to the row's product_name
	 * view.
	 */
	String[] PROJECTION = new String[] { "_id", "date_end", "date_start", "type", "logo_url", "name", "reward_name", "product_list", "details" };

	/**
	 * Taken from the "expired" extra in onCreate; false shows rebates whose end date has not
	 * passed yet.
	 */
	private boolean mExpiredMode = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);

		Intent intent = getIntent();
		// The click handler queries getIntent().getData(), so the rebates URI must be set here
		// before any tap.
		intent.setData(GoRebate.Rebates.CONTENT_URI);

		Bundle bundle = intent.getExtras();
		mExpiredMode = bundle.getBoolean("expired", false);

		// The current time is fixed into the selection once: with now at 1000 ms, available shows
		// date_end >= 1000 and expired shows date_end < 1000, so a rebate that ends while the
		// screen is open stays in its list until the activity is created again.
		String comparison = ">=";
		if (mExpiredMode)
			comparison = "<";

		setContentView(R.layout.reminder_available_list_view); // use the same
																// list for both
																// tab

		Cursor c = managedQuery(GoRebate.Rebates.CONTENT_URI, PROJECTION, "favorite=1 AND date_end" + comparison + System.currentTimeMillis(), null, "UPPER(name) ASC");

		startManagingCursor(c); // keeps the database requeried when the
								// orientation
								// is changed

		SimpleCursorAdapter adapter = new RebateCursorAdapter(this, R.layout.store_details_list_item, c, new String[] { "product_list" }, new int[] { R.id.product_name }, RebateCursorAdapter.SORT_PRODUCT);
		setListAdapter(adapter);

		ListView lv = getListView();
		lv.setBackgroundResource(R.color.backgroundColor);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {

				String[] PROJECTION = new String[] { "_id", "name" };
				Cursor c;	
				// The tapped row's id is the rebate's _id, so this selects at most one rebate.
				c = managedQuery(getIntent().getData(), PROJECTION, "_ID = " + String.valueOf(id), null, "UPPER(name) ASC");

				startManagingCursor(c);
				c.moveToFirst();

				// If the rebate no longer exists, the cursor is empty and nothing opens.
				if ( !c.isClosed() && !c.isBeforeFirst() && !c.isAfterLast() ) {

					String rebateID = c.getString(c.getColumnIndex("_id"));

					Intent rebateDetailIntent = new Intent();
					rebateDetailIntent.setClass(getApplicationContext(), RebateDetails.class);
					rebateDetailIntent.putExtra("rebate", rebateID);

					startActivity(rebateDetailIntent);
				}
				// the tap's lookup is done with
				stopManagingCursor(c);
				// Managing is stopped before closing so the activity will not try to requery a
				// closed cursor.
				c.close();
			}
		});

		// A long press opens the menu inflated in onCreateContextMenu.
		registerForContextMenu(lv);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.myrebate_list_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// info.id is the _id of the long-pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.delete:
			// The rebate row is not deleted; with favorite set to 0 it no longer matches either
			// list's favorite=1 selection.
			updateRebateFavorited(info.id, false);
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Sets favorite to 1 or 0 on the row whose _id matches; update returns the number of rows
	 * changed, and zero shows a short "Update failed" toast.
	 */
	private void updateRebateFavorited(long rebateID, boolean enabled) {
		int success = 0;
		ContentResolver cr = getContentResolver();
		ContentValues values = new ContentValues();
		if (enabled)
			values.put("favorite", Integer.valueOf(1));
		else
			values.put("favorite", Integer.valueOf(0));
		success = cr.update(GoRebate.Rebates.CONTENT_URI, values, GoRebate.Rebates._ID + "=" + rebateID, null);
		if (success == 0)
			Toast.makeText(ReminderAvailableList.this, "Update failed", Toast.LENGTH_SHORT).show();
		// With enabled false, setReminder takes its cancel branch, so the 0 end date is never
		// used.
		if (!enabled)
			ReminderReceiver.setReminder(this, rebateID, 0, false);

		// Runs even after a failed update, so observers of the rebates URI, such as a managed list
		// cursor, reload either way.
		cr.notifyChange(GoRebate.Rebates.CONTENT_URI, null);
	}
}
