/*
 * Reads the socket asynchronously and splits the byte stream into messages, each prefixed by its
 * length as a base-128 varint. Each completed read is flipped, parsed for as many whole messages
 * as it holds, compacted and then read into again. The buffer grows when a partial message needs
 * more room. Any error or end of stream is logged where needed and closes the base connection,
 * provided this handler is still the current reader.
 */
package cl.mivavel.lib.aio;

import cl.mivavel.lib.channel.CodecException;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.Convert;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;

import javax.net.ssl.SSLException;

class ReadHandler implements CompletionHandler {
	final ChannelBase base;

	/**
	 * Bytes still missing for the partial message at the end of the buffer; set by parse and used
	 * by grow to size the next read.
	 */
	private volatile int expectedBytes;
	private AsynchronousSocketChannel channel;

	{
		expectedBytes = 0;
	}

	ReadHandler(ChannelBase base, AsynchronousSocketChannel channel) {
		if (base == null)
			throw new NullPointerException("channel is null");
		if (channel == null)
			throw new NullPointerException("channel asocket is null");
		this.base = base;
		this.channel = channel;
	}

	void start() throws Exception {
		read(ByteBuffer.allocate(base.getReaderBufferMinSize()));
	}

	final ByteBuffer grow(ByteBuffer buf) {
		// The buffer is in write mode here, so remaining is its free space. E.g. capacity 8192
		// holding 7000 bytes with 5000 expected: needed = 5000 - 1192 = 3808, so the new size is
		// 12000, above the 8192 warn size.
		final int expectedRemain = Math.max(base.getReaderBufferFreeSize(), expectedBytes);
		final int needed = expectedRemain - buf.remaining();
		if (needed <= 0) {
			// sufficient free space in buffer
			return buf;
		}
		final int size = buf.capacity() + needed;
		final int maxSize = base.getReaderBufferMaxSize();
		if (maxSize > 0 && maxSize < size) {
			throw new IllegalStateException("Buffer size " + size + " larger than allowed maximum " + maxSize);
		}
		final int warnSize = base.getReaderBufferWarnSize();
		if (warnSize > 0 && warnSize < size) {
			base.warning("Allocating new buffer of %d bytes", size);
		}
		final ByteBuffer newbuf = ByteBuffer.allocate(size);
		// Flip then put copies the held bytes to the start of the new buffer, which stays in write
		// mode after them.
		buf.flip();
		newbuf.put(buf);
		return newbuf;
	}

	final void read(ByteBuffer buf) throws IOException {
		buf = grow(buf);
		channel.read(buf, buf, this);
	}

	private void handleError(Throwable t) {
		// IOException, which covers end of stream and closed sockets, is not logged; codec, TLS
		// and all other errors are.
		if (t instanceof CodecException) {
			base.severe("%s read error from %s: %s", base.getTag(), base.getRemoteAddress(), Convert.getMessages(t));
		} else if (t instanceof SSLException) {
			base.severe("%s read error from %s: %s", base.getTag(), base.getRemoteAddress(), Convert.getMessages(t));
		} else if (!(t instanceof IOException)) {
			base.severe("%s read error from %s: %s", base.getTag(), base.getRemoteAddress(), Convert.getMessages(t));
		}
		// A reader of an earlier connection must not close the base's current one.
		if (base.isReader(this))
			base.close();
	}

	void parse(ByteBuffer buf) throws Exception {
		while (buf.hasRemaining()) {
			final int startPos = buf.position();
			expectedBytes = 0;

			// The slice starts at startPos, so positions in msgbuf are offsets from the start of
			// the message.
			ByteBuffer msgbuf = buf.slice();
			Message msg = null;

			// decode length
			int msglen = 0;

			// Varint decoding: each byte gives its low 7 bits, and a set high bit means more bytes
			// follow. E.g. 0x96 0x01 gives 22 + (1 << 7) = 150.
			for (int shift = 0; shift < 32; shift += 7) {
				if (!msgbuf.hasRemaining()) {
					msglen = -1;
					break;
				}
				int b = msgbuf.get();
				msglen |= (b & 0x7F) << shift;
				if (b >= 0) {
					// msglen read completely
					break;
				}
			}

			if (msglen < 0) {
				// The length prefix is incomplete, so at least one more byte is needed.
				expectedBytes = 1;
			} else {

				// message length available
				// now check message bytes available
				final int msgbufRemaining = msgbuf.remaining();
				if (msglen > msgbufRemaining) {
					// message not complete
					expectedBytes = msglen - msgbufRemaining;
				} else {
					// message complete in buffer
					final int endPos = msgbuf.position() + msglen;
					msgbuf.limit(endPos);
					// buf's position is still startPos, so adding endPos moves it past both the
					// prefix and the body.
					buf.position(buf.position() + endPos);
					msg = new Message();
					msg.fromBuffer(msgbuf);
				}
			}

			// For an incomplete message, rewind so that compact keeps its bytes at the buffer
			// start for the next read.
			if (msg == null) {
				// reset position of buffer to read more data
				buf.position(startPos);
				break;
			}
			base.incrementReaderMessages();
			if (base.isTracing()) {
				ByteBuffer b = buf.duplicate();
				b.position(startPos);
				b.limit(buf.position());
				base.traceBuffer(b, true);
			}
			base.handleInbound(msg);
		}

		// Moves the unconsumed bytes to the front and leaves the buffer in write mode for the next
		// read.
		buf.compact();
	}

	public void failed(Throwable exc, Object attachment) {
		handleError(exc);
	}

	public void completed(Object result, Object attachment) {
		final Integer iresult = (Integer) result;
		final ByteBuffer buf = (ByteBuffer) attachment;
		try {
			final int n;
			// A negative count means end of stream; raised as ClosedChannelException, it closes
			// the connection without being logged.
			if ((n = iresult) < 0)
				throw new ClosedChannelException();

			base.addReaderBytes(n);

			buf.flip();
			parse(buf);
			// The next read is issued only after parse returns, so messages are handled one at a
			// time.
			read(buf);
		} catch (Throwable t) {
			handleError(t);
		}
	}

}
