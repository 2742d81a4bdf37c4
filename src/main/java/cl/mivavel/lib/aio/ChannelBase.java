/*
 * Client side of a connection that carries length-prefixed messages over an asynchronous socket.
 * connect opens the socket, chooses plain or TLS transport from the URI scheme, and builds a
 * writer and a reader that share this base. The reader calls back into the base to count bytes and
 * messages, to trace buffers and to hand each decoded message to the subclass's handleInbound.
 * writeMessage encodes a message and passes it to the current writer. Socket options and the trust
 * store are read only at connect, reader buffer limits on each buffer growth, and reset closes the
 * socket and clears the tag, reader, writer and all counters.
 */
package cl.mivavel.lib.aio;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.Buffers;
import cl.mivavel.lib.util.Convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.security.KeyStore;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public abstract class ChannelBase {
	private volatile Logger logger;
	private volatile String loggerHeader;
	private final AtomicInteger readerMessages;
	private final AtomicLong readerBytes;
	private final AtomicInteger writerMessages;
	private final AtomicLong writerBytes;
	/**
	 * The current socket, replaced by connect and set to null by reset. Fields are volatile
	 * because completion callbacks run on threads of the asynchronous channel group, not on the
	 * threads that call connect or writeMessage.
	 */
	private volatile AsynchronousSocketChannel channel;
	private volatile int compressionThreshold;
	private volatile ReadHandler reader;
	private volatile ChannelWriter writer;
	private volatile String tag;
	private volatile int sslHandshakeTimeout;
	private volatile boolean soKeepAlive;
	private volatile boolean tcpNoDelay;
	private volatile String trustStoreFile;
	private volatile boolean tracing;
	private volatile int readerBufferMinSize;
	private volatile int readerBufferFreeSize;
	private volatile int readerBufferWarnSize;
	private volatile int readerBufferMaxSize;
	private volatile int writerQueueSize;

	/**
	 * Defaults: a handshake timeout of 5000, TCP_NODELAY on, keep-alive off, and an 8192-byte
	 * first read buffer that keeps at least 4096 bytes free. A warning is logged above 8192 bytes,
	 * and 0 means no read buffer limit.
	 */
	protected ChannelBase() {
		logger = Logger.getLogger(getClass().getPackageName());
		loggerHeader = "";
		sslHandshakeTimeout = 5_000;
		soKeepAlive = false;
		tcpNoDelay = true;
		tracing = false;
		readerMessages = new AtomicInteger(0);
		readerBytes = new AtomicLong(0);
		writerMessages = new AtomicInteger(0);
		writerBytes = new AtomicLong(0);
		readerBufferMinSize = 8192;
		readerBufferFreeSize = 4096;
		readerBufferWarnSize = 8192;
		readerBufferMaxSize = 0;
		writerQueueSize = 64;
	}

	// public header

	public final Logger getLogger() {
		return logger;
	}

	/**
	 * A null logger is ignored, so logger is never null and the logging methods need no null
	 * check.
	 */
	protected final void setLogger(Logger logger) {
		if (logger != null)
			this.logger = logger;
	}

	public final String getLoggerHeader() {
		return loggerHeader;
	}

	protected final void setLoggerHeader(String loggerHeader) {
		// Null becomes the empty string so it can be prefixed to every log line.
		this.loggerHeader = loggerHeader != null ? loggerHeader : "";
	}

	public final boolean isClosed() {
		return !isConnected();
	}

	/**
	 * Reads channel once into a local so a concurrent reset cannot null it between the null check
	 * and isOpen.
	 */
	public final boolean isConnected() {
		final AsynchronousSocketChannel ch;
		return (ch = channel) != null && ch.isOpen();
	}

	/**
	 * True only while the current writer is the TLS writer, and false after reset because writer
	 * becomes null.
	 */
	public final boolean isSecure() {
		return writer instanceof SslChannelWriter;
	}

	public final String getTag() {
		return tag;
	}

	/**
	 * Any failure, including a null channel or a closed socket, yields null instead of an
	 * exception.
	 */
	public final InetSocketAddress getLocalAddress() {
		try {
			return (InetSocketAddress) channel.getLocalAddress();
		} catch (Throwable t) {
			return null;
		}
	}

	public final InetSocketAddress getRemoteAddress() {
		try {
			return (InetSocketAddress) channel.getRemoteAddress();
		} catch (Throwable t) {
			return null;
		}
	}

	public final boolean getSoKeepAlive() {
		return soKeepAlive;
	}

	public final void setSoKeepAlive(boolean soKeepAlive) {
		this.soKeepAlive = soKeepAlive;
	}

	public final boolean getTcpNoDelay() {
		return tcpNoDelay;
	}

	/**
	 * Only applied at the next connect; false leaves the socket's default as it is instead of
	 * clearing the option.
	 */
	public final void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public final String getTrustStoreFile() {
		return trustStoreFile;
	}

	/**
	 * Path of a keystore read at connect by loadTrustManagers; null or empty uses the platform
	 * default trust.
	 */
	public final void setTrustStoreFile(String trustStoreFile) {
		this.trustStoreFile = trustStoreFile;
	}

	public final int getSslHandshakeTimeout() {
		return sslHandshakeTimeout;
	}

	public final void setSslHandshakeTimeout(int sslHandshakeTimeout) {
		this.sslHandshakeTimeout = sslHandshakeTimeout;
	}

	public final int getReaderBufferMinSize() {
		return readerBufferMinSize;
	}

	public final void setReaderBufferMinSize(int minSize) {
		readerBufferMinSize = minSize;
	}

	public final int getReaderBufferFreeSize() {
		return readerBufferFreeSize;
	}

	public final void setReaderBufferFreeSize(int freeSize) {
		readerBufferFreeSize = freeSize;
	}

	public final int getReaderBufferWarnSize() {
		return readerBufferWarnSize;
	}

	/**
	 * Zero or negative disables the warning.
	 */
	public final void setReaderBufferWarnSize(int warnSize) {
		readerBufferWarnSize = warnSize;
	}

	public final int getReaderBufferMaxSize() {
		return readerBufferMaxSize;
	}

	/**
	 * Zero or negative means unlimited; otherwise grow throws when a read buffer would exceed this
	 * many bytes.
	 */
	public final void setReaderBufferMaxSize(int maxSize) {
		readerBufferMaxSize = maxSize;
	}

	public final int getCompressionThreshold() {
		return compressionThreshold;
	}

	public final void setCompressionThreshold(int compressionThreshold) {
		this.compressionThreshold = compressionThreshold;
	}

	public final int getWriterQueueSize() {
		return writerQueueSize;
	}

	public final void setWriterQueueSize(int writerQueueSize) {
		this.writerQueueSize = writerQueueSize;
	}

	public final boolean isTracing() {
		return tracing;
	}

	public final void setTracing(boolean tracing) {
		this.tracing = tracing;
	}

	/**
	 * flip is passed on to Buffers.toTrace, and the trace is logged at INFO level whenever tracing
	 * is on.
	 */
	final void traceBuffer(ByteBuffer buffer, boolean flip) {
		if (isTracing()) {
			info(Buffers.toTrace(buffer, flip));
		}
	}

	public final long getReaderBytes() {
		return readerBytes.get();
	}

	final long addReaderBytes(long value) {
		return readerBytes.addAndGet(value);
	}

	public final int getReaderMessages() {
		return readerMessages.get();
	}

	/**
	 * Compared by identity, so a reader left over from an earlier connection can tell that it is
	 * no longer current.
	 */
	final boolean isReader(ReadHandler handler) {
		return reader == handler;
	}

	final int incrementReaderMessages() {
		return readerMessages.incrementAndGet();
	}

	public final long getWriterBytes() {
		return writerBytes.get();
	}

	final long addWriterBytes(long value) {
		return writerBytes.addAndGet(value);
	}

	public final int getWriterMessages() {
		return writerMessages.get();
	}

	// public API

	public final void connect(URI uri, String tag) throws Exception {
		// URI checks run before any socket is opened, so a bad URI leaves the current connection
		// untouched.
		if (uri == null)
			throw new NullPointerException("server URI is null");
		final String host;
		if ((host = uri.getHost()) == null || host.isEmpty())
			throw new IllegalArgumentException("Missing host in server URI: " + uri);
		final int port;
		// URI.getPort returns -1 when the URI has no port, so that case is rejected here.
		if ((port = uri.getPort()) < 0 || port > 65535)
			throw new IllegalArgumentException("Missing port in server URI: " + uri);

		try {
			// Closes any earlier connection and zeroes the counters before the new socket is
			// opened.
			reset();

			this.tag = tag != null ? tag : uri.toString();

			channel = AsynchronousSocketChannel.open();
			if (getSoKeepAlive()) {
				channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
			}
			if (getTcpNoDelay()) {
				channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
			}
			final InetSocketAddress isa = new InetSocketAddress(host, port);
			final Future<Void> cft = channel.connect(isa);
			try {
				// Blocks until the TCP connection is made; the ExecutionException is unwrapped so
				// callers see the underlying cause.
				cft.get();
			} catch (ExecutionException e) {
				throw (e.getCause() instanceof Exception ex ? ex : e);
			}
			// handle TLS creation here
			String secureProtocol;
			// The scheme selects the transport: tcp is plain, sec and tls12 give TLSv1.2, and
			// tls13 gives TLSv1.3. Any other scheme, or none, fails after the socket is already
			// connected, and the catch below closes it.
			if ("tcp".equals(uri.getScheme())) {
				secureProtocol = null;
			} else if ("sec".equals(uri.getScheme())) {
				secureProtocol = "TLSv1.2";
			} else if ("tls12".equals(uri.getScheme())) {
				secureProtocol = "TLSv1.2";
			} else if ("tls13".equals(uri.getScheme())) {
				secureProtocol = "TLSv1.3";
			} else {
				throw new IllegalArgumentException("Invalid URI protocol: " + uri);
			}
			if (secureProtocol == null || secureProtocol.isEmpty()) {
				writer = new ChannelWriter(this, channel);
				reader = new ReadHandler(this, channel);
			} else {
				// use secure channel writer
				final SSLContext sc = SSLContext.getInstance(secureProtocol);
				// Null trust managers make SSLContext.init use the default ones.
				final TrustManager[] tm = loadTrustManagers(this.trustStoreFile);
				sc.init(null, tm, null);
				final SSLEngine se = sc.createSSLEngine(uri.getHost(), uri.getPort());
				se.setEnabledProtocols(new String[] { secureProtocol });
				final SSLParameters sp = se.getSSLParameters();
				// HTTPS endpoint identification makes the handshake check the server certificate
				// against the URI host.
				sp.setEndpointIdentificationAlgorithm("HTTPS");
				se.setSSLParameters(sp);
				// Client mode: this side starts the handshake.
				se.setUseClientMode(true);
				writer = new SslChannelWriter(this, channel, se);
				// The TLS reader also gets the writer, so both work with the same SSLEngine.
				reader = new SslReader(this, channel, se, writer);
			}
			// Reading starts only after both reader and writer are set; from here on, inbound
			// messages can arrive on another thread.
			reader.start();
		} catch (Throwable t) {
			// Any failure closes the half-built socket and clears state before the error is
			// rethrown.
			reset();
			throw t;
		}
	}

	private static TrustManager[] loadTrustManagers(String truststore) throws Exception {
		if (truststore == null || truststore.isEmpty()) {
			// no trust store specified, use the platform default trust managers
			return null;
		}
		final File f = new File(truststore);
		// Checked first so a missing or unreadable file gives a clear FileNotFoundException.
		if (!f.canRead())
			throw new FileNotFoundException("Trust store does not exist: " + f);
		final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream fis = new FileInputStream(f)) {
			// With a null password the keystore is loaded without an integrity check.
			keyStore.load(fis, null);
		} // fis.close, autocloseable
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		return tmf.getTrustManagers();
	}

	/**
	 * Called on the reader's thread for each complete inbound message, in arrival order; an
	 * exception thrown here closes the connection.
	 */
	protected abstract void handleInbound(Message m) throws Exception;

	public final void writeMessage(Message m) throws Exception {
		if (m == null)
			throw new NullPointerException("outbound message is null");
		writeMessage(m, null);
	}

	/**
	 * When not connected (writer null), the message is dropped without error. The counter rises
	 * before the write is handed off, so it counts messages passed to the writer; h may be null.
	 */
	public final void writeMessage(Message m, WriteHandler h) throws Exception {
		if (m == null)
			throw new NullPointerException("outbound message is null");
		final ChannelWriter w;
		if ((w = writer) != null) {
			final ByteBuffer b = m.toBuffer(getCompressionThreshold());
			writerMessages.incrementAndGet();
			traceBuffer(b, false);
			w.write(b, false, h);
		}
	}

	// public logging

	public final boolean isLoggable(Level level) {
		if (level == null)
			throw new NullPointerException("logging level is null");
		return logger.isLoggable(level);
	}

	/**
	 * Only fine checks the level first, so formatting is skipped when FINE is off; the other
	 * levels always format.
	 */
	public final void fine(String msg, Object... args) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, loggerHeader + format(msg, args));
		}
	}

	public final void info(String msg, Object... args) {
		logger.log(Level.INFO, loggerHeader + format(msg, args));
	}

	public final void warning(String msg, Object... args) {
		logger.log(Level.WARNING, loggerHeader + format(msg, args));
	}

	public final void severe(String msg, Object... args) {
		logger.log(Level.SEVERE, loggerHeader + format(msg, args));
	}

	public final void severe(Throwable t, String msg, Object... args) {
		logger.log(Level.SEVERE, loggerHeader + format(msg, args), t);
	}

	/**
	 * Without args, msg is returned as is, so literal % signs are harmless. A bad format with args
	 * falls back to the raw msg instead of throwing.
	 */
	private static String format(String msg, Object... args) {
		if (args != null && args.length > 0) {
			try {
				return msg.formatted(args);
			} catch (Throwable t) {
				return msg;
			}
		}
		return msg;
	}

	// generic operation

	public void close() {
		// With a writer, the close goes through its reset; without one, the base resets directly.
		final ChannelWriter w;
		if ((w = writer) != null)
			w.reset();
		else
			reset();
	}

	/**
	 * Errors from closing are logged, not thrown, so the fields and counters below are cleared in
	 * every case.
	 */
	final void reset() {
		final AsynchronousSocketChannel ch;
		// the reader is let go before its socket closes, so that its failing read closes nothing
		reader = null;
		if ((ch = channel) != null) {
			try {
				ch.close();
			} catch (Throwable t) {
				severe("Error closing channel socket: %s", Convert.getMessages(t));
			}
		}
		tag = null;
		channel = null;
		writer = null;
		// Counters start again from zero for each connection.
		readerMessages.set(0);
		readerBytes.set(0L);
		writerMessages.set(0);
		writerBytes.set(0L);
	}

}
