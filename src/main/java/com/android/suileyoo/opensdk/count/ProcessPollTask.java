package com.android.suileyoo.opensdk.count;

import android.app.ActivityManager;
import android.app.KeyguardManager;

import java.util.List;
import java.util.TimerTask;

/**
 * Periodically checks whether the app's process is in the foreground and reports
 * the time spent once it has been in the background or locked for longer than MIN_TIME.
 */
final class ProcessPollTask extends TimerTask {

	/**
	 * The inBackground flag is set while the process is backgrounded or locked. The first such
	 * poll stamps, in backgroundStartTime, when the app left the foreground. After more than
	 * MIN_TIME of that state, the time from foregroundStartTime to that stamp is reported once.
	 * canReport blocks repeats until the app is seen in the foreground again.
	 */
	@Override
	public final void run() {
		// finish() nulls the managers, so a poll works on the ones it found when it began
		KeyguardManager keyguardManager = RenvaVan.keyguardManager;
		ActivityManager activityManager = RenvaVan.activityManager;
		if (activityManager != null && keyguardManager != null) {
			List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo process : procList) {
				if (process.processName.startsWith(RenvaVan.packageName)) {
					boolean isBackGround = process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
					boolean isLockedState = keyguardManager.inKeyguardRestrictedInputMode();

					if (isBackGround || isLockedState) {
						if (!RenvaVan.inBackground) {
							RenvaVan.backgroundStartTime = System.currentTimeMillis();
						} else if (System.currentTimeMillis() - RenvaVan.backgroundStartTime > RenvaVan.MIN_TIME && RenvaVan.canReport) {
							RenvaVan.uploadStayTime(RenvaVan.backgroundStartTime - RenvaVan.foregroundStartTime);
							RenvaVan.canReport = false;
						}
						RenvaVan.inBackground = true;
					} else {
						// Coming back to the foreground restarts the timing and re-arms reporting.
						if (RenvaVan.inBackground) {
							RenvaVan.foregroundStartTime = System.currentTimeMillis();
						}
						RenvaVan.inBackground = false;
						RenvaVan.canReport = true;
					}
				}
			}
		}
	}
}
