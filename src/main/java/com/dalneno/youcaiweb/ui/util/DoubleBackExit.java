/*
 * Makes the back key exit only on a second press. The first press shows a toast and arms a flag,
 * which a Handler message clears 2000 ms later; a second press while the flag is armed finishes
 * the activity and ends the process.
 */
package com.dalneno.youcaiweb.ui.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dalneno.youcaiweb.App;
import com.dalneno.youcaiweb.R;

public class DoubleBackExit {
    private boolean backPressed=false;
    private Handler backHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            backPressed=false;
        }
    };

    /**
     * 处理返回键：第一次按下时提示，2秒内再按一次则退出
     * @param activity
     * @return 返回键已处理时为 true
     */
    public boolean  handleBack(Activity activity){
        if (!backPressed){
            backPressed=true;
            Toast.makeText(App.getInstance(),R.string.double_click_exist,Toast.LENGTH_SHORT).show();
            backHandler.sendEmptyMessageDelayed(0,2000);
        }else{
            activity.finish();
            System.exit(0); //立即退出
        }
        // Returns true on the first press, so the caller treats the key as consumed.
        return backPressed;
    }
}
