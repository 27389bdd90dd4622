/*
 * A parcelable value holding a tag, a mode, an AdInfoOptions and a priority. writeToParcel stores
 * the four values under field ids 1 to 4, and ParcelableAdInfoCreator reads those ids back into
 * the constructor. Equality compares tag, mode and options, and ignores priority.
 */
package ads.lite;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Objects;

@SafeParcelable.Class
public final class ParcelableAdInfo extends AbstractSafeParcelable {

    /**
     * Used to read instances back, and must stay in step with the field ids written by
     * writeToParcel.
     */
    public static final Parcelable.Creator<ParcelableAdInfo> CREATOR = new ParcelableAdInfoCreator();

    @SafeParcelable.Field
    public final String tag;
    @SafeParcelable.Field
    public final int mode;
    @SafeParcelable.Field
    public final AdInfoOptions options;
    /**
     * Carried across parcels but left out of equals and hashCode, so two infos differing only in
     * priority are equal.
     */
    @SafeParcelable.Field
    public final int priority;

    @SafeParcelable.Constructor
    public ParcelableAdInfo(@SafeParcelable.Param String tag, @SafeParcelable.Param int mode, @SafeParcelable.Param AdInfoOptions options, @SafeParcelable.Param int priority) {
        this.tag = tag;
        this.mode = mode;
        this.options = options;
        this.priority = priority;
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (this == o)
            return true;
        if (o instanceof ParcelableAdInfo) {
            ParcelableAdInfo obj = (ParcelableAdInfo) o;
            // Options are compared with matches rather than equals, and tag is dereferenced
            // directly, so the receiver's tag must be non-null.
            return tag.equals(obj.tag) && mode == obj.mode && options.matches(obj.options);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Built from the same three values equals compares, and leaves priority out for the same
        // reason.
        return Objects.hash(tag, mode, options);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves a header whose size finishObjectHeader fills in, so every
        // field write has to sit between these two calls.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull false, a null tag or options writes no field, and the creator then leaves
        // it null.
        SafeParcelWriter.writeString(parcel, 1, tag, false);
        SafeParcelWriter.writeInt(parcel, 2, mode);
        SafeParcelWriter.writeParcelable(parcel, 3, options, flags, false);
        SafeParcelWriter.writeInt(parcel, 4, priority);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
