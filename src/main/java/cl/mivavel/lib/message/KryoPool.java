/*
 * Pools Kryo instances for a single class loader and records when the pool was last used, which
 * KryoCodec checks for idle eviction.
 */
package cl.mivavel.lib.message;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.util.Pool;

final class KryoPool extends Pool<Kryo> {

  private final ClassLoader classLoader;

  private volatile long lastUsedMillis;

  KryoPool(ClassLoader cloader, long lastUsed) {
    // Kryo's Pool here is thread-safe, holds free instances through soft references and keeps at
    // most 100.
    super(true, true, 100);
    this.classLoader = cloader;
    this.lastUsedMillis = lastUsed;
  }

  final ClassLoader getClassLoader() {
    return this.classLoader;
  }

  final long getLastUsed() {
    return this.lastUsedMillis;
  }

  final void updateLastUsed(long now) {
    // only ever moves the timestamp forward
    if (now > this.lastUsedMillis) {
      this.lastUsedMillis = now;
    }
  }

  @Override
  protected final Kryo create() {
    final Kryo kryo = new Kryo();
    // Classes need no registration, so any type can be written.
    kryo.setRegistrationRequired(false);
    if (this.classLoader != null) {
      kryo.setClassLoader(this.classLoader);
    }
    return kryo;
  }
}
