// Stand-in for the Tencent analytics SDK's ReportOptions (com.tencent.wxop.stat): per-record overrides;
// none is set in this app.
package com.tencent.wxop.stat;

public class ReportOptions {
	public String getAppKey() {
		return null;
	}

	public String getChannel() {
		return null;
	}

	public String getVersion() {
		return null;
	}

	public boolean isImportant() {
		return false;
	}
}
