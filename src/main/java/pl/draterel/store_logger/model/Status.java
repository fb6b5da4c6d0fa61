/*
 * Parcelable snapshot of connection and recording state together with a list of data records.
 * writeToParcel and the Parcel constructor agree on this order: connected, recording and paused as
 * single bytes, then startTime, then the typed list, whose entries are rebuilt with
 * LBData.CREATOR.
 */
package pl.draterel.store_logger.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Status implements Parcelable {
    public static final Creator<Status> CREATOR = new Creator<Status>() {

        @Override
        public Status createFromParcel(Parcel source) {
            return new Status(source);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
    /**
     * A raw ArrayList, but every element must be an LBData, because reading rebuilds entries with
     * LBData.CREATOR.
     */
    public ArrayList dataList;
    public boolean connected;
    public boolean paused;
    public boolean recording;
    public long startTime;
    /**
     * track is not parcelled, so a Status rebuilt from a Parcel has track null.
     */
    public LBTrack track;

    @Override
    public int describeContents() {
        return 0;
    }

    public Status() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.connected ? (byte) 1 : 0);
        dest.writeByte(this.recording ? (byte) 1 : 0);
        dest.writeByte(this.paused ? (byte) 1 : 0);
        dest.writeLong(this.startTime);
        dest.writeTypedList(this.dataList);
    }

    public Status(Parcel in) {
        this.connected = in.readByte() != 0;
        this.recording = in.readByte() != 0;
        this.paused = in.readByte() != 0;
        this.startTime = in.readLong();
        this.dataList = in.createTypedArrayList(LBData.CREATOR);
    }
}
