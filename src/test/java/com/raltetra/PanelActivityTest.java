/*
 * Robolectric tests that drive PanelActivity as a caller would. Each test builds a launch Intent
 * from key and value extras, finds the message and button row in the content view, clicks buttons,
 * and checks the static PanelActivity.result, where -1 means no answer yet. The all-files tests
 * first register fake settings activities. They then set the app-op through the AppOpsManager
 * shadow and advance the main looper so the panel's poll can see the grant. Every test starts from
 * the not-yet-granted mode that freshInstall sets.
 */
package com.raltetra;

import static android.app.AppOpsManager.*;
import static android.provider.Settings.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PanelActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<PanelActivity> panel;
	private ViewGroup row;
	private TextView text;

	@Before
	public void freshInstall() {
		ShadowEnvironment.addExternalDir("sd");
		access(MODE_DEFAULT); // the settings page is still off
	}

	// Starts the panel as a game does: an Intent naming the class, resolved through the manifest.
	private void open(String... extras) {
		Intent i = new Intent().setClassName("com.raltetra", "com.raltetra.PanelActivity");
		// Extras arrive as key, value pairs, so k steps by 2; an odd count would read past the
		// array end and throw.
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		// Fails the test early if the manifest does not declare the activity, since resolution
		// goes through the package manager.
		assertNotNull(app.getPackageManager().resolveActivity(i, 0));
		// result is static and outlives each launch, so it is reset here; otherwise a second open
		// in one test would see the first answer.
		PanelActivity.result = -1;
		panel = Robolectric.buildActivity(PanelActivity.class, i).setup();
		// Assumes one ViewGroup under android.R.id.content, holding the message first and the
		// button row second; a different layout breaks these casts.
		ViewGroup root = (ViewGroup) ((ViewGroup) panel.get().findViewById(android.R.id.content)).getChildAt(0);
		text = (TextView) root.getChildAt(0);
		row = (ViewGroup) root.getChildAt(1);
	}

	// Sets the all-files-access mode as the settings page does.
	private void access(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class))
				.setMode(OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, "com.raltetra", mode);
	}

	// Opens the files panel on a device with the given settings pages, and presses its button once.
	private void askFiles(String... pages) {
		// With activity checking on, starting an Intent that no registered activity resolves
		// throws, so pages decides which settings screens this device has.
		shadowOf(app).checkActivities(true);
		for (String page : pages) {
			ComponentName settings = new ComponentName("com.android.settings", page);
			IntentFilter filter = new IntentFilter(page);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Only the per-app page gets a package data scheme, matching the package:com.raltetra
			// data that the test below expects the panel to send.
			if (page.equals(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION))
				filter.addDataScheme("package");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
		}
		open("text", "Allow?", "button1", "OK", "action", "files");
		row.getChildAt(0).performClick();
	}

	@Test
	public void questionAnswersOneOrZero() {
		open("text", "Quit?", "button1", "Yes", "button2", "No");
		assertEquals("com.raltetra", panel.get().getPackageName());
		assertEquals("Quit?", text.getText().toString());
		row.getChildAt(1).performClick();
		assertEquals(0, PanelActivity.result);
		assertTrue(panel.get().isFinishing());
		open("text", "Quit?", "button1", "Yes", "button2", "No");
		row.getChildAt(0).performClick();
		assertEquals(1, PanelActivity.result);
	}

	@Test
	public void noticeHasOneButton() {
		open("text", "Saved", "button1", "OK");
		assertEquals(1, row.getChildCount());
		row.getChildAt(0).performClick();
		assertEquals(1, PanelActivity.result);
	}

	@Test
	public void dismissalAnswersZeroAndStopsThePoll() {
		askFiles(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		// Destroying the panel counts as dismissal; granting access and running 2000 ms of looper
		// time afterwards must still leave 0, so no poll outlives the activity.
		panel.pause().stop().destroy();
		assertEquals(0, PanelActivity.result);
		access(MODE_ALLOWED);
		ShadowLooper.idleMainLooper(2000, MILLISECONDS);
		assertEquals(0, PanelActivity.result);
	}

	@Test
	public void filesOpensAppPageAndPollNoticesAccess() {
		askFiles(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		Intent page = shadowOf(panel.get()).getNextStartedActivity();
		assertEquals(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.getAction());
		assertEquals("package:com.raltetra", page.getDataString());
		assertTrue(text.getText().toString().startsWith("Turn on"));
		assertEquals("Continue", ((TextView) row.getChildAt(0)).getText().toString());
		// With access still off, 2000 ms of polling must give no answer; after the grant, 500 ms
		// is enough for the poll to answer 1.
		ShadowLooper.idleMainLooper(2000, MILLISECONDS);
		assertEquals(-1, PanelActivity.result);
		access(MODE_ALLOWED);
		ShadowLooper.idleMainLooper(500, MILLISECONDS);
		assertEquals(1, PanelActivity.result);
	}

	@Test
	public void filesFallsBackToListOrAnswersZero() {
		// With no settings page at all, the press answers 0 and finishes; with only the general
		// list page, that page opens and the answer stays pending.
		askFiles();
		assertEquals(0, PanelActivity.result);
		assertTrue(panel.get().isFinishing());
		askFiles(ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
		assertEquals(ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(panel.get()).getNextStartedActivity().getAction());
		assertEquals(-1, PanelActivity.result);
	}

	@Test
	public void resumeNoticesAccess() {
		askFiles(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		// Each pause and resume re-checks access, answering only once the mode is allowed.
		panel.pause().resume();
		assertEquals(-1, PanelActivity.result);
		access(MODE_ALLOWED);
		panel.pause().resume();
		assertEquals(1, PanelActivity.result);
	}

	@Test
	public void continueAnswersAccessState() {
		askFiles(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		// Pressing Continue answers the current access state: 0 while the mode is default, 1 once
		// allowed.
		row.getChildAt(0).performClick();
		assertEquals(0, PanelActivity.result);
		askFiles(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		access(MODE_ALLOWED);
		row.getChildAt(0).performClick();
		assertEquals(1, PanelActivity.result);
	}

	@Test
	public void accessFollowsGrantFromApi30() {
		assertFalse(PanelActivity.hasAccess());
		access(MODE_ALLOWED);
		assertTrue(PanelActivity.hasAccess());
		access(MODE_DEFAULT);
		// Robolectric can't fetch an SDK 29 runtime here, so the version is set as such a device reports it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
		assertTrue(PanelActivity.hasAccess());
	}
}
