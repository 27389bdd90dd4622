/*
 * Rebuilds a StringParcel by scanning a safe-parcel object for field 15 and skipping every other
 * field.
 */
package ads.lite;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Stays null when the parcel holds no field 15, and the StringParcel is then built with
        // null.
        String value = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // Every id other than 15 is skipped by its encoded size. A repeated 15 overwrites the
            // earlier value.
            if (fieldId != 15) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                value = SafeParcelReader.createString(parcel, header);
            }
        }
        // Fails when reading did not end exactly at the header's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new StringParcel(value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringParcel[size];
    }
}
