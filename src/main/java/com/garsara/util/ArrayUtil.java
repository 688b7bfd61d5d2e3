/*
 * Byte-array helpers: a linear search for a byte value and an expansion of packed bits into one
 * byte per bit.
 */
package com.garsara.util;

import android.content.Context;

public class ArrayUtil {
	private static ArrayUtil instance = null;
	private Context mContext = null;

	public static ArrayUtil getInstance() {
		if (instance == null) {
			instance = new ArrayUtil();
		}
		return instance;
	}

	private ArrayUtil() {
		mContext = ContextUtil.getInstance().getContext();
	}

	public int indexOf(byte[] bData,byte inputByte){
		return indexOf(bData,inputByte,0);
	}

	/**
	 * Scans from start to the end and returns the first matching index, or -1; a start at or past
	 * the length also gives -1.
	 */
	public int indexOf(byte[] bData,byte inputByte,int start){
		for( int i = start ; i < bData.length ; i++ )
		{
			if( bData[i] == inputByte )
				return i;
		}
		return -1;
	}

	public byte[] convertBinaryArrayToByteArray(byte[] binaryData){
		byte[] byteData = new byte[binaryData.length * 8];
		int index = 0;
		for( int i = 0 ; i < binaryData.length ; i++ )
		{
			// Bits go out least significant first, a set bit as 255 (stored as -1 in a Java byte)
			// and a clear bit as 0; e.g. input 0x05 gives 255,0,255,0,0,0,0,0.
			byteData[index++] = (byte) ( (binaryData[i] & 1) == 1 ? 255 : 0 );
			byteData[index++] = (byte) ( ((binaryData[i] >> 1) & 1) == 1 ? 255 : 0 );
			byteData[index++] = (byte) ( ((binaryData[i] >> 2) & 1) == 1 ? 255 : 0 );
			byteData[index++] = (byte) ( ((binaryData[i] >> 3) & 1) == 1 ? 255 : 0 );
			byteData[index++] = (byte) ( ((binaryData[i] >> 4) & 1) == 1 ? 255 : 0 );
			byteData[index++] = (byte) ( ((binaryData[i] >> 5) & 1) == 1 ? 255 : 0 );
			byteData[index++] = (byte) ( ((binaryData[i] >> 6) & 1) == 1 ? 255 : 0 );
			byteData[index++] = (byte) ( ((binaryData[i] >> 7) & 1) == 1 ? 255 : 0 );
		}
		return byteData;
	}
}
