/*
 * Parcelable pair of a display label and an action string for passing a gesture choice in an
 * Intent or Bundle. writeToParcel writes label then action, and the Parcel constructor reads them
 * in the same order; changing only one order would swap the two fields.
 */
package com.lanmevio.fingerprintgestures;

import android.os.Parcel;
import android.os.Parcelable;

public class GestureSetting implements Parcelable {
    String action, label;

    public GestureSetting(String label, String action) {
        this.label = label;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    protected GestureSetting(Parcel in) {
        label = in.readString();
        action = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(action);
    }

    public static final Creator<GestureSetting> CREATOR = new Creator<GestureSetting>() {
        @Override
        public GestureSetting createFromParcel(Parcel in) {
            return new GestureSetting(in);
        }

        @Override
        public GestureSetting[] newArray(int size) {
            return new GestureSetting[size];
        }
    };
}
