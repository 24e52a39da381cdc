/*
 * Converts between Java primitives and their byte forms with DataOutputStream and DataInputStream,
 * which use big-endian order (most significant byte first). It also reverses byte order for
 * little-endian data and maps unsigned byte values to signed ones.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public abstract class ByteConversions
{
  /**
   * Returns a new array in reverse order, turning big-endian bytes into little-endian and back;
   * the input is left unchanged.
   */
  static byte[] reverseBytes(byte[] bytes) {
    byte[] res = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      res[i] = bytes[bytes.length - i - 1];
    }
    return res;
  }

  static byte[] doubleToBytes(double d) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeDouble(d);
      // writeDouble always yields 8 bytes; the catch returns null only if writing fails.
      byte[] arr = bos.toByteArray();
      return arr;
    } catch (Exception e) {
    }
    return null;
  }

  static double bytesToDouble(byte[] bytes) {
    double d = 0;
    try {
      // Reads the first 8 bytes and ignores any extra; fewer than 8 end in the caught exception,
      // so the result stays 0.
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
      d = dis.readDouble();
    } catch (Exception e) {
    }
    return d;
  }

  static byte[] intToBytes(int i) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(i);
      byte[] arr = bos.toByteArray();
      return arr;
    } catch (Exception e) {
    }
    return null;
  }

  static int bytesToInt(byte[] bytes) {
    int i = 0;
    try {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
      i = dis.readInt();
    } catch (Exception e) {
    }
    return i;
  }

  /**
   * Expects a value in 0..255: for example 200 becomes -56, while 127 stays 127.
   */
  static int toSignedByte(int ub) {
    if (ub >= 128) {
      return ub - 256;
    }
    return ub;
  }

  static byte[] longToBytes(long l) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeLong(l);
      byte[] arr = bos.toByteArray();
      return arr;
    } catch (Exception e) {
    }
    return null;
  }

  static long bytesToLong(byte[] bytes) {
    long l = 0;
    try {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
      l = dis.readLong();
    } catch (Exception e) {
    }
    return l;
  }
}
