/*
 * Robolectric tests for channel handling. The first test checks that, once the application has
 * started, the channel value sits both in the Baidu stats SharedPreferences and in a private
 * channel.ini file. The second test checks ChannelDecryptor.decode on plain, empty and
 * DES-encrypted input.
 */
package com.dalneno.youcaiweb;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import com.dalneno.youcaiweb.ui.util.ChannelDecryptor;

import java.io.InputStream;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @Test
    public void shippedChannelReachesBaiduAndIsSaved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Nothing in this test writes the value, so it must already exist because Robolectric
        // creates the application before the test runs.
        assertEquals("1000001a", app.getSharedPreferences("__Baidu_Stat_SDK_SendRem", Context.MODE_PRIVATE)
                .getString("setchannelwithcodevalue", null));
        try (InputStream in = app.openFileInput("channel.ini")) {
            // Only the first line of channel.ini is compared.
            assertEquals("1000001a", new Scanner(in).nextLine());
        }
    }

    @Test
    public void decodeKeepsPlainChannelDropsNoneAndDecryptsDes() throws Exception {
        // Surrounding spaces are trimmed, while "0" and blank input both decode to an empty
        // string.
        assertEquals("1234567b", ChannelDecryptor.decode(" 1234567b "));
        assertEquals("", ChannelDecryptor.decode("0"));
        assertEquals("", ChannelDecryptor.decode("  "));

        // Builds ciphertext the way decode is expected to reverse it: DES in CBC mode with PKCS5
        // padding, then Base64 with no line wrapping.
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("DES_KEY_".getBytes(), "DES"),
                new IvParameterSpec("DES_IV__".getBytes()));
        String des = Base64.encodeToString(cipher.doFinal("baidu_store".getBytes()), Base64.NO_WRAP);
        assertEquals("baidu_store", ChannelDecryptor.decode(des));
    }
}
