/*
 * Wraps the private SharedPreferences file "UserInfo", which holds the login session, profile
 * fields from the login reply, saved credentials and first-run flags. saveUserInfo writes the
 * session fields after login, and delUserInfo removes them on logout. Credentials, EULA and
 * first-run keys survive logout. Every getter returns a fixed default when its key is absent, and
 * every setter commits synchronously.
 */
package com.evbedor.anfang.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * 用户信息,保存在SharedPreferences("UserInfo")中
 */
public class UserInfo {

	private SharedPreferences mPreferences;

	public UserInfo(Context context) {
		mPreferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	/**
	 * 保存登录(UDCUSERLogin)返回的用户信息
	 */
	public void saveUserInfo(SoapObject result) {
		// A reply may repeat mobilePhoneList and eMailList once per entry, so each list is
		// collected here and stored joined by commas.
		List<String> phoneList = new ArrayList<String>();
		List<String> emailList = new ArrayList<String>();
		for (int i = 0; i < result.getPropertyCount(); i++) {
			// Only primitive properties are examined, and nested SoapObjects are skipped.
			if (result.getProperty(i) instanceof SoapPrimitive) {
				SoapPrimitive property = (SoapPrimitive) result.getProperty(i);
				if ("mobilePhoneList".equals(property.getName())) {
					// Example: two properties mobilePhoneList=A and mobilePhoneList=B are stored
					// as phoneList "A,B".
					phoneList.add(property.toString());
				} else if ("eMailList".equals(property.getName())) {
					emailList.add(property.toString());
				}
			}
		}
		// commit blocks until the write finishes, so these values can be read right after this
		// returns. getPrimitivePropertySafelyAsString yields an empty string instead of throwing
		// when a property is missing.
		mPreferences.edit()
				.putString("sessionId", result.getPrimitivePropertySafelyAsString("sessionId"))
				.putString("userId", result.getPrimitivePropertySafelyAsString("userId"))
				.putString("alias", result.getPrimitivePropertySafelyAsString("alias"))
				.putString("description", result.getPrimitivePropertySafelyAsString("description"))
				.putString("phoneList", TextUtils.join(",", phoneList))
				.putString("emailList", TextUtils.join(",", emailList))
				.commit();
	}

	/**
	 * 注销用户: 清除会话和用户数据,不再自动登录
	 */
	public void delUserInfo() {
		// The login name, password, remember, EULA and first-run keys are kept, so the login form
		// can still be prefilled. auto is forced false so the next start does not log in by
		// itself.
		mPreferences.edit().remove("sessionId").remove("userId").remove("alias")
				.remove("description").remove("phoneList").remove("emailList")
				.putBoolean("auto", false).commit();
	}

	public String getSessionId() {
		return mPreferences.getString("sessionId", "");
	}

	public String getUserId() {
		return mPreferences.getString("userId", "");
	}

	public String getAlias() {
		return mPreferences.getString("alias", "");
	}

	public String getDescription() {
		return mPreferences.getString("description", "");
	}

	/** 第一次登录时获取的电话,以","分隔 **/
	public String getPhoneList() {
		return mPreferences.getString("phoneList", "");
	}

	/** 第一次登录时获取的邮箱,以","分隔 **/
	public String getEmailList() {
		return mPreferences.getString("emailList", "");
	}

	public int getEulaVersion() {
		// 0 when no EULA version has ever been stored.
		return mPreferences.getInt("eulaVersion", 0);
	}

	public void setEulaVersion(int eulaVersion) {
		mPreferences.edit().putInt("eulaVersion", eulaVersion).commit();
	}

	public String getEulaData() {
		return mPreferences.getString("eulaData", "");
	}

	public void setEulaData(String eulaData) {
		mPreferences.edit().putString("eulaData", eulaData).commit();
	}

	public String getLoginUserName() {
		return mPreferences.getString("loginUserName", "");
	}

	public void setLoginUserName(String loginUserName) {
		mPreferences.edit().putString("loginUserName", loginUserName).commit();
	}

	public String getLoginPassWord() {
		return mPreferences.getString("loginPassWord", "");
	}

	public void setLoginPassWord(String loginPassWord) {
		mPreferences.edit().putString("loginPassWord", loginPassWord).commit();
	}

	/** 自动登录 **/
	public boolean getAuto() {
		return mPreferences.getBoolean("auto", false);
	}

	public void setAuto(boolean auto) {
		mPreferences.edit().putBoolean("auto", auto).commit();
	}

	/** 记住密码 **/
	public boolean getRemember() {
		return mPreferences.getBoolean("remember", false);
	}

	public void setRemember(boolean remember) {
		mPreferences.edit().putBoolean("remember", remember).commit();
	}

	/** 第一次运行,显示引导页 **/
	public boolean getFirstTime() {
		// Defaults to true, so a fresh install shows the guide until setFirstTime(false) is
		// stored.
		return mPreferences.getBoolean("firstTime", true);
	}

	public void setFirstTime(boolean firstTime) {
		mPreferences.edit().putBoolean("firstTime", firstTime).commit();
	}

	/** 隐私权政策尚未同意 **/
	public boolean getFirstDialog() {
		// Defaults to true, so the policy dialog counts as not yet agreed until
		// setFirstDialog(false) is stored.
		return mPreferences.getBoolean("firstDialog", true);
	}

	public void setFirstDialog(boolean firstDialog) {
		mPreferences.edit().putBoolean("firstDialog", firstDialog).commit();
	}

	/** 上次显示隐私权政策时的版本号 **/
	public int getFirstDialogInt() {
		// 0 when no version has ever been recorded.
		return mPreferences.getInt("firstDialogInt", 0);
	}

	public void setFirstDialogInt(int firstDialogInt) {
		mPreferences.edit().putInt("firstDialogInt", firstDialogInt).commit();
	}

	/** 报警推送开关 **/
	public void setWarning(boolean warning) {
		mPreferences.edit().putBoolean("warning", warning).commit();
	}
}
