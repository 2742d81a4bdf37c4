/*
 * Keeps one shared pool of heap buffers for SSL network data, held through soft references so the
 * garbage collector can reclaim idle ones. acquire polls the shared queue and returns the first
 * buffer still reachable and large enough, cleared; otherwise it allocates. release puts a buffer
 * back.
 */
package cl.mivavel.lib.aio;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

final class SslBufferPool
{
	private static final int MIN_CAPACITY = 16709;

	private final ConcurrentLinkedQueue<SoftReference<ByteBuffer>> pool;

	private SslBufferPool()
	{
		this.pool = new ConcurrentLinkedQueue<SoftReference<ByteBuffer>>();
	}

	static ByteBuffer acquire(final int capacity)
	{
		if (capacity < MIN_CAPACITY) throw new IllegalArgumentException("Invalid requested SSL capacity: " + capacity);
		final SslBufferPool instance = INSTANCE;
		SoftReference<ByteBuffer> reference;
		ByteBuffer buffer;
		// Polled buffers that were collected or are too small are dropped rather than requeued, so
		// the pool shrinks under mixed sizes.
		while ((reference = instance.pool.poll()) != null)
		{
			if ((buffer = reference.get()) != null && buffer.capacity() >= capacity)
			{
				buffer.clear();
				return buffer;
			}
		}
		return ByteBuffer.allocate(Math.max(MIN_CAPACITY, capacity));
	}

	static void release(ByteBuffer buffer)
	{
		if (buffer == null) throw new NullPointerException("released SSL network buffer is null");
		if (buffer.capacity() < MIN_CAPACITY) throw new IllegalArgumentException("Invalid released SSL capacity: " + buffer.capacity());
		INSTANCE.pool.add(new SoftReference<ByteBuffer>(buffer));
	}

	/**
	 * Initialized when the class loads, before acquire or release can run.
	 */
	private static final SslBufferPool INSTANCE = new SslBufferPool();
}
