package cl.mivavel.lib.server;

import cl.mivavel.lib.aio.ChannelBase;
import cl.mivavel.lib.aio.Waiter;
import cl.mivavel.lib.message.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MivaVel Server Channel class.
 * <p>
 * This class is used by Java server modules to receive and handle
 * requests or send and receive multicast messages through the MivaVel.
 * <p>
 * A server will receive requests sent to multiple services defined by different
 * request listeners.
 */
public class ServerChannel extends ChannelBase
   implements JschServices, MailServices, SQLServices, SocketServices
{

   /**
    * Group1: switchName, Group2: serverName, Group3: serviceName
    */
   private static final Pattern DESTINATION_PATTERN =
      Pattern.compile("^(?:([\\w-]+)\\:)?([\\w-]+)(?:\\.(\\[.\\]|[\\w-]+))?$");

   /**
    * Format: alfanumeric, underscore or hyphen
    */
   private static final Pattern NAME_PATTERN =
      Pattern.compile("^[\\w-]+$");

   private final ConcurrentHashMap<String, DelayedReply> pendingRequests; // send request
   private final ConcurrentHashMap<String, MulticastListener> multicastListeners;
   private final ConcurrentHashMap<String, ListenerStats> requestHandlers;
   private final ConcurrentHashMap<String, Waiter> waiters;
   private final SynchronousQueue<Message> replyQueue;
   private final AtomicInteger replyCounter;
   private final DelayedScheduler timer;
   private final MessageQueue eventQueue;
   private final PayloadConverter payloadConverter;

   private volatile int switchReplyTimeout = 800;
   private volatile boolean executing;

   // fixed
   private volatile String[] arguments;  // java main args
   private volatile Properties properties; // server properties
   private volatile ServerContext context;

   // channel thread
   private volatile Thread serverThread; // server thread

   // connect
   private volatile String mivaVelVersion; // switch version
   private volatile String mivaVelName;    // switch name
   private volatile String name;             // server name
   private volatile String uniqueName;       // connection name (assigned)
   private volatile int idleTimeout;         // idle timeout in msec
   private volatile int handledCount;        // messages handled in the current run
   private volatile URI mivaVelURI;        // Switch URI address.

   /**
    * Creates a new Server Channel instance.
    */
   public ServerChannel()
   {
      this.pendingRequests = new ConcurrentHashMap<>();
      this.multicastListeners = new ConcurrentHashMap<>();
      this.requestHandlers = new ConcurrentHashMap<>();
      this.replyQueue = new SynchronousQueue<>();
      this.waiters = new ConcurrentHashMap<>();
      this.replyCounter = new AtomicInteger(0);
      this.payloadConverter = new PayloadConverter();
      this.eventQueue = new MessageQueue();
      this.timer = new DelayedScheduler(this.eventQueue);
   }

   /**
    * Returns the server program arguments or NULL if none.
    * <p>
    * The arguments are defined by property <b>mivavel.server.main.args</b>
    * by splitting the value by TAB character.
    *
    * @return server program arguments or NULL if none.
    */
   public final String[] getArguments()
   {
      return this.arguments;
   }

   /**
    * Returns the server name.
    *
    * @return server name
    */
   public final String getName()
   {
      return this.name;
   }

   /**
    * Returns the MivaVel URI address.
    *
    * @return MivaVel URI address.
    */
   public final URI getMivaVelURI()
   {
      return this.mivaVelURI;
   }

   /**
    * Returns the MivaVel name. This method returns a valid result only
    * after the Initialize Message has been received.
    *
    * @return MivaVel name
    */
   public final String getMivaVelName()
   {
      return this.mivaVelName;
   }

   /**
    * Returns the MivaVel version. This method returns a valid result only
    * after the Initialize Message has been received.
    *
    * @return MivaVel version
    */
   public final String getMivaVelVersion()
   {
      return this.mivaVelVersion;
   }

   /**
    * Returns the connection unique name. This method returns a valid result
    * only after the Initialize Message has been received.
    *
    * @return connection unique name
    */
   public final String getUniqueName()
   {
      return this.uniqueName;
   }

   public final boolean isExecuting()
   {
      // The channel counts as executing only while the flag is set and the event queue is open.
      // execute() calls eventQueue.open() before setting the flag. Both terminate() and close()
      // call eventQueue.reset(), which ends this state.
      if (this.executing && this.eventQueue.isOpen())
         return true;
      else
         return false;
   }

   public final boolean isServerThread()
   {
      if (Thread.currentThread() == this.serverThread)
         return true;
      else
         return false;
   }

   /**
    * Returns the server package version or a default value when the
    * package does not define an implementation version.
    *
    * @return MivaVel package version
    */
   public final String getVersion()
   {
      final Package pack = ServerChannel.class.getPackage();
      final String version = (pack != null) ? pack.getImplementationVersion() : null;

      if (version != null)
         return version;

      return "1.1.19601220.093000";   // development placeholder

   }

   /**
    * @see cl.mivavel.lib.aio.ChannelBase
    */
   @Override
   protected void handleInbound(final Message message)
      throws Exception
   {
      // Polls are answered directly on the inbound path and never reach the event queue. A busy
      // server thread therefore does not delay the poll acknowledgement.
      if (message.getType() == Message.Type.PollEnq)
      {
         sendMessage(new Message(Message.Type.PollAck));
         return;
      }

      Waiter waiter;

      switch (message.getType())
      {
      case Reply:
         final String replyPath = message.getLabel(Message.Label.ReplyPath);

         if (replyPath != null &&
             (waiter = this.waiters.remove(replyPath)) != null)
         {
            waiter.lock();
            try
            {
               // A waiter with no id has already been cleared or cancelled by its owner. Setting a
               // value on it then would leak a reply into the next user of the pooled waiter.
               if (waiter.hasId()) // checks if it is not cancelled
               {
                  waiter.setValue(message);
                  waiter.signal();
               }
            }
            finally
            {
               waiter.unlock();
            }
         }

         // The reply is still enqueued after any waiter is signalled, so the event loop can
         // dispatch it to an asynchronous DelayedReply registered under the same path.
         enqueue(message);

         break;
      case RunStart:
         final int switchReplyTimeout = getSwitchReplyTimeout();

         // A zero timeout blocks until sendRunStart takes the message. A positive timeout gives up
         // after that many milliseconds and only logs. SynchronousQueue has no capacity, so the
         // offer succeeds only while a thread is already waiting in sendRunStart.
         if (switchReplyTimeout <= 0)
            this.replyQueue.put(message);
         else if (!this.replyQueue.offer(message, switchReplyTimeout, TimeUnit.MILLISECONDS))
         {
            final int status = message.getStatus();

            // This unpacks the three status bytes back into letters for the log. Math.max raises
            // any byte below 0x20 to a space, so control characters never reach the log line. For
            // example, 0x524554 prints as [RET].
            severe("No one waiting for RunStart [" +
               (char)Math.max((status >> 16) & 0xFF, 0x20) +
               (char)Math.max((status >>  8) & 0xFF, 0x20) +
               (char)Math.max((status) & 0xFF, 0x20) + "]");
         }

         break;
      case Stop:
         terminate(message);

         break;
      default:
         enqueue(message);

         break;
      }
   }

   final PayloadConverter getPayloadConverter()
   {
      return this.payloadConverter;
   }

   private ServerContext getContext()
   {
      final ServerContext context = this.context;

      // Context-backed calls fail fast before execute() and after close(), because close() sets
      // the context to null.
      if (context == null)
         throw new IllegalStateException("server context is not defined");

      return context;
   }

   public String decodePassword(final String encoded, final String username,
                                final String type)
      throws Exception
   {
      return getContext().decodePassword(encoded, username, type);
   }

   public final SharedBoolean getSharedBoolean(final String name, final boolean inival)
   {
      return getContext().enterSharedBoolean(name, inival);
   }

   public final SharedInteger getSharedInteger(final String name, final int inival)
   {
      return getContext().enterSharedInteger(name, inival);
   }

   public final SharedLong getSharedLong(final String name, final long inival)
   {
      return getContext().enterSharedLong(name, inival);
   }

   public final SharedString getSharedString(final String name, final String inival)
   {
      return getContext().enterSharedString(name, inival);
   }

   public final String getProperty(final String name, final String defval)
   {
      final String value = getProperty(name);

      if (value != null)
         return value;
      else
         return defval;
   }

   public final String getProperty(final String name)
   {
      if (name == null || name.isEmpty())
         throw new NullPointerException("name is null or empty");

      String value;
      Properties properties = this.properties;

      if (properties != null)
      {
         // Local server properties override the values from the context. The context is asked only
         // when a property is missing locally.
         value = properties.getProperty(name);

         if (value != null)
            return value;
      }

      return getContext().getProperty(name);
   }

   public final Map<String, String> getProperties()
   {
      final HashMap<String, String> props =
         new HashMap<>(getContext().getProperties());
      final Properties properties = this.properties;

      if (properties != null)
      {
         for (final Map.Entry<Object, Object> entry : properties.entrySet())
         {
            // Properties may hold entries whose keys or values are not strings, and only String
            // pairs are copied. Copying them after the context properties lets the local values
            // win.
            if (entry.getKey() instanceof String name &&
                entry.getValue() instanceof String value)
            {
               props.put(name, value);
            }
         }
      }

      return Collections.unmodifiableMap(props);
   }

   private static void setOrRemoveProperty(
      final Properties properties,
      final String propertyName,
      final String propertyValue)
   {
      if (propertyValue == null)
         properties.remove(propertyName);
      else
         properties.setProperty(propertyName, propertyValue);
   }


   /**
    * Executes a blocking task using the default JSch pool.
    *
    * @param <T> the returned value type.
    * @param executor the executor to run.
    * @return the value returned by the executor.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeJsch(final JschExecutor<T> executor)
      throws Exception
   {
      return executeJsch("default", executor, null);
   }

   /**
    * Executes a blocking task using the default JSch pool and an explicit task
    * name.
    *
    * @param <T> the returned value type.
    * @param executor the executor to run.
    * @param execName an explicit task name, useful in monitoring.
    * @return the value returned by the executor.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeJsch(final JschExecutor<T> executor,
                                  final String execName)
      throws Exception
   {
      return executeJsch("default", executor, execName);
   }

   /**
    * Executes a blocking task using the JSch pool identified by poolName.
    *
    * @param <T> the returned value type.
    * @param poolName an explicit JSch pool name.
    * @param executor the executor to run.
    * @return the value returned by the executor.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeJsch(final String poolName,
                                  final JschExecutor<T> executor)
      throws Exception
   {
      return executeJsch(poolName, executor, null);
   }

   /**
    * Executes a blocking task using the JSch pool identified by poolName and an
    * explicit task name.
    *
    * @param <T> the returned value type.
    * @param poolName an explicit JSch pool name.
    * @param executor the executor to run.
    * @param execName an explicit task name, useful in monitoring.
    * @return the value returned by the executor.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeJsch(final String poolName,
                                  final JschExecutor<T> executor,
                                  final String execName)
      throws Exception
   {
      return getContext().executeJsch(poolName, executor, getName(), execName);
   }

   /**
    * Executes a blocking task using the default Socket pool.
    *
    * @param <T> the returned value type.
    * @param executor the executor to run.
    * @return the value returned by the executor.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeSocket(final SocketExecutor<T> executor)
      throws IOException, Exception
   {
      return executeSocket("default", executor, null);
   }

   /**
    * Executes a blocking task using the default Socket pool and an
    * explicit task name.
    *
    * @param <T> the returned value type.
    * @param executor the executor to run.
    * @param execName an explicit task name, useful in monitoring.
    * @return the value returned by the executor.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeSocket(final SocketExecutor<T> executor,
                                    final String execName)
      throws IOException, Exception
   {
      return executeSocket("default", executor, execName);
   }

   /**
    * Executes a blocking task using the Socket pool identified by poolName.
    *
    * @param <T> the returned value type.
    * @param poolName an explicit Socket pool name.
    * @param executor the executor to run.
    * @return the value returned by the executor.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeSocket(final String poolName,
                                    final SocketExecutor<T> executor)
      throws IOException, Exception
   {
      return executeSocket(poolName, executor, null);
   }

   /**
    * Executes a blocking task using the Socket pool identified by poolName and
    * an explicit task name.
    *
    * @param <T> the returned value type.
    * @param poolName an explicit Socket pool name.
    * @param executor the executor to run.
    * @param execName an explicit task name, useful in monitoring.
    * @return the value returned by the executor.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeSocket(final String poolName,
                                    final SocketExecutor<T> executor,
                                    final String execName)
      throws IOException, Exception
   {
      return getContext().executeSocket(poolName, executor, getName(), execName);
   }

   /**
    * Executes a blocking task using the default SQL pool.
    *
    * @param <T> the returned value type.
    * @param executor the executor to run.
    * @return the value returned by the executor.
    * @throws SQLException if any SQL operation fails in the executor task.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeSQL(final SQLExecutor<T> executor)
      throws SQLException, Exception
   {
      return executeSQL("default", executor, null);
   }

   /**
    * Executes a blocking task using the default SQL pool and an
    * explicit task name.
    *
    * @param <T> the returned value type.
    * @param executor the executor to run.
    * @param execName an explicit task name, useful in monitoring.
    * @return the value returned by the executor.
    * @throws SQLException if any SQL operation fails in the executor task.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeSQL(final SQLExecutor<T> executor,
                                 final String execName)
      throws SQLException, Exception
   {
      return executeSQL("default", executor, execName);
   }

   /**
    * Executes a blocking task using the SQL pool identified by poolName.
    *
    * @param <T> the returned value type.
    * @param poolName an explicit SQL pool name.
    * @param executor the executor to run.
    * @return the value returned by the executor.
    * @throws SQLException if any SQL operation fails in the executor task.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeSQL(final String poolName,
                                 final SQLExecutor<T> executor)
      throws SQLException, Exception
   {
      return executeSQL(poolName, executor, null);
   }

   /**
    * Executes a blocking task using the SQL pool identified by poolName and an
    * explicit task name.
    *
    * @param <T> the returned value type.
    * @param poolName an explicit SQL pool name.
    * @param executor the executor to run.
    * @param execName an explicit task name, useful in monitoring.
    * @return the value returned by the executor.
    * @throws SQLException if any SQL operation fails in the executor task.
    * @throws Exception if the task failed.
    */
   @Override
   public final <T> T executeSQL(final String poolName,
                                 final SQLExecutor<T> executor,
                                 final String execName)
      throws SQLException, Exception
   {
      return getContext().executeSQL(poolName, executor, getName(), execName);
   }

   /**
    * Executes a blocking task.
    *
    * @param <T> the returned value type.
    * @param task the task to run.
    * @param execName an explicit task name, useful in monitoring.
    * @return the value returned by the task.
    * @throws Exception if the task failed.
    */
   public final <T> T runTask(final Callable<T> task, final String execName)
      throws Exception
   {
      return getContext().executeTask(task, getName(), execName);
   }

   /**
    * Submits a task to run asynchronously with a default name. The task
    * result is received by the listener.
    *
    * @param <T> the returned value type.
    * @param task a task that runs asynchronously.
    * @param listener a listener to receive the result or handle the error.
    */
   public final <T> void runAsyncTask(final Callable<T> task,
                                      final TaskResultListener<T> listener)
   {
      runAsyncTask(task, listener, null);
   }

   /**
    * Submits a task to run asynchronously with an explicit name. The task
    * result is received by the listener.
    *
    * @param <T> the returned value type.
    * @param task a task that runs asynchronously.
    * @param listener a listener to receive the result or handle the error.
    * @param execName an explicit task name, useful in monitoring.
    */
   public final <T> void runAsyncTask(final Callable<T> task,
                                      final TaskResultListener<T> listener,
                                      final String execName)
   {
      submitTask(task, listener, null, execName);
   }

   /**
    * Submits a task to run asynchronously with an explicit name. The task
    * result is received by the listener.
    *
    * @param <T> the returned value type.
    * @param callable a callable that runs asynchronously.
    * @param listener a listener to receive the result or handle the error.
    * @param event the request to handle the request forward error.
    * @param taskName an explicit task name, useful in monitoring.
    */
   final <T> void submitTask(final Callable<T> callable,
                             final TaskResultListener<T> listener,
                             final RequestEvent event,
                             final String taskName)
   {
      if (callable == null)
         throw new NullPointerException("task callable is null");

      if (listener == null)
         throw new NullPointerException("task result listener is null");

      checkExecuting();

      final TaskRunner<T> runner =
         new TaskRunner<>(this, callable, listener, event, taskName);

      getContext().executeTaskAsync(runner);
   }

   /**
    * Sends a mail message identified by subject using the default session.
    *
    * @param subject the mail subject.
    * @param text the mail plain text.
    * @throws Exception if there were problems during the delivery.
    */
   @Override
   public void sendMail(final String subject, final String text)
      throws Exception
   {
      sendMail("default", subject, text);
   }

   /**
    * Sends a mail message identified by subject using the session identified
    * by 'sessionName'.
    *
    * @param sessionName the mail session name.
    * @param subject the mail subject.
    * @param text the mail plain text.
    * @throws Exception if there were problems during the delivery.
    */
   @Override
   public void sendMail(final String sessionName, final String subject,
                        final String text)
      throws Exception
   {
      if (sessionName == null || sessionName.isEmpty())
         throw new NullPointerException("Mail session name is null or empty");

      if (subject == null || subject.isEmpty())
         throw new NullPointerException("Mail subject is null or empty");

      if (text == null || text.isEmpty())
         throw new NullPointerException("Mail text is null or empty");

      getContext().sendMail(getName(), sessionName, subject, text);
   }

   /**
    * Enables multicast reception from the multicast service name or group
    * identified by name.
    * <p>
    * When multicast messages are received they are handled by the
    * listener's {@code handleMulticast} method. Only one
    * listener can be defined for a same multicast service name.
    *
    * @param name the multicast service name or group.
    * @param listener the multicast listener for the service or group.
    * @throws Exception if any problem occurred.
    */
   public final void enableMulticast(final String name,
                                     final MulticastListener listener)
      throws Exception
   {
      if (name == null || name.isEmpty())
         throw new NullPointerException("multicast name is null or empty");

      if (listener == null)
         throw new NullPointerException("multicast listener is null");

      // Multicast names are stored upper-cased, so that enable, disable and incoming Multicast
      // lookups match regardless of case.
      final String serviceName = name.toUpperCase();
      final Message reply = sendRequest("MIVAVEL.MCAST_ENABLE",
         new Message(serviceName));

      // The listener is registered only after the switch accepts the request. A rejection leaves
      // the local map unchanged.
      if (reply.getStatus() < 0)
         throw new Exception(reply.getText());

      this.multicastListeners.put(serviceName, listener);
   }

   /**
    * Disables multicast reception from the multicast service name or group
    * identified by name, or from all services/groups if '*' is specified.
    *
    * @param name the multicast service name or group.
    * @throws Exception if any problem occurred.
    */
   public final void disableMulticast(final String name)
      throws Exception
   {
      if (name == null || name.isEmpty())
         throw new NullPointerException("multicast name is null or empty");

      final String serviceName = name.toUpperCase();
      final Message reply = sendRequest("MIVAVEL.MCAST_DISABLE",
         new Message(serviceName));

      if (reply.getStatus() < 0)
         throw new Exception(reply.getText());

      // "*" clears every local listener, matching a disable of all groups at the switch.
      if ("*".equals(serviceName))
         this.multicastListeners.clear();
      else
         this.multicastListeners.remove(serviceName);
   }

   /**
    * Sends a multicast message to all servers that have enabled this service.
    * <p>
    * Use the MivaVel Server Channel enableMulticast method to receive a
    * multicast message.
    *
    * @param serviceName the multicast service name or group.
    * @param value the value to be multicasted to all servers.
    * @throws Exception if any problem occurred.
    */
   public final void sendMulticast(final String serviceName, final Serializable value)
      throws Exception
   {
      if (serviceName == null || serviceName.isEmpty())
         throw new NullPointerException("multicast name is null or empty");

      final Message message = Message.valueOf(value);

      message.putLabel(Message.Label.ServiceName, serviceName.toUpperCase());
      message.setType(Message.Type.Multicast);

      sendMessage(message);
   }

   /**
    * Sends an asynchronous request to the server identified by serverName.
    * <p>
    * The reply is handled by the given listener. A timeout of 0 is
    * assumed, which means that the request never expires.
    *
    * @param destination the destination string: [switchName : ] serverName [ . requestName]
    * @param value the value sent as a request to the server.
    * @param listener the listener that handles the reply.
    * @throws Exception if any communication problem occurred.
    */
   public final void sendRequest(final String destination,
                                 final Serializable value,
                                 final ReplyListener listener)
      throws Exception
   {
      sendRequest(destination, value, listener, 0);
   }

   /**
    * Sends an asynchronous request to the server identified by serverName.
    * <p>
    * The reply is handled by the given listener.
    *
    * @param destination the destination string: [switchName : ] serverName [ . requestName]
    * @param value the value sent as a request to the server.
    * @param listener the listener that handles the reply.
    * @param timeout the timeout in milliseconds or 0.
    * @throws Exception if any communication problem occurred.
    */
   public final void sendRequest(final String destination,
                                 final Serializable value,
                                 final ReplyListener listener,
                                 final int timeout)
      throws Exception
   {
      sendRequest(destination, value, listener, timeout, null);
   }

   /**
    * Sends an asynchronous request to the server identified by serverName.
    * <p>
    * The reply is handled by the given listener.
    *
    * @param destination the destination string: [switchName : ] serverName [ . requestName]
    * @param serializable the value sent as a request to the server.
    * @param listener the listener that handles the reply.
    * @param timeout the timeout in milliseconds or 0.
    * @param listenerKey the listener key or NULL if not needed.
    * @throws Exception if any communication problem occurred.
    */
   public final void sendRequest(final String destination,
                                 final Serializable serializable,
                                 final ReplyListener listener,
                                 final int timeout,
                                 final String listenerKey)
      throws Exception
   {
      sendRequestInternal(null, destination, serializable, listener, timeout, listenerKey);
   }

   final void sendRequestInternal(RequestEvent event,
                                  final String destination,
                                  final Serializable value,
                                  final ReplyListener listener,
                                  final int timeout,
                                  final String listenerKey)
      throws Exception
   {
      if (destination == null || destination.isEmpty())
         throw new NullPointerException("destination is null or empty");

      if (listener == null)
         throw new NullPointerException("reply listener is null");

      if (timeout < 0)
         throw new IllegalArgumentException("timeout is negative: " + timeout);

      checkExecuting();

      final Matcher matcher = DESTINATION_PATTERN.matcher(destination);

      if (!matcher.matches())
         throw new IllegalArgumentException("Invalid destination: " + destination);

      final String switchName;
      if (matcher.group(1) != null)
         switchName = matcher.group(1).toUpperCase();
      else
         switchName = null;
      final String serverName = matcher.group(2).toUpperCase();
      final String requestName = matcher.group(3);
      final String replyPath = nextReplyPath();

      // A PendingReply is registered only when a listener key is given. dispatchReply removes it
      // again using the same key.
      if (listenerKey != null && !listenerKey.isEmpty())
      {
         final PendingReply pendingReply =
            new PendingReply(this, listenerKey, replyPath, timeout);

         addPendingReply(pendingReply);
      }

      // Without an incoming request to attach to, a synthetic Request event is built.
      // sendNullReply marks it as answered, so the reply dispatch does not try to send a reply for
      // it.
      if (event == null)
      {
         final Message request = new Message(Message.Type.Request);

         request.putLabel(Message.Label.SwitchName, switchName);
         request.putLabel(Message.Label.ServerName, serverName);
         // The synthetic event needs a service name for logging, so the server name stands in when
         // the destination has no request part.
         request.putLabel(Message.Label.ServiceName, (requestName != null) ? requestName : serverName);

         event = new RequestEvent(this, request);
         event.sendNullReply();
      }

      final DelayedReply delayedReply =
         new DelayedReply(event, replyPath, listenerKey, listener, timeout);

      // The request is registered before it is sent. A fast Reply can then always find its
      // DelayedReply in pendingRequests.
      this.pendingRequests.put(replyPath, delayedReply);

      // Only positive timeouts schedule an expiry. With 0, the DelayedReply waits until a reply
      // arrives or the channel closes.
      if (timeout > 0)
      {
         getContext().addDelayedEvent(delayedReply);
      }

      final Message message = Message.valueOf(value);

      message.putLabel(Message.Label.SwitchName, switchName);
      message.putLabel(Message.Label.ServerName, serverName);
      message.putLabel(Message.Label.ServiceName, requestName);
      message.putLabel(Message.Label.ReplyPath, replyPath);
      message.setType(Message.Type.Request);
      // The timeout travels to the switch in the message status field.
      message.setStatus(timeout);

      try
      {
         sendMessage(message);
      }
      catch (final Throwable thr)
      {
         // A request that was not sent waits for no reply: its entries are taken out again.
         removePendingRequest(replyPath);
         if (listenerKey != null && !listenerKey.isEmpty())
            removePendingReply(listenerKey);
         throw thr;
      }
   }

   /**
    * Sends a synchronous request to the server identified by serverName.
    * <p>
    * A timeout of 0 is implied. This method blocks until the reply is
    * received or the wait is cancelled.
    *
    * @param destination the destination string: [switchName : ] serverName [ . requestName]
    * @param value the value to be sent in the request.
    * @return the reply message.
    * @throws SocketTimeoutException if the timeout expires before the reply is received.
    * @throws Exception if any other communication problem occurred.
    */
   public final Message sendRequest(final String destination, final Serializable value)
      throws Exception
   {
      return sendRequest(destination, value, 0);
   }

   /**
    * Sends a synchronous request to the server identified by serverName.
    * <p>
    * This method blocks until the reply is received, the timeout expires
    * or the wait is cancelled.
    *
    * @param destination the destination string: [switchName : ] serverName [ . requestName]
    * @param value the value to be sent in the request.
    * @param timeoutMillis the timeout in milliseconds or 0.
    * @return the reply message.
    * @throws SocketTimeoutException if the timeout expires before the reply is received.
    * @throws Exception if any other communication problem occurred.
    */
   public final Message sendRequest(final String destination,
                                    final Serializable value,
                                    final int timeoutMillis)
      throws SocketTimeoutException, Exception
   {
      if (destination == null || destination.isEmpty())
         throw new NullPointerException("destination is null or empty");

      if (timeoutMillis < 0)
         throw new IllegalArgumentException("timeout is negative: " + timeoutMillis);

      checkExecuting();

      final Matcher matcher = DESTINATION_PATTERN.matcher(destination);

      if (!matcher.matches())
         throw new IllegalArgumentException("Invalid destination: " + destination);

      final String switchName;
      if (matcher.group(1) != null)
         switchName = matcher.group(1).toUpperCase();
      else
         switchName = null;
      final String serverName = matcher.group(2).toUpperCase();
      final String requestName = matcher.group(3);
      final Message message = Message.valueOf(value);

      message.putLabel(Message.Label.SwitchName, switchName);
      message.putLabel(Message.Label.ServerName, serverName);
      message.putLabel(Message.Label.ServiceName, requestName);
      message.setType(Message.Type.Request);
      message.setStatus(timeoutMillis);

      return sendAndAwaitReply(message, timeoutMillis);
   }

   private String nextReplyPath()
   {
      final int nextReply = this.replyCounter.incrementAndGet();

      // The reply path must be unique per connection. Once the switch assigns uniqueName, the
      // counter is put before it, as in "17" followed by the unique name. Before that, the server
      // name or the literal SERVER is used, as in SERVER17.
      if (this.uniqueName != null)
         return nextReply + this.uniqueName;
      else if (this.name != null)
         return this.name + nextReply;
      else
         return "SERVER" + nextReply;
   }

   private Message sendAndAwaitReply(final Message requestMessage, final int timeoutMillis)
      throws SocketTimeoutException, Exception
   {
      // The waiter is locked before its reply path is registered and before the request is sent.
      // handleInbound must lock it too, so it cannot signal before this thread reaches await and
      // the signal cannot be lost.
      final Waiter waiter = getContext().allocateWaiter();

      waiter.lock();
      try
      {
         final String replyPath = nextReplyPath();

         waiter.initialize(replyPath);

         this.waiters.put(replyPath, waiter);

         try
         {
            requestMessage.putLabel(Message.Label.ReplyPath, replyPath);

            sendMessage(requestMessage);

            long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);

            for (;;)
            {
               final Object value = waiter.getValue();

               // A String value is the reason set by cancelWaiters, not a reply. Only a Message
               // value is a real reply.
               if (value instanceof String)
                  throw new ServerException("Error while waiting for reply: " + value);

               if (value != null)
                  return (Message)value;

               // A timeout of 0 or less waits without limit. Otherwise awaitNanos returns the time
               // left, and the loop throws once that reaches zero. The loop also covers spurious
               // wakeups, because it rechecks the value every time.
               if (timeoutMillis <= 0)
                  waiter.await();
               else if (timeoutNanos > 0L)
                  timeoutNanos = waiter.awaitNanos(timeoutNanos);
               else
                  throw new SocketTimeoutException("Timeout while waiting for reply");
            }
         }
         finally
         {
            this.waiters.remove(replyPath);
         }
      }
      finally
      {
         // Clearing the waiter before it is released removes its id. A late Reply or cancel that
         // still holds a reference to it then skips it, because hasId() is false.
         waiter.clear();

         waiter.unlock();

         getContext().releaseWaiter(waiter);
      }
   }

   private void cancelWaiters(String reason)
   {
      if (reason == null)
         reason = "cancel";

      for (final Waiter waiter : this.waiters.values())
      {
         waiter.lock();
         try
         {
            if (waiter.hasId())
            {
               waiter.setValue(reason);
               waiter.signal();
            }
         }
         finally
         {
            waiter.unlock();
         }
      }
      // The map is cleared after every waiter is signalled. sendAndAwaitReply also removes its own
      // entry in its finally block, and that second removal does nothing.
      this.waiters.clear();
   }

   /**
    * Sends a one-way message to the server identified by serverName.
    *
    * @param destination the destination string: [switchName : ] serverName [ . requestName]
    * @param value the value to be sent to server
    * @throws Exception if any communication problem occurred.
    */
   public final void sendMessage(final String destination, final Serializable value)
      throws Exception
   {
      if (destination == null || destination.isEmpty())
         throw new NullPointerException("destination is null or empty");

      checkExecuting();

      final Matcher matcher = DESTINATION_PATTERN.matcher(destination);

      if (!matcher.matches())
         throw new IllegalArgumentException("Invalid destination: " + destination);

      final String switchName;
      if (matcher.group(1) != null)
         switchName = matcher.group(1).toUpperCase();
      else
         switchName = null;
      final String serverName = matcher.group(2).toUpperCase();
      final String requestName = matcher.group(3);
      final Message message = Message.valueOf(value);

      message.putLabel(Message.Label.SwitchName, switchName);
      message.putLabel(Message.Label.ServerName, serverName);
      message.putLabel(Message.Label.ServiceName, requestName);
      message.putLabel(Message.Label.ReplyPath, nextReplyPath());

      sendMessage(message);
   }

   /**
    * Sends a message to a server or to a multicast group.
    *
    * @param message the message to be sent.
    * @throws Exception if any communication problem occurred.
    */
   public final void sendMessage(final Message message)
      throws Exception
   {
      if (message == null)
         throw new NullPointerException("message is null");

      writeMessage(message);
   }

   private final void addPendingReply(final PendingReply pendingReply)
   {
      getContext().addPendingReply(pendingReply);
   }

   final PendingReply removePendingReply(final String listenerKey)
   {
      return getContext().removePendingReply(listenerKey);
   }

   /**
    * Adds a request handler listener for a service.
    * <p>
    * The listener is notified whenever a matching request is received.
    *
    * @param serviceName the server request name.
    * @param listener the request handler for the associated name.
    */
   public final void addRequestListener(final String serviceName,
                                        final RequestListener listener)
   {
      if (serviceName == null || serviceName.isEmpty())
         throw new NullPointerException("request name is null or empty");

      if (listener == null)
         throw new NullPointerException("request listener is null");

      final ExecutionStats stats = getContext().getExecutionStats(serviceName);

      this.requestHandlers.put(serviceName, new ListenerStats(listener, stats));
   }

   /**
    * Removes a request handler listener for a service.
    * <p>
    * The listener is not notified anymore whenever a matching message is
    * received for service.
    *
    * @param serviceName the server request name.
    */
   public final void removeRequestListener(final String serviceName)
   {
      if (serviceName == null || serviceName.isEmpty())
         throw new NullPointerException("request name is null or empty");

      getContext().removeExecutionStats(serviceName);
      this.requestHandlers.remove(serviceName);
   }

   /**
    * Notifies the server implementation that the first Initialize Message
    * has been received. It is called before the service names are sent
    * back to the MivaVel.
    * <p>
    * The default Method does nothing but it can be overriden by subclasses.
    *
    * @throws Exception if any problem occurs.
    */
   protected void handleInitialize()
      throws Exception
   {
   }

   /**
    * Notifies the server implementation that a further Initialize Message
    * has been received after a reconnection. The server properties have
    * been reloaded at this point.
    * <p>
    * The method is called before the Initialize Message with the
    * {@code serviceNames} parameter is sent back to the MivaVel.
    * <p>
    * The default Method does nothing but it can be overriden by subclasses.
    *
    * @throws Exception if any problem occurs.
    */
   protected void handleReinitialize()
      throws Exception
   {
   }

   /**
    * Notifies the server implementation that a request has been received.
    * <p>
    * The method is invoked before {@code RequestListener.handleRequest}.
    * <p>
    * The default Method does nothing but it can be overriden by subclasses.
    *
    * @param requestEvent the request event that was received.
    * @throws Exception if any problem occurs.
    */
   protected void requestReceived(final RequestEvent requestEvent)
      throws Exception
   {
   }

   /**
    * Notifies the server implementation that a request has been successfully
    * handled by the RequestListener.handleRequest method.
    * <p>
    * The method is invoked only if no exception was thrown by
    * {@code RequestListener.handleRequest}.
    * <p>
    * The default Method does nothing but it can be overriden by subclasses.
    *
    * @param requestEvent the request event that was received.
    * @throws Exception if any problem occurs.
    */
   protected void requestCompleted(final RequestEvent requestEvent)
      throws Exception
   {
   }

   /**
    * Notifies the server implementation that an exception was thrown while a
    * request was being handled by the handleRequest or following methods.
    * <p>
    * This method should not throw any exception. If an unexpected exception
    * is thrown it is logged by the server event loop.
    * <p>
    * The default method logs the error and checks if a listener was provided
    * to handle the error. If no error listener was notified and no reply was
    * sent yet it sends an error response.
    *
    * @param requestEvent the request event that was received.
    * @param error the error thrown while handling the request.
    * @throws Exception if any problem occurs.
    */
   protected void requestError(final RequestEvent requestEvent, final Throwable error)
      throws Exception
   {
      logRequestError(requestEvent, error);

      final RequestErrorListener listener = requestEvent.getErrorListener();

      if (listener != null)
      {
         final RequestErrorEvent errorEvent =
            new RequestErrorEvent(this, requestEvent, error);

         listener.handleRequestError(errorEvent);
      }
      else if (!requestEvent.hasSentReply())
         requestEvent.sendErrorReply(error);
   }

   /**
    * Logs a request error event that was thrown while a
    * request was being handled by the handleRequest or following methods.
    * <p>
    * Server exceptions are logged with the messages of their cause chain,
    * other errors are logged with their stack trace.
    *
    * @param requestEvent the request event that was received.
    * @param error the error thrown while handling the request.
    * @throws Exception if any problem occurs.
    */
   protected void logRequestError(final RequestEvent requestEvent, final Throwable error)
      throws Exception
   {
      final String name = requestEvent.getServiceName();

      // ServerException chains are logged as a single line of joined messages, without a stack
      // trace. A cause with no message contributes its toString() instead.
      if (error instanceof ServerException)
      {
         final StringBuilder message = new StringBuilder(128);
         Throwable root = error;
         String text;

         while (root != null)
         {
            if (message.length() > 0)
               message.append(": ");

            text = root.getMessage();
            if (text == null || text.isEmpty())
               text = root.toString();
            message.append(text);

            root = root.getCause();
         }
         if (message.isEmpty())
            text = "null";
         else
            text = message.toString();

         requestEvent.severe("Error processing %s: %s", name, text);
      }
      else
         requestEvent.severe(error, "Error processing %s", name);
   }

   final DelayedReply removePendingRequest(final String replyPath)
   {
      if (replyPath == null || replyPath.isEmpty())
         throw new NullPointerException("reply path is null or empty");

      final DelayedReply delayedReply = this.pendingRequests.remove(replyPath);

      // Cancelling the removed reply means a timeout event already queued for it is skipped,
      // because the DelayedReply case checks isCancelled().
      if (delayedReply != null)
         delayedReply.cancel();

      return delayedReply;
   }

   final void dispatchReply(final DelayedReply delayedReply, final Message replyMessage)
   {
      final RequestEvent requestEvent = delayedReply.getRequest();
      final ReplyEvent replyEvent = new ReplyEvent(requestEvent, replyMessage);

      try
      {
         final String listenerKey = delayedReply.getTag();

         // The pending-reply entry is removed before the listener runs, so the entry is released
         // even if the listener throws.
         if (listenerKey != null && !listenerKey.isEmpty())
            removePendingReply(listenerKey);

         requestEvent.markReplyRequired();
         try
         {
            replyReceived(replyEvent);
            delayedReply.getListener().handleReply(replyEvent);
            replyCompleted(replyEvent);
         }
         catch (final Throwable thr)
         {
            replyError(replyEvent, thr);
         }

         // Reply handlers run under the same rule as request handlers. If the original request
         // still expects a reply after the handler returns, an error reply is sent so that the
         // caller is not left waiting.
         if (requestEvent.isReplyPending())
         {
            requestEvent.sendErrorReply("Service %s did not send a reply",
               requestEvent.getDestination());
         }
      }
      catch (final Throwable thr)
      {
         replyEvent.severe(thr, "Error executing reply handler");
      }
   }

   protected void replyReceived(final ReplyEvent replyEvent)
      throws Exception
   {
   }

   protected void replyCompleted(final ReplyEvent replyEvent)
      throws Exception
   {
   }

   protected void replyError(final ReplyEvent replyEvent, final Throwable error)
      throws Exception
   {
      requestError(replyEvent.getRequest(), error);
   }

   /**
    * Enqueues a runnable instance to be executed later by the server thread.
    *
    * @param runnable the runnable instance to be executed.
    */
   public final void runLater(final Runnable runnable)
   {
      if (runnable == null)
         throw new NullPointerException("runnable is null");

      enqueue(runnable);
   }

   /**
    * Schedules the server timer. When the period expires the handleTimer
    * method is called by the server thread.
    *
    * @param periodMillis the timer period in milliseconds.
    */
   public final void startTimer(final int periodMillis)
   {
      if (periodMillis < 0)
         throw new IllegalArgumentException("period is negative: " + periodMillis);

      checkExecuting();

      this.timer.schedule(getContext(), periodMillis);
   }

   /**
    * Cancels the execution of the current scheduled timer, if one is set.
    */
   public final void cancelTimer()
   {
      this.timer.cancel();
   }

   /**
    * Notifies the server implementation that the timer event has expired.
    * <p>
    * The default Method just cancels the timer and it can be overriden by subclasses.
    *
    * @throws Exception if any problem occurs.
    */
   protected void handleTimer() throws Exception
   {
      cancelTimer();
   }
   
   /**
    * Returns the idle event timeout in milliseconds.
    * @return the idle event timeout in milliseconds.
    */
   public final int getIdleTimeout()
   {
      return this.idleTimeout;
   }

   /**
    * The server idle timeout specifies a timeout value to get the next
    * event message. Once the timeout is reached if no message is available
    * the method {@code handleIdle} is called.
    *
    * @param idleTimeout the idle event timeout in milliseconds or 0 to disable it.
    */
   public final void setIdleTimeout(final int idleTimeout)
   {
      if (idleTimeout < 0)
         throw new IllegalArgumentException("timeout is negative: " + idleTimeout);

      this.idleTimeout = idleTimeout;
   }

   /**
    * Notifies the server implementation that the idle timeout has expired.
    * <p>
    * The default Method resets the idle timeout to 0 and it can be overriden
    * by subclasses.
    *
    * @throws Exception if any problem occurs.
    */
   protected void handleIdle() throws Exception
   {
      setIdleTimeout(0);
   }

   /**
    * Stops the server, or closes the channel if it is not executing.
    */
   public final void stop()
   {
      stop("Method stop called");
   }

   /**
    * Stops the server, or closes the channel if it is not executing.
    *
    * @param reason the stop reason message.
    */
   public final void stop(final String reason)
   {
      if (this.executing)
      {
         final Message closeMessage = new Message();

         closeMessage.setType(Message.Type.Stop);
         closeMessage.setText(reason);

         terminate(closeMessage);
      }
      else
         close();
   }

   private void terminate(final Message closeMessage)
   {
      cancelTimer();

      // Resetting the event queue with the close message stops the loop from handling further
      // events. The queue also stops being open, so isExecuting turns false right away.
      this.eventQueue.reset(closeMessage);

      // Synchronous callers blocked in sendAndAwaitReply are woken with the stop reason, so they
      // do not wait forever.
      cancelWaiters("Server stopped: " + closeMessage.getText());

      // offer() does not block. It succeeds only if sendRunStart is currently waiting, and
      // otherwise the message is dropped.
      this.replyQueue.offer(closeMessage);
   }

   /**
    * Notifies the server implementation that the stop message was received.
    * <p>
    * The default method does nothing.
    *
    * @param reason the stop reason message.
    * @throws Exception if any problem occurs.
    */
   protected void handleStop(final String reason) throws Exception
   {
   }

   /**
    * Returns the switch reply timeout in milliseconds. The switch reply
    * timeout specifies the maximum time to wait for the MivaVel reply
    * to a RunStart message, or 0 to wait without limit.
    *
    * @return the switch reply timeout in milliseconds.
    */
   public final int getSwitchReplyTimeout()
   {
      return this.switchReplyTimeout;
   }

   /**
    * Sets the switch reply timeout in milliseconds. The switch reply
    * timeout specifies the maximum time to wait for the MivaVel reply
    * to a RunStart message, or 0 to wait without limit.
    *
    * @param switchReplyTimeout the switch reply timeout in milliseconds.
    */
   public final void setSwitchReplyTimeout(final int switchReplyTimeout)
   {
      if (switchReplyTimeout < 0)
         throw new IllegalArgumentException("timeout is negative: " + switchReplyTimeout);

      this.switchReplyTimeout = switchReplyTimeout;
   }

   private void sendRunStart(final int tag)
      throws Exception
   {
      // RunStart is sent at most once per batch. handledCount is reset to 0 at the top of each
      // loop pass, and this method sets it to 1 here. A Request, Reply or Initialize handled
      // earlier in the same batch also makes it positive, so no RunStart is sent for the rest of
      // that batch.
      if (this.handledCount > 0)
         return;

      this.handledCount = 1;

      final Message runStart = new Message(Message.Type.RunStart);

      runStart.setStatus(tag);
      sendMessage(runStart);

      final int waitTimeout = getSwitchReplyTimeout();
      final Message runStartReply;

      if (waitTimeout > 0)
         runStartReply = this.replyQueue.poll(waitTimeout, TimeUnit.MILLISECONDS);
      else
         runStartReply = this.replyQueue.take();

      if (runStartReply == null)
         throw new SocketTimeoutException("Timeout waiting for RunStart reply");

      // terminate() offers the Stop message to replyQueue, which wakes this thread when it is
      // blocked in take() or poll() during shutdown.
      if (runStartReply.getType() == Message.Type.Stop)
         throw new ServerException("Server stopped: " + runStartReply.getText());

      // The reply must echo the tag that was sent. A mismatch means the reply belongs to another
      // run, so the run is aborted rather than continued.
      if (runStartReply.getStatus() != tag)
         throw new ServerException("Invalid RunStart reply status");

   }
   
   final void enqueue(final Object message)
   {
      this.eventQueue.offer(message);
   }

   private static URI resolveUri(final String uriString)
      throws URISyntaxException
   {
      // Only a bare name made of word characters and hyphens is looked up indirectly. An
      // environment variable takes precedence over a system property. Any other string, or a name
      // with no value, is parsed as a URI as it stands.
      if (NAME_PATTERN.matcher(uriString).matches())
      {
         String strpath;

         try
         {
            strpath = System.getenv(uriString);
         }
         catch (final Throwable thr)
         {
            strpath = null;
         }

         if (strpath == null || strpath.isEmpty())
            strpath = System.getProperty(uriString);

         if (strpath != null && !strpath.isEmpty())
            return new URI(strpath);
      }

      return new URI(uriString);
   }

   private String getScopedProperty(final String name, final String key)
   {
      String value = getProperty(name + '.' + key);

      if (value == null)
         value = getProperty("mivavel." + key);

      return value;
   }

   private void checkExecuting()
   {
      if (!isExecuting())
         throw new IllegalStateException("server channel is not executing");
   }

   /**
    * Connects to the MivaVel and runs the server event loop in the
    * calling thread until the server is stopped. The channel is closed
    * when this method returns or throws.
    *
    * @param name the server name.
    * @param properties the server properties.
    * @param context the server execution context. 
    * @throws Exception if any problem occurs.
    */
   public final void execute(final String name, final Properties properties,
      final ServerContext context)
      throws Exception
   {
      if (name == null || name.isEmpty())
         throw new NullPointerException("server name is null or empty");

      if (properties == null)
         throw new NullPointerException("server properties is null");

      if (context == null)
         throw new NullPointerException("server context is null");

      try
      {
         // Any earlier run is closed first, so that execute can be called again on the same
         // instance.
         this.close();

         this.context = context;
         this.properties = properties;
         this.name = name.toUpperCase();
         this.serverThread = Thread.currentThread();

         setLoggerHeader(this.name + ": ");

         this.eventQueue.open();

         // Scoped properties use the lower-cased server name as the prefix, and fall back to the
         // "mivavel." prefix. For a server named ABC, "abc.server.trace" is checked before
         // "mivavel.server.trace".
         final String scope = this.name.toLowerCase();
         String value;

         // server.compression.threshold
         value = getScopedProperty(scope, "server.compression.threshold");
         if (value != null)
            setCompressionThreshold(Integer.parseInt(value));
         // server.keep.alive
         value = getScopedProperty(scope, "server.keep.alive");
         if (value != null)
            setSoKeepAlive(Boolean.parseBoolean(value));
         // server.reader.buffer.free
         value = getScopedProperty(scope, "server.reader.buffer.free");
         if (value != null)
            setReaderBufferFreeSize(Integer.parseInt(value));
         // server.reader.buffer.max
         value = getScopedProperty(scope, "server.reader.buffer.max");
         if (value != null)
            setReaderBufferMaxSize(Integer.parseInt(value));
         // server.reader.buffer.min
         value = getScopedProperty(scope, "server.reader.buffer.min");
         if (value != null)
            setReaderBufferMinSize(Integer.parseInt(value));
         // server.reader.buffer.warn
         value = getScopedProperty(scope, "server.reader.buffer.warn");
         if (value != null)
            setReaderBufferWarnSize(Integer.parseInt(value));
         // server.reply.timeout
         value = getScopedProperty(scope, "server.reply.timeout");
         if (value != null)
            setSwitchReplyTimeout(Integer.parseInt(value));
         // server.tcp.nodelay
         value = getScopedProperty(scope, "server.tcp.nodelay");
         if (value != null)
            setTcpNoDelay(Boolean.parseBoolean(value));
         // server.trace
         value = getScopedProperty(scope, "server.trace");
         if (value != null)
            setTracing(Boolean.parseBoolean(value));
         // server.trust.store
         value = getScopedProperty(scope, "server.trust.store");
         // This runs even when the value is null, so a missing property still sets the trust store
         // to null.
         setTrustStoreFile(value);
         // server.user.name
         // server.user.password
         final String userName = getScopedProperty(scope, "server.user.name");
         final String userPass = getScopedProperty(scope, "server.user.password");
         // server.writer.queue.size
         value = getScopedProperty(scope, "server.writer.queue.size");
         if (value != null)
            setWriterQueueSize(Integer.parseInt(value));

         // The arguments are read directly from the local properties and never fall back to the
         // context, unlike getProperty.
         value = this.properties.getProperty("mivavel.server.main.args");

         // arguments are separated by TAB
         this.arguments = (value != null) ? value.split("\t") : null;
         // With no "mivavel.uri" property, the name MIVAVEL is used. resolveUri looks that
         // name up as an environment variable and then as a system property.
         this.mivaVelURI = resolveUri(getProperty("mivavel.uri", "MIVAVEL"));

         connect(this.mivaVelURI, this.name);

         final Message connect = new Message(Message.Type.Connect);

         connect.putText("userName", userName);
         connect.putText("userPass", userPass);
         connect.putText("serverName", this.name);
         connect.putText("serverPass", getProperty("mivavel.password"));
         connect.putText("processID", getProperty("mivavel.server.process.id"));

         sendMessage(connect);

         Object event;
         DelayedReply delayedReply;
         ListenerStats listenerStats;
         MulticastListener mcastListener;
         Message.Type type;

         // The flag is set only after Connect has been sent. Until then, checkExecuting rejects
         // outgoing requests.
         this.executing = true;

         for (;;)
         {
            // The count is reset for each batch of events taken from the queue. The do/while below
            // drains every event already queued before a single RunClose is sent.
            this.handledCount = 0;

            // With an idle timeout of 0 this blocks without limit. When the timeout
            // expires with no event, the queue yields a TimeoutMarker, which calls handleIdle.
            event = this.eventQueue.take(this.idleTimeout);

            do
            {
               try
               {
                  switch (event)
                  {
                  case Message message:
                  {
                     type = message.getType();

                     switch (type)
                     {
                     case Initialize:
                        this.handledCount++;

                        // The previous uniqueName is saved here. A null value marks the first
                        // Initialize, and a non-null value marks a reinitialization after a
                        // reconnect.
                        final String previousUniqueName = this.uniqueName;

                        this.uniqueName = message.getText("channelName");
                        if (this.uniqueName == null || this.uniqueName.isEmpty())
                           throw new ServerException("Missing channel name");

                        this.mivaVelName = message.getText("mivaVelName");
                        if (this.mivaVelName == null || this.mivaVelName.isEmpty())
                           throw new ServerException("Missing switch name");

                        this.mivaVelVersion = message.getText("mivaVelVersion");
                        if (this.mivaVelVersion == null || this.mivaVelVersion.isEmpty())
                           throw new ServerException("Missing switch version");

                        setLoggerHeader(this.uniqueName + ":" + this.name + ": ");

                        if (previousUniqueName == null)
                           handleInitialize();
                        else
                        {
                           if (this.properties != null)
                           {
                              // These properties are kept when the property
                              // file is reloaded.
                              final Properties fixedProperties = this.properties;

                              final String uri = fixedProperties.getProperty("mivavel.uri");

                              final String password = fixedProperties.getProperty("mivavel.password");
                              final String processID = fixedProperties.getProperty("mivavel.server.process.id");
                              final String serverPropertyFile = fixedProperties.getProperty("mivavel.server.property.file");

                              // Reload the property file and restore the kept properties.
                              fixedProperties.clear();
                              if (serverPropertyFile != null && !serverPropertyFile.isEmpty())
                              {
                                 final File propertyFile = new File(serverPropertyFile);

                                 if (propertyFile.canRead())
                                 {
                                    try (final FileInputStream propertiesInput =
                                            new FileInputStream(propertyFile))
                                    {
                                       fixedProperties.load(propertiesInput);
                                    }
                                    catch (final IOException | IllegalArgumentException exc)
                                    {
                                       // A file that cannot be read to the end keeps what it gave;
                                       // the kept properties are restored and Initialize answered.
                                       severe(exc, "Error reloading %s", serverPropertyFile);
                                    }
                                 }
                              }
                              setOrRemoveProperty(fixedProperties, "mivavel.uri", uri);
                              setOrRemoveProperty(fixedProperties, "mivavel.password", password);
                              setOrRemoveProperty(fixedProperties, "mivavel.server.process.id", processID);
                              setOrRemoveProperty(fixedProperties, "mivavel.server.property.file", serverPropertyFile);
                           }

                           handleReinitialize();
                        }

                        // The answering Initialize lists the registered service names in sorted
                        // order, separated by TAB.
                        message = new Message(Message.Type.Initialize);

                        final ArrayList<String> serviceNames =
                           new ArrayList<>(this.requestHandlers.keySet());

                        Collections.sort(serviceNames);

                        final StringBuilder requestNamesString =
                           new StringBuilder(serviceNames.size() * 20);

                        for (final String serviceName : serviceNames)
                        {
                           if (requestNamesString.length() > 0)
                              requestNamesString.append('\t');
                           requestNamesString.append(serviceName);
                        }
                        message.putText("serviceNames",
                           requestNamesString.toString());
                        sendMessage(message);

                        break;
                     case Multicast:
                        final String mcastName = message.getLabel(Message.Label.ServiceName);
                        if (mcastName == null || mcastName.isEmpty())
                           throw new IllegalArgumentException("missing multicast name");

                        mcastListener = this.multicastListeners.get(mcastName);
                        if (mcastListener != null)
                           mcastListener.handleMulticast(new MulticastEvent(this, message));
                        else
                           disableMulticast(mcastName);

                        break;
                     case Reply:
                     {
                        this.handledCount++;

                        final DelayedReply reply = removePendingRequest(message.getLabel(Message.Label.ReplyPath));

                        if (reply != null)
                           dispatchReply(reply, message);
                     }
                     break;
                     case Request:
                     {
                        this.handledCount++;

                        final RequestEvent requestEvent =
                           new RequestEvent(this, message);

                        try
                        {
                           final String serviceName = requestEvent.getServiceName();

                           if (serviceName == null || serviceName.isEmpty())
                              throw new NullPointerException("request name is null or empty");

                           listenerStats = this.requestHandlers.get(serviceName);
                           // An unknown service is answered with an error reply. The break leaves
                           // the inner switch, and the request is not dispatched any further.
                           if (listenerStats == null)
                           {
                              requestEvent.sendErrorReply("Undefined service %s",
                                 requestEvent.getDestination());

                              break;
                           }

                           // Stats collection begins before markReplyRequired and before the hooks
                           // run.
                           requestEvent.beginService(listenerStats);

                           requestEvent.markReplyRequired();
                           try
                           {
                              requestReceived(requestEvent);
                              listenerStats.getListener().handleRequest(requestEvent);
                              requestCompleted(requestEvent);
                           }
                           catch (final Throwable thr)
                           {
                              requestError(requestEvent, thr);
                           }

                           if (requestEvent.isReplyPending())
                           {
                              requestEvent.sendErrorReply("Service %s did not send a reply",
                                 requestEvent.getDestination());
                           }
                        }
                        catch (final Throwable thr)
                        {
                           requestEvent.severe(thr, "Error executing request handler");
                        }
                     }
                     break;
                     case Stop:
                        try
                        {
                           value = message.getText();

                           handleStop((value != null) ? value : "Unspecified reason");
                        }
                        catch (final Throwable thr)
                        {
                           severe(thr, "Error processing stop message");
                        }
                        finally
                        {
                           // The flag is cleared in finally, so the loop exits after this batch
                           // even if handleStop throws. The check below returns without sending
                           // RunClose.
                           this.executing = false;
                        }

                        break;
                     default:
                        throw new IllegalArgumentException("Invalid message type: " + type);
                     }
                     break;
                  }
                  case DelayedReply reply:
                     if (!reply.isCancelled())
                     {
                        // The timeout only counts if the entry is still pending. A reply that
                        // arrived first has already removed it, and the timeout is then ignored.
                        delayedReply = removePendingRequest(reply.getPath());

                        if (delayedReply != null)
                        {
                           // The status packs three ASCII letters into the low 24 bits, one per
                           // byte: 'R' is 0x52, 'E' is 0x45 and 'T' is 0x54, so the value is
                           // 0x524554. The switch echoes this status in its RunStart reply, and
                           // sendRunStart rejects a reply whose status differs.
                           sendRunStart(('R' << 16) | ('E' << 8) | 'T');
                           // A null reply message tells the listener that the request expired
                           // without a reply.
                           dispatchReply(reply, null);
                        }
                     }
                     break;
                  case Runnable runnable:
                     sendRunStart(('R' << 16) | ('U' << 8) | 'N');
                     runnable.run();
                     break;
                  case MessageQueue.SignalMarker signalMarker:
                     try
                     {
                        sendRunStart(('T' << 16) | ('I' << 8) | 'M');
                        handleTimer();
                     }
                     finally
                     {
                        // The timer is rescheduled in finally, so a handleTimer that throws still
                        // keeps the timer running. The default handleTimer cancels the timer
                        // first.
                        this.timer.reschedule();
                     }
                     break;
                  case MessageQueue.TimeoutMarker timeoutMarker:
                     sendRunStart(('I' << 16) | ('D' << 8) | 'L');
                     handleIdle();
                     break;
                  case null, default:
                  {
                     throw new IllegalArgumentException("Unknown event: " + event);
                  }
                  }
               }
               catch (final Throwable thr)
               {
                  // A failure in one event is logged and does not end the loop or affect the other
                  // events in the batch.
                  severe(thr, "Error dispatching event");
               }

               // The check runs after each event, also one that threw. A Stop ends the method at
               // once, and any events still queued behind it are not processed.
               if (!this.executing)
                  return;
            }
            while ((event = this.eventQueue.poll()) != null);

            // RunClose reports how many messages the batch handled. It is sent only when that
            // count is positive.
            if (this.handledCount > 0)
            {
               final Message runClose = new Message(Message.Type.RunClose);

               runClose.setStatus(this.handledCount);

               sendMessage(runClose);
            }
         }
      }
      finally
      {
         close();
      }
   }

   /**
    * @deprecated use {@code execute(String, Properties, ServerContext)} instead.
    */
   @Deprecated
   public final void execute(final String[] arguments, final String serverName)
      throws Exception
   {
      throw new ServerException("This method is not implemented");
   }

   @Override
   public final void close()
   {
      try
      {
         // A running server is first terminated, so that waiting threads are released before the
         // fields are nulled. Its Stop stays the only queued event, so execute() returns even when
         // the reader closes a lost connection; otherwise the queue is left reset and empty. Either
         // way isExecuting stays false until the next execute.
         if (this.executing)
            stop("Close called");
         else
            this.eventQueue.reset(null);

         this.executing = false;

         setLoggerHeader(null);

         this.arguments = null;
         this.mivaVelVersion = null;
         this.context = null;
         this.serverThread = null;
         this.properties = null;
         this.name = null;
         this.uniqueName = null;
         this.mivaVelName = null;
         this.mivaVelURI = null;

         cancelWaiters("Close while waiting for reply");
         cancelTimer();

         this.pendingRequests.clear();
         this.multicastListeners.clear();
         this.requestHandlers.clear();
      }
      finally
      {
         super.close();
      }
   }
}
