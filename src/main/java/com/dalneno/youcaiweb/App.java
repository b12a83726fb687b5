/*
 * Initializes the app at process start. It stores the singleton that other code uses as an
 * application context, then reads the distribution channel and, when that resolves to a non-empty
 * value, passes it to StatService.
 */
package com.dalneno.youcaiweb;

import android.app.Application;
import android.text.TextUtils;

import com.baidu.mobstat.StatService;
import com.dalneno.youcaiweb.ui.util.ChannelDecryptor;
import com.dalneno.youcaiweb.ui.util.ChannelReader;

public class App extends Application {
    private static App instance;

    /**
     * Returns null until onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }

    private void initStatChannel() {
        String channel = ChannelReader.getChannel(this);
        if (!TextUtils.isEmpty(channel)) {
            try {
                // A malformed channel can make decoding throw; the exception is printed and no
                // stat channel is set.
                String statChannel = ChannelDecryptor.decode(channel);
                if (!TextUtils.isEmpty(statChannel)) {
                    StatService.setAppChannel(this, statChannel, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the channel is read, so code reached from initStatChannel can already use
        // getInstance.
        instance = this;
        initStatChannel();
    }

}
