/*
 * Combines ByteSink with a NIO WritableByteChannel and exposes an OutputStream through
 * getOutputStream.
 */
package unnamed;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

public interface WritableStreamChannel extends ByteSink, WritableByteChannel {
    OutputStream getOutputStream();
}
