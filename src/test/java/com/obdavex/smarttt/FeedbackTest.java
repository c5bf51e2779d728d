/*
 * Robolectric test of the feedback screen for a saved account. The screen loads the Backend's
 * feedback rows and shows them in date order, refuses an empty message with a toast, and sends
 * typed text. A sent message is added to the backend rows, shown last and cleared from the input.
 * shown() renders each adapter row and reads its content text, so it follows the adapter's order
 * rather than what is laid out on screen.
 */
package com.obdavex.smarttt;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;

import static org.junit.Assert.assertEquals;

/** The feedback list [1284/1285] sorted by time, sending [1282/1283], empty text refused. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	/**
	 * Calls getView with no view to reuse, so rows that are not on screen are read as well.
	 */
	private static List<String> shown(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.content)).getText().toString());
		}
		return texts;
	}

	@Test
	public void listComesSortedByTimeAndASentMessageIsAddedAtTheEnd() throws Exception {
		Backend backend = TestSupport.backend();
		TestSupport.saveAccount("13800000001", "secret1", "7");
		// The rows are handed over out of date order: the middle one, 2015-03-01 20:00:00, is the
		// earliest, so the expected list only comes out if the screen sorts them.
		List<JSONObject> rows = new ArrayList<JSONObject>();
		backend.feedback.put("13800000001", rows);
		rows.add(new JSONObject().put("conversation", "已修复").put("user_mark", 0).put("date_time", "2015-03-02 09:00:00"));
		rows.add(new JSONObject().put("conversation", "门磁不报警").put("user_mark", 1).put("date_time", "2015-03-01 20:00:00"));
		rows.add(new JSONObject().put("conversation", "谢谢").put("user_mark", 1).put("date_time", "2015-03-02 10:00:00"));

		ActivityFeedback feedback = Robolectric.buildActivity(ActivityFeedback.class).setup().get();
		ListView list = (ListView) feedback.findViewById(R.id.msg_list);
		TestSupport.await(() -> list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("门磁不报警", "已修复", "谢谢"), shown(list));

		// The input is still empty, so send only shows a toast, and rows.size() staying at 3 shows
		// that nothing reached the backend.
		feedback.findViewById(R.id.send).performClick();
		assertEquals("信息内容不能为空，请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals(3, rows.size());
		// a send reply of another status has no text to show
		feedback.onResponse(0x0503, new JSONObject().put("status", 9));
		// The only toast is still the earlier empty-input one.
		assertEquals(1, ShadowToast.shownToastCount());

		EditText input = (EditText) feedback.findViewById(R.id.msg);
		input.setText("还是不报警");
		feedback.findViewById(R.id.send).performClick();
		TestSupport.await(() -> list.getAdapter().getCount() == 4);
		assertEquals("还是不报警", shown(list).get(3));
		// A successful send clears the input. The new backend row carries user_mark 1, like the
		// user's own messages above.
		assertEquals("", input.getText().toString());
		assertEquals(feedback.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		assertEquals("还是不报警", rows.get(3).getString("conversation"));
		assertEquals(1, rows.get(3).getInt("user_mark"));
	}
}
