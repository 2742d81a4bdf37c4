/**
 * Declares the library module. It exports ten packages and opens the message and dto packages for
 * reflection by Kryo and XML binding. Jsch and java.sql are required transitively, so modules that
 * read this one read them too.
 */
module cl.mivavel.lib {
	exports cl.mivavel.lib.aio;
	exports cl.mivavel.lib.channel;
	exports cl.mivavel.lib.console;
	exports cl.mivavel.lib.dto;
	exports cl.mivavel.lib.client;
	exports cl.mivavel.lib.jmx;
	exports cl.mivavel.lib.layout;
	exports cl.mivavel.lib.message;
	exports cl.mivavel.lib.server;
	exports cl.mivavel.lib.util;
	opens cl.mivavel.lib.message to com.esotericsoftware.kryo;
	opens cl.mivavel.lib.dto to jakarta.xml.bind, com.esotericsoftware.kryo;
	requires com.esotericsoftware.kryo;
	requires transitive com.jcraft.jsch;
	requires java.logging;
	requires jakarta.json.bind;
	requires jakarta.xml.bind;
	requires transitive java.sql;

	
}
