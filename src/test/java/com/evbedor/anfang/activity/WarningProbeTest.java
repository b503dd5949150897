package com.evbedor.anfang.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WarningProbeTest extends ServerTestBase {
	@Test
	public void probe() throws Exception {
		loggedIn("admin", "anfang123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class).putExtra("change", "warning");
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		final ListView lv = (ListView) menu.getFront().getView().findViewById(R.id.listview);
		waitFor(() -> lv.getChildCount() > 2);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View c = lv.getChildAt(i);
			if (c.findViewById(R.id.name) != null) {
				System.out.println("ROW " + ((TextView) c.findViewById(R.id.name)).getText() + " | " + ((TextView) c.findViewById(R.id.location_name)).getText() + " | " + ((TextView) c.findViewById(R.id.time)).getText() + " | " + ((TextView) c.findViewById(R.id.state)).getText());
			}
		}
	}
}
