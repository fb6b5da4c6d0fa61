/*
 * Rebuilds a zaa from a Parcel. It reads a header giving the end position, then reads tagged
 * fields until that position: ids 1 and 2 are ints, id 3 is an Intent, and any other id is
 * skipped.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.zaa;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = ParcelUtils.validateHeader(parcel);
        Intent intent = null;
        int firstInt = 0;
        int secondInt = 0;
        while (parcel.dataPosition() < end) {
            final int header = ParcelUtils.readHeader(parcel);
            switch (ParcelUtils.getFieldId(header)) {
                default: {
                    ParcelUtils.skipField(parcel, header);
                    continue;
                }
                case 3: {
                    intent = (Intent)ParcelUtils.readParcelable(parcel, header, Intent.CREATOR);
                    continue;
                }
                case 2: {
                    secondInt = ParcelUtils.readInt(parcel, header);
                    continue;
                }
                case 1: {
                    firstInt = ParcelUtils.readInt(parcel, header);
                    continue;
                }
            }
        }
        ParcelUtils.ensureAtEnd(parcel, end);
        // Fields missing from the parcel keep their defaults of 0 and null. ensureAtEnd first
        // checks that reading stopped at the end position, and the constructor receives field 1,
        // field 2, then the Intent.
        return new zaa(firstInt, secondInt, intent);
    }
    
    @Override
    public final Object[] newArray(final int size) {
        // Gives a typed zaa array of the requested size for reading parcel arrays.
        return new zaa[size];
    }
}
