package cl.mivavel.lib.client;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.SQLExecutor;
import cl.mivavel.lib.server.SharedBoolean;
import cl.mivavel.lib.server.SharedInteger;
import cl.mivavel.lib.server.SharedLong;
import cl.mivavel.lib.server.SharedString;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;

/**
 * A web application context giving access to its properties, mail,
 * multicasts, requests, SQL execution and shared values.
 */
public interface WebContext
{
    /**
     * The attribute name of a WebContext.
     */
    public static final String ATTRIBUTE_NAME="cl.mivavel.lib.client.web.context";

    /**
     * Gets the properties used to create this application context.
     * @return The context properties.
     */
    Map<String,String> getProperties() ;
    /**
     * Gets a property by its name.
     * @param name The name of the property.
     * @param defaultValue The default value to be returned if not found.
     * @return The property value or the default value if not found.
     */
    String getProperty(String name, String defaultValue) ;
    
    /**
     * Sends mail using the named mail profile.
     */
    public void sendMail(String profileName, String subject, String body) throws Exception ;
    public void sendMulticast(final String multicastName, final Serializable multicastObject) throws Exception ;
    /**
     * Destination and timeout follow the same rules as LogicalChannel.sendRequest.
     */
    public Message sendRequest(final String destination,
            final Serializable requestObject, final int timeout) throws Exception ;
    /**
     * Runs the executor on the named SQL channel and returns its result.
     */
    public <T> T executeSQL(String channelName, SQLExecutor<T> executor) throws SQLException, Exception ;

    /**
     * Each shared getter returns the value registered under the name, with the default used when
     * none is set yet.
     */
    public SharedBoolean getSharedBoolean(String name, boolean defaultValue) ;
    public SharedInteger getSharedInteger(String name, int defaultValue) ;
    public SharedLong getSharedLong(String name, long defaultValue) ;
    public SharedString getSharedString(String name, String defaultValue) ;
}
