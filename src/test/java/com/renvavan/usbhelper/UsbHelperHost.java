package com.renvavan.usbhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts UsbConnectServer as a phone would, and keeps it answering until the PC sends packet 22.
 * Run with: mvn -q test -Dtest=UsbHelperHost [-Dconnect_type=wifi -Dipaddr=... -Dport=... -Dfileport=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UsbHelperHost {

	@Test
	public void serve() throws Exception {
		Phone.prepare();
		Intent intent = new Intent();
		intent.putExtra("connect_type", System.getProperty("connect_type"));
		intent.putExtra("ipaddr", System.getProperty("ipaddr"));
		// An unset or non-numeric property gives 0 here.
		intent.putExtra("port", Integer.getInteger("port", 0));
		intent.putExtra("fileport", Integer.getInteger("fileport", 0));
		Service service = Phone.start(intent).get();
		System.out.println("UsbConnectServer started");
		// Caps the run at one hour: 3600 * 1000 = 3,600,000 ms past start.
		long end = System.currentTimeMillis() + 3600 * 1000;
		// Ends when the service stops itself or the hour is up, whichever comes first.
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Phone.idle();
			Thread.sleep(100);
		}
	}
}
