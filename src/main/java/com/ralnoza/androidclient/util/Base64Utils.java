/*
 * Converts between bytes and standard Base64 text with '+', '/' and '=' padding. The encoders turn
 * every three bytes into four 6-bit values and map each to a character through convertBase64Int.
 * The String and byte[] forms size a buffer and build a String from the count that the range
 * overload returns. The byte decoders work in place on the given array, while the char[] decoder
 * fills a new array and trims it.
 */
package com.ralnoza.androidclient.util;

import java.io.UnsupportedEncodingException;

public class Base64Utils {
	
	/**
	 * BASE64编码
	 * @param text
	 * @param encoding
	 * @return
	 */
	public static String encode(String text, String encoding) {
		try {
			byte[] textBytes = text.getBytes(encoding);
			// Rounds up to whole four-character groups: 5 bytes give (5+2)/3*4 = 8 output slots.
			byte[] base64Bytes = new byte[(textBytes.length + 2)/3*4];
			int length = encode(textBytes, 0, textBytes.length, base64Bytes);
			return new String(base64Bytes, 0, length);
		}
		catch(UnsupportedEncodingException e) {
			// An unknown charset name yields null rather than an exception.
			return null;
		}
	}
	
	/**
	 * BASE64编码
	 * @param bytes
	 * @return
	 */
	public static String encode(byte[] bytes) {
		byte[] base64Bytes = new byte[(bytes.length + 2)/3*4];
		int length = encode(bytes, 0, bytes.length, base64Bytes);
		return new String(base64Bytes, 0, length);
	}
	
	/**
	 * BASE64编码
	 * @param bytes
	 * @param beginIndex
	 * @param endIndex
	 * @param base64Bytes
	 * @return
	 */
	public static int encode(byte[] bytes, int beginIndex, int endIndex, byte[] base64Bytes) {
		// For example, a range of 5 bytes gives n = 2, so the loop encodes one full group and the
		// last two bytes take the padded path.
		int n = (endIndex - beginIndex) % 3; //beginIndex到endIndex之间多余的字节数
		int end = endIndex - n; //开始进行编码时需满足的位值
		int[] temp = new int[3];
		int index = 0; //BASE64缓冲区写入位置
		// Trace for bytes 77, 97, 110: 77/4 = 19, (77%4)*16 + 97/16 = 22, (97%16)*4 + 110/64 = 5
		// and 110%64 = 46, giving "TWFu".
		for(int i=beginIndex; i<end; i+=3) {
			for(int j=0; j<3; j++)
				temp[j] = (bytes[i+j] >= 0) ? bytes[i+j] : (bytes[i+j] + 256);  //转化为8位无符号数
			base64Bytes[index++] = (byte)convertBase64Int(temp[0]/4);  //添加base64编码的第一个字
      base64Bytes[index++] = (byte)convertBase64Int((temp[0]%4)*16 + (temp[1]/16)); //添加base64编码的第二个字
      base64Bytes[index++] = (byte)convertBase64Int((temp[1]%16)*4 + temp[2]/64); //添加base64编码的第三个字
      base64Bytes[index++] = (byte)convertBase64Int(temp[2]%64);  //添加base64编码的第四个字
		}
		// Missing low bits count as zero, so one leftover byte yields two characters and two
		// leftover bytes yield three.
		if(n>0) { //末尾为1或2个字
			for(int i=end; i<endIndex; i++)
				temp[i-end] = (bytes[i] >= 0) ? bytes[i] : (bytes[i] + 256);   //转化为8位无符号数
			base64Bytes[index++] = (byte)convertBase64Int(temp[0]/4);  //添加base64编码的第一个字
			if(end + 1 >= endIndex)  //1个字
				base64Bytes[index++] = (byte)convertBase64Int((temp[0] % 4) * 16); //添加base64编码的第二个字
			else { //2个字
				base64Bytes[index++] = (byte)convertBase64Int((temp[0] % 4) * 16 + temp[1] / 16); //添加base64编码的第二个字
				base64Bytes[index++] = (byte)convertBase64Int((temp[1] % 16) * 4); //添加base64编码的第三个字
			}
			// Pads each group to four characters: n = 1 adds two '=' and n = 2 adds one.
			for(int i=3; i>n; i--) //添加填充字
				base64Bytes[index++] = '='; //添加base64编码的第四个
		}
		// Output starts at position 0 whatever beginIndex is, and the returned count is the number
		// of slots filled.
		return index;
	}
	
	/**
	 * 通过6位无符号数获得Base64
	 * @param value
	 * @return
	 */
	private static int convertBase64Int(int value) {
		// Maps by offsets from 'A', 'a' and '0'; values outside 0-63 come back unchanged, but the
		// encoders only pass 6-bit values.
		if(value >= 0 && value <= 25) //0-25
			value += 65; //得到'A'-'Z'
		else if(value >= 26 && value <= 51) //26-51
			value += 71; //得到'a'-'z'
		else if(value >= 52 && value <= 61) //52-61
			value -= 4; //得到'0'-'9'
		else if(value == 62) //62
			value = '+'; //得到'+'
		else if(value == 63) //63
			value = '/'; //得到'/'
		return value;
	}
	
	/**
	 * BASE64编码
	 * @param bytes
	 * @param beginIndex
	 * @param endIndex
	 * @param chars
	 * @return
	 */
	public static int encode(byte[] bytes, int beginIndex, int endIndex, char[] chars) {
		// Same steps as the byte-array encoder, but it writes characters.
		int n = (endIndex - beginIndex) % 3; //beginIndex到endIndex之间多余的字节数
		int end = endIndex - n; //开始进行编码时需满足的位值
		int[] temp = new int[3];
		int index = 0; //BASE64缓冲区写入位置
		for(int i=beginIndex; i<end; i+=3) {
			for(int j=0; j<3; j++)
				temp[j] = (bytes[i+j] >= 0) ? bytes[i+j] : (bytes[i+j] + 256);  //转化为8位无符号数
			chars[index++] = (char)convertBase64Int(temp[0]/4);  //添加base64编码的第一个字
			chars[index++] = (char)convertBase64Int((temp[0]%4)*16 + (temp[1]/16)); //添加base64编码的第二个字
			chars[index++] = (char)convertBase64Int((temp[1]%16)*4 + temp[2]/64); //添加base64编码的第三个字
      chars[index++] = (char)convertBase64Int(temp[2]%64);  //添加base64编码的第四个字
		}
		if(n>0) { //末尾为1或2个字
			for(int i=end; i<endIndex; i++)
				temp[i-end] = (bytes[i] >= 0) ? bytes[i] : (bytes[i] + 256);   //转化为8位无符号数
			chars[index++] = (char)convertBase64Int(temp[0]/4);  //添加base64编码的第一个字
			if(end + 1 >= endIndex)  //1个字
				chars[index++] = (char)convertBase64Int((temp[0] % 4) * 16); //添加base64编码的第二个字
			else { //2个字
				chars[index++] = (char)convertBase64Int((temp[0] % 4) * 16 + temp[1] / 16); //添加base64编码的第二个字
				chars[index++] = (char)convertBase64Int((temp[1] % 16) * 4); //添加base64编码的第三个字
			}
			for(int i=3; i>n; i--)
				chars[index++] = '='; //添加base64编码的第四个
		}
		return index;
	}

	/**
	 * BASE64解码
	 * @param base64Text
	 * @return
	 */
	public static byte[] decode(String base64Text) {
		// Uses the platform default charset, decodes into that same array, then copies out only
		// the decoded prefix.
		byte[] byteArray = base64Text.getBytes();
		int length = decode(byteArray);
		byte[] outByteArray = new byte[length];
		System.arraycopy(byteArray, 0, outByteArray, 0, length);
		return outByteArray;
	}
	
	/**
	 * BASE64解码
	 * @param base64Bytes
	 * @return
	 */
	public static int decode(byte[] base64Bytes) {
		return decode(base64Bytes, 0, base64Bytes.length);
	}
	
	/**
	 * BASE64解码
	 * @param byteArray
	 * @param beginIndex
	 * @param endIndex
	 * @return
	 */
	public static int decode(byte[] byteArray, int beginIndex, int endIndex) {
		// Each pass reads four entries, so the range length must be a multiple of four; decoded
		// bytes go back from beginIndex, three per group, never ahead of codes not yet read.
		int index = beginIndex; //byteArray写入位置
		int equalCount = 0; //填充字个数
		for(int i=beginIndex; i<endIndex; i+=4) {
			for(int j=0; j<4; j++) {
				if(byteArray[i + j] >= 65 && byteArray[i + j] <= 90) //'A'-'Z'
					byteArray[i + j] -= 65; //得到0-25
				else if(byteArray[i + j] >= 97 && byteArray[i + j] <= 122) //'a'-'z'
					byteArray[i + j] -= 71; //得到26-51
				else if(byteArray[i + j] >= 48 && byteArray[i + j] <= 57) //'0'-'9'
					byteArray[i + j] += 4; //得到52-61
				else if(byteArray[i + j] == 43) //'+'
					byteArray[i + j] = (byte)62; //得到62
				else if(byteArray[i + j] == 47) //'/'
					byteArray[i + j] = (byte)63; //得到63
				else if(byteArray[i + j] == 61) { //'='
					// Padding decodes as zero bits so the group still packs three bytes; the extra
					// bytes are dropped through equalCount.
					byteArray[i + j] = 0;
					equalCount++;
				}
			}
			byteArray[index++] = (byte)(byteArray[i]*4 + byteArray[i+1]/16);
			byteArray[index++] = (byte)(byteArray[i+1]*16 + byteArray[i+2]/4);
			byteArray[index++] = (byte)(byteArray[i+2]*64 + byteArray[i+3]);
		}
		// Example: "QQ==" gives codes 16, 16, 0, 0, so the first byte is 16*4 + 16/16 = 65,
		// equalCount is 2, and 3 - 2 = 1 byte is reported.
		return (index - beginIndex - equalCount);
	}
	
	/**
	 * BASE64解码
	 * @param charArray
	 * @param beginIndex
	 * @param endIndex
	 * @return
	 */
	public static byte[] decode(char[] charArray, int beginIndex, int endIndex) {
		// Three bytes per group plus four spare slots, because each group stores its four codes
		// before packing them: 8 characters give 10 slots.
		byte[] byteArray = new byte[(endIndex - beginIndex)/4*3 + 4];
		int index = 0; //byteArray写入位置
		int equalCount = 0; //填充字个数
		for(int i=beginIndex; i<endIndex; i+=4) {
			for(int j=0; j<4; j++) {
				byte c = (byte)charArray[i + j];
				if(c >= 65 && c <= 90) //'A'-'Z'
					c -= 65; //得到0-25
				else if(c >= 97 && c <= 122) //'a'-'z'
					c -= 71; //得到26-51
				else if(c >= 48 && c <= 57) //'0'-'9'
					c += 4; //得到52-61
				else if(c == 43) //'+'
					c = (byte)62; //得到62
				else if(c == 47) //'/'
					c = (byte)63; //得到63
				else if(c == 61) { //'='
					c = 0;
					equalCount++;
				}
				byteArray[index++] = c;
			}
		    byteArray[index-4] = (byte)(byteArray[index-4]*4 + byteArray[index-3]/16);
		    byteArray[index-3] = (byte)(byteArray[index-3]*16 + byteArray[index-2]/4);
		    byteArray[index-2] = (byte)(byteArray[index-2]*64 + byteArray[index-1]);
		    // Steps back so the next group's first code lands in this unused fourth slot.
		    index--; //每4个字解码为3个字节, 丢弃第4个位置
		}
		// Drops one trailing byte for each '=' seen.
		byte[] outByteArray = new byte[index - equalCount];
		System.arraycopy(byteArray, 0, outByteArray, 0, outByteArray.length);
		return outByteArray;
	}
}
