/*
 * Lets the user find rebate submissions either by first name, last name and zip or by tracking
 * number, fetches them as JSON from a REST endpoint on a background thread, and stores each one
 * through the MyRebates content provider. Each button handler shows a progress dialog and starts
 * an AsyncTask. The task's doInBackground calls JSONLoader and then UpdateMyRebates, and
 * onPostExecute dismisses the dialog, shows a toast on failure and finishes the activity.
 * mLoadingDialog is shared between the click handler that opens it and the task that closes it,
 * and the caller gets RESULT_OK only when UpdateMyRebates returned true.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calmemex.provider.GoRebate.MyRebates;

public class MyRebateLookup extends Activity {

	private ProgressDialog mLoadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myrebates_lookup);
		// The Enter key on the first-name field only echoes the typed text in a toast and does not
		// start a lookup; returning true consumes that key-down so the field does not act on it.
		final EditText edittext = (EditText)findViewById(R.id.input_name); 
		edittext.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // If the event is a key-down event on the "enter" button
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
		            (keyCode == KeyEvent.KEYCODE_ENTER)) {
		          // Perform action on key press
		          Toast.makeText(MyRebateLookup.this, edittext.getText(), Toast.LENGTH_SHORT).show();
		          return true;
		        }
		        // Other keys, and the Enter key-up, fall through to the field's default handling.
		        return false;
		    }
		});
	}

	public void lookup_onClick(View v) {
		EditText first_name = (EditText) findViewById(R.id.input_name);
		EditText last_name = (EditText) findViewById(R.id.input_name2);
		EditText zipcode = (EditText) findViewById(R.id.input_zip);

		mLoadingDialog = ProgressDialog.show(this, "", getText(R.string.rt_loading),
				false);

		// The trimmed values go in the order first name, last name, zip, because
		// LookupRebateByName reads params[0], [1] and [2] by position; empty fields are still
		// sent.
		new LookupRebateByName().execute(new String[] {
                first_name.getText().toString().trim(),
                last_name.getText().toString().trim(),
                zipcode.getText().toString().trim()
        });

	}

	public void lookup2_onClick(View v) {
		EditText tracking_number = (EditText) findViewById(R.id.input_trackingNumber);
		mLoadingDialog = ProgressDialog.show(this, "", getText(R.string.rt_loading),
				false);

		// The trimmed tracking number becomes params[0] of the task.
		new LookupRebateByTrackingNumber().execute(new String[] {
				tracking_number.getText().toString().trim()
		});
	}

	private void hideDialog() {
		// Checks for null and for a dialog already dismissed, so calling this when no lookup ran
		// does nothing.
		if ((mLoadingDialog != null) && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	private void showTrackingNumberNotFoundMessage() {
		Toast.makeText(this, R.string.rt_unable_to_find_rebate,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows the same string as the tracking-number failure, so the user sees one message for both
	 * kinds of lookup.
	 */
	private void showCustomerInformationNotFoundMessage() {
		Toast.makeText(this, R.string.rt_unable_to_find_rebate,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Expects a top-level "GetRebateSubmissionResponse" whose "status" equals exactly "OK"; any
	 * other status returns false without touching the provider. A JSONException from a missing
	 * required key is printed and the current ret is returned, so rows already written before the
	 * error stay written.
	 */
	private boolean UpdateMyRebates(JSONObject jsonObject) {
		JSONObject resp;

		boolean ret = false;

		try {
			resp = jsonObject.getJSONObject("GetRebateSubmissionResponse");

			ContentResolver cr = getContentResolver();
			if (resp.getString("status").compareTo("OK") == 0) {
				// success case
				JSONArray rebateSubmissions = resp
						.getJSONArray("rebateSubmission");

				// One ContentValues is reused for every submission and cleared before each, so
				// fields from the previous rebate do not carry over into the next.
				ContentValues values = new ContentValues();
				
				for (int i = 0; i < rebateSubmissions.length(); i++) {
					JSONObject curRebate = rebateSubmissions.optJSONObject(i);

					if (curRebate != null) {
						// optString gives "" for an absent key, so a submission without trackNum
						// is matched against rows whose tracking_number is empty.
						String trackingNumber = curRebate.optString("trackNum");
						String reasonsInvalid = "";
						String promotionName = curRebate.optString("promotionName");

						// Submissions with no promotion name are skipped entirely and do not count
						// toward a true result.
						if (!TextUtils.isEmpty(promotionName)) {
							values.clear();
							
							values.put("promo_name", promotionName);
							values.put("promo_code",
									curRebate.optString("promotionCode"));
							values.put("subm_date",
									curRebate.optString("submDate"));
							values.put("subm_status",
									curRebate.optString("submStatus"));
							values.put("subm_type",
									curRebate.optString("submType"));
							values.put("tracking_number",
									trackingNumber);
							values.put("valid",
									curRebate.optString("isValid"));

							JSONObject curSubInfo = curRebate
									.optJSONObject("demogInfo");
							// Without demogInfo the address columns are not put, so an update
							// leaves the row's existing address values unchanged.
							if (curSubInfo != null) {
								values.put("add1",
										curSubInfo.optString("address1"));
								values.put("add2",
										curSubInfo.optString("address2"));
								values.put("city",
										curSubInfo.optString("city"));
								values.put("state",
										curSubInfo.optString("state"));
								values.put("zip",
										curSubInfo.optString("zip"));
								values.put("country",
										curSubInfo.optString("country"));
								values.put("phone",
										curSubInfo.optString("phone"));
							}

							curSubInfo = curRebate.optJSONObject("rewardInfo");
							if (curSubInfo != null) {
								values.put("reward_descr",
										curSubInfo.optString("rewardDescription"));
								values.put("reward_type",
										curSubInfo.optString("typeId"));
								// check rebate
								values.put("check_num",
										curSubInfo.optString("checkNumber"));
								values.put("check_amt",
										curSubInfo.optString("checkAmount"));
								values.put("check_date_issued",
										curSubInfo.optString("checkIssueDate"));
								values.put("check_date_cleared",
										curSubInfo
												.optString("checkClearedDate"));
								values.put("check_date_returned",
										curSubInfo
												.optString("checkReturnedDate"));
								values.put("check_date_stopped",
										curSubInfo
												.optString("checkStoppedDate"));
							}

							JSONArray invalidReasons = curRebate
									.optJSONArray("invalidReasons");
							// Reason texts are joined with ", ", for example "A" and "B" give "A,
							// B"; entries that are not objects are skipped, and no reasons gives
							// "".
							if (invalidReasons != null) {
								for (int k = 0; k < invalidReasons.length(); k++) {
									curSubInfo = invalidReasons
											.optJSONObject(k);
									if (curSubInfo != null) {
										if (reasonsInvalid.length() == 0) {
											reasonsInvalid = curSubInfo
													.optString("invalidReasonText");
										} else {
											reasonsInvalid += ", "
													+ curSubInfo
															.optString("invalidReasonText");
										}
									}
								}
							}

							values.put("invalid_reasons",
									reasonsInvalid);

							// attempt to update
							int rebatesUpdated = cr.update(MyRebates.CONTENT_URI,
									values, "tracking_number=?",
									new String[] { trackingNumber });

							// update changes every row with this tracking number; only when none
							// matched is the submission inserted as a new row.
							if (rebatesUpdated == 0) {
								// didn't update - create
								cr.insert(MyRebates.CONTENT_URI, values);
							}
							
							// Success means at least one submission with a promotion name was
							// written; the update or insert result itself is not checked.
							ret = true;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Tracking-number lookup; the number is URL-encoded into the path.
	 */
	private class LookupRebateByTrackingNumber extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// calls the REST API
			String URL = "http://api.lookup.example/rebatelocator/rest/rebateSubmissions/trackNum="
					+ URLEncoder.encode(params[0]);
			boolean ret = false;

			try {
				JSONObject loadedData = JSONLoader.getJSONObject(URL);

				// A null response or an HttpException leaves ret false, which onPostExecute turns
				// into the not-found toast.
				if (loadedData != null) {
					ret = UpdateMyRebates(loadedData);
					if (ret) {
						// The result is recorded here on the worker thread and delivered to the
						// caller when finish runs in onPostExecute.
						setResult(RESULT_OK);
					}
				}
			} catch (HttpException e) {
				ret = false;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Runs on the UI thread after doInBackground, so dismissing the dialog and showing a
			// toast are done here.
			hideDialog();
			if (result == false) {
				showTrackingNumberNotFoundMessage();
			}

			// The activity closes after every lookup, successful or not, returning the user to the
			// caller.
			finish();
		}

	}

	/**
	 * Name lookup; each of the three fields is URL-encoded and the query asks for at most two
	 * results with limit=2.
	 */
	private class LookupRebateByName extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {

			// calls the REST API
			String URL = "http://api.lookup.example/rebatelocator/rest/rebateSubmissions/firstName="
					+ URLEncoder.encode(params[0])
					+ "&lastName="
					+ URLEncoder.encode(params[1])
					+ "&zip="
					+ URLEncoder.encode(params[2])
					+ "&limit=2";
			boolean ret = false;

			try {
				JSONObject loadedData = JSONLoader.getJSONObject(URL);

				if (loadedData != null) {
					ret = UpdateMyRebates(loadedData);
					if (ret) {
						setResult(RESULT_OK);
					}
				}
			} catch (HttpException e) {
				ret = false;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			hideDialog();
			if (result == false) {
				showCustomerInformationNotFoundMessage();
			}

			// As with the tracking-number task, the activity finishes whether or not anything was
			// stored.
			finish();
		}

	}
}
