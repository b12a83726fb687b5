/*
 * All reads go through mergeChannel, which reads both sources on every call. Whenever the asset
 * gives a non-blank value that differs from the saved one, mergeChannel rewrites channel.ini with
 * it. Every I/O and parse failure is swallowed, so callers receive a string, an empty string or
 * null, never an exception.
 */
package com.dalneno.youcaiweb.ui.util;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 读取渠道号：优先使用 assets 中 FlChannelId.xml 的 chl 节点，
 * 否则使用保存在 channel.ini 中的渠道号。
 */
public class ChannelReader {

    public static String getChannel(Context context){
        return resolveChannel(context);
    }

    /**
     * Does a single read of up to 256 bytes and trims the result. On an empty file, read returns
     * -1, the String constructor throws, and the catch returns "".
     */
    private static String readTextStream(InputStream inputstream) {
        String text = "";
        try {
            byte[] buffer = new byte[256];
            int count = inputstream.read(buffer);
            text = new String(buffer, 0, count);
            return text.trim();
        } catch (Exception exception) {
            return text;
        }
    }

    /**
     * MODE_PRIVATE replaces any earlier content. A failed open or write is ignored, and the stream
     * is still closed.
     */
    private static void saveChannelFile(Context context, String channel) {
        FileOutputStream outputstream = null;
        try {
            outputstream = context.openFileOutput("channel.ini", Context.MODE_PRIVATE);
            outputstream.write(channel.getBytes());
            outputstream.flush();
        } catch (Exception exception) {
            return;
        } finally {
            if (null != outputstream) {
                try {
                    outputstream.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Treats null and whitespace-only text alike, so "  " counts as blank.
     */
    private static boolean isBlank(String str) {
        return null == str || "".equals(str.trim());
    }

    private static String resolveChannel(Context context) {
        return mergeChannel(context);
    }

    /**
     * Returns the trimmed text of the first chl start tag, matched case-insensitively. A document
     * without one, or one that fails to parse, gives "".
     */
    private static String parseChannelXml(InputStream in) {
        XmlPullParser pullParser = Xml.newPullParser();
        String channel = "";
        try {
            pullParser.setInput(new BufferedReader(new InputStreamReader(in)));
            for (int eventType = pullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = pullParser.next()) {
                switch (eventType) {
                    default:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("chl".equalsIgnoreCase(pullParser.getName())) {
                            return pullParser.nextText().trim();
                        }
                        break;
                }
            }
            return channel;
        } catch (XmlPullParserException exception) {
            exception.printStackTrace();
            return channel;
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return channel;
    }

    /**
     * Both sources are read even when the asset wins, because the saved value is needed for the
     * comparison. If the asset is blank, the saved value is returned, and that is null when
     * channel.ini does not exist.
     */
    private static String mergeChannel(Context context) {
        String channel;
        String assetChannel = readAssetChannel(context);
        String savedChannel = readSavedChannel(context);
        if (isBlank(assetChannel)) {
            channel = savedChannel;
        } else {
            channel = assetChannel;
        }
        // Compares the asset value with the trimmed saved text. For example, asset "A1" with saved
        // "A1" skips the write, while saved "B2" rewrites the file with "A1".
        if ((!isBlank(assetChannel))&&(!assetChannel.equals(savedChannel))) {
            saveChannelFile(context, assetChannel.trim());
        }
        return channel;
    }

    private static String readSavedChannel(Context context) {
        InputStream inputStream = null;
        String channel = null;
        try {
            inputStream = context.openFileInput("channel.ini");
            channel = readTextStream(inputStream);
        } catch (Exception exception) {
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        return channel;
    }

    private static String readAssetChannel(Context context) {
        InputStream inputStream = null;
        String channel = null;
        try {
            // A missing asset makes open throw; the exception is caught and the result stays null.
            inputStream = context.getAssets().open("FlChannelId.xml");
            channel = parseChannelXml(inputStream);
        } catch (Exception e) {
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return channel;
    }

}
