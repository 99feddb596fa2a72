package com.renvavan.usbhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import com.renvavan.usbhelper.Phone.Pc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbConnectServerTest {
	private Pc pc;

	@Before
	public void startService() throws Exception {
		Phone.prepare();
		Phone.start(new Intent());
		pc = Pc.connect();
	}

	@After
	public void close() throws Exception {
		pc.socket.close();
	}

	@Test
	public void basicInfoAnswersBatteryThenPhoneStatus() throws Exception {
		pc.send(0, (byte[]) null);
		Usbpackage.BatteryStatus.parseFrom(pc.read());
		assertEquals(8, pc.type);
		Usbpackage.PhoneStatus status = Usbpackage.PhoneStatus.parseFrom(pc.read());
		assertEquals(0, pc.type);
		assertEquals(Build.BRAND, status.getBrand());
		assertTrue(status.getStorage().getSDCardStorageTotal() > 0);
		assertFalse(status.getStorage().getValiableSavePath().isEmpty());
	}
}
