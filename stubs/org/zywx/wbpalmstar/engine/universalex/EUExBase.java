/*
 * Stand-in for the hybrid-app engine's plug-in base class, which no registry serves.
 * Only the members that the plug-in uses.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;
import android.content.Intent;

import org.zywx.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {
    protected Context mContext;
    protected EBrowserView mBrowserView;

    public EUExBase(Context context, EBrowserView view) {
        mContext = context;
        mBrowserView = view;
    }

    protected abstract boolean clean();

    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    /** Answers the page: runs uexCallback(callbackId, hasNext, args...) in the view; each arg is JSON. */
    public void callbackToJs(int callbackId, boolean hasNext, Object... args) {
        StringBuilder js = new StringBuilder("javascript:uexCallback(").append(callbackId).append(',').append(hasNext);
        for (Object arg : args) {
            js.append(',').append(arg);
        }
        mBrowserView.loadUrl(js.append(')').toString());
    }
}
