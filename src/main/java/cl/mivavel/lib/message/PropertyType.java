/*
 * Classifies a serializable value into a property kind by looking up its exact runtime class in a
 * fixed table. A null value gives UNDEFINED, and any class not in the table gives OBJECT.
 */
package cl.mivavel.lib.message;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Message property data type
 *
 */
public enum PropertyType
{
	BIG_DECIMAL,
	BIG_INTEGER,
	BOOLEAN,
	BYTE,
	BYTE_ARRAY,
	DATE,
	DOUBLE,
	FLOAT,
	INTEGER,
	LONG,
	/**
	 * OBJECT has no table entry; valueOf returns it for every non-null value whose exact class is
	 * not listed.
	 */
	OBJECT,
	SHORT,
	STRING,
	UNDEFINED;

	/**
	 * Keyed by exact class, so a subclass such as java.sql.Timestamp, which extends Date, misses
	 * the table and maps to OBJECT.
	 */
	private static final Map<Class<?extends Serializable>,PropertyType> TYPES_BY_CLASS;

	static
	{
		TYPES_BY_CLASS = new HashMap<Class<?extends Serializable>,PropertyType>( 25 );
		TYPES_BY_CLASS.put( BigDecimal.class, PropertyType.BIG_DECIMAL );
		TYPES_BY_CLASS.put( BigInteger.class, PropertyType.BIG_INTEGER );
		TYPES_BY_CLASS.put( Boolean.class, PropertyType.BOOLEAN );
		TYPES_BY_CLASS.put( Byte.class, PropertyType.BYTE );
		TYPES_BY_CLASS.put( byte[].class, PropertyType.BYTE_ARRAY );
		TYPES_BY_CLASS.put( Date.class, PropertyType.DATE );
		TYPES_BY_CLASS.put( Double.class, PropertyType.DOUBLE );
		TYPES_BY_CLASS.put( Float.class, PropertyType.FLOAT );
		TYPES_BY_CLASS.put( Integer.class, PropertyType.INTEGER );
		TYPES_BY_CLASS.put( Long.class, PropertyType.LONG );
		TYPES_BY_CLASS.put( Short.class, PropertyType.SHORT );
		TYPES_BY_CLASS.put( String.class, PropertyType.STRING );
	}

	public static PropertyType valueOf( Serializable object )
	{
		// Checked first because getClass on null would throw.
		if(object == null) return PropertyType.UNDEFINED;
		PropertyType type = TYPES_BY_CLASS.get( object.getClass() );
		if(type != null) return type;
		return PropertyType.OBJECT;
	}
}
