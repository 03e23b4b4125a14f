// Stand-in for the core library's logger: writes each message to android.util.Log under the global tag.
package com.transsion.core.log;

import android.util.Log;

public class ObjectLogUtils {
    private final String tag;

    private ObjectLogUtils(String tag) {
        this.tag = tag;
    }

    public void i(String msg) {
        Log.i(tag, msg);
    }

    public void w(String msg) {
        Log.w(tag, msg);
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }

    public static class Builder {
        private String tag;

        public Builder setGlobalTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean on) {
            return this;
        }

        public Builder setBorderSwitch(boolean on) {
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(tag);
        }
    }
}
