package com.valravik.android.inapp.common;

import java.nio.charset.StandardCharsets;

/**
 * Helpers of the in-app messages.
 */
public class Utility {

    /**
     * The two values joined by ":" and written in Ascii85, the format of the ids that the app
     * profile's "Developer" section takes. "ASCII-85" gives the token framed as "<~...~>", any
     * other kind (such as "pid") the bare text.
     */
    public static String getObfuscatedString(String first, String second, String kind) {
        byte[] data = (first + ":" + second).getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < data.length; i += 4) {
            int n = Math.min(4, data.length - i);
            long block = 0;
            for (int j = 0; j < 4; j++) {
                block = (block << 8) | (j < n ? (data[i + j] & 0xff) : 0);
            }
            if (block == 0 && n == 4) {
                out.append('z');
                continue;
            }
            char[] digits = new char[5];
            for (int j = 4; j >= 0; j--) {
                digits[j] = (char) ('!' + block % 85);
                block /= 85;
            }
            // a last group of n bytes is written as n + 1 characters
            out.append(digits, 0, n + 1);
        }
        return "ASCII-85".equals(kind) ? "<~" + out + "~>" : out.toString();
    }
}
