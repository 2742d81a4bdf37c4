/*
 * Reads from the channel, drives the TLS handshake and unwraps incoming records, passing the
 * decrypted data to the base reader's parse. start allocates the decrypted buffer, begins reading
 * and the handshake, then blocks the calling thread until parse, running on read callbacks, sees
 * the handshake finish, or the timeout ends. Inside parse, NEED_WRAP and NEED_TASK are served
 * inline. Handshake records are wrapped into pooled buffers and queued as flush-only writes on the
 * paired SslChannelWriter under its lock, and delegated tasks run on the current thread. The latch
 * and the decrypted buffer are shared between threads, hence volatile.
 */
package cl.mivavel.lib.aio;

import cl.mivavel.lib.util.Buffers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

final class SslReader extends ReadHandler
{
	private final SslChannelWriter writer;

	private final SSLEngine engine;

	private final int packetBufferSize;

	/**
	 * Non-null only while start is waiting; once cleared, checkHandshakeDone ignores results.
	 */
	private volatile CountDownLatch handshakeLatch;

	/**
	 * Replaced by expandBuffer from read callbacks, so the reference is volatile.
	 */
	private volatile ByteBuffer readBuffer;

	SslReader(ChannelBase owner, AsynchronousSocketChannel channel, SSLEngine engine, ChannelWriter writer)
	{
		super(owner, channel);
		if (engine == null) throw new NullPointerException("SSL engine is null");
		if (writer == null) throw new NullPointerException("SSL writer is null");
		this.engine = engine;
		this.writer = (SslChannelWriter)writer;
		this.packetBufferSize = engine.getSession().getPacketBufferSize();
	}

	@Override
	final void start() throws Exception
	{
		// At least the engine's application buffer size, so one record can usually be unwrapped
		// without overflow.
		this.readBuffer = ByteBuffer.allocate(Math.max(this.base.getReaderBufferMinSize(), engine.getSession().getApplicationBufferSize()));
		// Reading must start before the handshake begins, because the peer's handshake records
		// arrive through parse and only they can release the latch.
		this.read(ByteBuffer.allocate(this.packetBufferSize));
		this.handshakeLatch = new CountDownLatch(1);
		this.engine.beginHandshake();
		for (;;)
		{
			switch (this.engine.getHandshakeStatus())
			{
				case NEED_TASK:
					runDelegatedTasks();
					continue;
				case NEED_WRAP:
					flushHandshakeData();
					continue;
				// Once only unwrapping remains, this thread waits for parse to report FINISHED or
				// NOT_HANDSHAKING; a timeout fails the handshake with SSLException.
				default:
					final int timeout = this.base.getSslHandshakeTimeout();
					if (!this.handshakeLatch.await(timeout, TimeUnit.MILLISECONDS)) throw new SSLException("Timeout while waiting for SSL handshake");
					this.handshakeLatch = null;
					return;
			}
		}
	}

	private void checkHandshakeDone(SSLEngineResult result)
	{
		CountDownLatch latch;
		if ((latch = this.handshakeLatch) != null)
		{
			final SSLEngineResult.HandshakeStatus status = result.getHandshakeStatus();
			if (status == SSLEngineResult.HandshakeStatus.FINISHED || status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
			{
				latch.countDown();
			}
		}
	}

	@Override
	final void parse(ByteBuffer buffer) throws Exception
	{
		SSLEngineResult result;
		for (;;)
		{
			final SSLEngineResult.HandshakeStatus status = this.engine.getHandshakeStatus();
			switch (status)
			{
				case NOT_HANDSHAKING:
					// Each unwrap consumes at most one record, so the loop repeats until the input
					// runs short.
					result = this.engine.unwrap(buffer, this.readBuffer);
					switch (result.getStatus())
					{
						case BUFFER_UNDERFLOW:
							// compact moves the unconsumed bytes of a partial record to the front
							// of buffer, where later network bytes can complete it.
							buffer.compact();
							return;
						case BUFFER_OVERFLOW:
							// The decrypted data did not fit; the buffer grows, keeps what it
							// holds, and the same unwrap is retried.
							this.readBuffer = expandBuffer(this.readBuffer);
							continue;
						case OK:
							checkHandshakeDone(result);
							if (result.bytesProduced() > 0)
							{
								this.readBuffer.flip();
								super.parse(this.readBuffer);
							}
							continue;
						case CLOSED:
							// The peer sent close_notify, and any data decrypted with it is still
							// parsed before returning.
							this.engine.closeInbound();
							if (result.bytesProduced() > 0)
							{
								this.readBuffer.flip();
								super.parse(this.readBuffer);
							}
							buffer.compact();
							return;
						default:
							buffer.compact();
							return;
					}
				case NEED_WRAP:
					// The engine needs to send records here, during the handshake or in reply to
					// the peer's messages, before it can unwrap more.
					flushHandshakeData();
					continue;
				case NEED_TASK:
					runDelegatedTasks();
					continue;
				case NEED_UNWRAP:
					result = this.engine.unwrap(buffer, this.readBuffer);
					switch (result.getStatus())
					{
						case BUFFER_UNDERFLOW:
							buffer.compact();
							return;
						case BUFFER_OVERFLOW:
							this.readBuffer = expandBuffer(this.readBuffer);
							continue;
						case OK:
							checkHandshakeDone(result);
							continue;
						case CLOSED:
							this.engine.closeInbound();
							buffer.compact();
							return;
						default:
							buffer.compact();
							return;
					}
				default:
					throw new SSLException("Invalid SSL handshake status: " + status);
			}
		}
	}

	/**
	 * Gets a larger buffer with the content of the given one, grown by the session's application
	 * buffer size.
	 */
	private ByteBuffer expandBuffer(ByteBuffer buffer)
	{
		final ByteBuffer expanded = ByteBuffer.allocate(buffer.capacity() + this.engine.getSession().getApplicationBufferSize());
		// Assumes buffer is in write mode; with capacity 20, 12 bytes written and an application
		// size of 10, the copy has capacity 30 and position 12, ready for unwrap to append.
		buffer.flip();
		expanded.put(buffer);
		return expanded;
	}

	private void runDelegatedTasks()
	{
		Runnable task;
		// Tasks run on the calling thread, which is a read callback or the thread blocked in
		// start.
		while ((task = this.engine.getDelegatedTask()) != null)
			task.run();
	}

	private void flushHandshakeData() throws IOException
	{
		final ByteBuffer out = SslBufferPool.acquire(this.packetBufferSize);
		// Holding the writer's lock keeps this wrap and its enqueue ordered against application
		// wraps in writeRequest, so records reach the network in the order the engine produced
		// them.
		this.writer.lock.lock();
		try
		{
			final SSLEngineResult result;
			final SSLEngineResult.Status status = (result = this.engine.wrap(Buffers.EMPTY_BUFFER, out)).getStatus();
			switch (status)
			{
				case CLOSED:
					if (result.bytesProduced() > 0)
					{
						out.flip();
						// Marked flush-only so the writer sends these bytes without wrapping them
						// again; with no handler the request counts as done and the queue moves
						// on.
						this.writer.write(out, true, null);
					}
					break;
				case OK:
					checkHandshakeDone(result);
					if (result.bytesProduced() > 0)
					{
						out.flip();
						this.writer.write(out, true, null);
					}
					break;
				default:
					throw new SSLException("Invalid reader SSL wrap status: " + status);
			}
		}
		finally
		{
			this.writer.lock.unlock();
		}
	}
}
