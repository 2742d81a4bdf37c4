/*
 * Holds a Serializable either as a live object or as its Kryo bytes, and converts lazily so that
 * only one form is kept. getObjectAs deserializes and drops the bytes, while getBytes serializes
 * and drops the object. One ReentrantLock guards every field, so concurrent callers see a single
 * conversion. Bytes marked compressed are uncompressed before they are deserialized.
 */
package cl.mivavel.lib.message;

import cl.mivavel.lib.util.Convert;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

final class SerializedWrapper implements Serializable {

  private static final long serialVersionUID = 1L;

  private final ReentrantLock wrapperLock = new ReentrantLock();
  private Serializable objectInst;
  private boolean objectBytesComp;
  private byte[] objectBytes;

  SerializedWrapper() {
  }

  SerializedWrapper(final Serializable object) {
    this.objectInst = object;
  }

  SerializedWrapper(byte[] bytes, boolean compressed) {
    this.objectBytesComp = compressed;
    this.objectBytes = bytes;
  }

  /**
   * Returns null only when neither form is held. A type mismatch throws ClassCastException, but a
   * freshly deserialized object stays cached for later calls.
   */
  final <T extends Serializable> T getObjectAs(Class<T> c) {
    this.wrapperLock.lock();
    try {
      if (c == null) {
        throw new NullPointerException("type class is null");
      }
      final Serializable object = this.objectInst;
      if (object != null) {
        return c.cast(object);
      } else {
        byte[] bytes = this.objectBytes;
        if (bytes == null) {
          return null;
        }
        this.objectBytes = null;
        if (this.objectBytesComp) {
          this.objectBytesComp = false;
          bytes = Convert.uncompressBytes(bytes);
        }
        // Deserializing goes through KryoCodec, so classes resolve through the calling thread's
        // context class loader.
        this.objectInst = KryoCodec.deserialize(bytes);
        return c.cast(this.objectInst);
      }
    } finally {
      this.wrapperLock.unlock();
    }
  }

  final boolean isCompressed() {
    this.wrapperLock.lock();
    try {
      return this.objectBytesComp;
    } finally {
      this.wrapperLock.unlock();
    }
  }

  final byte[] getBytes() {
    this.wrapperLock.lock();
    try {
      final byte[] bytes = this.objectBytes;
      // Stored bytes are returned as they are, compressed or not, and isCompressed tells which.
      if (bytes != null) {
        return bytes;
      } else {
        // Bytes produced by serializing are never compressed, so the flag is cleared here.
        this.objectBytesComp = false;
        final Serializable object = this.objectInst;
        if (object == null) {
          return null;
        }
        this.objectInst = null;
        this.objectBytes = KryoCodec.serialize(object);
        return this.objectBytes;
      }
    } finally {
      this.wrapperLock.unlock();
    }
  }

  @Override
  public final String toString() {
    this.wrapperLock.lock();
    try {
      final Serializable object = this.objectInst;
      if (object != null) {
        return object.getClass().getName();
      } else {
        final byte[] bytes = this.objectBytes;
        if (bytes == null) {
          return "null";
        }
        return "bytes:" + bytes.length;
      }
    } finally {
      this.wrapperLock.unlock();
    }
  }
}
