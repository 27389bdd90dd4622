/*
 * Parcelable.Creator that rebuilds a StringPair from a SafeParcel-encoded parcel, taking field 1
 * as the first string and field 2 as the second.
 */
package ads.lite;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringPairCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      // validateObjectHeader reads the object header and yields the end position that bounds the
      // loop below.
      int end = SafeParcelReader.validateObjectHeader(parcel);
      String first = null;
      String second = null;

      // Fields may arrive in any order; unknown ids are skipped, a missing field leaves its string
      // null, and a repeated id keeps the last value read.
      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         int fieldId = SafeParcelReader.getFieldId(header);
         if(fieldId != 1) {
            if(fieldId != 2) {
               SafeParcelReader.skipUnknownField(parcel, header);
            } else {
               second = SafeParcelReader.createString(parcel, header);
            }
         } else {
            first = SafeParcelReader.createString(parcel, header);
         }
      }

      // Checks that reading stopped exactly at end, so a field that overruns the object header is
      // reported instead of ignored.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new StringPair(first, second);
   }

   @Override
   public final Object[] newArray(int size) {
      return new StringPair[size];
   }
}
