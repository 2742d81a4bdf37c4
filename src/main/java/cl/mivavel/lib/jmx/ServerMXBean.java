/*
 * MXBean exposing the server version string and an instance count as read-only attributes.
 */
package cl.mivavel.lib.jmx;

public interface ServerMXBean {

    String getServerVersion();
    int getInstanceCount();
}
