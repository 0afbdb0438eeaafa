/*
 * Stand-in for the hybrid-app engine's web view, which no registry serves:
 * the page that a plug-in answers. Only what the plug-in uses.
 */
package org.zywx.wbpalmstar.engine;

import android.content.Context;
import android.webkit.WebView;

public class EBrowserView extends WebView {

    public EBrowserView(Context context) {
        super(context);
    }
}
