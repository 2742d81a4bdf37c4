/*
 * Holds one queued write: the buffer, whether it holds bytes the engine already produced
 * (flush-only), and an optional handler whose result decides whether the writer goes on to the
 * next request.
 */
package cl.mivavel.lib.aio;

import java.nio.ByteBuffer;

final class WriteRequest
{
	private final WriteHandler handler;

	private final ByteBuffer buffer;

	private final boolean flushOnly;

	WriteRequest(final ByteBuffer buffer, final boolean flushOnly, WriteHandler handler)
	{
		if (buffer == null) throw new NullPointerException("write buffer is null");
		this.buffer = buffer;
		this.handler = handler;
		this.flushOnly = flushOnly;
	}

	final boolean isFlushOnly()
	{
		return this.flushOnly;
	}

	final boolean hasPending()
	{
		// Flush-only data is copied out in one step, so it never counts as pending.
		if (this.flushOnly) return false;
		return this.buffer.hasRemaining();
	}

	final ByteBuffer getBuffer()
	{
		return this.buffer;
	}

	final boolean complete(Throwable exc) throws Exception
	{
		if (this.handler != null)
		{
			return this.handler.writeCompleted(exc);
		}
		// Without a handler the write counts as successful and the writer continues.
		return true;
	}
}
