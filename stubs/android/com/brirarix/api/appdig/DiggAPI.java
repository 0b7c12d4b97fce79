// Stand-in for the maker's cross-promotion board, which can't be had here.
package com.brirarix.api.appdig;

import android.content.Context;
import android.util.Log;

public class DiggAPI {
    public static void openMoreBoard(Context context) {
        Log.i("DiggAPI", "No more-apps board is available for " + context.getPackageName() + ".");
    }
}
