package com.welnevel.videodownloader.util;

import android.content.Context;
import android.content.Intent;

public class ShareIntents {
    /**
     * A share intent, to be given its data before it is sent.
     */
    public static Intent createIntent(Context context) {
        return new Intent(Intent.ACTION_SEND);
    }
}
