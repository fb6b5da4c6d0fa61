/*
 * Base for service clients bound to a user account. The constructors take the account and
 * requested scopes from a ClientConfig and pass context, looper, supervisor, availability and
 * adapted callbacks to BaseServiceClient. The two shorter constructors delegate to the full one:
 * the first casts the ApiClient callback types, and the second supplies the ServiceSupervisor and
 * ServiceAvailability instances. Scopes pass through the overridable resolveScopes hook and
 * validateScopes, which rejects any scope not in the requested set, before being stored.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * A base class for service clients that require a user account. 
 */
public abstract class AccountServiceClient extends BaseServiceClient implements ServiceApi.Client {

	/**
	 * Account and validated scopes are fixed at construction from the ClientConfig passed to the
	 * full constructor.
	 */
	public final Account account;
    public final Set scopes;
    public final ClientConfig clientSettings;
    
    
	public AccountServiceClient(Context context, Looper looper, int gmsClientSupervisorId, ClientConfig gmsClientSettings, ApiClient.ConnectionCallbacks callbacks, ApiClient.ConnectionFailedListener onConnectionFailedListener) {
	    this(context, looper, gmsClientSupervisorId, gmsClientSettings, (ClientConnectionCallbacks) callbacks, (OnConnectionFailedListener) onConnectionFailedListener);
	}
    
    @Override
    public final Set getScopes() {
        return this.scopes;
    }
    
    @Override
    public Set getRequiredScopes() {
        // Scopes count as required only when requiresSignIn() returns true; otherwise callers see
        // an empty set.
        return (Set) (requiresSignIn() ? this.scopes : Collections.emptySet());
    }
    
    @Override
    public Executor getBackgroundExecutor() {
        return null;
    }
    
    public AccountServiceClient(Context context, Looper looper, int gmsClientSupervisorId,
    		ClientConfig gmsClientSettings, ClientConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        this(context, looper, ServiceSupervisor.getInstance(context), ServiceAvailability.getInstance(), gmsClientSupervisorId, gmsClientSettings, (ClientConnectionCallbacks) Checks.notNull(connectionCallbacks), (OnConnectionFailedListener)
        			Checks.notNull(onConnectionFailedListener));
    }
    
    public AccountServiceClient(Context context, Looper looper, ServiceSupervisor gmsClientSupervisor,
    		ServiceAvailability apiAvailability, int gmsClientSupervisorId, ClientConfig gmsClientSettings, 
    		ClientConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        // Null callbacks stay null, while non-null ones are wrapped in adapters before reaching
        // BaseServiceClient.
        super(context, looper, gmsClientSupervisor, apiAvailability, gmsClientSupervisorId, (connectionCallbacks == null) 
        			? null : new ConnectionCallbacksAdapter(connectionCallbacks), (onConnectionFailedListener == null) 
        			? null : new ConnectionFailedAdapter(onConnectionFailedListener), gmsClientSettings.getClientClassName());
        this.clientSettings = gmsClientSettings;
        this.account = gmsClientSettings.getAccount();
        // validateScopes calls the overridable resolveScopes from inside the constructor, so a
        // subclass override runs before that subclass's own field initializers.
        final Set validateScopes= this.validateScopes(gmsClientSettings.getRequestedScopes());
        this.scopes = validateScopes;
    }
    
    /**
     * Hook for subclasses. It may narrow the requested set but not add to it, since validateScopes
     * checks every returned scope against the input.
     */
    public Set resolveScopes(Set input) {
        return input;
    }
    
    public final Set validateScopes(final Set set) {
        final Set resolveScopes = this.resolveScopes(set);
        final Iterator<Scope> iterator = resolveScopes.iterator();
        Scope scope;
        // Stops at the first resolved scope missing from the input. For example, input {a}
        // resolved to {a, b} throws at b, while {a} or an empty result is returned unchanged.
        do {
            final Iterator iterator2 = iterator;
            final boolean hasNext = iterator2.hasNext();
            if(hasNext == false) {
                return resolveScopes;
            }
            final Iterator<Scope> iterator3 = iterator;
            scope = iterator3.next();
        } while (set.contains((Object) scope));
        
        IllegalStateException illegalStateException;
        illegalStateException = new IllegalStateException("Expanding scopes is not permitted, use implied scopes instead");
        final IllegalStateException illegalStateException2 = illegalStateException;
        throw illegalStateException2;
    }
    
    @Override
    public final Account getAccount() {
        return this.account;
    }
}
