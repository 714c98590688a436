// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.actionssdk.callback;

import com.appnext.actionssdk.ActionData;

import java.util.ArrayList;

public interface OnActionsLoaded {
    void onActionsLoaded(ArrayList<ActionData> actions);
}
