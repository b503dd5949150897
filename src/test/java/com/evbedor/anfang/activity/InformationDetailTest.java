/*
 * Each test logs in through deviceOf, which opens an organisation's device list with
 * InformationTest's helpers and takes the intent a device row starts. open builds the detail from
 * that intent and waits until the first reading row exists. Readings are read from two layouts by
 * index, and buttons are driven through the dialogs they open. Server alarms are changed under the
 * lock of the server's data, so the screen's next load sees them. The checks cover alarm
 * explanations, the 30 s refresh, dealing, SMS forwarding, saving per user and behaviour without a
 * server.
 */
package com.evbedor.anfang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.ServerTestBase;
import com.evbedor.anfang.data.WarningSaveInfo;
import com.evbedor.anfang.db.dao.WarningSaveInfoDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device's live detail (InformationDetailActivity), opened from its organisation's list. */
public class InformationDetailTest extends ServerTestBase {

	/** The device row's intent, as the organisation's list (InformationListActivity) makes it. */
	private Intent deviceOf(String org, String orgId, int devices, int position) throws Exception {
		// Logging in here means every test that uses deviceOf starts as admin.
		loggedIn("admin", "anfang123");
		return InformationTest.tap(InformationTest.openList(org, orgId, devices), position);
	}

	private static InformationDetailActivity open(Intent intent) throws Exception {
		final InformationDetailActivity detail = Robolectric.buildActivity(InformationDetailActivity.class, intent).setup().get();
		// getChildAt returns null until the readings are added, so this waits for the first load.
		waitFor(() -> row(detail, 0) != null);
		return detail;
	}

	/** Row i of the readings: the first three are in one_layout, the fourth in two_layout. */
	private static View row(InformationDetailActivity detail, int i) {
		// Indices 0 to 2 are children 0 to 2 of one_layout; index 3 is child 0 of two_layout (3 %
		// 3).
		return ((LinearLayout) detail.findViewById(i < 3 ? R.id.one_layout : R.id.two_layout)).getChildAt(i % 3);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** State, name and value of reading i. */
	private static String reading(InformationDetailActivity detail, int i) {
		return text(row(detail, i), R.id.state) + " " + text(row(detail, i), R.id.name) + " " + text(row(detail, i), R.id.value);
	}

	/** The dialog a button opens (alarm handling, forward, save), after tapping the button. */
	private static Dialog dialogOf(InformationDetailActivity detail, int button) {
		detail.findViewById(button).performClick();
		// Returns whatever dialog showed last, so the button must open one.
		return ShadowDialog.getLatestDialog();
	}

	/** The server's alarm of this device's sensor (data.json holds one per sensor). */
	private Data.Alarm alarm(String entity, int sensor) {
		// Returns the first match, or null when the pair has no alarm; callers then fail on the
		// field access.
		for (Data.Alarm a : server.data.alarms) {
			if (a.entity.equals(entity) && a.sensor == sensor) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void showsLiveReadingsExplainsAlarmsAndRefreshes() throws Exception {
		final InformationDetailActivity detail = open(deviceOf("杭州配送站", "22", 1, 0));
		assertEquals("报警 A相电流 52.30A", reading(detail, 0));
		assertTrue(reading(detail, 1).startsWith("正常 温度 "));
		assertTrue(reading(detail, 1).endsWith("℃"));
		assertEquals("报警 剩余电流 365mA", reading(detail, 2));
		assertTrue(reading(detail, 3).startsWith("正常 环境温度 "));
		assertTrue(text(row(detail, 0), R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		View explanation = detail.findViewById(R.id.detail_warninginfo_rl);
		row(detail, 0).performClick();
		assertEquals(View.VISIBLE, explanation.getVisibility());
		// 52.3 is 30.75% above 40, shown as 31%. Below, 365 mA is 21.7% above 300, shown as 22%.
		assertEquals("报警阈值为40.0，当前数值超出阈值31%，请及时检查线路。", text(explanation, R.id.detail_info_tv));
		detail.findViewById(R.id.detail_close_img).performClick();
		assertEquals(View.GONE, explanation.getVisibility());
		row(detail, 2).performClick();
		assertEquals("报警阈值为300.0，当前数值超出阈值22%，请及时检查线路。", text(explanation, R.id.detail_info_tv));

		// every 30 s the screen reloads: an alarm dealt with meanwhile shows as normal
		synchronized (server.data) {
			alarm("1003", 2).isDealed = true;
		}
		// idleFor advances Robolectric's clock 30 s, which runs the scheduled reload. waitFor then
		// waits for its answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> reading(detail, 2).startsWith("正常 "));
		// Only the dealt alarm changes; sensor 0's alarm still shows.
		assertTrue(reading(detail, 0).startsWith("报警 "));
	}

	@Test
	public void dealingWithTheAlarmNeedsAMessageAndReloadsToNormal() throws Exception {
		final InformationDetailActivity detail = open(deviceOf("上海仓储中心", "21", 2, 1));
		assertEquals("报警 温度 78.50℃", reading(detail, 1));
		row(detail, 1).performClick();
		// 78.5 is 12.1% above 70, shown as 13%. All three cases fit rounding the percentage up.
		assertEquals("当前温度超出70℃报警阈值13%，请及时检查线路。",
				text(detail.findViewById(R.id.detail_warninginfo_rl), R.id.detail_info_tv));
		// With an alarm showing, the first button confirms the alarm. After the deal it turns into
		// the refresh button, as checked at the end.
		assertEquals("告警确认", text(detail.getWindow().getDecorView(), R.id.one_btn));

		Dialog dialog = dialogOf(detail, R.id.one_btn);
		assertEquals("告警处理", text(dialog.getWindow().getDecorView(), R.id.detail_alarm_title));
		dialog.findViewById(R.id.detail_alarm_ok).performClick();
		// OK with an empty message only toasts, and the server's alarm stays not dealt.
		assertEquals("请输入处理信息", ShadowToast.getTextOfLatestToast());
		assertEquals(false, alarm("1002", 1).isDealed);

		((EditText) dialog.findViewById(R.id.detail_alarm_et)).setText("已派人检修");
		dialog.findViewById(R.id.detail_alarm_ok).performClick();
		// The deal runs in the background, so the test waits for the success toast. The reload
		// that follows then shows the sensor normal.
		waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(alarm("1002", 1).isDealed);
		assertEquals("已派人检修", alarm("1002", 1).message);
		waitFor(() -> reading(detail, 1).startsWith("正常 "));
		assertEquals("刷新", text(detail.getWindow().getDecorView(), R.id.one_btn));
	}

	@Test
	public void forwardsTheDeviceReportBySms() throws Exception {
		InformationDetailActivity detail = open(deviceOf("上海仓储中心", "21", 2, 1));
		Dialog dialog = dialogOf(detail, R.id.forward_btn);
		assertEquals("通过短信转发设备运行报告？", text(dialog.getWindow().getDecorView(), R.id.detail_alarm_title));
		// The forward dialog hides the message input. OK then starts an SENDTO intent to smsto:
		// with the report in sms_body.
		assertEquals(View.GONE, dialog.findViewById(R.id.detail_alarm_et_ll).getVisibility());
		dialog.findViewById(R.id.detail_alarm_ok).performClick();
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		String body = sms.getStringExtra("sms_body");
		// The body opens with row 0's reading time and then lists each reading as name, value and
		// state.
		assertTrue(body, body.startsWith("设备运行报告(" + text(row(detail, 0), R.id.time) + "):A相电流"));
		assertTrue(body, body.contains("A（正常）；温度78.5℃（报警）；剩余电流"));
		assertTrue(body, body.endsWith("℃（正常）；"));
	}

	@Test
	public void savesTheSnapshotForTheLoggedInUser() throws Exception {
		InformationDetailActivity detail = open(deviceOf("上海仓储中心", "21", 2, 1));
		Dialog dialog = dialogOf(detail, R.id.save_btn);
		assertEquals("确定保存当前信息吗？", text(dialog.getWindow().getDecorView(), R.id.detail_alarm_title));
		dialog.findViewById(R.id.detail_alarm_ok).performClick();
		// The toast is read without waiting, so the save completes on the test thread.
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

		// 我的保存 lists it
		MySaveInfoActivity saves = Robolectric.buildActivity(MySaveInfoActivity.class).setup().get();
		ListView list = (ListView) saves.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		WarningSaveInfo saved = (WarningSaveInfo) list.getAdapter().getItem(0);
		assertEquals("2号配电箱", saved.getLocationname());
		assertEquals("1002", saved.getEntityName());
		assertEquals("报警", saved.getState());
		assertEquals("1", saved.getNum());
		// The four readings are joined with ":-:", and each item holds comma-separated fields.
		assertEquals(4, saved.getSaveinfo().split(":-:").length);
		assertTrue(saved.getSaveinfo().contains("温度,78.50℃,"));
		assertEquals("2号配电箱", text(list.getAdapter().getView(0, null, list), R.id.name));

		// another user sees none of it
		loggedIn("lisi", "lisi2024");
		saves = Robolectric.buildActivity(MySaveInfoActivity.class).setup().get();
		assertEquals(0, ((ListView) saves.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void sensorsWithoutTypeKeepTheirOwnExplanation() throws Exception {
		// Sensors 0 and 2 lose their type. Sensor 0 then shows normal, and sensor 2's saved item
		// ends right after its value. Sensor 1, still typed, keeps its temperature explanation.
		server.data.entity("1002").sensors.get(0).type = null;
		server.data.entity("1002").sensors.get(2).type = null;
		InformationDetailActivity detail = open(deviceOf("上海仓储中心", "21", 2, 1));
		assertTrue(reading(detail, 0).startsWith("正常 A相电流 "));
		dialogOf(detail, R.id.save_btn).findViewById(R.id.detail_alarm_ok).performClick();
		String[] items = new WarningSaveInfoDao(AnFangApplication.mDatabaseAnFang).getWarning("").get(0).getSaveinfo()
				.split(":-:");
		assertTrue(items[1], items[1].endsWith("当前温度超出70℃报警阈值13%，请及时检查线路。"));
		assertTrue(items[2], items[2].endsWith("mA,"));
	}

	@Test
	public void footerTabsOpenHistoryWarningAndReportScreens() throws Exception {
		InformationDetailActivity detail = open(deviceOf("上海仓储中心", "21", 2, 1));
		// The history tab passes the device and its organisation. The warning tab goes back to the
		// menu with a change extra. The report tab passes the organisation only.
		detail.findViewById(R.id.module_history).performClick();
		Intent history = shadowOf(detail).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("1002", history.getStringExtra("entityId"));
		assertEquals("2号配电箱", history.getStringExtra("name"));
		assertEquals("21", history.getStringExtra("orgId"));
		assertEquals("上海仓储中心", history.getStringExtra("orgname"));

		detail.findViewById(R.id.module_warning).performClick();
		Intent warning = shadowOf(detail).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), warning.getComponent().getClassName());
		assertEquals("warning", warning.getStringExtra("change"));

		detail.findViewById(R.id.module_report).performClick();
		Intent report = shadowOf(detail).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("21", report.getStringExtra("orgId"));
		assertEquals("上海仓储中心", report.getStringExtra("name"));
	}

	@Test
	public void alarmDealtWithElsewhereCanStillBeConfirmed() throws Exception {
		Intent intent = deviceOf("上海仓储中心", "21", 2, 1);
		synchronized (server.data) { // dealt with between the list and the detail
			alarm("1002", 1).isDealed = true;
		}
		// The sensor shows normal, yet confirming still sends a deal. The deal succeeds and ends
		// with the refresh button.
		final InformationDetailActivity detail = open(intent);
		assertTrue(reading(detail, 1).startsWith("正常 "));
		Dialog dialog = dialogOf(detail, R.id.one_btn);
		((EditText) dialog.findViewById(R.id.detail_alarm_et)).setText("复查");
		dialog.findViewById(R.id.detail_alarm_ok).performClick();
		waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> "刷新".equals(text(detail.getWindow().getDecorView(), R.id.one_btn)));
	}

	@Test
	public void withoutServerTheButtonsHaveNoData() throws Exception {
		Intent intent = deviceOf("上海仓储中心", "21", 2, 1);
		// The server stops after the device intent was taken, so the detail's first load fails
		// with the network toast.
		server.stop();
		final InformationDetailActivity detail = Robolectric.buildActivity(InformationDetailActivity.class, intent).setup().get();
		waitFor(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		for (int button : new int[] { R.id.one_btn, R.id.forward_btn, R.id.save_btn }) {
			// Clearing earlier toasts makes each assertion see only this button's toast, which
			// says there is no data.
			ShadowToast.reset();
			detail.findViewById(button).performClick();
			assertEquals("暂无数据，请稍后再试", ShadowToast.getTextOfLatestToast());
		}
	}
}
