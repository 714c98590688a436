// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.actionssdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.appnext.actionssdk.callback.OnActionError;
import com.appnext.actionssdk.callback.OnActionsLoaded;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Loads the actions of a placement and shows them. */
public class ActionSDK {
    static final long VALID_MILLIS = 24 * 60 * 60 * 1000L;

    protected static ActionAd sharedAd;

    private final Context context;
    private final String placementId;
    private final Map<String, ActionData> loaded = new HashMap<>();
    private OnActionError onActionError;

    public ActionSDK(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setOnActionErrorCallback(OnActionError onActionError) {
        this.onActionError = onActionError;
    }

    public void loadActions(final OnActionsLoaded callback, String... actionParams) {
        final ArrayList<ActionData> actions = new ArrayList<>();
        for (String param : actionParams) {
            ActionData data = new ActionData(param, System.currentTimeMillis() + VALID_MILLIS);
            loaded.put(param, data);
            actions.add(data);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onActionsLoaded(actions);
            }
        });
    }

    public void showAction(String actionParam) {
        if (!loaded.containsKey(actionParam)) {
            if (onActionError != null) {
                onActionError.actionError("showAction", "Action " + actionParam + " is not loaded");
            }
            return;
        }
        Intent intent = new Intent(context, ActionsServiceActivity.class)
                .putExtra("placement", placementId)
                .putExtra("selected", actionParam)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void onDestroy() {
        loaded.clear();
        onActionError = null;
    }
}
