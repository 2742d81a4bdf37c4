package cl.mivavel.stubs;

import cl.mivavel.lib.aio.Waiter;
import cl.mivavel.lib.dto.ExecStats;
import cl.mivavel.lib.server.DeplayedEvent;
import cl.mivavel.lib.server.ExecutionStats;
import cl.mivavel.lib.server.JschExecutor;
import cl.mivavel.lib.server.PendingReply;
import cl.mivavel.lib.server.SQLExecutor;
import cl.mivavel.lib.server.ServerChannel;
import cl.mivavel.lib.server.ServerContext;
import cl.mivavel.lib.server.SharedBoolean;
import cl.mivavel.lib.server.SharedInteger;
import cl.mivavel.lib.server.SharedLong;
import cl.mivavel.lib.server.SharedString;
import cl.mivavel.lib.server.SharedValue;
import cl.mivavel.lib.server.SocketExecutor;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.FileInputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Stand-in for the host program that runs server modules, which is not part of this project. It
 * is the {@link ServerContext} a module gets in {@code execute(name, properties, context)}:
 * properties from the Properties it is given, pooled waiters, a DelayQueue whose thread calls
 * {@code dispatch()} on each due event, tasks in the caller's thread or on a small pool, pending
 * replies by key, execution statistics per name, shared values by name and this process's id.
 * SQL, socket and JSch services open a real connection, configured by properties of the pool
 * name, and close it afterwards:
 * {@code mivavel.sql.<pool>.url/.user/.password} (java.sql.DriverManager),
 * {@code mivavel.socket.<pool>.host/.port} and {@code mivavel.jsch.<pool>.host/.port/.user/.password}
 * (host keys are not checked). The mail server and password vault are outside too: sendMail only
 * writes the mail to this class's log, and decodePassword returns the value as given (passwords
 * are kept in plain text).
 *
 * <p>Launcher: {@code HostStandIn file.properties} loads the file, instantiates the module class
 * named by {@code mivavel.server.class} and runs it as {@code mivavel.server.name} until it stops.
 */
public final class HostStandIn implements ServerContext, AutoCloseable {

	private static final Logger log = Logger.getLogger(HostStandIn.class.getName());

	private final Properties properties;
	private final ConcurrentLinkedQueue<Waiter> waiters = new ConcurrentLinkedQueue<>();
	private final DelayQueue<DeplayedEvent> delayed = new DelayQueue<>();
	private final ExecutorService pool = Executors.newFixedThreadPool(2, r -> daemon(r, "host-task"));
	private final Map<String, PendingReply> pendingReplies = new ConcurrentHashMap<>();
	private final Map<String, Stats> stats = new ConcurrentHashMap<>();
	private final Map<String, SharedValue> shared = new ConcurrentHashMap<>();
	private final Thread timer;

	public HostStandIn(Properties properties) {
		this.properties = properties;
		this.timer = daemon(() -> {
			try {
				for(;;) {
					DeplayedEvent event = this.delayed.take();
					try {
						event.dispatch();
					} catch(Exception e) {
						log.severe("Delayed event failed: " + e);
					}
				}
			} catch(InterruptedException e) {
				// closed
			}
		}, "host-delay");
		this.timer.start();
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	@Override
	public void close() {
		this.timer.interrupt();
		this.pool.shutdownNow();
	}

	@Override
	public int getProcessID() {
		return (int)ProcessHandle.current().pid();
	}

	@Override
	public ExecutionStats getExecutionStats(String srcName) {
		return this.stats.computeIfAbsent(srcName, Stats::new);
	}

	@Override
	public void removeExecutionStats(String srcName) {
		this.stats.remove(srcName);
	}

	@Override
	public Map<String, String> getProperties() {
		Map<String, String> map = new HashMap<>();
		for(String name : this.properties.stringPropertyNames())
			map.put(name, this.properties.getProperty(name));
		return map;
	}

	@Override
	public String getProperty(String name) {
		return this.properties.getProperty(name);
	}

	@Override
	public Waiter allocateWaiter() {
		Waiter waiter = this.waiters.poll();
		return waiter != null ? waiter : new Waiter();
	}

	@Override
	public void releaseWaiter(Waiter forRel) {
		this.waiters.offer(forRel);
	}

	private String need(String name) {
		String value = getProperty(name);
		if(value == null)
			throw new IllegalArgumentException("Missing host property " + name);
		return value;
	}

	@Override
	public <T> T executeJsch(String scope, JschExecutor<T> processor, String concurrencyIf, String threadCreatorIf) throws Exception {
		String prefix = "mivavel.jsch." + scope;
		Session session = new JSch().getSession(need(prefix + ".user"), need(prefix + ".host"),
			Integer.parseInt(this.properties.getProperty(prefix + ".port", "22")));
		session.setPassword(decodePassword(need(prefix + ".password"), null, null));
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect();
		try {
			return processor.executeJsch(session);
		} finally {
			session.disconnect();
		}
	}

	@Override
	public <T> T executeSocket(String scope, SocketExecutor<T> processor, String concurrencyIf, String threadCreatorIf) throws Exception {
		String prefix = "mivavel.socket." + scope;
		try(Socket socket = new Socket(need(prefix + ".host"), Integer.parseInt(need(prefix + ".port")))) {
			return processor.executeSocket(socket);
		}
	}

	@Override
	public <T> T executeSQL(String scope, SQLExecutor<T> processor, String concurrencyIf, String threadCreatorIf) throws Exception {
		String prefix = "mivavel.sql." + scope;
		String password = getProperty(prefix + ".password");
		try(Connection connection = DriverManager.getConnection(need(prefix + ".url"), getProperty(prefix + ".user"),
				password != null ? decodePassword(password, null, null) : null)) {
			return processor.executeSQL(connection);
		}
	}

	@Override
	public <T> T executeTask(Callable<T> processor, String scopeName, String ownerName) throws Exception {
		return processor.call();
	}

	@Override
	public void executeTaskAsync(Runnable task) {
		this.pool.execute(task);
	}

	@Override
	public void addPendingReply(PendingReply pendingReply) {
		this.pendingReplies.put(pendingReply.getReplyKey(), pendingReply);
	}

	@Override
	public PendingReply removePendingReply(String forKey) {
		return this.pendingReplies.remove(forKey);
	}

	@Override
	public void addDelayedEvent(DeplayedEvent nextEvent) {
		this.delayed.add(nextEvent);
	}

	@Override
	public boolean removeDelayedEvent(DeplayedEvent forRemoval) {
		return this.delayed.remove(forRemoval);
	}

	/**
	 * ServerChannel passes its own name and the mail session name as the first two arguments.
	 */
	@Override
	public void sendMail(String nameIf, String mailTo, String subject, String text) throws Exception {
		log.info("Mail from server " + nameIf + ", session " + mailTo + ", subject " + subject + ":\n" + text);
	}

	@Override
	public String decodePassword(String passwordPath, String userName, String serverID) {
		return passwordPath;
	}

	@Override
	public SharedBoolean enterSharedBoolean(String forName, boolean inival) {
		return (SharedBoolean)this.shared.computeIfAbsent(forName, n -> new SharedBoolean(n, inival));
	}

	@Override
	public SharedInteger enterSharedInteger(String forName, int inival) {
		return (SharedInteger)this.shared.computeIfAbsent(forName, n -> new SharedInteger(n, inival));
	}

	@Override
	public SharedLong enterSharedLong(String forName, long inival) {
		return (SharedLong)this.shared.computeIfAbsent(forName, n -> new SharedLong(n, inival));
	}

	@Override
	public SharedString enterSharedString(String forName, String inival) {
		return (SharedString)this.shared.computeIfAbsent(forName, n -> new SharedString(n, inival));
	}

	/**
	 * Execution times of one name; updateStats gets the start time in nanoseconds.
	 */
	private static final class Stats implements ExecutionStats {
		private final String name;
		private int executions;
		private long totalNS, minNS, maxNS;

		Stats(String name) {
			this.name = name;
		}

		@Override
		public synchronized void updateStats(long startNS) {
			long elapsed = System.nanoTime() - startNS;
			minNS = executions == 0 ? elapsed : Math.min(minNS, elapsed);
			maxNS = Math.max(maxNS, elapsed);
			totalNS += elapsed;
			executions++;
		}

		@Override
		public synchronized ExecStats getExecStats() {
			ExecStats stats = new ExecStats();
			stats.setStatsName(name);
			stats.setExecutions(executions);
			stats.setTimeMS(totalNS / 1e6);
			stats.setMaxMS(maxNS / 1e6);
			stats.setMinMS(minNS / 1e6);
			return stats;
		}

		@Override
		public synchronized void clear() {
			executions = 0;
			totalNS = minNS = maxNS = 0;
		}
	}

	public static void main(String[] args) throws Exception {
		if(args.length != 1) {
			System.err.println("usage: HostStandIn module.properties");
			System.exit(2);
		}
		Properties properties = new Properties();
		try(FileInputStream in = new FileInputStream(args[0])) {
			properties.load(in);
		}
		properties.setProperty("mivavel.server.property.file", args[0]);
		try(HostStandIn host = new HostStandIn(properties)) {
			properties.setProperty("mivavel.server.process.id", Integer.toString(host.getProcessID()));
			ServerChannel module = (ServerChannel)Class.forName(properties.getProperty("mivavel.server.class"))
				.getDeclaredConstructor().newInstance();
			module.execute(properties.getProperty("mivavel.server.name"), properties, host);
		}
	}
}
