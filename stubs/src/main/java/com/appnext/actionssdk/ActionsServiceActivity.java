// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.actionssdk;

import android.app.Activity;

/** The screen that shows an action. */
public class ActionsServiceActivity extends Activity {
}
