/*
 * User settings carried as JSON: first-login flag, accepted EULA version and alarm sound switches.
 * isFirstLogin is a boxed Boolean, so getIsFirstLogin returns null when the field was never set,
 * even though the setter takes a primitive.
 */
package com.evbedor.anfang.data;

/**
 * 用户描述(description),以JSON保存在服务器
 */
public class UserDescription {

	private Boolean isFirstLogin;
	private int acceptedEulaVersion;
	private AlarmSoundSwitch alarmSoundSwitch;

	public Boolean getIsFirstLogin() {
		return isFirstLogin;
	}

	public void setIsFirstLogin(boolean isFirstLogin) {
		this.isFirstLogin = isFirstLogin;
	}

	public int getAcceptedEulaVersion() {
		return acceptedEulaVersion;
	}

	public void setAcceptedEulaVersion(int acceptedEulaVersion) {
		this.acceptedEulaVersion = acceptedEulaVersion;
	}

	public void setAlarmSoundSwitch(AlarmSoundSwitch alarmSoundSwitch) {
		this.alarmSoundSwitch = alarmSoundSwitch;
	}
}
