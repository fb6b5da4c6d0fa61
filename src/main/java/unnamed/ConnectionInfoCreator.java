/*
 * Rebuilds a zzs object from a parcel by reading tagged fields up to the object's end position, so
 * fields may arrive in any order and unknown ones are skipped.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.zzs;

public final class ConnectionInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // end is the parcel position where this object's data stops; the loop below reads no
        // further than it.
        int end = ParcelUtils.validateObjectHeader(in);
        String str = null;
        IBinder iBinder = null;
        boolean z = false;
        boolean z2 = false;
        // A field absent from the parcel keeps its default of null or false.
        while (in.dataPosition() < end) {
            int header = ParcelUtils.readHeader(in);
            int fieldId = ParcelUtils.getFieldId(header);
            if (fieldId == 1) {
                str = ParcelUtils.createString(in, header);
            } else if (fieldId == 2) {
                iBinder = ParcelUtils.readBinder(in, header);
            } else if (fieldId == 3) {
                z = ParcelUtils.readBoolean(in, header);
            } else if (fieldId != 4) {
                ParcelUtils.skipField(in, header);
            } else {
                z2 = ParcelUtils.readBoolean(in, header);
            }
        }
        ParcelUtils.ensureAtEnd(in, end);
        return new zzs(str, iBinder, z, z2);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzs[size];
    }
}
