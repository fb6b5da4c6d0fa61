/*
 * Receives the bind result for a ServiceClient, storing the broker interface on connect and
 * clearing it on disconnect, both under the client's broker lock. After a connect it reports
 * success through onPostInit with the request id. A null binder is reported as a binding failure
 * instead, and a disconnect is posted as a message to the client's handler.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Connection to the service broker of a {@link ServiceClient}.
 */
public final class GmsServiceConnection implements ServiceConnection {
    public final ServiceClient owner;
    public final int requestId;

    /**
     * @param requestId id of the binding request, passed back with the connection result.
     */
    public GmsServiceConnection(ServiceClient owner, int requestId) {
        this.owner = owner;

        this.requestId = requestId;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        if (service == null) {
            ServiceClient.onBindingFailed(owner, 16);

        } else {
            synchronized (ServiceClient.getBrokerLock(owner)) {
                // A ServiceBroker from the same process is used directly; anything else, including
                // a null local interface, gets a proxy over the binder.
                IInterface iInterface = service.queryLocalInterface(
                        "com.google.android.gms.common.internal.IGmsServiceBroker");
                ServiceClient.setServiceBroker(owner, (iInterface != null &&
                        (iInterface instanceof ServiceBroker)) ?
                        (ServiceBroker) iInterface : new ServiceBrokerProxy(service));
            }

            this.owner.onPostInit(0, null, requestId);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (ServiceClient.getBrokerLock(owner)) {
            ServiceClient.setServiceBroker(owner, null);
        }
        Handler handler = owner.handler;
        handler.sendMessage(handler.obtainMessage(6, requestId, 1));
    }
}
