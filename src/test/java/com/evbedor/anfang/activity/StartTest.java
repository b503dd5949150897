package com.evbedor.anfang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start (privacy dialog, guide) and the start with auto-login, from the launcher activity. */
public class StartTest extends ServerTestBase {

	private static Dialog privacyDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("隐私权政策", ((TextView) dialog.findViewById(R.id.custom_dialog_title)).getText().toString());
		return dialog;
	}

	@Test
	public void disagreeClosesTheApp() {
		LoadingPage splash = Robolectric.buildActivity(LoadingPage.class).setup().get();
		TextView disagree = privacyDialog().findViewById(R.id.custom_dialog_positive);
		assertEquals("不同意", disagree.getText().toString());
		disagree.performClick();
		assertTrue(splash.isFinishing());
		assertTrue(AnFangApplication.mUserInfo.getFirstDialog());
	}

	@Test
	public void agreeShowsGuideThenLogin() throws Exception {
		final LoadingPage splash = Robolectric.buildActivity(LoadingPage.class).setup().get();
		Dialog dialog = privacyDialog();
		TextView agree = dialog.findViewById(R.id.custom_dialog_negative);
		assertEquals("确定并同意", agree.getText().toString());
		agree.performClick();
		assertFalse(dialog.isShowing());
		waitFor(splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GuidePage.class.getName(), next.getComponent().getClassName());

		GuidePage guide = Robolectric.buildActivity(GuidePage.class, next).setup().get();
		assertEquals(4, ((ViewPager) guide.findViewById(R.id.vp_guidepage)).getAdapter().getCount());
		guide.findViewById(R.id.img_ljty_guidepage).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// the next start asks no more and skips the guide
		LoadingPage again = Robolectric.buildActivity(LoadingPage.class).setup().get();
		assertSame(dialog, ShadowDialog.getLatestDialog());
		waitFor(again::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
