/*
 * Static helpers convert byte arrays to and from hexadecimal text, join two arrays, and move bytes
 * between primitive arrays and boxed lists. The hex parser skips any character that is not a hex
 * digit.
 */
package com.belvovio.ddna.controller.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Classe che fornisce metodi statici di utilità per la gestione dei byte array.
 *
 */
public class ByteArrayUtils
{
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();


	public static String toHexString(final byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++)
		{
			// Masking turns a negative byte such as -1 into 255, so both table indexes stay within
			// 0..15.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}


	public static byte[] fromHexString(String hexString)
	{
		char[] hexChars = hexString.toUpperCase().toCharArray();
		int len = 0;
		for (int j = 0; j < hexChars.length; j++)
		{
			if (hexChars[j] >= '0' && hexChars[j] <= '9' || hexChars[j] >= 'A' && hexChars[j] <= 'F')
				len++;
		}

		// Two digits fill one byte, and an odd count rounds up: 3 digits give 2 bytes.
		byte[] bytes = new byte[(len + 1) >> 1];
		// se len è dispari inizio a contare il nibble
		int nibble = len & 1;

		for (int j = 0; j < hexChars.length; j++)
		{
			if (hexChars[j] >= '0' && hexChars[j] <= '9')
			{
				// With an odd count the nibble counter starts at 1, so "ABC" yields 0x0A then
				// 0xBC.
				bytes[nibble >> 1] <<= 4;
				bytes[nibble >> 1] |= (hexChars[j] - '0');
				nibble++;
			} else if (hexChars[j] >= 'A' && hexChars[j] <= 'F')
			{
				bytes[nibble >> 1] <<= 4;
				bytes[nibble >> 1] |= (hexChars[j] - 'A' + 10);
				nibble++;
			}
		}

		return bytes;
	}


	public static byte[] concatenate(byte[] a, byte[] b)
	{
		int aLen = a.length;
		int bLen = b.length;
		byte[] c = new byte[aLen + bLen];
		System.arraycopy(a, 0, c, 0, aLen);
		System.arraycopy(b, 0, c, aLen, bLen);
		return c;
	}


	public static byte[] toBytes(List<Byte> bytesList)
	{
		byte[] bytesOutput = new byte[bytesList.size()];
		for (int i = 0; i < bytesList.size(); i++)
			bytesOutput[i] = bytesList.get(i);
		return bytesOutput;
	}


	public static List<Byte> toList(byte[] bytesInput)
	{
		Byte[] bytesObj = new Byte[bytesInput.length];
		int i = 0;
		for (byte element : bytesInput)
            bytesObj[i++] = element;
		// The returned list has a fixed size, so add or remove throws
		// UnsupportedOperationException.
		return Arrays.asList(bytesObj);
	}

}
