/*
 * Stand-in for the cross-promotion ad service, which is not rebuilt here: init keeps the context
 * and shows nothing.
 */
package com.smartcross.app;

import android.content.Context;

public class CrossPromo {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }
}
