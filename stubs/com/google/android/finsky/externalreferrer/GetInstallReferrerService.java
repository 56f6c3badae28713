// Stand-in for the Play Store app's install-referrer service (a device's app, not here): answers the
// Play Install Referrer library with the referrer and the timestamps it was given.
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {
	private final Bundle details = new Bundle();

	public GetInstallReferrerService(String referrer, long clickSeconds, long installSeconds) {
		details.putString("install_referrer", referrer);
		details.putLong("referrer_click_timestamp_seconds", clickSeconds);
		details.putLong("install_begin_timestamp_seconds", installSeconds);
		details.putLong("referrer_click_timestamp_server_seconds", clickSeconds);
		details.putLong("install_begin_timestamp_server_seconds", installSeconds);
		details.putBoolean("google_play_instant", false);
	}

	@Override public Bundle c(Bundle request) {
		return details;
	}
}
