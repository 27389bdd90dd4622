/*
 * A single-string parcelable stored under field id 15 and read back by StringParcelCreator.
 */
package ads.lite;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

@SafeParcelable.Class
@SafeParcelable.Reserved
public final class StringParcel extends AbstractSafeParcelable {

    /**
     * Must keep reading field 15, the same id used by the field annotation, the constructor and
     * writeToParcel.
     */
    public static final Parcelable.Creator<StringParcel> CREATOR = new StringParcelCreator();

    @SafeParcelable.Field(id = 15)
    public final String value;

    @SafeParcelable.Constructor
    public StringParcel(@SafeParcelable.Param(id = 15) String value) {
        this.value = value;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull false, a null value writes no field at all, so the creator leaves value
        // null on the way back.
        SafeParcelWriter.writeString(parcel, 15, value, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
