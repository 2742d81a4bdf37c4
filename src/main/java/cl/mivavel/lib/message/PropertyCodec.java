/*
 * Writes a named property as a one-byte type mark, then the name through write7bitString, then the
 * value. readProperty reads the value back from a ByteBuffer, given a mark the caller has already
 * read. Each supported type has its own mark, and each mark reads back as the Java type that was
 * written. A value survives the round trip only if the reader consumes both the mark and the name
 * before calling readProperty. Arbitrary objects are accepted only inside a SerializedWrapper,
 * which is written as its Kryo bytes.
 */
package cl.mivavel.lib.message;

import cl.mivavel.lib.util.Buffers;
import cl.mivavel.lib.util.ByteArray;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;

final class PropertyCodec {

  /**
   * Throws IllegalArgumentException for a type with no case, reaching default, and for an OBJECT
   * value that is not a SerializedWrapper.
   */
  static void writeProperty(ByteArray buffer, String name, Serializable value) {
    switch (PropertyType.valueOf(value)) {
      case STRING -> {
        buffer.writeByte(254);
        buffer.write7bitString(name);
        buffer.write7bitString((String) value);
      }
      case LONG -> {
        buffer.writeByte(251);
        buffer.write7bitString(name);
        buffer.writeLong((Long) value);
      }
      case INTEGER -> {
        buffer.writeByte(250);
        buffer.write7bitString(name);
        buffer.writeInt((Integer) value);
      }
      case SHORT -> {
        buffer.writeByte(253);
        buffer.write7bitString(name);
        buffer.writeShort((Short) value);
      }
      case BYTE -> {
        buffer.writeByte(245);
        buffer.write7bitString(name);
        buffer.writeByte(((Byte) value).intValue());
      }
      case DOUBLE -> {
        buffer.writeByte(248);
        buffer.write7bitString(name);
        buffer.writeDouble((Double) value);
      }
      case FLOAT -> {
        buffer.writeByte(249);
        buffer.write7bitString(name);
        buffer.writeFloat((Float) value);
      }
      case BOOLEAN -> {
        buffer.writeByte(244);
        buffer.write7bitString(name);
        // Written as 1 or 0, and the reader takes any nonzero byte as true.
        buffer.writeByte(((Boolean) value) ? 1 : 0);
      }
      case BIG_DECIMAL -> {
        final BigDecimal decimal = (BigDecimal) value;
        buffer.writeByte(242);
        buffer.write7bitString(name);
        // The plain form keeps the numeric value, but the scale can change: 1E+3 is written as
        // "1000" and reads back with scale 0.
        buffer.write7bitString(decimal.toPlainString());
      }
      case BIG_INTEGER -> {
        final BigInteger integer = (BigInteger) value;
        buffer.writeByte(243);
        buffer.write7bitString(name);
        // Two's-complement big-endian bytes, which new BigInteger(byte[]) reverses; for example,
        // -1 becomes the single byte 0xFF.
        buffer.write7bitBytes(integer.toByteArray());
      }
      case BYTE_ARRAY -> {
        final byte[] bytes = (byte[]) value;
        buffer.writeByte(246);
        buffer.write7bitString(name);
        buffer.write7bitBytes(bytes);
      }
      case DATE -> {
        final Date date = (Date) value;
        buffer.writeByte(247);
        buffer.write7bitString(name);
        buffer.writeLong(date.getTime());
      }
      case OBJECT -> {
        final SerializedWrapper wrapper;
        byte[] bytes;
        if (value instanceof SerializedWrapper) {
          wrapper = (SerializedWrapper) value;
          // getBytes serializes a live wrapped object on demand, so null here means the wrapper
          // holds neither form.
          if ((bytes = wrapper.getBytes()) == null) {
            throw new NullPointerException("wrapped object is null");
          } else {
            buffer.writeByte(252);
            buffer.write7bitString(name);
            buffer.write7bitBytes(bytes);
          }
        } else {
          throw new IllegalArgumentException("object is not a wrapper");
        }
      }
      default -> {
        // Covers a null value, which is reported as "null" in the message.
        final String typeSimpleName = value != null ? value.getClass().getSimpleName() : "null";
        throw new IllegalArgumentException("Property [" + name + "] with invalid value: " + typeSimpleName);
      }
    }
  }

  /**
   * The buffer must be positioned just past the name, and each case advances it over the value it
   * reads.
   */
  static Serializable readProperty(ByteBuffer buffer, int typeMark) {
    return switch (typeMark) {
      case 254 -> Buffers.read7bitString(buffer);
      case 251 -> Buffers.readLong(buffer);
      case 250 -> Buffers.readInt(buffer);
      case 253 -> Buffers.readShort(buffer);
      // The byte read here is autoboxed to Byte, which matches the BYTE case on write.
      case 245 -> buffer.get();
      case 248 -> Buffers.readDouble(buffer);
      case 249 -> Buffers.readFloat(buffer);
      case 244 -> buffer.get() != 0;
      case 242 -> new BigDecimal(Buffers.read7bitString(buffer));
      case 243 -> new BigInteger(Buffers.read7bitBytes(buffer));
      case 246 -> Buffers.read7bitBytes(buffer);
      case 247 -> new Date(Buffers.readLong(buffer));
      // The rebuilt wrapper holds raw bytes marked uncompressed, and they are deserialized only
      // when getObjectAs is first called.
      case 252 -> new SerializedWrapper(Buffers.read7bitBytes(buffer), false);
      default -> throw new IllegalArgumentException("Invalid type mark: " + typeMark);
    };
  }

  private PropertyCodec() {
  }
}
