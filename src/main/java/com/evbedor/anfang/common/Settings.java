package com.evbedor.anfang.common;

/**
 * 全局设置,由AnFangApplication和BaseActivity赋值
 */
public class Settings {

	/** 屏幕宽度(px) **/
	public static int DISPLAY_WIDTH;

	/** 状态栏高度(px) **/
	public static int STATUS_BAR_HEIGHT;

	/** 更新安装包保存目录 **/
	public static String APK_SAVE;

	/** 更新安装包下载临时目录 **/
	public static String TEMP_PATH;
}
