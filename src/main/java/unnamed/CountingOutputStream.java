/*
 * Output stream that throws away everything written and only counts the bytes, so the size of some
 * output can be measured without storing it.
 */
package unnamed;

import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {
   public long byteCount = 0L;

   public long getByteCount() {
      return this.byteCount;
   }

   @Override
   public void write(int b) {
      ++this.byteCount;
   }

   @Override
   public void write(byte[] buffer) {
      this.byteCount += (long)buffer.length;
   }

   @Override
   public void write(byte[] buffer, int offset, int length) {
      // Same bounds rules as OutputStream; the end >= 0 test catches int overflow, e.g. offset 5
      // with length Integer.MAX_VALUE wraps negative and throws.
      if (offset >= 0 && offset <= buffer.length && length >= 0) {
         int end = offset + length;
         if (end <= buffer.length && end >= 0) {
            this.byteCount += (long)length;
            return;
         } else {
            throw new IndexOutOfBoundsException();
         }
      } else {
         throw new IndexOutOfBoundsException();
      }
   }
}
