/*
 * Sends log writes and reads to a replaceable LogSink that starts as a shared do-nothing sink, so
 * writes before a log is opened are dropped and reads return null. openLog closes the current
 * sink, falls back to the no-op one and, for a non-null directory, switches to a file writer on
 * "userlog" in that directory with a size argument of 65536.
 */
package unnamed;

import java.io.File;

public class UserLogger {
   public final AppStorage storage;
   public LogSink logger;
   public static final NoOpLogger NOOP_LOGGER = new NoOpLogger();

   public static final class NoOpLogger implements LogSink {
      public NoOpLogger() {
      }

      @Override
      public void close() {
      }

      @Override
      public void write(long timestamp, String message) {
      }

      @Override
      public void flush() {
      }

      @Override
      public byte[] readBytes() {
         return null;
      }

      @Override
      public String readText() {
         return null;
      }
   }

   public UserLogger(AppStorage storage, String name) {
      this(storage);
      this.openLog(name);
   }

   public UserLogger(AppStorage storage) {
      this.storage = storage;
      this.logger = NOOP_LOGGER;
   }

   public void writeEntry(long timestamp, String message) {
      this.logger.write(timestamp, message);
   }

   public void flush() {
      this.logger.flush();
   }

   public byte[] readBytes() {
      return this.logger.readBytes();
   }

   public String readText() {
      return this.logger.readText();
   }

   public final File getLogFile(String dir) {
      return this.storage.resolveFile(dir, "userlog");
   }

   public final void openLog(String dir) {
      this.logger.close();
      // Resetting first means a null directory leaves logging off instead of pointing at the
      // closed sink.
      this.logger = NOOP_LOGGER;
      if (dir != null) {
         this.startWriting(this.getLogFile(dir), 65536);
      }
   }

   /**
    * Replaces the sink without closing the old one; openLog does the close before calling this.
    */
   public void startWriting(File file, int maxSize) {
      this.logger = new FileLogWriter(file, maxSize);
   }
}
