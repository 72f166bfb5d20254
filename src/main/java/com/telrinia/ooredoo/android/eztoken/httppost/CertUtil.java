/*
 * Encrypts request bodies for the gateway. Each encryptData call makes its own AES key and IV, so
 * no key or IV is shared between bodies. The sealed key reaches the caller through a thread-local,
 * so getEncKey must run on the same thread, after encryptData and before that thread's next call.
 * The gateway key bytes are read from resources on first use and then cached.
 */
package com.telrinia.ooredoo.android.eztoken.httppost;

import android.content.Context;

import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.Base64;
import com.telrinia.ooredoo.android.eztoken.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Request bodies for the gateway, "enc{" + encryptData(ctx, plain) + "," + getEncKey() + "}":
 * the data is Base64(iv | AES-256/GCM ciphertext) under a fresh session key, and getEncKey gives
 * that key sealed with the gateway's RSA public key (RSA/ECB/OAEPWithSHA-1AndMGF1Padding), Base64.
 * The public key ships as res/raw/gateway_public_key (X.509 DER).
 */
public class CertUtil {

	private static final String DATA_CIPHER = "AES/GCM/NoPadding";
	private static final String KEY_CIPHER = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
	/**
	 * Per thread, so requests encrypted at the same time on different threads each get their own
	 * sealed key.
	 */
	private static final ThreadLocal<String> encKey = new ThreadLocal<String>();
	private static byte[] gatewayKey;

	public static String encryptData(Context context, String plain) {
		try {
			return encryptData(readGatewayKey(context), plain);
		} catch (Exception e) {
			e.printStackTrace();
			encKey.set(null);
			return null;
		}
	}

	/** The session key of this thread's last encryptData, sealed for the gateway. */
	public static String getEncKey() {
		return encKey.get();
	}

	static String encryptData(byte[] publicKeyDer, String plain) throws GeneralSecurityException {
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyDer));
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		SecretKey sessionKey = generator.generateKey();
		// A fresh random 12-byte IV, the length GCM takes directly.
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);

		Cipher data = Cipher.getInstance(DATA_CIPHER);
		// 128-bit tag: the ciphertext is 16 bytes longer than the text, so 20 bytes of text give
		// 36 bytes, and out holds 48 with the IV.
		data.init(Cipher.ENCRYPT_MODE, sessionKey, new GCMParameterSpec(128, iv));
		byte[] cipherText = data.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + cipherText.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);

		Cipher key = Cipher.getInstance(KEY_CIPHER);
		key.init(Cipher.ENCRYPT_MODE, publicKey);
		// Set only after the data is encrypted, so the stored key always belongs to the data
		// returned next.
		encKey.set(new String(Base64.encode(key.doFinal(sessionKey.getEncoded()))));
		return new String(Base64.encode(out));
	}

	/**
	 * Synchronized so concurrent first calls read the resource once; an IOException leaves
	 * gatewayKey null, and the next call tries again.
	 */
	private static synchronized byte[] readGatewayKey(Context context) throws IOException {
		if (gatewayKey == null) {
			InputStream in = context.getResources().openRawResource(R.raw.gateway_public_key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			gatewayKey = out.toByteArray();
		}
		return gatewayKey;
	}
}
