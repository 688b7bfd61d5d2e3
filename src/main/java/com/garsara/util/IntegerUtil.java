/*
 * Packs ints into bytes and unpacks them in both byte orders, and widens signed values to unsigned
 * ranges. Every method is static and stateless.
 */
package com.garsara.util;

import java.nio.ByteBuffer;

public class IntegerUtil {
	public static byte[] getByteArrayFromInt(int i)
	{
		// Big-endian, for example 0x01020304 gives {1, 2, 3, 4}.
		return ByteBuffer.allocate(4).putInt(i).array();
	}
	public static int booleanToInt(boolean bval)
	{
		int val=0;
		if (bval) val=1;
		return val;
	}
	/**
	 * Little-endian: buf[offset] is the lowest byte, so {4, 3, 2, 1} gives 0x01020304. buf needs
	 * four bytes from offset, or an index exception is thrown.
	 */
	public static int byteArrayToIntReverse(byte[] buf,int offset)
	{
		int result = 0;
		result += (0xFF & buf[offset + 0]);
		result += (0xFF & buf[offset + 1]) << 8;
		result += (0xFF & buf[offset + 2]) << 16;
		result += (0xFF & buf[offset + 3]) << 24;
		return result ;
	}
	public static int byteArrayToIntReverse(byte[] buf)
	{
		return byteArrayToIntReverse(buf,0);
	}

    /**
     * Big-endian reading, the inverse of getByteArrayFromInt.
     */
    public static int byteArrayToInt(byte[] buf,int offset)
    {
        int result = 0;
        result += (0xFF & buf[offset + 3]);
        result += (0xFF & buf[offset + 2]) << 8;
        result += (0xFF & buf[offset + 1]) << 16;
        result += (0xFF & buf[offset + 0]) << 24;
        return result ;
    }
    public static int byteArrayToInt(byte[] buf)
    {
        return byteArrayToInt(buf,0);
    }
    
	public static int convertToUnsignedShort(short signedShort)
	{
		// Masking drops sign extension: (short) -1 gives 65535, byte -1 gives 255 and int -1 gives
		// 4294967295.
		return signedShort & 0xFFFF;
	}
	public static short convertToUnsignedByte(byte signedByte)
	{
		return (short)(signedByte & 0xFF);
	}
	public static long convertToUnsignedInt(int signedInt)
	{
		return signedInt & 0xFFFFFFFFL;
	}
	/**
	 * byteno 3 is the most significant byte, and any value other than 1 to 3 returns the lowest.
	 */
	public static byte getByteFromInt(int value,int byteno)
	{
		if (byteno==3) return (byte)((value >> 24) & 0xFF);
		else if (byteno==2) return (byte)((value >> 16) & 0xFF);
		else if (byteno==1) return (byte)((value >> 8) & 0xFF);
		else return (byte)((value ) & 0xFF);
	}
	public static int bytesToInt(byte aluPart1,byte aluPart2,byte aluPart3,byte aluPart4)
	{
	    int val = ( (aluPart1 & 0xff) << 24) | ( (aluPart2 & 0xff) << 16) |
	                  ( (aluPart3 & 0xff) << 8) | (aluPart4 & 0xff);
	    return val;
	}
	public static int shortsToInt(short part1,short part2)
	{
	    int val = ( (part1 & 0xff) << 16) | ( (part1 & 0xFF00) << 16) |
	                  (part2 & 0xFF00) | (part2 & 0xFF);
	    return val;
	}

	/**
	 * part1 fills the upper 16 bits, then part2, then part3; for example 0x0102, 3, 4 gives
	 * 0x01020304.
	 */
	public static int shortAndBytesToInt(short part1,byte part2,byte part3)
	{
	    int val = ( (part1 & 0xff) << 16) | ( (part1 & 0xFF00) << 16) |
	                  ((part2 & 0xFF) << 8) | (part3 & 0xFF);
	    return val;
	}


}
