/*
 * Carries one picked url between screens as a Parcelable: writeToParcel writes the url string, and
 * CREATOR reads it back in the same order.
 */
package com.zalsaro.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** A row picked on the search screen. */
public class SelectResult implements Parcelable {

    private final String url;

    public SelectResult(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds the object from
     * a parcel.
     */
    public static final Creator<SelectResult> CREATOR = new Creator<SelectResult>() {
        public SelectResult createFromParcel(Parcel source) {
            return new SelectResult(source.readString());
        }

        public SelectResult[] newArray(int size) {
            return new SelectResult[size];
        }
    };
}
