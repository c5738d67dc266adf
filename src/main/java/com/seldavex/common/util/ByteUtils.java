/*
 * Static helpers that convert between hex text and bytes through DatatypeConverter, and turn int
 * or long values into byte arrays through ByteBuffer.
 */
package com.seldavex.common.util;

import java.nio.ByteBuffer;

import javax.xml.bind.DatatypeConverter;

public class ByteUtils {

  public static byte[] hexStringToBytes(String hexString) {
    return DatatypeConverter.parseHexBinary(hexString);
  }

  public static byte[] toBytesFromHexString(String hexString) {
    return hexStringToBytes(hexString);
  }

  /**
   * printHexBinary gives uppercase digits, two per byte.
   */
  public static String toHexString(byte[] bytes) {
    return DatatypeConverter.printHexBinary(bytes);
  }

  public static String toHexString(byte value) {
    return toHexString(new byte[] {value});
  }

  /**
   * ByteBuffer is big-endian by default, so 1L becomes seven zero bytes then 01.
   */
  public static byte[] toBytes(long value) {
    return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
  }

  public static byte[] toBytes(int value) {
    return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
  }
}
