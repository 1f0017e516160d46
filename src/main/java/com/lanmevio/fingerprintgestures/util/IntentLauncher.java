package com.lanmevio.fingerprintgestures.util;

import android.content.Context;
import android.content.Intent;

public class IntentLauncher {

    public static void launch(Context context, Intent intent) {
        context.startActivity(intent);
    }

    /**
     * Sends text/plain through a chooser titled title.
     */
    public static void shareText(Context context, String text, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        launch(context, Intent.createChooser(intent, title));
    }
}
