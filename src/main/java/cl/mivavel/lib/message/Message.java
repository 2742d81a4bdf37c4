package cl.mivavel.lib.message;

import cl.mivavel.lib.layout.LayoutMessage;
import cl.mivavel.lib.util.Buffers;
import cl.mivavel.lib.util.ByteArray;
import cl.mivavel.lib.util.Convert;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Message implementation
 *
 */
public class Message implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final int SUCCESS = 0;
	public static final int ERROR = -1;

	// Message types
	public static enum Type
	{
		Connect,
		Initialize,
		Request,
		Reply,
		Multicast,
		PollEnq,
		PollAck,
		RunStart,
		RunClose,
		Stop;
		private static final Type[] VALUES = Type.values();

		public final int getCode()
		{
			return this.ordinal();
		}

		public static final Type fromCode( int code )
		{
			if(code < 0 || code >= VALUES.length)
				throw new IllegalArgumentException("Invalid Message Type code: " +code);
			return VALUES[ code ];
		}
	}

	// Message labels
	public static enum Label
	{
		AcceptType,
		Authorization,
		ContentType,
		LayoutChecksum,
		LayoutName,
		MethodName,
		Originator,
		PathInfo,
		ReplyPath,
		RequestId,
		ServerName,
		ServiceName,
		SwitchName,
		Timestamp,
		UniqueID;
		private static final Label[] VALUES = Label.values();

		public final int getCode()
		{
			return this.ordinal();
		}

		public static final Label fromCode( int code )
		{
			if(code < 0 || code >= VALUES.length)
				throw new IllegalArgumentException("Invalid Message Label code: " + code);
			return VALUES[ code ];
		}
	}

	// Header fields
	private Type type;
	private int status;

	// Label data
	private EnumMap<Label,String> labels;

	// Body fields
	private String textData;
	private byte[] textBytes;
	private boolean textComp;
	private byte[] bytesData;
	private boolean bytesComp;
	private SerializedWrapper objectWrapper;

	// Property fields
	private Map<String,Serializable> propsMap;
	private byte[] propsBytes;

	/**
	 * Construct a new empty request message.
	 */
	public Message()
	{
		this.setType( Type.Request );
	}

	/**
	 * Construct a new empty message.
	 * @param type the type of the message
	 */
	public Message( Type type )
	{
		this.setType( type != null ? type : Type.Request );
	}

	/**
	 * Constructs a new request message with the specified text body.
	 * @param textData the text data for the message
	 */
	public Message( String textData )
	{
		this.setType( Type.Request );
		this.setText( textData );
	}

	/**
	 * Constructs a new request message with the specified byte body.
	 * @param bytesData the byte data for the message
	 */
	public Message( byte[] bytesData )
	{
		this.setType( Type.Request );
		this.setBytes( bytesData );
	}

	/**
	 * Constructs a new request message with the specified object body.
	 * @param objectData the object data for the message
	 */
	public Message( Serializable objectData )
	{
		this.setType( Type.Request );
		this.setObject( objectData );
	}

	/**
	 * Reset the state of the message.
	 */
	public final void clear()
	{
		// Header fields
		this.type = Type.Request;
		this.status = SUCCESS;

		// Label data
		this.labels = null;

		// Body fields
		this.textData = null;
		this.textBytes = null;
		this.textComp = false;
		this.bytesData = null;
		this.bytesComp = false;
		this.objectWrapper = null;

		// Property fields
		this.propsMap = null;
		this.propsBytes = null;
	}

	// -------------------------
	// Header field access
	// -------------------------

	/**
	 * Retrieve the message type.
	 *
	 * @return the message type
	 */
	public final Type getType()
	{
		return this.type;
	}

	public final void setType( Type type )
	{
		if(type == null) throw new NullPointerException("message type is null");
		this.type = type;
	}

	public final int getStatus()
	{
		return this.status;
	}

	public final void setStatus( int status )
	{
		this.status = status;
	}

	// -------------------------
	// Label access
	// -------------------------

	/**
	 * Retrieve the set of label keys that are present in the message.
	 *
	 * @return the set of label keys that are present in the message
	 */
	public final Set<Label> getLabelKeys()
	{
		EnumMap<Label,String> labels = this.labels;
		if(labels != null)
			return Collections.unmodifiableSet( labels.keySet() );
		else
			return Collections.emptySet();
	}

	/**
	 * Determine if a particular label is present in the message.
	 * @param key the name of the label
	 * @return true if the specified label is present in the message
	 */
	public final boolean hasLabel( Label key )
	{
		if(key == null) throw new NullPointerException("label key is null");
		EnumMap<Label,String> labels = this.labels;
		return (labels != null && labels.containsKey( key ));
	}

	/**
	 * Retrieve the value of the specified label.
	 * @param key the name of the label
	 * @return the value of the label or null if not present
	 */
	public final String getLabel( Label key )
	{
		if(key == null) throw new NullPointerException("label key is null");
		EnumMap<Label,String> labels = this.labels;
		return ( labels != null ) ? labels.get( key ) : null;
	}

	/**
	 * Set/Remove a label in the message.
	 *
	 * @param key the name of the label
	 * @param value the value of the label (null to remove)
	 */
	public final void putLabel( Label key, String value )
	{
		if(key == null) throw new NullPointerException("label key is null");
		EnumMap<Label,String> labels = this.labels;
		if(value == null)
		{
			if(labels != null) labels.remove( key );
		}
		else
		{
			if(labels == null)
			{
				labels = new EnumMap<Label,String>( Label.class );
				this.labels = labels;
			}
			labels.put( key, value );
		}
	}

	/**
	 * Remove a label from the message.
	 * @param key the name of the label
	 */
	public final void removeLabel( Label key )
	{
		if(key == null) throw new NullPointerException("label key is null");
		EnumMap<Label,String> labels = this.labels;
		if(labels != null)
			labels.remove( key );
	}

	/**
	 * Clear all labels from the message.
	 */
	public final void clearLabels()
	{
		this.labels = null;
	}

	// -------------------------
	// Property access
	// -------------------------

	/**
	 * Retrieve the properties names contained in this message.
	 *
	 * @return set of all the property names
	 */
	public final Set<String> getPropertyNames()
	{
		// This may trigger the deferred decode of received property bytes.
		Map<String,Serializable> map = this.getPropertyMap();
		if(map != null)
			return Collections.unmodifiableSet( map.keySet() );
		else
			return Collections.emptySet();
	}

	/**
	 * Retrieve all the property and their value contained in
	 * this message
	 *
	 * @return set of all the properties entries
	 */
	public Set<Map.Entry<String,Serializable>> getPropertyEntries()
	{
		Map<String,Serializable> map = this.getPropertyMap();
		if(map != null)
			return Collections.unmodifiableMap( map ).entrySet();
		else
			return Collections.emptySet();
	}

	/**
	 * Retrieve the value type of an individual property.
	 *
	 * @param name the name of the property.
	 * @return the type of the value contained by the property or the object
	 * @throws NullPointerException if the property name is null
	 */
	public final PropertyType getPropertyType( String name )
	{
		if(name == null) throw new NullPointerException("property name is null");
		Map<String,Serializable> map = this.getPropertyMap();
		return PropertyType.valueOf( ( map != null ) ? map.get( name ) : null );
	}

	/**
	 * Determines if a property exists in the message.
	 *
	 * @param name the name of the property to check
	 * @return true if the property exists in the message
	 * @throws NullPointerException if the property name is null
	 */
	public final boolean hasProperty( String name )
	{
		if(name == null) throw new NullPointerException("property name is null");
		Map<String,Serializable> map = this.getPropertyMap();
		return (map != null && map.containsKey( name ));
	}

	/**
	 * Injects all properties of the other message into the current
	 * message. Property of same name will be overwritten.
	 *
	 * @param message
	 *            the message whose properties are injected in the current message
	 * @throws NullPointerException
	 *             if the supplied message is null
	 */
	public final void putProperties( final Message message )
	{
		if(message == null) throw new NullPointerException("message is null");
		Map<String,Serializable> map = message.getPropertyMap();
		if(map != null)
		{
			Map<String,Serializable> thisMap = this.getPropertyMap();
			if(thisMap != null)
			{
				thisMap.putAll( map );
			}
			else
			{
				// The source map is copied so that the two messages do not share a property map.
				this.propsMap = new HashMap<String,Serializable>( map );
			}
		}
	}

	/**
	 * Remove an individual property from this message.
	 *
	 * @param name the name of the property to delete
	 * @throws NullPointerException if the property name is null
	 */
	public final void removeProperty( String name )
	{
		if(name == null) throw new NullPointerException("property name is null");
		Map<String,Serializable> map = this.getPropertyMap();
		if(map != null)
			map.remove( name );
	}

	/**
	 * Clear all properties from the message.
	 */
	public final void clearProperties()
	{
		this.propsBytes = null;
		this.propsMap = null;
	}

	// -------------------------
	// Property utility
	// -------------------------

	/**
	 * Returns the value of an object property in the message.
	 *
	 * @param name the name of the property
	 * @return the property value
	 * @throws NullPointerException if the property name is null
	 */
	private final Serializable getProperty( String name )
	{
		if(name == null) throw new NullPointerException("property name is null");
		Map<String,Serializable> map = this.getPropertyMap();
		return (map != null) ? map.get( name ) : null;
	}

	/**
	 * Set an individual object property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value
	 * @throws NullPointerException if the property name is null
	 */
	private final void setProperty( String name, Serializable value )
	{
		if(name == null) throw new NullPointerException("property name is null");
		Map<String,Serializable> map = this.getPropertyMap();
		if(value == null)
		{
			if(map != null) map.remove( name );
		}
		else
		{
			if(map == null)
			{
				map = new HashMap<String, Serializable>();
				this.propsMap = map;
			}
			map.put( name, value );
		}
	}

	/**
	 * Utility function to parse strings to number objects.
	 */
	private static final <T extends Number> T parseProperty( String value, Function<String,T> parseFunction, String name, String type )
	{
		try
		{
			return parseFunction.apply( value );
		}
		catch(NumberFormatException ex)
		{
			throw new NumberFormatException( "Property [" + name + "] cannot convert string [" + value + "] to " + type );
		}
	}

	/**
	 * Utility function to describe a conversion error message.
	 */
	private static final String describeClassCastError( String name, Object value, String type )
	{
		return "Property [" + name + "] cannot convert type [" + ( ( value != null ) ? value.getClass().getName() : "null" ) + "] to " + type;
	}

	// -------------------------
	// Property type conversion
	// -------------------------

	/**
	 * Returns the value of a <code>BigDecimal</code> property.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 * @throws NumberFormatException if the property cannot be converted to
	 *             a <code>BigDecimal</code>.
	 */
	public final BigDecimal getBigDecimal( String name )
	{
		Serializable value = this.getProperty( name );
		if(value == null) return null;
		if(value instanceof BigDecimal)
			return (BigDecimal)value;
		if(value instanceof String)
			return parseProperty( (String)value, BigDecimal::new, name, "BigDecimal" );
		throw new ClassCastException( describeClassCastError( name, value, "BigDecimal" ) );
	}

	/**
	 * Sets a <code>BigDecimal</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putBigDecimal( String name, BigDecimal value )
	{
		this.setProperty( name, value );
	}

	/**
	 * Returns the value of a <code>BigInteger</code> property.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 * @throws NumberFormatException if the property cannot be converted to
	 *             a <code>BigInteger</code>.
	 */
	public final BigInteger getBigInteger( String name )
	{
		Serializable value = this.getProperty( name );
		if(value == null) return null;
		if(value instanceof BigInteger)
			return (BigInteger)value;
		if(value instanceof String)
			return parseProperty( (String)value, BigInteger::new, name, "BigInteger" );
		throw new ClassCastException( describeClassCastError( name, value, "BigInteger" ) );
	}

	/**
	 * Sets a <code>BigInteger</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putBigInteger( String name, BigInteger value )
	{
		this.setProperty( name, value );
	}

	/**
	 * Returns the value of a <code>boolean</code> property.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 * @throws ClassCastException if the property cannot be converted to
	 *             a <code>boolean</code>.
	 */
	public final Boolean getBoolean( String name )
	{
		Serializable value = this.getProperty( name );
		if(value == null) return null;
		if(value instanceof Boolean)
			return (Boolean)value;
		// Boolean.valueOf gives false for any string other than a case-insensitive "true"; it
		// never throws.
		if(value instanceof String)
			return Boolean.valueOf( (String)value );
		throw new ClassCastException( describeClassCastError( name, value, "Boolean" ) );
	}

	/**
	 * Sets a <code>boolean</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putBoolean( String name, Boolean value )
	{
		this.setProperty( name, value );
	}

	/**
	 * Returns the value of a <code>byte</code> property.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 * @throws NumberFormatException if the property cannot be converted to
	 *             a <code>byte</code>.
	 */
	public final Byte getByte( String name )
	{
		Serializable value = this.getProperty( name );
		if(value == null) return null;
		// Any Number is narrowed with byteValue, so out-of-range values wrap silently, while
		// strings are parsed strictly.
		if(value instanceof Number)
			return ( (Number)value ).byteValue();
		if(value instanceof String)
			return parseProperty( (String)value, Byte::valueOf, name, "Byte" );
		throw new ClassCastException( describeClassCastError( name, value, "Byte" ) );
	}

	/**
	 * Sets a <code>byte</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putByte( String name, Byte value )
	{
		this.setProperty( name, value );
	}

	/**
	 * Retrieve byte array content of the message.
	 *
	 * @return the byte array content of the message
	 */
	public final byte[] getBytes()
	{
		// Decompression is lazy and cached, so later calls and serialization see the uncompressed
		// array.
		byte[] data = this.bytesData;
		if(data != null && this.bytesComp)
		{
			data = Convert.uncompressBytes( data );
			this.bytesData = data;
			this.bytesComp = false;
		}
		return data;
	}

	/**
	 * Sets the bytes associated with this message.
	 *
	 * @param data the new bytes value
	 */
	public final void setBytes( byte[] data )
	{
		this.bytesData = data;
		this.bytesComp = false;
	}

	/**
	 * Returns the value of a <code>byte</code> array property.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 * @throws ClassCastException if the property is not
	 *             a <code>byte</code> array.
	 */
	public final byte[] getBytes( String name )
	{
		Serializable value = this.getProperty( name );
		if(value == null) return null;
		if(value instanceof byte[])
			return (byte[])value;
		throw new ClassCastException( describeClassCastError( name, value, "byte[]" ) );
	}

	/**
	 * Sets a <code>byte</code> array property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putBytes( String name, byte[] value )
	{
		this.setProperty( name, value );
	}

	/**
	 * Returns the value of a <code>Date</code> property.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 * @throws ClassCastException if the property is not
	 *             a <code>Date</code>.
	 */
	public final Date getDate( String name )
	{
		Serializable value = this.getProperty( name );
		if(value == null) return null;
		if(value instanceof Date)
			return (Date)value;
		throw new ClassCastException( describeClassCastError( name, value, "Date" ) );
	}

	/**
	 * Sets a <code>Date</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putDate( String name, Date value )
	{
		this.setProperty( name, value );
	}

	/**
	 * Returns the value of a <code>double</code> property.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 * @throws NumberFormatException if the property cannot be converted to
	 *             a <code>double</code>.
	 */
	public final Double getDouble( String name )
	{
		Serializable value = this.getProperty( name );
		if(value == null) return null;
		if(value instanceof Number)
			return ( (Number)value ).doubleValue();
		if(value instanceof String)
			return parseProperty( (String)value, Double::valueOf, name, "Double" );
		throw new ClassCastException( describeClassCastError( name, value, "Double" ) );
	}

	/**
	 * Sets a <code>double</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putDouble( String name, Double value )
	{
		this.setProperty( name, value );
	}

	/**
	 * Returns the value of a <code>float</code> property.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 * @throws NumberFormatException if the property cannot be converted to
	 *             a <code>float</code>.
	 */
	public final Float getFloat( String name )
	{
		Serializable value = this.getProperty( name );
		if(value == null) return null;
		if(value instanceof Number)
			return ( (Number)value ).floatValue();
		if(value instanceof String)
			return parseProperty( (String)value, Float::valueOf, name, "Float" );
		throw new ClassCastException( describeClassCastError( name, value, "Float" ) );
	}

	/**
	 * Sets a <code>float</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putFloat( String name, Float value )
	{
		this.setProperty( name, value );
	}

	/**
	 * Returns the value of an <code>Integer</code> property.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 * @throws NumberFormatException if the property cannot be converted to
	 *             an <code>Integer</code>.
	 */
	public final Integer getInteger( String name )
	{
		Serializable value = this.getProperty( name );
		if(value == null) return null;
		if(value instanceof Number)
			return ( (Number)value ).intValue();
		if(value instanceof String)
			return parseProperty( (String)value, Integer::valueOf, name, "Integer" );
		throw new ClassCastException( describeClassCastError( name, value, "Integer" ) );
	}

	/**
	 * Sets an <code>Integer</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putInteger( String name, Integer value )
	{
		this.setProperty( name, value );
	}

	/**
	 * Returns the value of a <code>long</code> property.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 * @throws NumberFormatException if the property cannot be converted to
	 *             a <code>long</code>.
	 */
	public final Long getLong( String name )
	{
		Serializable value = this.getProperty( name );
		if(value == null) return null;
		if(value instanceof Number)
			return ( (Number)value ).longValue();
		if(value instanceof String)
			return parseProperty( (String)value, Long::valueOf, name, "Long" );
		throw new ClassCastException( describeClassCastError( name, value, "Long" ) );
	}

	/**
	 * Sets a <code>long</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putLong( String name, Long value )
	{
		this.setProperty( name, value );
	}

	/**
	 * Returns the object body of the message as class.
	 *
	 * @param type the class of the object to return
	 * @return the object body or null
	 */
	public final <T extends Serializable> T getObject( Class<T> type )
	{
		if(type == null) throw new NullPointerException("type class is null");
		SerializedWrapper wrapper = this.objectWrapper;
		if(wrapper == null) return null;
		return wrapper.getObjectAs( type );
	}

	/**
	 * Sets the object associated with this message.
	 *
	 * @param object the new object value
	 */
	public final void setObject( Serializable object )
	{
		this.objectWrapper = (object != null) ? new SerializedWrapper( object ) : null;
	}

	/**
	 * Returns the value of a <code>Serializable object</code> property as class.
	 *
	 * @param name the name of the property
	 * @param type the class of the object to return
	 * @return the property value or null
	 */
	public final <T extends Serializable> T getObject( String name, Class<T> type )
	{
		if(type == null) throw new NullPointerException("type class is null");
		Serializable value = this.getProperty( name );
		// Wrapped objects are unwrapped to the requested class; plain values go through Class.cast
		// and fail with ClassCastException on mismatch.
		if(value instanceof SerializedWrapper)
			return ( (SerializedWrapper)value ).getObjectAs( type );
		return type.cast( value );
	}

	/**
	 * Sets a <code>Serializable object</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putObject( String name, Serializable value )
	{
		// Values of unregistered classes are held inside a SerializedWrapper, while known scalar
		// types are stored directly so that the typed getters can read them.
		PropertyType type = PropertyType.valueOf( value );
		if(type == PropertyType.OBJECT)
			this.setProperty( name, new SerializedWrapper( value ) );
		else
			this.setProperty( name, value );
	}

	/**
	 * Returns the value of a <code>short</code> property.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 * @throws NumberFormatException if the property cannot be converted to
	 *             a <code>short</code>.
	 */
	public final Short getShort( String name )
	{
		Serializable value = this.getProperty( name );
		if(value == null) return null;
		if(value instanceof Number)
			return ( (Number)value ).shortValue();
		if(value instanceof String)
			return parseProperty( (String)value, Short::valueOf, name, "Short" );
		throw new ClassCastException( describeClassCastError( name, value, "Short" ) );
	}

	/**
	 * Sets a <code>short</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putShort( String name, Short value )
	{
		this.setProperty( name, value );
	}

	// ---------------------
	// Text setters/getters
	// ---------------------

	/**
	 * Returns the string content of the message.
	 *
	 * @return the string content of the message
	 */
	public final String getText()
	{
		// Received text stays as UTF-8 bytes until first read, then it is decoded once and cached
		// in textData.
		byte[] bytes = this.textBytes;
		if(bytes != null)
		{
			if(this.textComp)
				bytes = Convert.uncompressBytes( bytes );
			this.textData = new String( bytes, StandardCharsets.UTF_8 );
			this.textBytes = null;
			this.textComp = false;
		}
		return this.textData;
	}

	/**
	 * Sets the string associated with this message.
	 *
	 * @param data the new string value
	 */
	public final void setText( String data )
	{
		this.textData = data;
		this.textBytes = null;
		this.textComp = false;
	}

	/**
	 * Returns the value of a property as <code>String</code>.
	 *
	 * @param name the name of the property
	 * @return the property value or null
	 */
	public final String getText( String name )
	{
		Serializable value = this.getProperty( name );
		// Any property type is rendered with its toString, including wrapped objects.
		return ( value != null ) ? value.toString() : null;
	}

	/**
	 * Sets a <code>String</code> value property in the message.
	 *
	 * @param name the name of the property
	 * @param value the property value or null
	 */
	public final void putText( String name, String value )
	{
		this.setProperty( name, value );
	}

	// ---------------------
	// Object overrides
	// ---------------------

	/**
	 * Returns a string representation of this object.
	 *
	 * @return a string representation of this object
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder( 256 );
		sb.append( "message[" );
		sb.append( "type[" ).append( this.getType() ).append( ']' );
		sb.append( " status[" ).append( this.getStatus() ).append( ']' );

		// Labels
		Set<Label> labels = this.getLabelKeys();
		if(labels != null && labels.size() > 0)
		{
			ArrayList<Label> keys = new ArrayList<Label>( labels );
			Collections.sort( keys );
			for(Label key : keys)
			{
				sb.append( " label[" ).append( key ).append( ':' );
				sb.append( this.getLabel( key ) ).append( ']' );
			}
		}

		// Body fields
		String textData = this.textData;
		if(textData != null)
			sb.append( " text[" ).append( textData ).append( ']' );
		byte[] bytesData = this.bytesData;
		if(bytesData != null)
			sb.append( " bytes[" ).append( bytesData.length ).append( ']' );
		SerializedWrapper objectWrapper = this.objectWrapper;
		if(objectWrapper != null)
			sb.append( " object[" ).append( objectWrapper ).append( ']' );

		// Properties
		Set<String> propertyNames = this.getPropertyNames();
		if(propertyNames != null && propertyNames.size() > 0)
		{
			ArrayList<String> keys = new ArrayList<String>( propertyNames );
			Collections.sort( keys );
			for(String key : keys)
			{
				sb.append( " property[" ).append( key ).append( ':' );
				sb.append( this.getProperty( key ) ).append( ']' );
			}
		}
		sb.append( ']' );
		return sb.toString();
	}

	// ---------------------
	// Serialization methods
	// ---------------------

	/**
	 * Serialize the message to a byte buffer prefixed by its length.
	 *
	 * @param compressionThreshold the minimum size for compression to take place
	 * @return the buffer holding the serialized message
	 * @throws Exception if there was an unrecoverable error writing the message
	 */
	public final ByteBuffer toBuffer( int compressionThreshold )
		throws Exception
	{
		// Thresholds below 100 disable compression entirely by raising the bar to
		// Integer.MAX_VALUE, so a zero or negative argument never compresses.
		if(compressionThreshold < 100) compressionThreshold = Integer.MAX_VALUE;
		EnumMap<Label,String> labels = this.labels;
		String textData = this.textData;
		byte[] textBytes = this.textBytes;
		byte[] bytesData = this.bytesData;
		SerializedWrapper objectWrapper = this.objectWrapper;
		byte[] objectBytes = (objectWrapper != null) ? objectWrapper.getBytes() : null;
		Map<String,Serializable> propsMap = this.propsMap;
		byte[] propsBytes = this.propsBytes;

		// Determine the buffer size
		int size = 5;
		// Room for the type byte plus an optional four-byte status; the label and property counts
		// below are only estimates to presize the array.
		size += 5;
		if(labels != null)
			size += labels.size() * 20;
		if(textData != null)
			size += 4 + textData.length();
		if(textBytes != null)
			size += 4 + textBytes.length;
		if(bytesData != null)
			size += 4 + bytesData.length;
		if(objectBytes != null)
			size += 4 + objectBytes.length;
		if(propsMap != null)
			size += propsMap.size() * 50;
		if(propsBytes != null)
			size += propsBytes.length;

		// Build the message bytes
		ByteArray array = new ByteArray( size );
		// Placeholder for the variable-length size prefix; the unused leading bytes are skipped by
		// the returned buffer's offset.
		array.writeByte( 0 );
		array.writeByte( 0 );
		array.writeByte( 0 );
		array.writeByte( 0 );
		array.writeByte( 0 );

		// Write the message header
		int status = this.getStatus();
		int type = this.getType().getCode();
		// Bit 7 of the type byte flags that a status integer follows; the reader masks the type
		// with 0x3f, so type codes must stay below 64.
		if(status != Message.SUCCESS)
			type |= ( 1 << 7 );
		array.writeByte( type );

		// Write the status field if set
		if(status != Message.SUCCESS)
			array.writeInt( status );

		// Write the labels
		if(labels != null && labels.size() > 0)
		{
			for(Map.Entry<Label,String> entry : labels.entrySet())
			{
				// Label codes are ordinals and must stay below 0xec, because the reader treats any
				// byte from 0xec up as the start of the body sections.
				array.writeByte( entry.getKey().getCode() );
				array.write7bitString( entry.getValue() );
			}
		}

		// Write the body data
		if(textBytes != null)
		{
			// Text still held as raw bytes from a received message is passed through unchanged,
			// keeping its original compressed flag.
			array.writeByte( this.textComp ? 0xed : 0xec );
			array.write7bitBytes( textBytes );
		}
		else if(textData != null)
		{
			byte[] bytes = textData.getBytes( StandardCharsets.UTF_8 );
			if(bytes.length >= compressionThreshold)
			{
				bytes = Convert.compressBytes( bytes );
				array.writeByte( 0xed );
				array.write7bitBytes( bytes );
			}
			else
			{
				array.writeByte( 0xec );
				array.write7bitBytes( bytes );
			}
		}
		// Body sections are written in the fixed order text, bytes, object, with markers
		// 0xec/0xed, 0xee/0xef and 0xf0/0xf1; the reader depends on this order.
		if(bytesData != null)
		{
			if(this.bytesComp)
			{
				array.writeByte( 0xef );
				array.write7bitBytes( bytesData );
			}
			else if(bytesData.length >= compressionThreshold)
			{
				byte[] bytes = Convert.compressBytes( bytesData );
				array.writeByte( 0xef );
				array.write7bitBytes( bytes );
			}
			else
			{
				array.writeByte( 0xee );
				array.write7bitBytes( bytesData );
			}
		}
		if(objectWrapper != null && objectBytes != null)
		{
			if(objectWrapper.isCompressed())
			{
				array.writeByte( 0xf1 );
				array.write7bitBytes( objectBytes );
			}
			else if(objectBytes.length >= compressionThreshold)
			{
				byte[] bytes = Convert.compressBytes( objectBytes );
				array.writeByte( 0xf1 );
				array.write7bitBytes( bytes );
			}
			else
			{
				array.writeByte( 0xf0 );
				array.write7bitBytes( objectBytes );
			}
		}

		// Write the properties
		if(propsBytes != null)
		{
			array.writeBytes( propsBytes, 0, propsBytes.length );
		}
		else if(propsMap != null)
		{
			for(Map.Entry<String,Serializable> entry : propsMap.entrySet())
				PropertyCodec.writeProperty( array, entry.getKey(), entry.getValue() );
		}

		// Write the message length into the first 5-bytes of the array
		int remaining = array.getReadableBytes();
		byte[] bytes = array.getArray();
		int offset;
		// Size excludes the five reserved bytes. It is written as 7-bit groups, low group first,
		// with the high bit marking continuation, ending at index 4. For example 300 becomes
		// bytes[3]=0xAC and bytes[4]=0x02, with offset 3.
		size = remaining - 5;
		if(size < 0x80)
		{
			offset = 4;
			bytes[ 4 ] = (byte)size;
		}
		else if(size < 0x4000)
		{
			offset = 3;
			bytes[ 3 ] = (byte)( 0x80 | size );
			bytes[ 4 ] = (byte)( size >> 7 );
		}
		else if(size < 0x200000)
		{
			offset = 2;
			bytes[ 2 ] = (byte)( 0x80 | size );
			bytes[ 3 ] = (byte)( 0x80 | ( size >> 7 ) );
			bytes[ 4 ] = (byte)( size >> 14 );
		}
		else if(size < 0x10000000)
		{
			offset = 1;
			bytes[ 1 ] = (byte)( 0x80 | size );
			bytes[ 2 ] = (byte)( 0x80 | ( size >> 7 ) );
			bytes[ 3 ] = (byte)( 0x80 | ( size >> 14 ) );
			bytes[ 4 ] = (byte)( size >> 21 );
		}
		else
		{
			offset = 0;
			bytes[ 0 ] = (byte)( 0x80 | size );
			bytes[ 1 ] = (byte)( 0x80 | ( size >> 7 ) );
			bytes[ 2 ] = (byte)( 0x80 | ( size >> 14 ) );
			bytes[ 3 ] = (byte)( 0x80 | ( size >> 21 ) );
			bytes[ 4 ] = (byte)( size >> 28 );
		}

		// Return the array
		return ByteBuffer.wrap( bytes, offset, remaining - offset );
	}

	/**
	 * Deserialize the message from the specified buffer.
	 *
	 * @param buffer the input buffer
	 * @throws Exception if there was an unrecoverable error reading the message
	 */
	public final void fromBuffer( ByteBuffer buffer )
		throws Exception
	{
		if(buffer == null) throw new NullPointerException("byte buffer is null");
		// Earlier state is discarded, so a message object can be reused across reads.
		this.clear();

		// Read the message header
		int head = buffer.get() & 0xff;
		// Only the low six bits carry the type; bit 7 is the status flag.
		this.setType( Type.fromCode( head & 0x3f ) );
		// A buffer may end after any section; everything not read keeps its cleared default.
		if(!buffer.hasRemaining()) return;

		// Read the status
		this.setStatus( ( head & 0x80 ) != 0 ? Buffers.readInt( buffer ) : Message.SUCCESS );
		if(!buffer.hasRemaining()) return;

		// Read the label data
		head = buffer.get() & 0xff;
		// Bytes below 0xec are label codes; the first byte at or above it ends the label list.
		while(head < 0xec)
		{
			this.putLabel( Label.fromCode( head ), Buffers.read7bitString( buffer ) );
			if(!buffer.hasRemaining()) return;
			head = buffer.get() & 0xff;
		}

		// Read the text data
		this.textComp = ( head == 0xed );
		if(this.textComp || head == 0xec)
		{
			// Text is kept as bytes and decoded lazily in getText.
			this.textBytes = Buffers.read7bitBytes( buffer );
			if(!buffer.hasRemaining()) return;
			head = buffer.get() & 0xff;
		}

		// Read the bytes data
		this.bytesComp = ( head == 0xef );
		if(this.bytesComp || head == 0xee)
		{
			this.bytesData = Buffers.read7bitBytes( buffer );
			if(!buffer.hasRemaining()) return;
			head = buffer.get() & 0xff;
		}

		// Read the object data
		boolean compressed = ( head == 0xf1 );
		if(compressed || head == 0xf0)
		{
			this.objectWrapper = new SerializedWrapper( Buffers.read7bitBytes( buffer ), compressed );
			if(!buffer.hasRemaining()) return;
			head = buffer.get() & 0xff;
		}
		// Whatever follows the body is the property block. The already-consumed head byte is put
		// back at index 0 so that getPropertyMap can parse from the first entry.
		int size = buffer.remaining();
		byte[] data = new byte[size + 1];
		data[0] = (byte)head;
		buffer.get( data, 1, size );
		this.propsBytes = data;
	}

	// -----------------------------
	// Internal utility methods
	// ----------------------------

	/**
	 * Get the property map, performing a deferred deserialization if needed.
	 * @return the property map
	 */
	private Map<String,Serializable> getPropertyMap()
	{
		byte[] data = this.propsBytes;
		if(data == null) return this.propsMap;
		// The bytes are dropped before parsing, so the deferred decode runs at most once even if
		// it throws partway.
		this.propsBytes = null;
		ByteBuffer buffer = ByteBuffer.wrap( data );
		HashMap<String,Serializable> map = new HashMap<String,Serializable>();
		// Each entry is a type byte, a 7-bit key string and a codec value. The loop assumes at
		// least one entry, which holds because propsBytes is only set with a head byte present.
		for(;;)
		{
			int head = buffer.get() & 0xff;
			String key = Buffers.read7bitString( buffer );
			Serializable value = PropertyCodec.readProperty( buffer, head );
			map.put( key, value );
			if(!buffer.hasRemaining()) break;
		}
		this.propsMap = map;
		return map;
	}

	// ---------------------
	// Static factories
	// ---------------------

	// Wrap the data in a message according to its type
	public static Message valueOf( Serializable data )
	{
		// An existing Message is returned as is, not copied.
		if(data instanceof Message)
			return (Message)data;
		if(data instanceof String)
			return new Message( (String)data );
		if(data instanceof byte[])
			return new Message( (byte[]) data );
		if(data instanceof LayoutMessage)
			return ((LayoutMessage) data).toMessage();
		return new Message( data );
	}
}
