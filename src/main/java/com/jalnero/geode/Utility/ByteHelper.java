/*
 * Reads and writes 16- and 32-bit little-endian integers in byte arrays, lowest byte first at the
 * given offset. Callers must leave room for 2 or 4 bytes past that offset.
 */
package com.jalnero.geode.Utility;

public final class ByteHelper
{
   private ByteHelper() {}

   static public int getIntLE( final byte[] bytes, int off)
   {
      // Example: bytes 0x01, 0x02, 0, 0 give 1 + (2 << 8) = 513. A top byte of 0x80 or more makes
      // the result negative through int overflow.
      return getByteUnsigned(bytes[off]) + (getByteUnsigned(bytes[off+1]) << 8) +
              (getByteUnsigned(bytes[off+2]) << 16) + (getByteUnsigned(bytes[off+3]) << 24);
   }

   static public short getShortLE( final byte[] bytes, int off)
   {
      return (short)((getByteUnsigned(bytes[off])) + (getByteUnsigned(bytes[off+1]) << 8));
   }

   static public void toBytesLE(short value, final byte[] dst, int dstIdx)
   {
      dst[dstIdx] = (byte)(value & 0xff);
      dst[dstIdx+1] = (byte)((value >> 8) & 0xff);
   }

   static public void toBytesLE(int value, final byte[] dst, int dstIdx)
   {
      dst[dstIdx] = (byte)(value & 0xff);
      dst[dstIdx + 1] = (byte)((value >> 8) & 0xff);
      dst[dstIdx + 2] = (byte)((value >> 16) & 0xff);
      dst[dstIdx + 3] = (byte)((value >> 24) & 0xff);
   }

   static public int getByteUnsigned(byte b)
   {
      return (b < 0) ? b + 256 : b;
   }
}
