/*
 * Groups the push service's helpers for network state, device identity and frame encryption. The
 * network checks delegate to NetworkStatus. getClientId reads the stored id through PushDao using
 * the application context that init saves, so it returns "" until init has run. encrypt and
 * decrypt share crypt, which builds an AES cipher for each call and returns null on any cipher
 * failure.
 */
package com.lanveria.android.push.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanveria.android.push.dao.PushDao;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 网络工具类
 * <p>
 * 帧加密: AES-128/ECB/PKCS5Padding, 密钥为key的UTF-8字节补零(或截断)到16字节;
 * 登录时使用空key, 即16个零字节。
 */
public class NetworkUtils {

    private static Context context;

    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so this static field does not
        // hold an Activity alive.
        NetworkUtils.context = context.getApplicationContext();
    }

    public static boolean isNetworkOk(Context context) {
        return NetworkStatus.isOnline(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkStatus.isOnline(context);
    }

    /**
     * @return 保存的ClientId, 没有时为空字符串
     */
    public static String getClientId() {
        return context == null ? "" : PushDao.getClientId(context);
    }

    /**
     * @return IMSI, 取不到时为空字符串
     */
    public static String getImsi(Context context) {
        String imsi = null;
        try {
            // A missing TelephonyManager or a missing permission throws here, and the catch turns
            // either case into an empty result.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
        } catch (Exception e) {
            Logger.error("getImsi e = " + e.toString());
        }
        return imsi == null ? "" : imsi;
    }

    public static byte[] encrypt(byte[] data, String key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * @return 解密后的数据, 失败时为null
     */
    public static byte[] decrypt(byte[] data, String key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] crypt(int mode, byte[] data, String key) {
        byte[] keyBytes = new byte[16];
        // The key must be non-null, because getBytes runs outside the try and a null key throws
        // instead of returning null. Truncation works on bytes, so a 20-byte key keeps only its
        // first 16.
        byte[] src = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(src, 0, keyBytes, 0, Math.min(src.length, 16));
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
            // For encryption, PKCS5 padding makes the output a multiple of 16 bytes. For example,
            // 20 bytes in gives 32 out, and exactly 16 bytes in gives 32 out. Decryption fails
            // into the null result if the input length or padding is wrong.
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.error("NetworkUtils crypt e = " + e.toString());
            return null;
        }
    }
}
