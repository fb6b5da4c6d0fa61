package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import java.util.ArrayList;

public final class ActivityTransitionResultCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // end marks where this object's bytes stop, and fields are read until the position reaches
        // it.
        int end = ParcelUtils.validateObjectHeader(parcel);
        ArrayList transitionEvents = null;
        Bundle extras = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelUtils.readHeader(parcel);
            int fieldId = ParcelUtils.getFieldId(header);
            // Field 1 holds the events and field 2 the extras. A repeated id overwrites the
            // earlier value.
            if (fieldId == 1) {
                transitionEvents = ParcelUtils.readTypedArray(parcel, header, ActivityTransitionEvent.CREATOR);
            } else if (fieldId != 2) {
                ParcelUtils.skipUnknownField(parcel, header);
            } else {
                extras = ParcelUtils.readBundle(parcel, header);
            }
        }
        ParcelUtils.finishObjectHeader(parcel, end);
        // Fields absent from the parcel reach the constructor as null.
        return new ActivityTransitionResult(transitionEvents, extras);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new ActivityTransitionResult[i];
    }
}
