/*
 * Implements the interface with three overridden methods whose bodies are empty.
 */
package pl.draterel.store_logger.activities;

import unnamed.jx;

public final class NoOpCallbacks implements jx {
    @Override
    public void a() {
    }

    @Override
    public void b() {
    }

    @Override
    public void c() {
    }
}
