/*
 * Encrypts and decrypts strings with Blowfish and carries the ciphertext as uppercase hex text.
 * Each operation takes its key either as an argument or from the stored myKey field, which
 * setMyKey must fill before the one-argument forms are used. Any exception during key setup,
 * cipher work or hex parsing makes these methods return null instead of throwing.
 */
package com.solronix.finevu2.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FineCrypto {

	private String myKey;

	public String getMyKey() {
		return myKey;
	}
	public void setMyKey(String mykey) {
		this.myKey = mykey;
	}

	public String encryptString(String key, String plain) {
		String encStr = "";
		byte[] encrypted = null;
		try {
			// Key and plaintext bytes come from String.getBytes with the platform default charset,
			// so both ends must share that charset.
			byte[] raw = key.getBytes();

			SecretKeySpec skeySpec = new SecretKeySpec(raw, "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(plain.getBytes());
		} catch (Exception e) {
			return null;
		}

		encStr = bytesToHex(encrypted);

		return encStr;
	}

	public String decryptString(String key, String decStr) {
		String plainStr = "";
		byte[] decrypted = null;

		try {
			byte[] raw = key.getBytes();
			byte[] encrypted = hexToBytes(decStr);

			SecretKeySpec skeySpec = new SecretKeySpec(raw, "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decrypted = cipher.doFinal(encrypted);


		} catch (Exception e) {
			return null;
		}

		// Decodes with the platform default charset, matching the getBytes call used when
		// encrypting.
		plainStr = new String(decrypted);
		return plainStr;
	}
	
	public String encryptString(String plain) {
		String encStr = "";
		byte[] encrypted = null;
		try {
			// A null myKey throws inside the try, so the result is null rather than an exception.
			byte[] raw = myKey.getBytes();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(plain.getBytes());
		} catch (Exception e) {
			return null;
		}

		encStr = bytesToHex(encrypted);

		return encStr;
	}

	public String decryptString(String decStr) {
		String plainStr = "";
		byte[] decrypted = null;

		try {
			byte[] raw = myKey.getBytes();
			byte[] encrypted = hexToBytes(decStr);

			SecretKeySpec skeySpec = new SecretKeySpec(raw, "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decrypted = cipher.doFinal(encrypted);


		} catch (Exception e) {
			return null;
		}

		plainStr = new String(decrypted);
		return plainStr;
	}

	/**
	 * Reads each pair of hex digits as one byte, in either letter case; for example "0AFF" gives
	 * {10, -1}. A null or one-character input gives null, an odd trailing digit is dropped because
	 * len rounds down, and a non-hex pair throws NumberFormatException.
	 */
	private static byte[] hexToBytes(String str) {
		if (str == null) {
			return null;
		} else if (str.length() < 2) {
			return null;
		} else {
			int len = str.length() / 2;
			byte[] buffer = new byte[len];
			for (int i=0; i<len; i++) {
				buffer[i] = (byte) Integer.parseInt(str.substring(i*2,i*2+2),16);
			}
			return buffer;
		}
	}

	private static String bytesToHex(byte in[]) {
		if (in == null) return null;
		String out = "";

		int i = 0;

		while (i < in.length) {

			// Pads values below 16 with a leading zero so every byte is exactly two digits. For
			// example, 0x05 becomes "05" rather than "5", which keeps the pairs aligned for
			// hexToBytes.
			if (((int) in[i] & 0xff)<16) {
				out += "0" + Integer.toHexString(in[i] & 0xff);
			} else {
				out += Integer.toHexString(in[i] & 0xff);
			}

			i++;
		}
		return out.toUpperCase();
	}
}
