// Stand-in for the analytics service: submit() logs the event, its tid and the bundle under the tag AthenaCust.
package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

public class AthenaCust {
    private final String event;
    private final int tid;
    private Bundle bundle;

    public AthenaCust(String event, int tid) {
        this.event = event;
        this.tid = tid;
    }

    public AthenaCust trackCommon(Bundle bundle, Bundle extra) {
        this.bundle = bundle;
        return this;
    }

    public void submit() {
        StringBuilder sb = new StringBuilder(event).append(' ').append(tid);
        for (String key : bundle.keySet()) {
            sb.append(' ').append(key).append('=').append(bundle.get(key));
        }
        Log.i("AthenaCust", sb.toString());
    }
}
