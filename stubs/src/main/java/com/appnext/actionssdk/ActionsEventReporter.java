// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.actionssdk;

import android.content.Context;

import com.appnext.core.Logger;

public class ActionsEventReporter {
    public static void report(Context context, String event, String json) {
        Logger.log("event " + event + " " + json);
    }
}
