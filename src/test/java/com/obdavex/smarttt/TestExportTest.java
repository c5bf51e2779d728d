/*
 * TestReceiver is called directly and must start ActivityTest. The activity shows the number of
 * ids marked with markTest, and its export button writes them, one per line, to test.txt in the
 * Download folder of external storage. Export runs in the background with the button disabled, and
 * it empties the store. If the file exists, a dialog asks whether to clear it: the negative button
 * appends and the positive button overwrites.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.smart.device.DeviceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** TestReceiver opens ActivityTest, which exports the configured devices to Download/test.txt. */
@RunWith(RobolectricTestRunner.class)
public class TestExportTest {
	private Application app;
	private DeviceStore store;
	private File file;

	@Before
	public void setUp() {
		// DeviceStore.devices is static and would otherwise keep devices from earlier tests.
		DeviceStore.devices.clear();
		app = RuntimeEnvironment.getApplication();
		store = new DeviceStore(app);
		// the phone's shared storage has its Download folder
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		download.mkdirs();
		file = new File(download, "test.txt");
		// The file is deleted so that only the test that writes it first starts with an existing
		// file.
		file.delete();
	}

	private ActivityTest open() {
		new TestReceiver().onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityTest.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityTest.class, started).setup().get();
	}

	private String exported(final ActivityTest a) throws Exception {
		// The button is enabled again only when export is done; after that, the count shows 0 and
		// the store has no marked ids.
		TestSupport.await(() -> a.exportButton.isEnabled());
		assertEquals("已配置设备数量： 0", a.infoTitle.getText().toString());
		assertEquals(0, store.countTests());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void exportWritesTheConfiguredIdsAndClearsThem() throws Exception {
		store.markTest("000000000011");
		store.markTest("000000000012");
		// Marking an id twice counts once, so the screen shows two ids.
		store.markTest("000000000011");
		ActivityTest a = open();
		assertEquals("已配置设备数量： 2", ((TextView) a.findViewById(R.id.info_title)).getText().toString());
		a.findViewById(R.id.export_btn).performClick();
		assertFalse(a.exportButton.isEnabled());
		assertEquals("000000000011\n000000000012\n", exported(a));
		assertEquals("导出完成:/SD/Download/test.txt", ((TextView) a.findViewById(R.id.state)).getText().toString());
	}

	@Test
	public void existingFileIsClearedOnlyWhenTheUserSaysSo() throws Exception {
		// A file that already exists makes export ask before writing.
		Files.write(file.toPath(), "000000000001\n".getBytes(StandardCharsets.UTF_8));
		store.markTest("000000000002");
		ActivityTest a = open();
		a.exportButton.performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("文件已存在，是否清除以前的记录？", shadowOf(ask).getMessage().toString());
		// Negative keeps the old line and appends the new id after it.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("000000000001\n000000000002\n", exported(a));

		store.markTest("000000000003");
		a.exportButton.performClick();
		ShadowLooper.idleMainLooper();
		// Positive clears the file, so only the id marked since the last export remains.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("000000000003\n", exported(a));
	}
}
