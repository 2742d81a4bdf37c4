package cl.mivavel.lib.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * XML/YAML Serialization.
 */
public final class Beans
{
	/**
	 * Copy properties of the specified {@code source} to the specified
	 * {@code destin}.
	 * <p>
	 * The properties are compared by means of the getter name. If a
	 * propertie of {@code source} has the corresponding setter in
	 * {@code destin}, and the corresponding take the same type, then
	 * the value of the propertie is copied from {@code source} to
	 * {@code destin}.
	 *
	 * @throws  NullPointerException 	if {@code source} or {@code destin} is
	 *			null.
	 * @throws 	IllegalArgumentException 	if reflexion fail.
	 */
	public static void copy (Object source, Object destin)
	{
		if (source == null)
			throw new NullPointerException("source is null");
		if (destin == null)
			throw new NullPointerException("destination is null");

		// Properties are matched on the runtime classes, so subclass getters and setters are seen
		// too, not just those of the declared types.
		Class<?> sourceClass = source.getClass();
		Class<?> destinClass = destin.getClass();

		// get the properties of the object src
		for (Method getter : sourceClass.getMethods())
		{
			final String getName = getter.getName();
			// getClass is excluded because every object has it and no setter takes a Class named
			// "setClass" on ordinary beans; only "get" prefixes count, so boolean "is" getters are
			// never copied.
			if (getName.startsWith("get") && !getName.equals("getClass"))
			{
				// A getter with parameters is not a property read and could not be invoked with no
				// arguments below.
				if (getter.getParameterTypes().length != 0)
					continue;

				// build the name of the setter method
				String setName = "set" + getName.substring(3);
				Method setter;

				try
				{
					// The setter must take exactly the getter's return type; a setter taking a
					// supertype or a boxed/unboxed variant is not found and the property is
					// skipped.
					Class<?> getReturn = getter.getReturnType();

					// get the setter of the object destin
					setter = destinClass.getMethod(setName, getReturn);
				}
				catch (NoSuchMethodException e)
				{
					// no setter
					continue;
				}
				catch (Throwable e)
				{
					// Any failure other than a missing setter, such as a SecurityException, aborts
					// the whole copy; properties already set on destin stay set.
					final String setFullName = destinClass.getName()
								+ "." + setName;
					throw new IllegalArgumentException(
						"Error finding method: " + setFullName, e);
				}

				// get the value of the attribute of the object src.
				Object value;

				try
				{
					// A null value is copied as well, so a null property in source overwrites the
					// destination; a primitive setter given null fails in the invoke below.
					value = getter.invoke(source);
				}
				catch (Throwable e)
				{
					throw new IllegalArgumentException(
						"Error invoking method: " + getter, e);
				}

				try
				{
					/*
					 * value is the "get" of object src. Then, destin will
					 * have the same value
					 */
					setter.invoke(destin, value);
				}
				catch (Throwable e)
				{
					throw new IllegalArgumentException(
						"Error invoking method: "
								+ setter, e);
				}
			}
		}
	}

	/**
	 * Returns the XML representation of the specified {@code object}.
	 * <p>
	 * For example the following {@code object}:<pre>
	 *
	 * public static class Item
	 * {
	 *     private String name;
	 *     private String color;
	 *     private int prices;
	 *     private float weight;
	 *
	 *     public String getName()             {return name;}
	 *     public void setName(String name)    {this.name = name;}
	 *
	 *     public String getColor()            {return color;}
	 *     public void setColor(String color)  {this.color = color;}
	 *
	 *     public int getPrices()              {return prices;}
	 *     public void setPrices(int prices)   {this.prices = prices;}
	 *
	 *     public float getWeight()            {return weight;}
	 *     public void setWeight(float weight) {this.weight = weight;}
	 *
	 *     public String toString() {...}
	 *     public String toXml()    {return Beans.toXML(this);}
	 * }
	 *
	 * Item item = new Item();
	 * item.setName("T-shirt");
	 * item.setColor("Red");
	 * item.setPrices(10000);
	 * item.setWeight(0.2f);
	 *
	 * System.out.println(item.toXml());
	 * </pre>
	 *
	 * will return (line breaks added for readability):<pre>
	 *
	 * &lt;Object type="Item"&gt;
	 *     &lt;Color type="String"&gt;Red&lt;/Color&gt;
	 *     &lt;Name type="String"&gt;T-shirt&lt;/Name&gt;
	 *     &lt;Prices type="int"&gt;10000&lt;/Prices&gt;
	 *     &lt;Weight type="float"&gt;0.2&lt;/Weight&gt;
	 * &lt;/Object&gt;
	 * </pre>
	 *
	 * If {@code object} is {@code null}, the returned XML representation
	 * will be {@code "<null/>"}.
	 * <p>
	 * This method is equivalent to {@link #toXML(Object, boolean)} with
	 * {@code addNulls} to {@code false}.
	 *
	 * @param	object		a JavaBean object.
	 * @return	the XML representation of {@code object}.
	 * @see		#toXML(Object, boolean)
	 * @see		#toYAML(Object)
	 */
	public static String toXML (Object object)
	{
		// Null properties are left out of the output.
		return toXML(object, false);
	}

	/**
	 * Returns the XML representation of the specified {@code object}.
	 * If the value of any of the properties of {@code object} is
	 * {@code null} then the element of that property will be added only
	 * if the argument {@code addNulls} is {@code true}.
	 * <p>
	 * For example, if the argument {@code addNulls} is {@code true} then the
	 * following {@code object}:<pre>
	 *
	 * public static class Item
	 * {
	 *     private String name;
	 *     private String color;
	 *     private int prices;
	 *     private float weight;
	 *
	 *     public String getName()             {return name;}
	 *     public void setName(String name)    {this.name = name;}
	 *
	 *     public String getColor()            {return color;}
	 *     public void setColor(String color)  {this.color = color;}
	 *
	 *     public int getPrices()              {return prices;}
	 *     public void setPrices(int prices)   {this.prices = prices;}
	 *
	 *     public float getWeight()            {return weight;}
	 *     public void setWeight(float weight) {this.weight = weight;}
	 *
	 *     public String toString() {...}
	 *     public String toXml()    {return Beans.toXML(this, true);}
	 * }
	 *
	 * Item item = new Item();
	 * item.setName("T-shirt");
	 * item.setColor("Red");
	 * item.setPrices(10000);
	 * item.setWeight(0.2f);
	 *
	 * System.out.println(item.toXml());
	 * </pre>
	 *
	 * will return (line breaks added for readability):<pre>
	 *
	 * &lt;Object type="Item"&gt;
	 *     &lt;Color type="String"&gt;Red&lt;/Color&gt;
	 *     &lt;Name type="String"&gt;T-shirt&lt;/Name&gt;
	 *     &lt;Prices type="int"&gt;10000&lt;/Prices&gt;
	 *     &lt;Weight type="float"&gt;0.2&lt;/Weight&gt;
	 * &lt;/Object&gt;
	 * </pre>
	 *
	 * Otherwise, if the argument {@code addNulls} is {@code false}, then
	 * the previous example will be the same output.
	 * <p>
	 * If {@code object} is {@code null}, the returned XML representation
	 * will be {@code "<null/>"}.
	 *
	 * @param	object		a JavaBean object.
	 * @param	addNulls	if {@code true} the {@code null} properties
	 *			of the object are included in the output; otherwise
	 *			are omitted.
	 * @return	the XML representation of {@code object}.
	 * @see		#toXML(Object)
	 * @see		#appendXmlProperties(StringBuilder, Object, boolean)
	 */
	public static String toXML (Object object, boolean addNulls)
	{
		// The initial capacity only avoids early reallocation; the builder grows as needed.
		final StringBuilder builder = new StringBuilder(2048);

		if (object == null)
			builder.append("<null/>");
		else
		{
			builder.append("<Object type=\"");
			Class<?> classType = object.getClass();

			// append the simple class name
			escapeXml(builder, classType.getSimpleName());

			builder.append("\">");

			// Strings, numbers, dates and enums at the top level are written as escaped text,
			// arrays as a counted list, anything else as nested property elements.
			if (isSimpleType(classType))
				escapeXml(builder, object);
			else if (classType.isArray())
				appendXmlArray(builder, classType, object);
			else
				appendXmlProperties(builder, object, addNulls);

			builder.append("</Object>");
		}

		return builder.toString();
	}

	/**
	 * Appends the XML of the properties of the specified {@code object}
	 * into the {@code builder}. If the value of any of the properties is
	 * {@code null} then will append the element of the name of the
	 * propertie only if the argument {@code addNulls} is {@code true}.
	 *
	 * @param	builder		the destination of the output.
	 * @param	object		a JavaBean object.
	 * @param	addNulls	if {@code true} the {@code null} properties
	 *			of the object are included in the output;
	 			otherwise are omitted.
	 * @throws	IllegalArgumentException 	if reflexion fail.
	 * @see		#toXML(Object)
	 * @see		#toXML(Object, boolean)
	 * @see		#appendXmlArray(StringBuilder, Class, Object)
	 * @see		#escapeXml(StringBuilder, Object)
	 */
	private static void appendXmlProperties (StringBuilder builder, Object object, boolean addNulls)
	{
		Class<?> classType = object.getClass();

		/*
		 * The Class∙getMethods() doesn't assure a specific
		 * order, so all results have to be sorted
		 */
		final ArrayList<Method> getters = new ArrayList<>(50);

		// get all the getters of the propertie of the object
		for (Method m : classType.getMethods())
		{
			// Only public no-argument instance "get" methods count, bridges of generic getters left
			// out; getClass is removed by its Class return type below, and "is" getters never appear.
			if (!m.getName().startsWith("get") || m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
					|| m.isBridge())
				continue;

			final Class<?> returnType = m.getReturnType();
			if (Class.class.equals(returnType) || void.class.equals(returnType))
				continue;

			getters.add(m);
		}

		// sorts de Getters by their names
		Collections.sort(getters, Comparator.comparing(Method::getName));

		for (Method m : getters)
		{
			// for each getter, get the corresponding value of the propertie
			Object value;

			try
			{
				value = m.invoke(object);
			}
			catch (Throwable fault)
			{
				// IllegalAccessException, IllegalArgumentException or InvocationTargetException 
				throw new IllegalArgumentException("Error invoking method: " + m, fault);
			}

			// A null value is written as the text "null" inside its element when addNulls is true,
			// since escapeXml renders null that way.
			if (value != null || addNulls)
			{
				// The declared return type decides the element type and branch, not the runtime
				// type of the value; a getter declared as Object holding a String is walked as a
				// bean.
				final Class<?> returnType = m.getReturnType();
				final String simpleTypeName = returnType.getSimpleName();

				// get the propertie's name removing the first 3 characters 'get'
				String propertieName = m.getName().substring(3);

				builder.append('<').append(propertieName).append(" type=\"");

				// appends the name of the class in the return type uses in the method
				escapeXml(builder, simpleTypeName);

				builder.append("\">");

				if (value == null || isSimpleType(returnType))
					escapeXml(builder, value);
				else if (returnType.isArray())
					appendXmlArray(builder, returnType, value);
				else
					// if it's a reference, create the nested sub-element
					appendXmlProperties(builder, value, addNulls);

				// close the XML section of this propertie
				builder.append("</").append(propertieName).append('>');
			}
		}
	}

	/**
	 * Appends the representation of the specified {@code array} to the
	 * builder.
	 *
	 * @param	builder		the destination of the output.
	 * @param	arrayType	the declared array type of {@code array}.
	 * @param	array		the array.
	 * @see		#appendXmlProperties(StringBuilder, Object, boolean)
	 * @see		Class#getComponentType()
	 * @see		Class#isArray()
	 */
	private static void appendXmlArray (StringBuilder builder, Class<?> arrayType, Object array)
	{
		// A null element inside a nested array is written as "null".
		if (array == null)
			builder.append("null");
		else
		{
			int length = Array.getLength(array);
			// Output has the form {length:items}, for example an int[] of 1,2,3 becomes {3:1,2,3};
			// an empty array gives {0:}.
			builder.append('{').append(length).append(':');

			// arrayType.getComponentType() yields the element type; recursion walks one dimension
			// per call.
			Class<?> subelementType = arrayType.getComponentType();

			if (subelementType.isArray())
			{
				for (int i=0; i < length; ++i)
				{
					if (i > 0)
						builder.append(',');

					appendXmlArray(builder, subelementType, Array.get(array, i));
				}
			}
			else
			{
				for (int i=0; i < length; ++i)
				{
					if (i > 0)
						builder.append(',');

					// Non-array elements, including beans, are written through toString, not
					// expanded into properties.
					escapeXml(builder, Array.get(array, i));
				}
			}

			builder.append('}');
		}
	}

	/**
	 * Escapes the content of {@code object} and appends the results to the
	 * {@code builder}.
	 *
	 * @param	builder		the destination of the output.
	 * @param	object		the object to convert into the character
				sequence.
	 */
	private static void escapeXml (StringBuilder builder, Object object)
	{
		// Null is written as the bare text "null", which cannot be told apart from a string
		// holding "null".
		if (object == null)
			builder.append("null");
		else
		{
			final String string = object.toString();
			final int length = string.length();

			for (int i=0; i < length; ++i)
			{
				char character = string.charAt(i);

				// Only these four characters are replaced, with numeric character references;
				// apostrophes and control characters pass through unchanged.
				switch (character)
				{
				case '&':
					builder.append("&#38;");
					break;
				case '<':
					builder.append("&#60;");
					break;
				case '>':
					builder.append("&#62;");
					break;
				case '"':
					builder.append("&#34;");
					break;
				default:
					builder.append(character);
					break;
				}
			}
		}
	}

	/**
	 * Returns the YAML representation of the specified {@code object}.
	 * For example the following {@code object}: <pre>
	 *
	 * public static class ProductDTO
	 * {
	 *     private int id;
	 *     private int modelId;
	 *     private String productCode;
	 *     private double price;
	 *
	 *     public int getId()                     {return id;}
	 *     public void setId(int id)              {this.id = id;}
	 *
	 *     public int getModelId()                {return modelId;}
	 *     public void setModelId(int modelId)    {this.modelId = modelId;}
	 *
	 *     public String getProductCode()         {return productCode;}
	 *     public void setProductCode(String pc)  {this.productCode = pc;}
	 *
	 *     public double getPrice()               {return price;}
	 *     public void setPrice(double price)     {this.price = price;}
	 *
	 *     public String toString() {...}
	 *     public String toYaml()   {return Beans.toYAML(this);}
	 * }
	 *
	 * ProductDTO product = new ProductDTO();
	 * product.setId(1);
	 * product.setModelId(2);
	 * product.setProductCode("11223344556677");
	 * product.setPrice(33333.66);
	 *
	 * System.out.println(product.toYaml());
	 * </pre>
	 *
	 * will return:<pre>
	 *
	 * Object (ProductDTO): 
	 *     Id (int): 1
	 *     ModelId (int): 2
	 *     Price (double): 33333.66
	 *     ProductCode (String): [11223344556677]
	 * </pre>
	 * <p>
	 * If {@code object} is {@code null}, the returned YAML representation
	 * will be {@code "Null\n"}.
	 * <p>
	 * This method is equivalent to {@link #toYAML(Object, boolean)} with
	 * {@code addNulls} to {@code false}.
	 *
	 * @param	object		a JavaBean object.
	 * @return	the YAML representation of {@code object}.
	 * @see		#toXML(Object, boolean)
	 * @see		#toYAML(Object, boolean)
	 */
	public static String toYAML (Object object)
	{
		return toYAML(object, false);
	}


	/**
	 * Returns the YAML representation of the specified {@code object}.
	 * If the value of any of the properties of {@code object} is
	 * {@code null} then the element of that property will be added only
	 * if the argument {@code addNulls} is {@code true}.
	 * <p>
	 * For example, if the argument {@code addNulls} is {@code true} then the
	 * following {@code object}:<pre>
	 *
	 * public static class ProductDTO
	 * {
	 *     private int id;
	 *     private int modelId;
	 *     private String productCode;
	 *     private double price;
	 *
	 *     public int getId()                     {return id;}
	 *     public void setId(int id)              {this.id = id;}
	 *
	 *     public int getModelId()                {return modelId;}
	 *     public void setModelId(int modelId)    {this.modelId = modelId;}
	 *
	 *     public String getProductCode()         {return productCode;}
	 *     public void setProductCode(String pc)  {this.productCode = pc;}
	 *
	 *     public double getPrice()               {return price;}
	 *     public void setPrice(double price)     {this.price = price;}
	 *
	 *     public String toString() {...}
	 *     public String toYaml()   {return Beans.toYAML(this, true);}
	 * }
	 *
	 * ProductDTO product = new ProductDTO();
	 * product.setId(1);
	 * product.setModelId(2);
	 * product.setProductCode("11223344556677");
	 * product.setPrice(33333.66);
	 *
	 * System.out.println(product.toYaml());
	 * </pre>
	 *
	 * will return:<pre>
	 *
	 * Object (ProductDTO): 
	 *     Id (int): 1
	 *     ModelId (int): 2
	 *     Price (double): 33333.66
	 *     ProductCode (String): [11223344556677]
	 * </pre>
	 *
	 * Otherwise, if the argument {@code addNulls} is {@code false}, then
	 * the previous example will be the same output.
	 * <p>
	 * If the {@code object} received by parameter is an array then the
	 * produced YAML will be a unique line:<pre>
	 *
	 * Integer[] array = {1, 2, 3, 4, 5};
	 * System.out.println(Beans.toYAML(array, true));
	 * </pre>
	 *
	 * will return:<pre>
	 *
	 * Object (Integer[]): {5:1,2,3,4,5}
	 * </pre>
	 *
	 * This YAML doesn't include de header <code>%YAML 1.2</code> of
	 * previous versions of YAML so is omitted in the output.
	 * <p>
	 * If {@code object} is {@code null}, the returned YAML representation
	 * will be {@code "Null\n"}.
	 *
	 * @param	object		a JavaBean object.
	 * @param	addNulls	if {@code true} the {@code null} properties
				of the object are included in the output; otherwise are omitted.
	 * @see		#toYAML(Object)
	 * @see		#toXML(Object, boolean)
	 * @see		#appendYamlProperties(StringBuilder, Object, boolean, String)
	 */
	public static String toYAML (Object object, boolean addNulls)
	{
		final StringBuilder builder = new StringBuilder(2048);

		if (object == null)
			builder.append("Null\n");
		else
		{
			Class<?> classType = object.getClass();
			// The trailing space after the colon stays even when the value starts on the next
			// line.
			builder.append("Object (").append(classType.getSimpleName()).append("): ");

			if (isSimpleType(classType))
			{
				appendYamlValue(builder, object);
				builder.append('\n');
			}
			else if (classType.isArray())
			{
				appendYamlArray(builder, classType, object);
				builder.append('\n');
			}
			else
			{
				builder.append('\n');
				// Top-level properties are indented by four spaces, each nesting level adds four
				// more.
				appendYamlProperties(builder, object, addNulls, "    ");
			}
		}

		return builder.toString();
	}

	/**
	 * Appends the YAML of the properties of the specified {@code object}
	 * into the {@code builder}. If the value of any of the properties is
	 * {@code null} then the corresponding element of the property will be
	 * added only if the argument {@code addNulls} is {@code true}.
	 *
	 * @param	builder		the destination of the output.
	 * @param	object		a JavaBean object.
	 * @param	addNulls	if {@code true} the {@code null} properties
				of the object are included in the output; otherwise are omitted.
	 * @param	indent		a string to indent inner elements.
	 * @throws	IllegalArgumentException 	if reflexion fail.
	 * @see		#toYAML(Object)
	 * @see		#toYAML(Object, boolean)
	 * @see		#toXML(Object, boolean)
	 */
	private static void appendYamlProperties (StringBuilder builder, Object object, boolean addNulls, String indent)
	{
		Class<?> classType = object.getClass();

		/*
		 * The Class∙getMethods() doesn't assure a specific
		 * order, so all results have to be sorted
		 */
		ArrayList<Method> getters = new ArrayList<>(50);

		// get all the getters of the propertie of the object
		for (Method m : classType.getMethods())
		{
			// Static getters, such as Locale.getDefault(), are no properties of the object, and the
			// bridge of a generic getter would repeat its property.
			if (!m.getName().startsWith("get") || m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
					|| m.isBridge())
				continue;

			final Class<?> returnType = m.getReturnType();
			if (Class.class.equals(returnType) || void.class.equals(returnType))
				continue;

			getters.add(m);
		}

		// sorts de Getters by their names
		Collections.sort(getters, Comparator.comparing(Method::getName));

		for (Method m : getters)
		{
			// for each getter, get the corresponding value of the propertie
			Object value;
			try
			{
				value = m.invoke(object);
			}
			catch (Throwable fault)
			{
				// IllegalAccessException, IllegalArgumentException or InvocationTargetException 
				throw new IllegalArgumentException("Error invoking method: " + m, fault);
			}

			if (value != null || addNulls)
			{
				final Class<?> returnType = m.getReturnType();
				final String simpleTypeName = returnType.getSimpleName();

				// get the propertie's name removing the first 3 characters 'get'
				String propertieName = m.getName().substring(3);

				// Properties follow the same sorted order and the same null rule as the XML
				// output.
				builder.append(indent).append(propertieName);
				builder.append(" (").append(simpleTypeName).append("): ");

				// Values are chosen by the declared return type, as in the XML variant; cycles
				// between beans recurse without end.
				if (value == null || isSimpleType(returnType))
				{
					appendYamlValue(builder, value);
					builder.append('\n');
				}
				else if (returnType.isArray())
				{
					appendYamlArray(builder, returnType, value);
					builder.append('\n');
				}
				else
				{
					// if it's a reference, create the indented sub-element
					builder.append('\n');
					appendYamlProperties(builder, value, addNulls, indent + "    ");
				}
			}
		}
	}

	/**
	 * Appends the representation of the specified {@code array} to the
	 * builder.
	 *
	 * @param	builder		the destination of the output.
	 * @param	arrayType	the declared array type of {@code array}.
	 * @param	array		the array.
	 * @see		#appendYamlProperties(StringBuilder, Object, boolean, String)
	 * @see		Class#getComponentType()
	 * @see		Class#isArray()
	 */
	private static void appendYamlArray (StringBuilder builder, Class<?> arrayType, Object array)
	{
		if (array == null)
			builder.append("null");
		else
		{
			int length = Array.getLength(array);
			// Same {length:items} form as the XML array, for example {5:1,2,3,4,5}.
			builder.append('{').append(length).append(':');

			Class<?> subelementType = arrayType.getComponentType();

			if (subelementType.isArray())
			{
				for (int i=0; i < length; ++i)
				{
					if (i > 0)
						builder.append(',');

					appendYamlArray(builder, subelementType, Array.get(array, i));
				}
			}
			else
			{
				for (int i=0; i < length; ++i)
				{
					if (i > 0)
						builder.append(',');

					appendYamlValue(builder, Array.get(array, i));
				}
			}

			builder.append('}');
		}
	}

	/**
	 * Converts the specified {@code value} if is a simple type and appends
	 * his output into the specified {@code builder}.
	 *
	 * @param	builder		the destination of the output.
	 * @param	value		a simple type object to convert into the
				YAML format.
	 * @see		#isSimpleType(Class)
	 * @see		#appendYamlProperties(StringBuilder, Object, boolean, String)
	 */
	private static void appendYamlValue (StringBuilder builder, Object value)
	{
		// Numbers and booleans appear bare; anything else, including strings, characters, enums
		// and dates, is wrapped in square brackets, for example [11223344556677].
		if (value == null)
			builder.append("null");
		else if (value instanceof Number || value instanceof Boolean)
			builder.append(value);
		else
			builder.append('[').append(value).append(']');
	}

	/**
	 * Returns {@code true} if and only if the guaranteed object being
	 * converted is an instance of a simple type.
	 * <p>
	 * The output is one of:<pre>
	 *
	 *     1) {@code Class·isPrimitive()}
	 *     2) {@code Class·isEnum()}
	 *     3) {@code CharSequence} is assignable from the {@code c}.
	 *     4) {@code Number} is assignable from the {@code c}.
	 *     5) {@code Date} is assignable from the {@code c}.
	 *     6) {@code c} is {@code Character·class} or
	 *              {@code Boolean·class}.</pre>
	 *
	 * @param	c		the return type of a propertie method, or
	 *			the class of the converted object.
	 * @return	{@code true} if the class instance is a simple type.
	 * @see		#appendXmlProperties(StringBuilder, Object, boolean)
	 * @see		#appendYamlProperties(StringBuilder, Object, boolean, String)
	 */
	private static boolean isSimpleType (Class<?> c)
	{
		// Every primitive, including char and boolean, counts as simple; boxed Character and
		// Boolean are listed apart because they are neither numbers nor char sequences.
		return c.isPrimitive() || c.isEnum() || CharSequence.class.isAssignableFrom(c)
					|| Number.class.isAssignableFrom(c)
					|| Date.class.isAssignableFrom(c)
					|| c == Character.class
					|| c == Boolean.class;
	}

	/**
	 * Disable the instantiation.
	 */
	private Beans() {}
}
