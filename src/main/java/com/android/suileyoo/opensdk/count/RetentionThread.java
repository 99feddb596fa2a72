package com.android.suileyoo.opensdk.count;

/**
 * Waits the given delay in milliseconds, then reports a retention as RenvaVan.retention(channel)
 * does.
 */
final class RetentionThread extends Thread {
	private final long delay;
	private final String channel;

	/**
	 * delay is in milliseconds and goes straight to Thread.sleep, so it must not be negative.
	 */
	RetentionThread(long delay, String channel) {
		this.delay = delay;
		this.channel = channel;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			// An interrupt during the wait drops the report; nothing is sent.
			return;
		}
		RenvaVan.retention(channel);
	}
}
