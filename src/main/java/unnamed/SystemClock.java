/*
 * Implements Clock by reading the JVM's wall-clock time.
 */
package unnamed;

public class SystemClock implements Clock {
  @Override public long currentTimeMillis() {
    // Epoch milliseconds; shifts if the system clock is reset.
    return System.currentTimeMillis();
  }
}
