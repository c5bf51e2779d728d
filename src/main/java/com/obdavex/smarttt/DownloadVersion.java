/*
 * Downloads and installs an app update offered by DownloadDevService. onHandleIntent stores the
 * url, message and version extras, posts startDownloadWhat to a DownloadHandler, then polls every
 * second while running is true. When needDownload becomes true it calls waitForDownload, which
 * registers a DownloadCompleteReceiver, enqueues the file with DownloadManager and polls until
 * downloading turns false. checkDownloadStatus finds the download by the id saved in the default
 * preferences, installs the APK on success, and clears both flags on success or failure, which
 * ends both loops.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

public class DownloadVersion extends IntentService {
	private final String logTag = "smarttt.DownloadVersion";
	private final String downloadDirName = "Download";
	/**
	 * Names the preference that holds the current DownloadManager id. startDownload writes it, and
	 * checkDownloadStatus and the next startDownload read or remove it.
	 */
	private final String downloadIdKey = "ktDownloadId";
	static final int startDownloadWhat = 1060;
	static final int startDownloadWhatDone = 1061;
	
	private String downloadUrl;
	private String updateMessage;
	private String newVersion;
	private DownloadManager downloadManager;
	/**
	 * running keeps onHandleIntent's loop alive and downloading keeps waitForDownload's loop
	 * alive. Both are volatile because other threads clear them while the worker thread polls.
	 */
	public volatile boolean running = false;
	private SharedPreferences prefs;
	/**
	 * onHandleIntent resets this before each request and again before each download, so one signal
	 * starts at most one waitForDownload.
	 */
	volatile boolean needDownload = false;
	public volatile boolean downloading = false;
	private BroadcastReceiver downloadReceiver = new DownloadCompleteReceiver(this);
	
	final void waitForDownload() {
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		downloading = true;
		startDownload(downloadUrl);
		// Blocks the worker thread until checkDownloadStatus or startDownload clears downloading;
		// the receiver is unregistered only after that.
		while (downloading) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		unregisterReceiver(downloadReceiver);
	}
	
	final void checkDownloadStatus() {
	    DownloadManager.Query query = new DownloadManager.Query();
	    // Filters on the id saved by startDownload; when no id is saved, the query uses 0.
	    query.setFilterById(prefs.getLong(downloadIdKey, 0));
	    Cursor cur = downloadManager.query(query);
	    if(cur.moveToFirst()) {
	        int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
	        int status = cur.getInt(columnIndex);
	        switch(status) {
	            // Paused and pending fall through into the running case, so all three log their
	            // own tag and then show the same downloading toast.
	            case DownloadManager.STATUS_PAUSED:
	            	Log.d(logTag, "STATUS_PAUSED");
	            case DownloadManager.STATUS_PENDING:
	            	Log.d(logTag, "STATUS_PENDING");
	            case DownloadManager.STATUS_RUNNING:
	            	Log.d(logTag, "STATUS_RUNNING");
	            	Toast.makeText(this, R.string.downloading_version, Toast.LENGTH_SHORT).show();
	                break;
	            case DownloadManager.STATUS_SUCCESSFUL:
	            	Log.d(logTag, "下载完成");
	            	// installApk runs before the flags are cleared, so the install screen is
	            	// launched while onHandleIntent is still looping.
	            	installApk();
	            	downloading = false;
	            	running = false;
	                break;
	            case DownloadManager.STATUS_FAILED:
	            	Log.d(logTag, "STATUS_FAILED");
	            	downloadManager.remove(prefs.getLong(downloadIdKey, 0));
	            	// clear() wipes every key in the default preferences, not just the download
	            	// id, and commit writes the change at once.
	            	prefs.edit().clear().commit();
	            	downloading = false;
	            	running = false;
	                break;
	        }
	    }
	    cur.close();
	}
	
	private void deleteOldApk() { 
		// Uses the same path that startDownload downloads to and installApk reads, so the new file
		// can take this name.
		String destPath = Environment.getExternalStorageDirectory() + "/" + downloadDirName + "/" + "Smarttt.apk";
		File apkFile = new File(destPath);
        if (apkFile.exists() && apkFile.isFile()){
        	apkFile.delete(); 
        }
		
	}
	
	final void showUpdateDialog() {
		// Builds the prompt from the new version, then splits updateMessage on the full-width
		// semicolon with one change per line. For example, "a；b" appends "\na\nb" after the
		// lead-in.
		String message = "检测到新版本(" + newVersion + ")是否立即下载？";
		if (updateMessage != null && updateMessage.length() > 0) {
			String[] msgs = updateMessage.split("；");
			message += "新版本有以下改进：";
			for (String msg : msgs) {
				message += "\n" + msg;
			}
		}
		AlertDialog dialog = new AlertDialog.Builder(DownloadVersion.this)
				.setTitle(R.string.download_dialog_title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DownloadConfirmListener(DownloadVersion.this))
				.setNegativeButton(R.string.cancel, new DownloadDismissListener(DownloadVersion.this))
				.setCancelable(false).create();
		// The system alert window type lets the dialog appear from a service, which has no
		// activity window. Because the dialog is not cancelable, the user must press one of the
		// two buttons.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}
	
	/**
	 * Accepts the archive only if it parses, carries signatures, has this app's package name, and
	 * its signature array equals the installed one element by element. Every other case returns
	 * false.
	 */
	private boolean isSignedAsInstalledApp(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public void installApk() {
		String installName = Environment.getExternalStorageDirectory() + "/" + downloadDirName + "/" + "Smarttt.apk";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(installName);
		// A mismatched or unreadable file is deleted rather than offered for install, and the
		// caller still clears its flags afterwards.
		if (!isSignedAsInstalledApp(file)) {
			Log.d(logTag, "downloaded apk does not match the installed package signature");
			if (file.exists() && file.isFile()) {
				file.delete();
			}
			return;
		}
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void startDownload(String downloadUrl) {
		// Without mounted external storage the file cannot be saved. The user is sent to a web
		// download page, or shown an error toast if no browser can open it, and both flags are
		// cleared to end the loops.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.d(logTag, "there is no sdcard");
			Uri downloadUri = Uri.parse("http://www.vendor.example/product/download.jsp");
			Intent intent = new Intent(Intent.ACTION_VIEW, downloadUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.error_browser_not_found, Toast.LENGTH_SHORT).show();
			}
			downloading = false;
			running = false;
			return;
		}
		// Cancels and forgets any earlier download before starting a new one, so only one id is
		// tracked at a time.
		if (prefs.contains(downloadIdKey)) {
			downloadManager.remove(prefs.getLong(downloadIdKey, 0));
			prefs.edit().clear().commit();
		}
		deleteOldApk();
		Uri uri = Uri.parse(downloadUrl);
		DownloadManager.Request mRequest = new DownloadManager.Request(uri);
		mRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		mRequest.setAllowedOverRoaming(false);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// Derives the MIME type from the URL's file extension; an unknown extension gives null.
		mRequest.setMimeType(mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downloadUrl)));
		mRequest.setShowRunningNotification(true);
		mRequest.setVisibleInDownloadsUi(true);
		mRequest.setDestinationInExternalPublicDir(downloadDirName, "Smarttt.apk");
		mRequest.setTitle("凯天门磁");
		long downloadId = downloadManager.enqueue(mRequest);
		// commit writes the id synchronously, so checkDownloadStatus can find it as soon as the
		// completion broadcast arrives.
		prefs.edit().putLong(downloadIdKey, downloadId).commit();
		Toast.makeText(this, R.string.download_start, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the manager and preferences are ready for
		// every request.
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	public DownloadVersion() {
		super("DownloadVersion");
	}
	
	/** Compares dotted versions part by part as numbers, so 1.9 is below 1.10; a missing part is 0. */
	static int compareVersions(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int diff = Long.compare(versionPart(parts1, i), versionPart(parts2, i));
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}
	
	/**
	 * Strips non-digits before parsing, so "3b" counts as 3, and "rc" or a missing part counts as
	 * 0. A digit run too long for a long throws NumberFormatException.
	 */
	private static long versionPart(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}
	
	Handler handler = new DownloadHandler(this);

	@Override
	protected void onHandleIntent(Intent intent) {
		downloadUrl = intent.getStringExtra("url");
		updateMessage = intent.getStringExtra("msg");
		newVersion = intent.getStringExtra("version");
		needDownload = false;
		Log.d(logTag, "onHandleIntent,"+"url: "+downloadUrl + ", msg:"+updateMessage);
		// Without a url the intent does nothing. Otherwise the loop runs until running is cleared,
		// so this worker thread stays busy for the whole download and later intents wait in the
		// queue.
		if (downloadUrl != null) {
			running = true;
			// The handler receives startDownloadWhat, and this loop starts a download only after
			// needDownload becomes true.
			handler.sendEmptyMessage(startDownloadWhat);
			while (running) {
				if (this.needDownload) {
					needDownload = false;
					waitForDownload();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		Log.d(logTag, "onHandleIntent, end");
	}
}
