/*
 * Robolectric tests for making a playlist row the device's ringtone, notification or alarm sound
 * through its long-press menu. Each result is checked against the saved media row, the
 * RingtoneManager default and the local broadcasts the app sends. launch starts the track server
 * and the screen, lays the screen out so rows exist, grants storage and records the suffix of
 * every RINGTONE_SET or ERROR broadcast in results. Each helper drives one user or system step and
 * then calls host.run, so queued work ends before the next assertion. Tests chain these helpers to
 * walk the write-settings and storage permission flows.
 */
package com.zalvador.newsongs;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Ends with a dot, so ACTION + "ERROR" is the full action, and cutting ACTION.length()
	 * characters from a received action leaves just "ERROR" or "RINGTONE_SET".
	 */
	private static final String ACTION = "com.zalvador.newsongs.SetRingtoneService.";
	private static final String ASSETS = "src/main/assets/audio/";
	private static final int[] TYPES = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
	/**
	 * Indexed by the RingtoneManager type constants (ringtone 1, notification 2, alarm 4), so
	 * slots 0 and 3 are unused; e.g. KINDS[TYPE_ALARM] gives the column is_alarm and the folder
	 * "Alarms/".
	 */
	private static final String[] KINDS = {"", "Ringtone", "Notification", "", "Alarm"};
	/**
	 * Broadcast suffixes in arrival order; tests compare the whole list, so an extra or missing
	 * broadcast fails them.
	 */
	private final List<String> results = new ArrayList<>();
	private Host host;
	private ContentResolver resolver;
	private Audio547323 screen;

	@Before
	public void launch() throws Exception {
		Host.serveTracks();
		host = new Host();
		resolver = host.app.getContentResolver();
		screen = host.launch().get();
		// Layout gives the RecyclerView its child views, which pick reads by index.
		Host.layout(screen);
		// Storage is granted by default; tests that need the request flow deny it again.
		shadowOf(host.app).grantPermissions(STORAGE);
		final IntentFilter filter = new IntentFilter(ACTION + "RINGTONE_SET");
		filter.addAction(ACTION + "ERROR");
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				results.add(intent.getAction().substring(ACTION.length()));
			}
		}, filter);
	}

	/** Long-presses the row and picks the group's entry; false when there is none. */
	private boolean pick(final int track, final int group) {
		// The menu is filled by the row view's own context-menu creation, so only entries the app
		// offers for that row appear; track is a child index, so it counts from the first row
		// shown.
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(track).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Groups 1, 2 and 3 set the ringtone, notification and alarm sound, as the tests below
			// show.
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				// Lets the save and the setting work finish before the caller asserts.
				host.run();
				return true;
			}
		}
		return false;
	}

	private Uri sound(final int type) {
		// Null while no default of that type has been set, which assertNothingSet relies on.
		return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
	}

	/** The default sound of the type: a copy of the source. */
	private void assertSound(final int type, final String title, final String source) throws Exception {
		// The default's URI must point at a media row whose title matches, whose is_ flag is 1
		// only for this type and whose relative_path is the type's folder; e.g. TYPE_NOTIFICATION
		// (2) needs is_notification 1, is_ringtone and is_alarm 0, and "Notifications/".
		try (Cursor row = resolver.query(sound(type), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(title, row.getString(row.getColumnIndexOrThrow("title")));
			for (final int kind : TYPES) {
				assertEquals(kind == type, row.getInt(row.getColumnIndexOrThrow("is_" + KINDS[kind].toLowerCase())) == 1);
			}
			assertEquals(KINDS[type] + "s/", row.getString(row.getColumnIndexOrThrow("relative_path")));
		}
		// The saved file must be a byte-for-byte copy of source, whether it came from the app's
		// assets or from the track server's folder.
		try (InputStream in = resolver.openInputStream(sound(type))) {
			assertArrayEquals(Files.readAllBytes(Paths.get(source)), in.readAllBytes());
		}
	}

	private int soundCount() {
		// Counts every audio row, so a second save of the same sound that added a row instead of
		// replacing one would show as 2.
		try (Cursor rows = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return rows.getCount();
		}
	}

	private void assertNothingSet() {
		for (final int type : TYPES) {
			assertNull(sound(type));
		}
		// Nothing set means no default of any type and no audio row written.
		assertEquals(0, soundCount());
	}

	private void writeSettings(final boolean allowed) {
		// Sets this app's WRITE_SETTINGS app op; MODE_ERRORED stands for the user not having
		// allowed it.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void answer(final int message, final boolean ok) {
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The latest dialog must show the expected message before a button is chosen, so answering
		// the wrong dialog fails.
		assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
		dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run();
	}

	private void returnFromSettings() {
		// The app must have opened the system's write-settings screen for its own package with
		// request code 50.
		final IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals("package:com.zalvador.newsongs", settings.intent.getDataString());
		assertEquals(50, settings.requestCode);
		// The screen comes back with RESULT_CANCELED, so the app can learn the outcome only by
		// checking the permission again: if it was granted before this call the sound is set,
		// otherwise it is not.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		host.run();
	}

	/** Answers the storage permission request as the system does. */
	private void grant(final int code, final boolean granted) {
		final PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// The request must ask for storage alone, with the code passed in; that code equals the
		// menu group of the pick, e.g. pick(0, 3) for an alarm is answered by grant(3, ...).
		assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
		assertEquals(code, request.requestCode);
		// Routes the names and results extras through the result path a permission request uses,
		// so the app's permission callback receives them.
		shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
				new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
								new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
		host.run();
	}

	@Test
	public void assetAndRemoteTracksBecomeTheDefaultSounds() throws Exception {
		assertTrue(pick(0, 1));
		assertTrue(pick(2, 2));
		assertTrue(pick(1, 3));
		assertSound(TYPE_RINGTONE, "First Light", ASSETS + "first_light.wav");
		assertSound(TYPE_NOTIFICATION, "Evening Walk", "stubs/server/files/evening_walk.wav");
		assertSound(TYPE_ALARM, "Quiet Hour", ASSETS + "quiet_hour.wav");
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
	}

	@Test
	public void withoutWriteSettingsTheSettingsScreenIsAskedFor() throws Exception {
		writeSettings(false);
		assertTrue(pick(0, 2));
		answer(R.string.write_settings_permission_request, true);
		assertNothingSet();
		writeSettings(true);
		returnFromSettings();
		assertSound(TYPE_NOTIFICATION, "First Light", ASSETS + "first_light.wav");
		writeSettings(false);
		assertTrue(pick(1, 3));
		answer(R.string.write_settings_permission_request, true);
		returnFromSettings();
		assertNull(sound(TYPE_ALARM));
	}

	@Test
	public void withoutStorageThePermissionIsAskedFor() throws Exception {
		shadowOf(host.app).denyPermissions(STORAGE);
		assertTrue(pick(2, 1));
		grant(1, true);
		assertSound(TYPE_RINGTONE, "Evening Walk", "stubs/server/files/evening_walk.wav");
		assertTrue(pick(0, 3));
		grant(3, false);
		assertNull(sound(TYPE_ALARM));
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		final PermissionsRequest earlier = shadowOf(screen).getLastRequestedPermission();
		assertTrue(pick(1, 2));
		assertEquals(earlier, shadowOf(screen).getLastRequestedPermission());
		answer(R.string.file_save_permission_request, true);
		grant(2, true);
		assertSound(TYPE_NOTIFICATION, "Quiet Hour", ASSETS + "quiet_hour.wav");
	}

	@Test
	public void refusalsShowTheirToasts() {
		assertTrue(pick(3, 2));
		assertEquals("A live stream cannot be set as notification sound", getTextOfLatestToast());
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(pick(0, 1));
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(1, 0, 0, "Ringtone"));
		host.run();
		assertEquals("This device has no phone to ring", getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(pick(0, 3));
		assertEquals("No external storage to save the alarm sound", getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void sourceThatCannotBeCopiedEndsInError() {
		// Points row 2 at a file the server does not have, so copying fails and the only broadcast
		// is ERROR.
		Audio547323_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "http://127.0.0.1:8765/files/gone.wav";
		assertTrue(pick(2, 3));
		assertEquals(List.of("ERROR"), results);
		assertNothingSet();
	}

	@Test
	public void settingAgainReplacesAndDeclinedDialogsSetNothing() {
		assertTrue(pick(0, 1));
		assertTrue(pick(0, 1));
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), results);
		assertEquals(1, soundCount());
		writeSettings(false);
		assertTrue(pick(1, 2));
		answer(R.string.write_settings_permission_request, false);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		writeSettings(true);
		shadowOf(host.app).denyPermissions(STORAGE);
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		assertTrue(pick(1, 3));
		answer(R.string.file_save_permission_request, false);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		assertEquals(1, soundCount());
	}
}
