/*
 * Holds one shared, thread-safe pool of Kryo Output buffers, each starting at 4096 bytes, for
 * KryoCodec.serialize.
 */
package cl.mivavel.lib.message;

import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;

final class OutputPool extends Pool<Output> {

  private OutputPool() {
    super(true, true, 200);
  }

  private static final OutputPool instance = new OutputPool();

  static OutputPool getInstance() {
    return instance;
  }

  @Override
  protected final Output create() {
    // no upper limit on the buffer size
    return new Output(4096, -1);
  }
}
