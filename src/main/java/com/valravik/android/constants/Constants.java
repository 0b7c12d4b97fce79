package com.valravik.android.constants;

public class Constants {

    public static final String COPYRIGHT_MSG = "Pyze analytics SDK for Android. Copyright (c) Valravik. All rights reserved.";

    /** Model type of the screen state records. */
    public static final String SCREEN = "screen";

    public static final int TWO_HOURS_IN_SECONDS = 2 * 60 * 60;
    public static final int FIVE_MIN_IN_SECONDS = 5 * 60;

    /** Stands before each entry of a flow, e.g. "|Splash,12.5|Game,3.0". */
    public static final String screenSeparator = "|";
    /** Stands between a screen and its seconds, and between the "name:value" pairs of a list. */
    public static final String screenAndSecondsSeparator = ",";

    public enum PyzeInAppMessageType {
        PyzeInAppTypeUnread,
        PyzeInAppTypeRead,
        PyzeInAppTypeAll
    }
}
