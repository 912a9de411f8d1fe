// Stands in for the maker's library (com.pax.commonlib), which is not to be had here: just the
// members that BaiFuTong and BaiFuTongException call.
package com.pax.commonlib.init;

import android.content.Context;

/** Keeps the application context for the library. */
public class CommonLibInit {

    private static Context appContext;

    private CommonLibInit() {
    }

    public static synchronized void init(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }
}
