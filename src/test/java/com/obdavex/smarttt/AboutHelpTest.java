/*
 * Robolectric tests that drive real activities by clicking their views and reading each started
 * intent from the activity's shadow. The checks cover three things: About's two links start a call
 * intent and a view intent. Each of Help's eight questions toggles only its own answer. The terms
 * screen opened from registration shows the whole user_service.txt asset.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** About's links, help's answers and the service terms. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {
	@Test
	public void aboutLinksStartTheirIntents() {
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		about.findViewById(R.id.tel_id).performClick();
		// getNextStartedActivity removes the intent it returns, so the next call yields the intent
		// from the second click.
		Intent call = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel", call.getData().getScheme());
		about.findViewById(R.id.web_id).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.vendor.example/"), web.getData());
	}

	@Test
	public void eachQuestionShowsAndHidesItsAnswer() {
		ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		int[] questions = {R.id.q1_id, R.id.q2_id, R.id.q3_id, R.id.q4_id, R.id.q5_id, R.id.q6_id, R.id.q7_id, R.id.q8_id};
		int[] answers = {R.id.a1_id, R.id.a2_id, R.id.a3_id, R.id.a4_id, R.id.a5_id, R.id.a6_id, R.id.a7_id, R.id.a8_id};
		// Each round starts with every answer hidden, because the previous round clicked its
		// question again to close it.
		for (int i = 0; i < 8; i++) {
			View answer = help.findViewById(answers[i]);
			assertEquals(View.GONE, answer.getVisibility());
			help.findViewById(questions[i]).performClick();
			// Runs anything the click posted to the main looper before visibility is checked.
			ShadowLooper.idleMainLooper();
			assertEquals(View.VISIBLE, answer.getVisibility());
			for (int other : answers) {
				if (other != answers[i]) {
					// Opening one answer must leave all the other answers hidden.
					assertEquals(View.GONE, help.findViewById(other).getVisibility());
				}
			}
			help.findViewById(questions[i]).performClick();
			assertEquals(View.GONE, answer.getVisibility());
		}
	}

	@Test
	public void serviceTermsFromRegisterShowTheAsset() throws Exception {
		ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		register.findViewById(R.id.service).performClick();
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(ActivityUserService.class.getName(), next.getComponent().getClassName());
		// The terms activity is built from the captured intent, so it receives exactly what
		// registration sent.
		ActivityUserService terms = Robolectric.buildActivity(ActivityUserService.class, next).setup().get();
		InputStream in = terms.getAssets().open("user_service.txt");
		// Using \A as the delimiter makes the whole stream one token, so the test compares the
		// full text exactly.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		assertEquals(text, ((TextView) terms.findViewById(R.id.text_id)).getText().toString());
	}
}
