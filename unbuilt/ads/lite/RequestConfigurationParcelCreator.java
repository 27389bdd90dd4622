/*
 * Rebuilds a RequestConfigurationParcel from a safe-parcel object, reading field 1 as
 * childDirectedTag and field 2 as underAgeTag.
 */
package ads.lite;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RequestConfigurationParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Both values default to 0 when their field is absent, so an object holding only field 2
        // with value 1 yields (0, 1).
        int childDirectedTag = 0, underAgeTag = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    childDirectedTag = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    underAgeTag = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Any other id is skipped by its encoded size instead of failing.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments are positional, so field 1 always becomes the first constructor argument and
        // field 2 the second.
        return new RequestConfigurationParcel(childDirectedTag, underAgeTag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new RequestConfigurationParcel[size];
    }
}
