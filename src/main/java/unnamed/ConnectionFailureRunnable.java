/*
 * When run, reports a connection failure with ConnectionResult code 4 to the callbacks that
 * ClientConnection.getCallbacks returns for the held client.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;

public final class ConnectionFailureRunnable implements Runnable {
	public final ClientConnection client;
	
	public ConnectionFailureRunnable(ClientConnection client) {
		super();
		this.client = client;
	}
	
	@Override
	public final void run() {
		ClientConnection.getCallbacks(this.client).onConnectionFailed(new ConnectionResult(4));
	}
}
