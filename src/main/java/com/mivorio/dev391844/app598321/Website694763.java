/*
 * Opens the URL stored in a string resource through IntentHelper, doing nothing when that string
 * is empty.
 */
package com.mivorio.dev391844.app598321;

import android.content.Context;

public class Website694763 {
    public void runIntent(Context context) {
        String url = context.getApplicationContext().getResources().getString(R.string.Website694763_webview_content);
        if (url != null && !url.equals("")) {
            IntentHelper.openUrl(context,url);
        }
    }


}
