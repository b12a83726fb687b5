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

        public String toJson(){
            JSONObject object=new JSONObject();
            try {
                object.put("result",result);
                object.put("code", TextUtils.isEmpty(code) ? "" : String.valueOf(code));
                object.put("state",TextUtils.isEmpty(state)?"":String.valueOf(state));
                object.put("error", TextUtils.isEmpty(error) ? "" : String.valueOf(error));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return object.toString();

        }

    }

}
