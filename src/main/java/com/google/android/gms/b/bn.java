/*
 * Writes and reads bm in the SafeParcel layout: field 1 is the int version and field 2 is the byte
 * array. The writer opens a header, writes both fields, then closes it at the saved start
 * position. The reader walks field headers up to the end offset, skips unknown ids, and hands the
 * collected values to bm's constructor, which validates them.
 */
package com.google.android.gms.b;

import android.os.Parcel;
import android.os.Parcelable;

public final class bn implements Parcelable.Creator {
  static void a(bm message, Parcel out) {
    // The returned position is needed by the closing call at the end to finish the header.
    int start = com.google.android.gms.common.internal.safeparcel.c.a(out, 20293);
    com.google.android.gms.common.internal.safeparcel.c.b(out, 1, message.a);
    byte[] bytes;
    if (message.c != null) {
      bytes = message.c;
    } else {
      bytes = gc.a(message.b);
    }
    com.google.android.gms.common.internal.safeparcel.c.a(out, 2, bytes);
    com.google.android.gms.common.internal.safeparcel.c.b(out, start);
  }

  @Override
  public final Object[] newArray(int size) {
    return new bm[size];
  }

  @Override
  public final Object createFromParcel(Parcel in) {
    int end = com.google.android.gms.common.internal.safeparcel.b_2.a(in);
    int version = 0;
    byte[] bytes = null;
    while (in.dataPosition() < end) {
      int header = in.readInt();
      // The low 16 bits of a header hold the field id, so 1 is the version and 2 is the bytes.
      switch (0xFFFF & header) {
        default:
          com.google.android.gms.common.internal.safeparcel.b_2.b(in, header);
          break;
        case 1:
          version = com.google.android.gms.common.internal.safeparcel.b_2.d(in, header);
          break;
        case 2:
          bytes = com.google.android.gms.common.internal.safeparcel.b_2.k(in, header);
          break;
      }
    }
    // Reading past the declared end means a field header lied about its size.
    if (in.dataPosition() != end) {
      throw new com.google.android.gms.common.internal.safeparcel.b_2.a_2("Overread allowed size end=" + end, in);
    }
    return new bm(version, bytes);
  }
}
