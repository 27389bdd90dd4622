/*
 * Packs two int tags into a SafeParcel object so they can cross a binder. writeToParcel wraps the
 * fields in an object header, and CREATOR reads them back through the field constructor. A second
 * constructor takes its tags from a RequestConfiguration.
 */
package ads.lite;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Carries the two tag values across the binder as field ids 1 and 2.
 */
@SafeParcelable.Class
public final class RequestConfigurationParcel extends AbstractSafeParcelable {

    /**
     * Android looks up this static field by name when unparcelling, so it must stay public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<RequestConfigurationParcel> CREATOR = new RequestConfigurationParcelCreator();

    @SafeParcelable.Field
    public final int childDirectedTag;
    @SafeParcelable.Field
    public final int underAgeTag;

    @SafeParcelable.Constructor
    public RequestConfigurationParcel(@SafeParcelable.Param int childDirectedTag, @SafeParcelable.Param int underAgeTag) {
        this.childDirectedTag = childDirectedTag;
        this.underAgeTag = underAgeTag;
    }

    /**
     * Ids 1 and 2 must match RequestConfigurationParcelCreator.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The returned offset is where finishObjectHeader later stores the object's length, which
        // the reader uses to find its end. Every field write must come between the two calls.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, childDirectedTag);
        SafeParcelWriter.writeInt(parcel, 2, underAgeTag);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    /**
     * Copies c() into childDirectedTag and d() into underAgeTag. A null configuration throws
     * NullPointerException.
     */
    public RequestConfigurationParcel(RequestConfiguration requestConfiguration) {
        childDirectedTag = requestConfiguration.c();
        underAgeTag = requestConfiguration.d();
    }
}
