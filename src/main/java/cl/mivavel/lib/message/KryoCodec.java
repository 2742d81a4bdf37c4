/*
 * Converts Serializable objects to and from Kryo bytes. Each call borrows a Kryo instance from a
 * pool chosen by the calling thread's context class loader, plus an Output or Input buffer from a
 * shared pool. serialize and deserialize give both back in finally blocks, so a failing call does
 * not keep pooled objects. Pools left unused longer than the idle limit are dropped only when a
 * loader without a pool shows up.
 */
package cl.mivavel.lib.message;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

final class KryoCodec {

  private static final Logger logger = Logger.getLogger("cl.mivavel.lib.kryopool");

  /**
   * Used in place of a null context class loader, so the map key is never null.
   */
  private static final ClassLoader defaultLoader = KryoCodec.class.getClassLoader();

  private static final ConcurrentHashMap<ClassLoader, KryoPool> poolsByLoader =
      new ConcurrentHashMap<>(268, 0.75f);

  /**
   * Set by a system property and defaults to 900000 ms, which is 15 minutes.
   */
  private static final long maxIdleMillis =
      Long.getLong("switch.lib.kryopool.max.idle.time", 900_000L);

  private KryoCodec() {
  }

  private static KryoPool getPoolForContextLoader() {
    ClassLoader cloader = Thread.currentThread().getContextClassLoader();
    if (cloader == null) cloader = defaultLoader;
    final long now = System.currentTimeMillis();
    KryoPool pool = poolsByLoader.get(cloader);
    if (pool == null) {
      // before creation of new pool non-atomically check and remove idle ones.
      for (final Iterator<KryoPool> itr = poolsByLoader.values().iterator();
          itr.hasNext(); ) {
        final KryoPool cachedPool = itr.next();
        if ((now - cachedPool.getLastUsed()) > maxIdleMillis) {
          itr.remove();
          cachedPool.clear();
          logger.fine("Removed Kryo Pool for " + cachedPool.getClassLoader());
        }
      }
      final KryoPool newPool = new KryoPool(cloader, now);
      // If another thread stored a pool for this loader first, that pool is kept and newPool is
      // discarded.
      if ((pool = poolsByLoader.putIfAbsent(cloader, newPool)) == null) {
        pool = newPool;
        logger.fine("Added Kryo Pool for " + cloader);
      }
    }
    // update the last-used timestamp
    pool.updateLastUsed(now);
    return pool;
  }

  static byte[] serialize(Serializable object) {
    final KryoPool kryoPool = getPoolForContextLoader();
    final Kryo kryo = kryoPool.obtain();
    try {
      final OutputPool outputPool = OutputPool.getInstance();
      final Output out = outputPool.obtain();
      try {
        // The class is written with the object, so deserialize needs no expected type.
        kryo.writeClassAndObject(out, object);
        // return the written bytes
        return out.toBytes();
      } finally {
        outputPool.free(out);
      }
    } finally {
      // Runs after the inner finally, so the Output is returned before the Kryo that wrote into
      // it.
      kryoPool.free(kryo);
    }
  }

  static Serializable deserialize(byte[] bytes) {
    final KryoPool kryoPool = getPoolForContextLoader();
    final Kryo kryo = kryoPool.obtain();
    try {
      final InputPool inputPool = InputPool.getInstance();
      final Input in = inputPool.obtain();
      try {
        in.setBuffer(bytes);
        // Throws ClassCastException if the stored object is not Serializable.
        return (Serializable) kryo.readClassAndObject(in);
      } finally {
        inputPool.free(in);
      }
    } finally {
      kryoPool.free(kryo);
    }
  }
}
