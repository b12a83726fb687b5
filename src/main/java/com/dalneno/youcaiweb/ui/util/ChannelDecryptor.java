/*
 * Turns the raw channel string into the value given to the stats SDK. Blank or "0" gives "", a
 * seven-digit-plus-letter code passes through unchanged, and anything else is treated as Base64
 * DES-CBC ciphertext.
 */
package com.dalneno.youcaiweb.ui.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 渠道号为 7 位数字加 1 个字母时原样使用，否则按 DES 密文解密。
 */
 public class ChannelDecryptor {

    public static String decode(String channel) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String statChannel = channel.trim();

        if (TextUtils.isEmpty(statChannel) || "0".equals(statChannel)) {
            statChannel = "";
        } else if (!statChannel.matches("^\\d{7}[a-zA-Z]$")) {
            // Spaces are turned back into '+', a Base64 character, before decryption. Malformed
            // Base64 or bad padding throws out of decode rather than reaching the fallbacks below.
            String decrypted = DesDecryptor.decrypt(statChannel.replace(" ", "+"), "DES_KEY_", "DES_IV__");
            // 整串解密为空时，逐个尝试逗号分隔的各段
            if (TextUtils.isEmpty(decrypted) && statChannel.indexOf(",") > -1) {
                String[] statChannelArray = statChannel.replace(" ", "+").split(",");
                // Segments are tried in order, and the first non-empty plaintext wins. A segment
                // that fails to decrypt throws, so later segments are not tried.
                for (String aStatChannelArray : statChannelArray) {
                    if (!TextUtils.isEmpty(aStatChannelArray)) {
                        decrypted = DesDecryptor.decrypt(aStatChannelArray, "DES_KEY_", "DES_IV__");
                        if (!TextUtils.isEmpty(decrypted)) {
                            break;
                        }
                    }
                }
            }
            // A string that decrypts to empty text on every attempt becomes "unknown".
            if (TextUtils.isEmpty(decrypted)) {
                decrypted = "unknown";
            }
            statChannel = decrypted;
        }

        return statChannel.trim();
    }

    private static class DesDecryptor {

        /**
         * Base64-decodes the input, then decrypts it with DES in CBC mode and PKCS5 padding. The
         * key and IV bytes, and the resulting text, use the platform default charset.
         */
        public static String decrypt(String encrypted, String key, String iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)));
        }

    }

}
