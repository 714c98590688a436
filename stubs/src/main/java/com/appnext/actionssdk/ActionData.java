// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.actionssdk;

public class ActionData {
    private final String actionParam;
    private final long expireMillis;

    public ActionData(String actionParam, long expireMillis) {
        this.actionParam = actionParam;
        this.expireMillis = expireMillis;
    }

    public String getActionParam() {
        return actionParam;
    }

    public long getExpireMillis() {
        return expireMillis;
    }
}
