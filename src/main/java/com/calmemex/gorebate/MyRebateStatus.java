/*
 * Lists stored rebate submissions from MyRebates ordered by submission date, showing reward
 * description and status in each row. On creation and whenever the lookup activity returns, it
 * walks the cursor and starts CalmemexAPIService once per row with that row's tracking number. The
 * options menu's add item opens MyRebateLookup for a result, the context menu's delete item
 * removes a row by _id, and tapping a row opens MyRebateDetails.
 */
package com.calmemex.gorebate;

import android.app.ListActivity;
import android.content.ContentResolver;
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

import com.calmemex.provider.GoRebate.MyRebates;
import com.calmemex.provider.CalmemexAPIService;

public class MyRebateStatus extends ListActivity {

	private Cursor mMyRebatesCursor;

	/**
	 * _id is needed by SimpleCursorAdapter for row ids, and tracking_number is read by the refresh
	 * loop.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id",
			"promo_name",
			"reward_descr",
			"promo_code",
			"check_amt",
			"valid",
			"reward_type",
			"tracking_number", 
			"subm_status"
			};


	public static final int MENU_ITEM_REFRESH = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		intent.setData(MyRebates.CONTENT_URI);

		setContentView(R.layout.myrebate_list_view);
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		// Get a cursor with all available MyRebates
		mMyRebatesCursor = managedQuery(MyRebates.CONTENT_URI, PROJECTION, null,
				null, "subm_date ASC");
		startManagingCursor(mMyRebatesCursor);

		// A service request is started for every stored row each time the screen is created,
		// before the adapter is set.
		updateRebatesFromCalmemex(mMyRebatesCursor);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.myrebate_list_item, mMyRebatesCursor, new String[] {
						"reward_descr",
						"subm_status"}, new int[] { R.id.rebate_name,
						R.id.rebate_description });
		setListAdapter(adapter);

		// Add context menu for the list items
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// When clicked, go to the rebate details page
				Intent i = new Intent(MyRebateStatus.this,
						MyRebateDetails.class);
				// The row's _id is passed as a String extra, not a long.
				i.putExtra("myrebate", String.valueOf(id));
				startActivity(i);
			}
		});
		registerForContextMenu(lv);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add_menu, menu);
		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add:
			launchAddMyRebate();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Inflate the menu from XML.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.myrebate_list_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {

		case R.id.delete:
			// info.id is the _id of the long-pressed row, supplied by the cursor adapter.
			deleteMyRebate(info.id);
			return true;

		}

		return super.onContextItemSelected(item);
	}

	private void launchAddMyRebate() {
		Intent lookupIntent = new Intent();
		lookupIntent.setClass(getApplicationContext(),
				MyRebateLookup.class);
		// Request code 0 is not checked in onActivityResult, so any returning activity triggers
		// the refresh there.
		startActivityForResult(lookupIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mMyRebatesCursor == null) {
			mMyRebatesCursor = managedQuery(MyRebates.CONTENT_URI,
					PROJECTION,
					null, null, "subm_date ASC");
			startManagingCursor(mMyRebatesCursor);
		} else {
			// Requerying the existing managed cursor makes the adapter show rows the lookup
			// inserted.
			mMyRebatesCursor.requery();
		}

		if (resultCode == RESULT_OK) {
			Toast.makeText(this, R.string.rt_rebate_added, Toast.LENGTH_SHORT)
					.show();
		}

		// This runs for every return, including a cancelled or failed lookup, so all rows are
		// refreshed again.
		updateRebatesFromCalmemex(mMyRebatesCursor);
	}

	private void updateRebatesFromCalmemex(Cursor cursor) {
		if (cursor != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String trackingNumber = cursor
						.getString(cursor
								.getColumnIndex("tracking_number"));
				updateRebateFromCalmemex(trackingNumber);
				cursor.moveToNext();
			}
		}
	}

	private void updateRebateFromCalmemex(String trackingNumber) {

		// update tracking number
		Intent intent = new Intent(this, CalmemexAPIService.class);
		intent.putExtra("type", "my_rebate");
		intent.putExtra("trackingnumber", trackingNumber);
		startService(intent);
	}

	private void deleteMyRebate(long id) {
		ContentResolver cr = getContentResolver();
		// Removes the row whose _id equals the selected list id.
		cr.delete(MyRebates.CONTENT_URI, "_id=" + id, null);
	}
}
