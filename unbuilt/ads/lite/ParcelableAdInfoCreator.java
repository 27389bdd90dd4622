/*
 * Rebuilds a ParcelableAdInfo from a safe-parcel object by reading tagged fields until the end
 * offset given in its header.
 */
package ads.lite;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ParcelableAdInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String tag = null;
        AdInfoOptions options = null;
        // Defaults for fields missing from the parcel: a parcel holding only field 1 gives mode 0,
        // priority 0 and null options.
        int mode = 0, priority = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields may come in any order. If an id repeats, the later value overwrites the earlier
        // one, since each case simply assigns.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    tag = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    mode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    options = SafeParcelReader.createParcelable(parcel, header, AdInfoOptions.CREATOR);
                    break;
                case 4:
                    priority = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by their encoded size, so parcels carrying extra
                    // fields still decode.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails when reading did not stop exactly at the end offset from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ParcelableAdInfo(tag, mode, options, priority);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelableAdInfo[size];
    }
}
