/*
 * Turns connection events of a stick being connected into messages on the scan screen's handler.
 * Connecting posts 101 after 200 ms; disconnecting cancels any pending 101 and posts 103 after 1
 * s. Removing 101 first keeps at most one queued.
 */
package app.concert.ticket;

import ble.scan.listener.ConnectionListener;
import ble.scan.model.OtaDevice;

public class ScanConnectListener implements ConnectionListener
{
	public final ScanFragment scanFragment;

	public ScanConnectListener(ScanFragment scanFragment) {
		this.scanFragment = scanFragment;
	}

	@Override
	public void onConnected( OtaDevice device ) {
		this.scanFragment.handler.removeMessages( 101 );
		this.scanFragment.handler.sendEmptyMessageDelayed( 101, 200 );
	}

	@Override
	public void onDisconnected( OtaDevice device ) {
		this.scanFragment.handler.removeMessages( 101 );
		this.scanFragment.handler.sendEmptyMessageDelayed( 103, 1000 );
	}

}
