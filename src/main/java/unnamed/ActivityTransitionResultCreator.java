/*
 * Rebuilds an ActivityTransitionResult from a parcel in SafeParcel layout: the object header gives
 * the end offset, each field header up to that offset is read, and the decoded values go to the
 * constructor.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import java.util.ArrayList;

public final class ActivityTransitionResultCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList transitionEvents = null;
        Bundle extras = null;
        // Fields may come in any order; a field absent from the parcel leaves its local null, and
        // that null is passed on.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                transitionEvents = SafeParcelReader.createTypedList(parcel, header, ActivityTransitionEvent.CREATOR);
            } else if (fieldId != 2) {
                // Unknown field ids are skipped instead of rejected, so a parcel carrying extra
                // fields still decodes.
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                extras = SafeParcelReader.createBundle(parcel, header);
            }
        }
        // Verifies that reading stopped exactly at the end offset read from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ActivityTransitionResult(transitionEvents, extras);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new ActivityTransitionResult[i];
    }
}
