/*
 * Writes the whole model to a parcel as one Gson JSON string and rebuilds it with Gson from that
 * string. Only the fields Gson serializes survive the round trip.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * Parcels an API model as its JSON form, so models put into a Bundle need only a CREATOR.
 */
public abstract class GsonParcelable implements Parcelable {

    @Override
    public int describeContents() {
        // No file descriptors are parcelled.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    protected static <T extends GsonParcelable> Creator<T> creator(final Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                // Needs the same concrete type that was written, which each subclass fixes through
                // its CREATOR.
                return new Gson().fromJson(source.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // Reflection yields an array of the real model type, not Object[].
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
