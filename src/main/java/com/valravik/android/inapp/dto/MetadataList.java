/*
 * Parses a JSON array of message headers into a list of Metadata values that Android can carry in
 * a Bundle as Parcelables. fromJson builds the list, and writeToParcel and CREATOR must keep the
 * same field order so that a header read back matches the one written.
 */
package com.valravik.android.inapp.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The headers of in-app messages: message id, campaign id and title.
 */
public class MetadataList extends ArrayList<MetadataList.Metadata> {

    public static MetadataList fromJson(JSONArray messages) {
        MetadataList list = new MetadataList();
        // A null array gives an empty list rather than an exception. Entries that are not JSON
        // objects are skipped, so the list can be shorter than the array.
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item != null) {
                // optString returns "" for a missing key, so every field of a parsed header is
                // non-null, even when the JSON leaves it out.
                list.add(new Metadata(item.optString("mid"), item.optString("cid"), item.optString("title")));
            }
        }
        return list;
    }

    public static class Metadata implements Parcelable {
        public final String mid;
        public final String cid;
        public final String title;

        public Metadata(String mid, String cid, String title) {
            this.mid = mid;
            this.cid = cid;
            this.title = title;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mid);
            dest.writeString(cid);
            dest.writeString(title);
        }

        public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {
            @Override
            public Metadata createFromParcel(Parcel in) {
                // The reads must follow the order of writeToParcel (mid, cid, title); a change on
                // one side alone swaps the fields.
                return new Metadata(in.readString(), in.readString(), in.readString());
            }

            @Override
            public Metadata[] newArray(int size) {
                return new Metadata[size];
            }
        };
    }
}
