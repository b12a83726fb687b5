/*
 * Holds a login result that travels over EventBus and is serialized to JSON for the page's
 * loginResultFromApp callback.
 */
package com.dalneno.youcaiweb;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonResults {
    class JsonResult {

        public boolean result;
        public String code;
        public String state;
        public String error;

        /**
         * Null or empty strings become "", so all four keys are always present: result=true with
         * code "abc" gives {"result":true,"code":"abc","state":"","error":""}. A JSONException is
         * printed, and whatever was put so far is returned.
         */
        public String toJson(){
            JSONObject object=new JSONObject();
            try {
                object.put("result",result);
                object.put("code", TextUtils.isEmpty(code) ? "" : code);
                object.put("state",TextUtils.isEmpty(state)?"":state);
                object.put("error", TextUtils.isEmpty(error) ? "" : error);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return object.toString();

        }

    }

}
