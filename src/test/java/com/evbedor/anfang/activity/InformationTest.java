package com.evbedor.anfang.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class InformationTest extends ServerTestBase {

	@Test
	public void overviewShowsSummaryAndOrganisations() throws Exception {
		loggedIn("admin", "anfang123");
		final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		final ListView list = (ListView) menu.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		TextView state = (TextView) menu.findViewById(R.id.state);
		TextView count = (TextView) menu.findViewById(R.id.warningcount_tv);
		System.out.println("STATE " + state.getText() + " COUNT " + count.getText() + " " + count.getVisibility());
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("ROW " + ((TextView) row.findViewById(R.id.name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.list_state_detail)).getText() + " "
					+ ((TextView) row.findViewById(R.id.list_date)).getText());
		}
	}
}
