// Stand-in for the outside library com.daoshun.lib, which no registry here serves.
// Written from the app's callers: only the members they use.
package com.daoshun.lib.communication.data;

/** Where DownloadAccessor writes while downloading and where the finished file goes. */
public class DownloadParameter {

	private String saveFilePath;
	private String tempFilePath;

	public String getSaveFilePath() {
		return saveFilePath;
	}

	public void setSaveFilePath(String saveFilePath) {
		this.saveFilePath = saveFilePath;
	}

	public String getTempFilePath() {
		return tempFilePath;
	}

	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}
}
