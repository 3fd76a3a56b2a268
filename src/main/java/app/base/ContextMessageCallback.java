/*
 * Adapts TwitterHelper.Callback for subclasses that keep a Context: each message is passed to
 * handleMessage, and any error becomes onFailure, dropping the error text.
 */
package app.base;

import android.content.Context;

public abstract class ContextMessageCallback implements TwitterHelper.Callback {

    public Context context;

    public ContextMessageCallback(Context ctx) {
        context = ctx;
    }

    @Override
    public void onMessage(String message) {
        handleMessage(message);
    }

    @Override
    public void onError(String message) {
        onFailure();
    }

    public abstract void handleMessage(String message);

    public abstract void onFailure();
}
