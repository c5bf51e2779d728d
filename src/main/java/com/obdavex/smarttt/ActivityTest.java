/*
 * Diagnostics screen that shows the count DeviceStore reports from countTests and exports through
 * ExportTask. The export targets test.txt in the external Download folder. If that file already
 * exists, the export button opens a confirm dialog instead of exporting directly; the dialog's
 * buttons go to TestConfirmListener and TestCancelListener.
 */
package com.obdavex.smarttt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.smart.device.DeviceStore;

import java.io.File;

public class ActivityTest extends Activity implements View.OnClickListener {
	TextView infoTitle;
	TextView stateText;
	Button exportButton;
	DeviceStore deviceStore;
	int deviceCount;
	private final int overwriteDialogId = 80;

	/**
	 * Any exception during the check counts as the file being absent, so the export then starts
	 * without the dialog.
	 */
	private boolean exportFileExists() {
		String filename = Environment.getExternalStorageDirectory()
				+ "/Download/test.txt";

		try {
			File file = new File(filename);
			if (file.exists()) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	final void deleteExportFile() {
		String filename = Environment.getExternalStorageDirectory()
				+ "/Download/test.txt";
		File file = new File(filename);
		file.delete();
	}

	/**
	 * The button is disabled and the status text cleared as soon as the task starts, so further
	 * taps produce no clicks while it stays disabled.
	 */
	final void startExport() {
		ExportTask task = new ExportTask(this);
		task.execute(new String[0]);
		exportButton.setEnabled(false);
		stateText.setText("");
	}

	@Override
	public void onClick(View view) {
		if (view == exportButton) {
			if (exportFileExists()) {
				// showDialog with this id leads to onCreateDialog below, which builds the
				// overwrite prompt.
				showDialog(overwriteDialogId);
			} else {
				startExport();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_export);
		infoTitle = (TextView) findViewById(R.id.info_title);
		stateText = (TextView) findViewById(R.id.state);
		exportButton = (Button) findViewById(R.id.export_btn);
		exportButton.setOnClickListener(this);

		deviceStore = new DeviceStore(this);
		this.deviceCount = deviceStore.countTests();

		// The count is read once in onCreate and shown after a fixed Chinese label.
		infoTitle.setText("已配置设备数量： " + this.deviceCount);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case overwriteDialogId:
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setMessage("文件已存在，是否清除以前的记录？");
			dialogBuilder.setPositiveButton(R.string.ok,
					new TestConfirmListener(this));
			dialogBuilder.setNegativeButton(R.string.cancel,
					new TestCancelListener(this));
			dialog = dialogBuilder.create();
			break;
		}

		// Any id other than overwriteDialogId returns null.
		return dialog;
	}
}
