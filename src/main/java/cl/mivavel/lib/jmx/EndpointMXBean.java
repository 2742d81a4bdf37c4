/*
 * MXBean view of one endpoint: each getter becomes a read-only attribute (address, state, and the
 * connection, reader and writer counters), and writeStatistics becomes an operation.
 */
package cl.mivavel.lib.jmx;

public interface EndpointMXBean {

    String getAddress();
    String getState();
    int getPollMessages();
    int getConnectionCount();
    int getConnectionRejects();
    int getConnectionErrors();
    int getReaderMessages();
    int getReaderErrors();
    long getReaderBytes();
    int getWriterMessages();
    int getWriterErrors();
    long getWriterBytes();

    void writeStatistics();
}
