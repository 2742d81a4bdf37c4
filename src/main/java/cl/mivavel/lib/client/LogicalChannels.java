package cl.mivavel.lib.client;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entry point for logical channels to MivaVel servers.
 * <P>
 * Provides shared client channels, one per pool name, configured by a
 * properties file taken from the "logical.channels.props.file" system
 * property, else "LogicalChannels.properties" in the directory given by
 * the "jboss.server.config.dir" system property, else in the "config"
 * directory under the DOMAIN_HOME environment variable, else in the
 * current directory.
 */
public final class LogicalChannels
{
    /**
     * Static methods only, so the constructor is not reachable.
     */
    private LogicalChannels() { }

    // Caches all client channels by their upper-case pool name
    private static final ConcurrentHashMap<String,ClientChannel> channels; // poolName => client

    // Loaded on first use and discarded by clear()
    private static volatile Properties properties;

    // Static initialization
    static {
        channels = new ConcurrentHashMap<>();
    }

    /**
     * Callers get a copy, so changes to it never reach the cached properties shared by all pools.
     */
    public static Properties getProperties() {
        Properties props = loadProperties();
        Properties copy = new Properties();
        for(Map.Entry<Object,Object> entry : props.entrySet()) {
            copy.put(entry.getKey(), entry.getValue());
        }
        return copy;
    }

    /**
     * Executes the specified channel executor in the default pool.
     * @param <T> The datatype of the result of the method.
     * @param executor The logical channel executor
     * @return The execution result of the method.
     * @throws Exception Any caught exception while executing the method.
     */
    public static <T> T execute(final ChannelExecutor<T> executor) throws Exception {
        return execute("default", executor);
    }

    /**
     * Executes the specified channel executor in the named pool.
     * @param <T> The datatype of the result of the method.
     * @param poolName The pool name
     * @param executor The channel executor
     * @return The execution result of the method.
     * @throws Exception Any caught exception while executing the method.
     */
    public static <T> T execute(final String poolName, final ChannelExecutor<T> executor) throws Exception {
        if(poolName == null || poolName.isEmpty()) {
            throw new NullPointerException("pool name is null or empty");
        }
        if(executor == null) {
            throw new NullPointerException("channel executor is null");
        }
        // Pool names match case-insensitively, so "default" and "DEFAULT" share one client
        // channel.
        String fixedPoolName = poolName.toUpperCase();
        // The channel is created without properties; the properties are passed on each call so the
        // client channel can use them when needed.
        ClientChannel channel = channels.computeIfAbsent(fixedPoolName, (name) -> new ClientChannel());
        return channel.executeOnLogicalChannel(fixedPoolName, loadProperties(), executor);
    }

    /**
     * Clears this cache closing all cached clients.
     */
    public static void clear() {
        // The map is emptied before closing, so later execute calls build fresh channels rather
        // than reusing closed ones.
        List<ClientChannel> list = new ArrayList<>(channels.values());
        channels.clear();
        for(ClientChannel channel : list) {
            try {
                channel.close();
            } catch(Throwable t) {
                // A failure on one channel is logged and the rest are still closed.
                channel.severe(t, "Error closing logical channel");
            }
        }
        // Dropping the properties makes the next use read the file again.
        properties = null;
    }

    private static Properties loadProperties() {
        Properties props;
        // Two threads may both load on first use; the last one to finish replaces the cached copy,
        // which is harmless because both read the same file.
        if((props = properties) != null) {
            return props;
        }
        String propsPath;
        // The system property is a full file path, while the other two sources name directories
        // the file name is added to.
        if(((propsPath = System.getProperty("logical.channels.props.file")) == null) || propsPath.isEmpty()) {
            if(((propsPath = System.getProperty("jboss.server.config.dir")) == null) || propsPath.isEmpty()) {
                if(((propsPath = System.getenv("DOMAIN_HOME")) == null) || propsPath.isEmpty()) {
                    propsPath = new File("LogicalChannels.properties").getAbsolutePath();
                } else {
                    propsPath += File.separator + "config" + File.separator + "LogicalChannels.properties";
                }
            } else {
                propsPath += File.separator + "LogicalChannels.properties";
            }
        }
        File propsFile = new File(propsPath);
        // An unreadable or missing file fails every execute call until it becomes readable,
        // because nothing is cached on failure.
        if(propsFile.canRead() == false) {
            throw new ClientException("Cannot read property file: " + propsPath);
        }
        props = new Properties();
        try(FileInputStream stream=new FileInputStream(propsFile)) {
            props.load(stream);
        } catch(Throwable t) {
            throw new ClientException("Error loading property file: " + propsPath, t);
        }
        return properties = props;
    }
}
