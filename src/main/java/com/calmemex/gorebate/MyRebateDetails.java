/*
 * Shows one submitted rebate, whose _id arrives as the string extra "myrebate". One row is queried
 * from MyRebates and copied into text views. If no row matches, the views keep their layout
 * defaults.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.calmemex.provider.GoRebate.MyRebates;

public class MyRebateDetails extends Activity {

	private static final String[] PROJECTION = new String[] {
			"_id",
			"promo_name",
			"reward_descr",
			"subm_date",
			"valid",
			"invalid_reasons",
			"subm_status",
			"check_num",
			"check_amt",
			"check_date_issued",
			"tracking_number"
			};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myrebate_details);

		String myRebateId = getIntent().getStringExtra("myrebate");

		Cursor c = managedQuery(MyRebates.CONTENT_URI, PROJECTION, "_id=?",
				new String[] { myRebateId }, null);

		if ((c != null) && c.moveToFirst()) {
			setText(R.id.rt_rebate_reward, c.getString(c.getColumnIndex("reward_descr")));
			setText(R.id.rt_promotion, c.getString(c.getColumnIndex("promo_name")));
			setText(R.id.rt_date_received, c.getString(c.getColumnIndex("subm_date")));
			// The match ignores case, so "true" or "True" shows valid; any other value, including
			// null, shows invalid.
			if ("TRUE".equalsIgnoreCase(c.getString(c.getColumnIndex("valid")))) {
				((TextView) findViewById(R.id.rt_valid)).setText(R.string.rt_valid);
			} else {
				((TextView) findViewById(R.id.rt_valid)).setText(R.string.rt_invalid);
			}
			setText(R.id.rt_invalid, c.getString(c.getColumnIndex("invalid_reasons")));
			setText(R.id.rt_status, c.getString(c.getColumnIndex("subm_status")));
			setText(R.id.rt_check_number, c.getString(c.getColumnIndex("check_num")));
			setText(R.id.rt_check_amt, c.getString(c.getColumnIndex("check_amt")));
			setText(R.id.rt_check_date, c.getString(c.getColumnIndex("check_date_issued")));
			setText(R.id.rt_tracking_number, c.getString(c.getColumnIndex("tracking_number")));
		}
	}

	private void setText(int viewId, String text) {
		((TextView) findViewById(viewId)).setText(text);
	}
}
