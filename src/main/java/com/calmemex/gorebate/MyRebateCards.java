/*
 * Lists the stored rebate cards, lets the user look one up by tracking number, and deletes cards
 * from a long-press menu after confirmation. A lookup registers a one-shot observer on the MyCards
 * URI and then starts CalmemexAPIService. The first change notification on that URI queries for
 * the number and shows a toast if no row matches. mLookupObserver is shared by the lookup, the
 * observer itself and onDestroy.
 */
package com.calmemex.gorebate;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.calmemex.provider.GoRebate.MyCards;
import com.calmemex.provider.CalmemexAPIService;

public class MyRebateCards extends ListActivity {

	private Cursor mMyCardsCursor;

	/**
	 * Holds at most one pending lookup at a time, and is null when none is waiting.
	 */
	private ContentObserver mLookupObserver;

	/**
	 * SimpleCursorAdapter needs the _id column even though it is never shown.
	 */
	private static final String[] PROJECTION = new String[] {
			"_id",
			"card_holder",
			"balance",
			"tracking_number"
			};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mycards_list_view);

		// Get a cursor with all stored cards
		mMyCardsCursor = managedQuery(MyCards.CONTENT_URI, PROJECTION, null,
				null, "date_create ASC");

		// Columns and view ids pair by position, so card_holder fills rebate_name and balance
		// fills rebate_description.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.mycards_list_item, mMyCardsCursor, new String[] {
						"card_holder",
						"balance",
						"tracking_number" }, new int[] { R.id.rebate_name,
						R.id.rebate_description, R.id.rt_tracking_number });
		setListAdapter(adapter);

		registerForContextMenu(getListView());
	}

	public void lookup2_onClick(View v) {
		EditText tracking_number = (EditText) findViewById(R.id.input_trackingNumber);
		// Input such as "  ab12 " becomes "ab12", and input of only spaces ends up empty.
		final String trackingNumber = tracking_number.getText().toString().trim();
		if (trackingNumber.length() == 0)
			return;	// the service looks up no empty number

		// the service notifies MyCards when its lookup is done; then see if the card came
		if (mLookupObserver != null) {
			// Dropping the earlier observer means that only the latest lookup can report a result.
			getContentResolver().unregisterContentObserver(mLookupObserver);
		}
		// A Handler made with no arguments uses the calling thread's looper, so onChange runs on
		// that thread, where the Toast can be shown.
		mLookupObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// Any change to MyCards ends the wait, even a change that does not come from this
				// lookup.
				getContentResolver().unregisterContentObserver(this);
				mLookupObserver = null;

				// With NOCASE, a search for "ab12" matches a stored "AB12".
				Cursor c = getContentResolver().query(MyCards.CONTENT_URI,
						PROJECTION, "tracking_number=? COLLATE NOCASE",
						new String[] { trackingNumber }, null);
				if ((c == null) || (c.getCount() == 0)) {
					Toast.makeText(MyRebateCards.this,
							R.string.rt_unable_to_find_card, Toast.LENGTH_LONG)
							.show();
				}
				if (c != null) {
					c.close();
				}
			}
		};
		// The observer is registered before startService, so a quick notification from the service
		// cannot be missed. Passing false means only notifications on exactly this URI count.
		getContentResolver().registerContentObserver(MyCards.CONTENT_URI,
				false, mLookupObserver);

		Intent intent = new Intent(this, CalmemexAPIService.class);
		intent.putExtra("type", "my_card");
		intent.putExtra("trackingnumber", trackingNumber);
		startService(intent);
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
			// info.id is the row id of the pressed item, which the adapter takes from _id.
			confirmDeleteMyCard(info.id);
			return true;

		}

		return super.onContextItemSelected(item);
	}

	private void confirmDeleteMyCard(final long id) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.alert_delete_card)
				.setPositiveButton(R.string.rt_remove,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteMyCard(id);
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void deleteMyCard(long id) {
		ContentResolver cr = getContentResolver();
		// The id is bound as a selection argument, so only that one row is removed.
		cr.delete(MyCards.CONTENT_URI, "_id=?", new String[] { String.valueOf(id) });
	}

	@Override
	protected void onDestroy() {
		// A lookup still waiting here would otherwise stay registered after the activity is gone.
		if (mLookupObserver != null) {
			getContentResolver().unregisterContentObserver(mLookupObserver);
		}
		super.onDestroy();
	}
}
