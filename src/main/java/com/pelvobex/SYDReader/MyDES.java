package com.pelvobex.SYDReader;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and triple DES in ECB mode with zero padding. An 8-byte key is used as K1 = K2 = K3, so
 * trides_crypt and des_decrypt with the same key undo each other.
 */
public final class MyDES {

	public static byte[] trides_crypt(byte[] key, byte[] data) {
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++) k[i] = key[i % key.length];
		return run("DESede", k, Cipher.ENCRYPT_MODE, data);
	}

	public static byte[] des_decrypt(byte[] key, byte[] data) {
		byte[] k = new byte[8];
		System.arraycopy(key, 0, k, 0, 8);
		return run("DES", k, Cipher.DECRYPT_MODE, data);
	}

	private static byte[] run(String alg, byte[] key, int mode, byte[] data) {
		try {
			byte[] in = new byte[(data.length + 7) / 8 * 8];
			System.arraycopy(data, 0, in, 0, data.length);
			Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, alg));
			return c.doFinal(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
