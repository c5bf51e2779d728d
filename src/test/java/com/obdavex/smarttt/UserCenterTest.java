package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user centre's rows, the version check [1242/1243] and the update download. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
	/**
	 * Each call saves the account again and builds a new activity, so every screen opens as for a
	 * logged-in user.
	 */
	private ActivityUserCenter open() {
		TestSupport.saveAccount("13800000001", "secret1", "7");
		return Robolectric.buildActivity(ActivityUserCenter.class).setup().get();
	}

	/**
	 * getNextStartedActivity() takes the intent off the queue, so successive calls see only their
	 * own click; it is null when nothing was started.
	 */
	private String clickOpens(ActivityUserCenter center, int row) {
		center.findViewById(row).performClick();
		return shadowOf(center).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void rowsOpenTheirScreensAndTheShop() {
		ActivityUserCenter center = open();
		assertEquals(ActivitySettings.class.getName(), clickOpens(center, R.id.setting_layout));
		assertEquals(ActivityFeedback.class.getName(), clickOpens(center, R.id.feedback_layout));
		assertEquals(ActivityAbout.class.getName(), clickOpens(center, R.id.about_us_layout));
		assertEquals(ActivityHelp.class.getName(), clickOpens(center, R.id.help_layout));

		// With no activity able to handle the web link, nothing is started and the no-browser
		// toast is shown instead.
		center.findViewById(R.id.device_shop_layout).performClick();
		assertNull(shadowOf(center).getNextStartedActivity());
		assertEquals(center.getString(R.string.error_browser_not_found), ShadowToast.getTextOfLatestToast());

		// Registering an activity whose filter takes VIEW on https makes the shop link resolvable,
		// so the second click starts a VIEW intent.
		ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(center.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(center.getPackageManager()).addIntentFilterForActivity(browser, web);
		center.findViewById(R.id.device_shop_layout).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(center).getNextStartedActivity().getAction());
	}

	@Test
	public void versionNotNewerSaysSo() throws Exception {
		Backend backend = TestSupport.backend();
		ActivityUserCenter center = open();
		center.findViewById(R.id.update_layout).performClick();
		// The check replies on another thread, so the test waits for the toast; when the backend's
		// version is not newer, no service is started.
		TestSupport.await(() -> center.getString(R.string.no_new_version).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(center).getNextStartedService());

		// parts compare as numbers: 1.10 is above 1.9
		shadowOf(center.getPackageManager()).getInternalMutablePackageInfo(center.getPackageName()).versionName = "1.10";
		backend.version = "1.9";
		// Cleared so the next await cannot be satisfied by the first check's toast.
		ShadowToast.reset();
		// Part by part, 1 = 1 and then 10 > 9, so the app's 1.10 is above the backend's 1.9; a
		// plain string comparison would rank "1.9" higher and offer an update.
		ActivityUserCenter newer = open();
		newer.findViewById(R.id.update_layout).performClick();
		TestSupport.await(() -> center.getString(R.string.no_new_version).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(newer).getNextStartedService());
	}

	/** Clicks the version row with a newer version on the stand-in, runs the service it starts and accepts its offer. */
	private DownloadVersion accept(Backend backend, String storage) throws Exception {
		// Drops dialogs from earlier calls, so the title check below waits for this service's own
		// dialog.
		ShadowAlertDialog.reset();
		backend.version = "1.1";
		// The message joins its points with a full-width semicolon; the dialog must show each
		// point on its own line after the 改进 heading, as checked below.
		backend.message = "更快；更稳";
		ActivityUserCenter center = open();
		center.findViewById(R.id.update_layout).performClick();
		// The service starts only once the backend's reply reaches the main thread; peek leaves
		// the intent queued for the next line to take.
		TestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadVersion.class.getName(), service.getComponent().getClassName());

		// Set before the service runs: MEDIA_MOUNTED lets it download, while the failure test
		// passes MEDIA_UNMOUNTED so that it stops instead.
		ShadowEnvironment.setExternalStorageState(storage);
		// Robolectric does not run started services by itself, so the service is built with the
		// started intent and given one start command.
		DownloadVersion version = Robolectric.buildService(DownloadVersion.class, service).create().startCommand(0, 1).get();
		String title = center.getString(R.string.download_dialog_title);
		TestSupport.await(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("改进：\n更快\n更稳"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return version;
	}

	/** Downloads the offered APK; the download manager ends it with the status, the APK signed as given. */
	private void download(Signature signature, int status) throws Exception {
		Backend backend = TestSupport.backend();
		DownloadVersion version = accept(backend, Environment.MEDIA_MOUNTED);

		DownloadManager manager = (DownloadManager) version.getSystemService(Context.DOWNLOAD_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(version);
		// The service stores the download manager's id under ktDownloadId; that id finds the
		// single queued request, which must point at the backend's download URL.
		TestSupport.await(() -> prefs.contains("ktDownloadId"));
		assertEquals(1, shadowOf(manager).getRequestCount());
		long id = prefs.getLong("ktDownloadId", -1);
		DownloadManager.Request request = shadowOf(manager).getRequest(id);
		assertEquals(backend.download, shadowOf(request).getUri().toString());

		// The download manager finishes: an APK of this package, signed as given, lies in Download.
		File apk = new File(Environment.getExternalStorageDirectory() + "/Download/Smarttt.apk");
		apk.getParentFile().mkdirs();
		new FileOutputStream(apk).close();
		PackageManager pm = version.getPackageManager();
		// The installed app is given signature 0a0b0c and the archive gets the caller's signature,
		// so whether they match decides between installing and deleting.
		shadowOf(pm).getInternalMutablePackageInfo(version.getPackageName()).signatures =
				new Signature[] {new Signature("0a0b0c")};
		PackageInfo archive = new PackageInfo();
		archive.packageName = version.getPackageName();
		archive.signatures = new Signature[] {signature};
		shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
		// The request's status and a completion broadcast that carries the same id trigger the
		// service's handling, and the await then waits for the service to stop itself.
		shadowOf(request).setStatus(status);
		version.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		TestSupport.await(() -> shadowOf(version).isStoppedBySelf());
	}

	@Test
	public void newerVersionDownloadsAndInstallsAnApkSignedLikeTheApp() throws Exception {
		// Same signature as the installed app, so the APK is opened with a package-archive VIEW
		// intent on the downloaded file.
		download(new Signature("0a0b0c"), DownloadManager.STATUS_SUCCESSFUL);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/Download/Smarttt.apk"));
	}

	@Test
	public void foreignApkIsDeletedNotInstalled() throws Exception {
		// Signature 0d0e0f differs from the app's 0a0b0c, so no installer starts and the file is
		// removed.
		download(new Signature("0d0e0f"), DownloadManager.STATUS_SUCCESSFUL);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(new File(Environment.getExternalStorageDirectory() + "/Download/Smarttt.apk").exists());
	}

	@Test
	public void failedDownloadOrNoStorageEndsTheService() throws Exception {
		// STATUS_FAILED ends the service without starting an installer.
		download(new Signature("0a0b0c"), DownloadManager.STATUS_FAILED);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A second run against a freshly reset backend, this time with storage unmounted: the
		// accepted offer makes the service stop itself and show the error_browser_not_found toast.
		DownloadVersion version = accept(TestSupport.backend(), Environment.MEDIA_UNMOUNTED);
		TestSupport.await(() -> shadowOf(version).isStoppedBySelf());
		assertEquals(version.getString(R.string.error_browser_not_found), ShadowToast.getTextOfLatestToast());
	}
}
