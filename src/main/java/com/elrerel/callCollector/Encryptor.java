/*
 * Converts between String and byte arrays using the platform default charset, or returns the input
 * unchanged; only the Base64 method changes content. Methods with a null check return null for
 * null input.
 */
package com.elrerel.callCollector;

import android.util.Base64;

public class Encryptor {
	
	public static byte[] encryptDataStringInByteOut (String data) {
		
		if (data != null) {
			
			return data.getBytes ();
		}
		
		return null;
	}
	
	public static String encryptDataStringInStringOut (String data) {
		
		return data;
	}
	
	public static String encryptDataStringInStringOutBase64NoWrap (String data) {
		
		if (data != null) {
			
			// NO_WRAP leaves out line breaks, so the result stays on one line.
			data = new String (Base64.encode (data.getBytes (), Base64.NO_WRAP));
			return data;
		}
		
		return null;
	}
	
	public static byte[] encryptDataByteInByteOut (byte[] data) {
		
		return data;
	}
	
	public static byte[] decryptDataStringInByteOut (String data) {
		
		if (data != null) {
			
			return data.getBytes ();
		}
		
		return null;
	}
	
	public static byte[] decryptDataByteInByteOut (byte[] data) {
		
		return data;
	}
	
	public static String decryptDataByteInStringOut (byte[] data) {
		
		return new String (data);
	}
	
	public static String decryptDataStringInStringOut (String data) {
		
		return data;
	}
}
