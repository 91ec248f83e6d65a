package com.quanemex.sdk.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.quanemex.sdk.log.QuanemexLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QuanemexUtil {
    private static final String TAG = "QuanemexUtil";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * Key of the stored values' encoding. Each value is Base64 of a random 16-byte IV followed by
     * the AES ciphertext.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "QuanemexSDKPrefs".getBytes(StandardCharsets.UTF_8), "AES");

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String encrypt(String value) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            QuanemexLog.e(TAG, "encrypt: " + e);
            return null;
        }
    }

    /**
     * Returns null when the value is not one that encrypt wrote.
     */
    public static String decryptIt(String value) {
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            QuanemexLog.e(TAG, "decryptIt: " + e);
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The first non-loopback address of the asked family, or "" when the device has none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface netIF : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress ip : Collections.list(netIF.getInetAddresses())) {
                    if (!ip.isLoopbackAddress() && (ip instanceof Inet4Address) == useIPv4) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            QuanemexLog.e(TAG, "getIPAddress: " + e);
        }
        return "";
    }
}
