/*
 * Shows a popup whose message and button labels come from intent extras, and publishes the choice
 * through the static result field that callers poll. For the "files" action, the first button
 * opens the all-files-access settings page and waits for access. The wait ends with 1 once access
 * is granted, noticed either by a half-second poll on the main looper or in onResume. done is the
 * single exit: it stops the poll, stores the value and finishes. onDestroy turns a still-open
 * result into 0.
 */
package com.raltetra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * Shared in-game panel popup. Callers open this as an Activity, then poll result while the
 * user decides what to do. The files panel also handles the Android 11+ "All files access"
 * permission request.
 */
public class PanelActivity extends Activity {
	public static volatile int result = -1; // -1 still open; 0 button 2 or dismissed; 1 button 1.

	private final Handler handler = new Handler(Looper.getMainLooper());
	private TextView text;
	private Button first;
	private boolean waitingForAccess;

	static boolean hasAccess() {
		// The permission only exists from API 30, so older devices count as having access, and the
		// short-circuit keeps isExternalStorageManager from being called there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
	}

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			// A poll still queued after done has reset the flag does nothing.
			if (!waitingForAccess)
				return;
			if (hasAccess())
				done(1);
			else
				handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setTitle("Futurama");
		Intent i = getIntent();
		String action = i.getStringExtra("action");
		String two = i.getStringExtra("button2");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(48, 40, 48, 40);

		text = new TextView(this);
		text.setText(i.getStringExtra("text"));
		text.setTextSize(20f);
		root.addView(text);

		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.END);
		row.setPadding(0, 32, 0, 0);

		first = new Button(this);
		first.setText(i.getStringExtra("button1"));
		first.setOnClickListener(v -> {
			if (!"files".equals(action)) {
				done(1); // outside the files panel, button 1 always answers 1
				return;
			}
			// A second press, now labelled "Continue", answers with the current access state, so
			// the caller is never left waiting.
			if (waitingForAccess) {
				done(hasAccess() ? 1 : 0);
				return;
			}
			waitingForAccess = true;
			openAccessPage();
			text.setText("Turn on \"Allow access to manage all files\" for Futurama in the settings page, then come back here. "
					+ "The game continues by itself once access is on.");
			first.setText("Continue");
			// Starts a poll that reschedules itself every 500 ms until access appears or done
			// runs.
			handler.postDelayed(poll, 500);
		});
		row.addView(first);

		// Without a "button2" extra, the panel has only one button, and 0 comes only from
		// dismissal.
		if (two != null) {
			Button second = new Button(this);
			second.setText(two);
			second.setOnClickListener(v -> done(0));
			row.addView(second);
		}

		root.addView(row);
		setContentView(root);
	}

	private void openAccessPage() {
		try {
			// The app-specific page is tried first, then the general list; if neither can be
			// opened, the answer is 0.
			startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
					Uri.parse("package:" + getPackageName())));
		} catch (Exception unused) {
			try {
				startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
			} catch (Exception gaveUp) {
				done(0);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back from that Settings page? Fire the moment we are in again.
		if (waitingForAccess && hasAccess()) {
			done(1);
		}
	}

	private void done(int value) {
		waitingForAccess = false;
		handler.removeCallbacks(poll);
		result = value;
		finish();
	}

	@Override
	protected void onDestroy() {
		// Back presses or system teardown skip done, so the poll is removed here as well.
		handler.removeCallbacks(poll);
		if (result == -1)
			result = 0; // closing without a choice counts as the second button
		super.onDestroy();
	}
}
