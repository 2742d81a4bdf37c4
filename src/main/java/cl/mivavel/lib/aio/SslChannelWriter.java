/*
 * Extends the channel writer to encrypt queued application buffers with an SSLEngine before
 * sending, and to send a close_notify record on reset. Each plain request is wrapped into one
 * reusable network buffer and sent. On completion, unsent network bytes are resent first, then
 * remaining application bytes are wrapped again, and only then is the request completed.
 * Flush-only requests carry bytes the engine already produced and are sent as they are. Engine
 * calls run under the inherited lock, which the SSL reader also takes for its handshake wraps.
 */
package cl.mivavel.lib.aio;

import cl.mivavel.lib.util.Buffers;
import cl.mivavel.lib.util.Convert;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

final class SslChannelWriter extends ChannelWriter
{
	/**
	 * One buffer serves every request, which relies on the base writer keeping a single request in
	 * flight.
	 */
	private final ByteBuffer netBuffer;

	private final SSLEngine engine;

	private final int packetBufferSize;

	SslChannelWriter(ChannelBase owner, AsynchronousSocketChannel channel, SSLEngine engine)
	{
		super(owner, channel);
		if (engine == null) throw new NullPointerException("SSL engine is null");
		this.engine = engine;
		this.packetBufferSize = engine.getSession().getPacketBufferSize();
		this.netBuffer = ByteBuffer.allocate(this.packetBufferSize);
	}

	@Override
	final void reset()
	{
		try
		{
			this.engine.closeOutbound();
			// When the engine still has close data, it is wrapped and queued, and the base reset
			// is put off until that write completes.
			if (!this.engine.isOutboundDone())
			{
				final ByteBuffer out = SslBufferPool.acquire(this.packetBufferSize);
				this.lock.lock();
				try
				{
					SSLEngineResult result;
					SSLEngineResult.Status status;
					if ((status = (result = this.engine.wrap(Buffers.EMPTY_BUFFER, out)).getStatus()) == SSLEngineResult.Status.CLOSED
							|| status == SSLEngineResult.Status.OK)
					{
						if (result.bytesProduced() > 0)
						{
							out.flip();
							// The handler returns false, so the writer stops after the
							// close_notify and clears the queue then.
							super.write(out, true, cause -> closeNotifyWritten(cause));
							return;
						}
					}
					else
					{
						throw new SSLException("Invalid close SSL wrap status: " + status);
					}
				}
				finally
				{
					this.lock.unlock();
				}
			}
			super.reset();
		}
		catch (Throwable exc)
		{
			this.owner.severe("Error closing channel writer: %s", Convert.getMessages(exc));
			// Reset still happens after a failure, so the queue is cleared either way.
			super.reset();
		}
	}

	private boolean closeNotifyWritten(Throwable exc)
	{
		super.reset();
		return false;
	}

	@Override
	final void writeRequest(WriteRequest request) throws IOException
	{
		final ByteBuffer out;
		final ByteBuffer netOut = this.netBuffer;
		netOut.clear();
		out = request.getBuffer();
		if (request.isFlushOnly())
		{
			// The data is copied into netBuffer first, so the pooled buffer can go back to the
			// pool before the send finishes.
			netOut.put(out).flip();
			sendBuffer(netOut, request);
			SslBufferPool.release(out);
			return;
		}
		this.lock.lock();
		try
		{
			SSLEngineResult result;
			SSLEngineResult.Status status;
			if ((status = (result = this.engine.wrap(out, netOut)).getStatus()) == SSLEngineResult.Status.CLOSED
					|| status == SSLEngineResult.Status.OK)
			{
				// When wrap produces no bytes, nothing is sent and no completion follows. Once reset
				// has closed the engine, the writer goes on with the next request, so that the
				// close_notify queued behind this one is written.
				if (result.bytesProduced() > 0)
				{
					netOut.flip();
					sendBuffer(netOut, request);
				}
				else if (status == SSLEngineResult.Status.CLOSED)
				{
					writeNext();
				}
			}
			else
			{
				throw new SSLException("Invalid writer SSL wrap status: " + status);
			}
		}
		finally
		{
			this.lock.unlock();
		}
	}

	@Override
	public final void onWriteCompleted(Integer length, WriteRequest request)
	{
		try
		{
			this.owner.addWriterBytes(length);
			// A partial write leaves network bytes; these go out before any more application data
			// is wrapped.
			if (this.netBuffer.hasRemaining())
			{
				sendBuffer(this.netBuffer, request);
			}
			else if (request.hasPending())
			{
				// One wrap consumes at most one record's worth of input, so a large buffer is
				// encrypted and sent over several rounds of the same request.
				writeRequest(request);
			}
			else if (request.complete(null))
			{
				writeNext();
			}
		}
		catch (Throwable exc)
		{
			onWriteFailed(exc, request);
		}
	}
}
