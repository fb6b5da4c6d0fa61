/*
 * Declares seeking, position reads, readiness checks, release and runnable posting for a player.
 */
package unnamed;

public interface PlaybackControl {
  void seekTo(long positionMs);

  long getPosition();

  boolean isReady();

  void release();

  void post(Runnable runnable);
}
