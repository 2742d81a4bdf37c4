/*
 * Queues outgoing buffers for one asynchronous socket channel and writes them one at a time, each
 * write's completion starting the next. write appends a request under the lock and calls writeNext
 * only when no write is in flight. The channel then calls completed or failed with the request as
 * attachment. Those callbacks resend a partial buffer, complete the request and move on, or log
 * the error, complete the request with it and close the owner. The queue and the writing flag are
 * guarded by lock, which subclasses and the SSL reader also take.
 */
package cl.mivavel.lib.aio;

import cl.mivavel.lib.util.Convert;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantLock;

class ChannelWriter implements CompletionHandler
{
	private final AsynchronousSocketChannel channel;

	private final ArrayDeque<WriteRequest> queue;

	final ReentrantLock lock;

	final ChannelBase owner;

	/**
	 * True from the moment write starts a send until writeNext finds the queue empty, so at most
	 * one channel write is pending; overlapping writes on an AsynchronousSocketChannel throw
	 * WritePendingException.
	 */
	private boolean writing;

	ChannelWriter(ChannelBase owner, AsynchronousSocketChannel channel)
	{
		if (owner == null) throw new NullPointerException("writer channel is null");
		if (channel == null) throw new NullPointerException("channel asocket is null");
		this.owner = owner;
		this.channel = channel;
		this.queue = new ArrayDeque<WriteRequest>(this.owner.getWriterQueueSize());
		this.lock = new ReentrantLock();
	}

	void reset()
	{
		this.queue.clear();
		this.owner.reset();
	}

	final void write(ByteBuffer out, boolean flush, WriteHandler handler) throws IOException
	{
		this.lock.lock();
		try
		{
			// Only waiting requests count, because the one in flight has already been polled; with
			// a limit of 4, a fifth write before any send finishes throws.
			if (this.queue.size() >= this.owner.getWriterQueueSize())
			{
				throw new IllegalStateException("channel writer queue is full");
			}
			final WriteRequest request = new WriteRequest(out, flush, handler);
			this.queue.addLast(request);
			if (!this.writing)
			{
				this.writing = true;
				writeNext();
			}
		}
		finally
		{
			this.lock.unlock();
		}
	}

	final void writeNext() throws IOException
	{
		// The lock is reentrant, so this works both when called from write, which already holds
		// it, and from a completion callback.
		this.lock.lock();
		try
		{
			final WriteRequest request;
			if ((request = this.queue.pollFirst()) != null)
			{
				writeRequest(request);
			}
			else
			{
				this.writing = false;
			}
		}
		finally
		{
			this.lock.unlock();
		}
	}

	void writeRequest(WriteRequest request) throws IOException
	{
		sendBuffer(request.getBuffer(), request);
	}

	final void sendBuffer(ByteBuffer out, WriteRequest request) throws IOException
	{
		this.channel.write(out, request, this);
	}

	public final void onWriteFailed(Throwable exc, WriteRequest request)
	{
		if (!(exc instanceof ClosedChannelException))
		{
			this.owner.severe("%s write error to %s: %s", this.owner.getTag(), this.owner.getRemoteAddress(), Convert.getMessages(exc));
		}
		try
		{
			request.complete(exc);
		}
		catch (Throwable e)
		{
			this.owner.severe("%s write completion handler failed: %s", this.owner.getTag(), Convert.getMessages(e));
		}
		// Any write failure ends the connection, after the request's handler has seen the error.
		this.owner.close();

	}

	public void onWriteCompleted(Integer length, WriteRequest request)
	{
		try
		{
			ByteBuffer out;
			this.owner.addWriterBytes(length);
			// A partial write leaves bytes in the buffer, and the same request is resent before
			// any queued one.
			if ((out = request.getBuffer()).hasRemaining())
			{
				sendBuffer(out, request);
			}
			else if (request.complete(null))
			{
				writeNext();
			}
		}
		catch (Throwable exc)
		{
			// Errors from resending or from the handler take the failure path, which closes the
			// owner.
			onWriteFailed(exc, request);
		}
	}

	@Override
	public void failed(Throwable exc, Object attachment)
	{
		onWriteFailed(exc, (WriteRequest)attachment);
	}

	@Override
	public void completed(Object result, Object attachment)
	{
		onWriteCompleted((Integer)result, (WriteRequest)attachment);
	}
}
