/*
 * Builds a detached view from a layout resource, using the given context's inflater.
 */
package com.brirarix.game.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ViewUtils {
    public static View inflate(Context context, int layoutId) {
        // A null root attaches nothing, and the layout root's XML layout params are dropped.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

}
