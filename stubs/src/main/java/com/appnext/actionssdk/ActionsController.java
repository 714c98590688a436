// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.actionssdk;

public class ActionsController {
    private static final ActionsController INSTANCE = new ActionsController();

    private boolean active = true;

    public static ActionsController getInstance() {
        return INSTANCE;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
