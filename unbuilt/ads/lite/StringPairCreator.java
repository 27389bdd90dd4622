package ads.lite;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Rebuilds a StringPair from tagged fields. Id 1 fills the first string, id 2 the second, and any
 * other id is skipped.
 */
public final class StringPairCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelReader.validateHeader(parcel);
      String first = null;
      // A field that never appears stays null. If an id repeats, the last value read is kept.
      String second = null;

      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         int fieldId = ParcelReader.getFieldId(header);
         if(fieldId != 1) {
            if(fieldId != 2) {
               ParcelReader.skipField(parcel, header);
            } else {
               second = ParcelReader.readString(parcel, header);
            }
         } else {
            first = ParcelReader.readString(parcel, header);
         }
      }

      ParcelReader.ensureAtEnd(parcel, end);
      return new StringPair(first, second);
   }

   @Override
   public final Object[] newArray(int size) {
      return new StringPair[size];
   }
}
