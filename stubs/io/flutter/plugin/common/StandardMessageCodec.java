// Stands in for the Flutter embedding's StandardMessageCodec, which is not rebuilt here.
// Same tags and size encoding as Flutter's; bytes in native order.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

  private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
  private static final byte NULL = 0;
  private static final byte TRUE = 1;
  private static final byte FALSE = 2;
  private static final byte INT = 3;
  private static final byte LONG = 4;
  private static final byte DOUBLE = 6;
  private static final byte STRING = 7;
  private static final byte BYTE_ARRAY = 8;
  private static final byte LIST = 12;
  private static final byte MAP = 13;

  /** Returns a buffer at position 0; a null message encodes to null. */
  @Override
  public ByteBuffer encodeMessage(Object message) {
    if (message == null) {
      return null;
    }
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    writeValue(stream, message);
    return toBuffer(stream);
  }

  @Override
  public Object decodeMessage(ByteBuffer message) {
    if (message == null) {
      return null;
    }
    message.order(ByteOrder.nativeOrder());
    final Object value = readValue(message);
    if (message.hasRemaining()) {
      throw new IllegalArgumentException("Message corrupted");
    }
    return value;
  }

  protected void writeValue(ByteArrayOutputStream stream, Object value) {
    if (value == null) {
      stream.write(NULL);
    } else if (value instanceof Boolean) {
      stream.write((Boolean) value ? TRUE : FALSE);
    } else if (value instanceof Integer) {
      stream.write(INT);
      writeInt(stream, (Integer) value);
    } else if (value instanceof Long) {
      stream.write(LONG);
      writeLong(stream, (Long) value);
    } else if (value instanceof Double) {
      stream.write(DOUBLE);
      writeAlignment(stream, 8);
      writeLong(stream, Double.doubleToLongBits((Double) value));
    } else if (value instanceof String) {
      stream.write(STRING);
      writeBytes(stream, ((String) value).getBytes(StandardCharsets.UTF_8));
    } else if (value instanceof byte[]) {
      stream.write(BYTE_ARRAY);
      writeBytes(stream, (byte[]) value);
    } else if (value instanceof List) {
      final List<?> list = (List<?>) value;
      stream.write(LIST);
      writeSize(stream, list.size());
      for (final Object o : list) {
        writeValue(stream, o);
      }
    } else if (value instanceof Map) {
      final Map<?, ?> map = (Map<?, ?>) value;
      stream.write(MAP);
      writeSize(stream, map.size());
      for (final Map.Entry<?, ?> entry : map.entrySet()) {
        writeValue(stream, entry.getKey());
        writeValue(stream, entry.getValue());
      }
    } else {
      // Short, Byte, Float, BigInteger, non-String CharSequences and typed arrays all throw here,
      // unlike Flutter's codec, which encodes them.
      throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
  }

  protected Object readValue(ByteBuffer buffer) {
    if (!buffer.hasRemaining()) {
      throw new IllegalArgumentException("Message corrupted");
    }
    return readValueOfType(buffer.get(), buffer);
  }

  protected Object readValueOfType(byte type, ByteBuffer buffer) {
    switch (type) {
      case NULL:
        return null;
      case TRUE:
        return true;
      case FALSE:
        return false;
      case INT:
        return buffer.getInt();
      case LONG:
        return buffer.getLong();
      case DOUBLE:
        readAlignment(buffer, 8);
        return buffer.getDouble();
      case STRING:
        return new String(readBytes(buffer), StandardCharsets.UTF_8);
      case BYTE_ARRAY:
        return readBytes(buffer);
      case LIST: {
        final int size = readSize(buffer);
        final List<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
          list.add(readValue(buffer));
        }
        return list;
      }
      case MAP: {
        final int size = readSize(buffer);
        final Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
          map.put(readValue(buffer), readValue(buffer));
        }
        return map;
      }
      // Tags Flutter also defines, such as its big-integer and typed-array ones, land here and
      // throw, while Flutter decodes them.
      default:
        throw new IllegalArgumentException("Message corrupted");
    }
  }

  /** The stream's bytes in a native-order buffer at position 0. */
  static ByteBuffer toBuffer(ByteArrayOutputStream stream) {
    final ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size()).order(ByteOrder.nativeOrder());
    buffer.put(stream.toByteArray());
    // The flip returns the buffer at position 0, unlike Flutter's codec, which hands it back at
    // its write position.
    buffer.flip();
    return buffer;
  }

  // Sizes below 254 take one byte; 254 prefixes a 2-byte size, 255 a 4-byte one.
  private static void writeSize(ByteArrayOutputStream stream, int value) {
    if (value < 254) {
      stream.write(value);
    } else if (value <= 0xffff) {
      stream.write(254);
      writeChar(stream, value);
    } else {
      stream.write(255);
      writeInt(stream, value);
    }
  }

  private static void writeChar(ByteArrayOutputStream stream, int value) {
    if (LITTLE_ENDIAN) {
      stream.write(value);
      stream.write(value >>> 8);
    } else {
      stream.write(value >>> 8);
      stream.write(value);
    }
  }

  private static void writeInt(ByteArrayOutputStream stream, int value) {
    if (LITTLE_ENDIAN) {
      stream.write(value);
      stream.write(value >>> 8);
      stream.write(value >>> 16);
      stream.write(value >>> 24);
    } else {
      stream.write(value >>> 24);
      stream.write(value >>> 16);
      stream.write(value >>> 8);
      stream.write(value);
    }
  }

  private static void writeLong(ByteArrayOutputStream stream, long value) {
    if (LITTLE_ENDIAN) {
      writeInt(stream, (int) value);
      writeInt(stream, (int) (value >>> 32));
    } else {
      writeInt(stream, (int) (value >>> 32));
      writeInt(stream, (int) value);
    }
  }

  private static void writeBytes(ByteArrayOutputStream stream, byte[] bytes) {
    writeSize(stream, bytes.length);
    stream.write(bytes, 0, bytes.length);
  }

  private static void writeAlignment(ByteArrayOutputStream stream, int alignment) {
    final int mod = stream.size() % alignment;
    if (mod != 0) {
      for (int i = 0; i < alignment - mod; i++) {
        stream.write(0);
      }
    }
  }

  private static int readSize(ByteBuffer buffer) {
    final int value = buffer.get() & 0xff;
    if (value < 254) {
      return value;
    } else if (value == 254) {
      return buffer.getChar();
    } else {
      return buffer.getInt();
    }
  }

  private static byte[] readBytes(ByteBuffer buffer) {
    final byte[] bytes = new byte[readSize(buffer)];
    buffer.get(bytes);
    return bytes;
  }

  private static void readAlignment(ByteBuffer buffer, int alignment) {
    final int mod = buffer.position() % alignment;
    if (mod != 0) {
      buffer.position(buffer.position() + alignment - mod);
    }
  }
}
