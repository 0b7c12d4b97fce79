package com.valravik.android.inapp.dto;

import com.valravik.android.constants.Constants;

import java.io.Serializable;

/**
 * The in-app dialog's message type and colours ("#RRGGBB"), with defaults for those not given.
 */
public class CustomMessage implements Serializable {
    public Constants.PyzeInAppMessageType type = Constants.PyzeInAppMessageType.PyzeInAppTypeUnread;
    public String buttonTextColor = "#FFFFFF";
    public String buttonBackgroundColor = "#1E63B5";
    public String backgroundColor = "#FFFFFF";
    public String navigationBarColor = "#D6E4F5";
}
