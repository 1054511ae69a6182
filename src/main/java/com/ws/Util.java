/*
 * Bit, byte and hex helpers for the frame and handshake code. They cover big-endian length
 * encoding for outgoing headers, unmasking of incoming payload, and the SHA-1 hex-to-bytes path
 * that builds the accept key.
 */
package com.ws;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * 通用工具类
 * */
final class Util {
	private Util() {}
	
	/**
	 * Tests the bit of weight 2^(8-index), so index 1 is the top bit; index 5 shifts right by 3
	 * and tests 0x08, e.g. 0x88 gives true.
	 */
	static final boolean byteToBit(byte val,int index) {
		int code = (val & 0xFF) >> 8 - index;
		return code % 2 == 1;
	}
	
	static final byte[]  shortToBytes(short len) {
		byte[] temp = new byte[2];
		// Big-endian: 300 gives {0x01, 0x2C}.
		temp[0] = (byte)(len >> 8);
		temp[1] = (byte)(len >> 0);
		return temp;
	}
	
	static final byte[] eightToBytes(long len) {
		byte[] temp = new byte[8];
		for(int i =0;i < temp.length;i++) {
			// Big-endian over eight bytes; byte 0 takes bits 56 to 63.
			temp[i] = (byte)(len >> 8 * (8 - 1 - i));
		}
		return temp;
	}
	
	//off 为 data 在整个消息内容中的位置，掩码按此位置对齐
	static final void unmaskData(byte[] mask, byte[] data, int off) {
		int len = data.length;
        for (int i = 0; i < len; i++) {
            // Example: off 5 starts at mask[1], so payload delivered in chunks unmasks as if it
            // were contiguous.
            data[i] = (byte)(mask[(off + i) % 4] ^ data[i]);
        }
	}
	
	/**
	 * Turns each pair of hex digits into one byte, so "0a1f" becomes {10, 31}; a trailing odd
	 * character is ignored.
	 */
	static final byte[] strDuoCharToByte(String val) {
		int len = val.length();
		char[] temp = val.toCharArray();
		byte[] result = new byte[len >> 1];
		for(int i =0;i < len >> 1; i++) {
			int j = (i << 1) + 1;
			result[i] = hexToByte(new char[] {temp[i << 1],temp[j]});
		}
		return result;
	}
	
	static final byte hexToByte(char[] val) {
		String code = DataCenter.HEX;
		int res = 0,len = val.length,j = 0;
		// Walks from the last digit with rising powers of 16: "1f" gives 15*1 + 1*16 = 31, then
		// the result is cast to byte.
		for(int i = len -1;i >= 0; i --) {
			int cur = code.indexOf(val[i] + DataCenter.NULLSTR);
			res += cur * Math.pow(16,j++);
		}
		return (byte)res;
	}
	
	// sha1
	static String sha1Hex(byte[] data) {
		MessageDigest instance = null;
		try {
			// "SHA" names SHA-1 in the standard providers; the output is 40 zero-padded lowercase
			// hex digits, and an empty string comes back if the algorithm is missing.
			instance = MessageDigest.getInstance(DataCenter.SHA);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return DataCenter.NULLSTR;
		}
		byte[] bytes = instance.digest(data);
		StringBuilder builder = new StringBuilder();
		int val;
		for (int i = 0; i < bytes.length; i++) {
			val = bytes[i] & 0xff;
			if (val < 16) {
				builder.append(DataCenter.ZERO);
			}
			builder.append(Integer.toHexString(val));
		}
		return builder.toString();
	}
	
	//读取一行头数据
	static String readLineHead(InputStream data) throws IOException{
		ByteArrayOutputStream temp = new ByteArrayOutputStream(128);
		byte[] datas = new byte[1];
		// Reads one byte at a time so nothing past the headers' blank line is taken from the
		// socket; trim drops the trailing carriage return.
		while(true) {
			if(data.read(datas) == -1) {
				throw new EOFException();
			}
			if(datas[0] == '\n') {
				return temp.toString("ISO-8859-1").trim();
			}
			temp.write(datas);
		}
	}
}
