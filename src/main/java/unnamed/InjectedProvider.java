/*
 * Gives the raw javax.inject Provider its own interface name, adding no methods.
 */
package unnamed;

import javax.inject.Provider;

public interface InjectedProvider extends Provider {
}
