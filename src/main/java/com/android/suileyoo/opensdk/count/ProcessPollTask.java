package com.android.suileyoo.opensdk.count;

import android.app.ActivityManager;

import java.util.List;
import java.util.TimerTask;

/**
 * Periodically checks whether the app's process is in the foreground and reports
 * the time spent once it has been in the background or locked for longer than MIN_TIME.
 */
final class ProcessPollTask extends TimerTask {

	/**
	 * The inForeground flag is set while the process is backgrounded or locked. The first such
	 * poll stamps the start time. After more than MIN_TIME of that state, the elapsed time is
	 * reported once. canReport blocks repeats until the app is seen in the foreground again.
	 */
	@Override
	public final void run() {
		if (RenvaVan.activityManager != null) {
			List<ActivityManager.RunningAppProcessInfo> procList = RenvaVan.activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo process : procList) {
				if (process.processName.startsWith(RenvaVan.packageName)) {
					boolean isBackGround = process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
					boolean isLockedState = RenvaVan.keyguardManager.inKeyguardRestrictedInputMode();

					if (isBackGround || isLockedState) {
						RenvaVan.currentTime = System.currentTimeMillis();
						if (!RenvaVan.inForeground) {
							RenvaVan.foregroundStartTime = RenvaVan.currentTime;
						} else if (RenvaVan.currentTime - RenvaVan.foregroundStartTime > RenvaVan.MIN_TIME && RenvaVan.canReport) {
							RenvaVan.uploadStayTime(RenvaVan.currentTime - RenvaVan.foregroundStartTime);
							RenvaVan.canReport = false;
						}
						RenvaVan.inForeground = true;
					} else {
						// Coming back to the foreground restarts the timing and re-arms reporting.
						if (RenvaVan.inForeground) {
							RenvaVan.foregroundStartTime = System.currentTimeMillis();
						}
						RenvaVan.inForeground = false;
						RenvaVan.canReport = true;
					}
				}
			}
		}
	}
}
