/*
 * Holds one opaque message as either a parsed proto (b) or its serialized bytes (c), and a()
 * enforces that exactly one of them is set. The constructor sets only the bytes and validates at
 * once. Writing to a parcel delegates to bn.a, which serializes the proto when no bytes are held.
 */
package com.google.android.gms.b;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An opaque message from GASS.
 */
public final class bm extends com.google.android.gms.common.internal.safeparcel.a_2 {
  /**
   * bn rebuilds instances from the version and bytes fields of a parcel.
   */
  public static final Parcelable.Creator<bm> CREATOR = new bn();

  public final int a;

  av.a_2 b;

  byte[] c;

  /**
   * Null bytes make the a() call below throw the "empty" IllegalStateException.
   */
  bm(int version, byte[] bytes) {
    this.a = version;
    this.b = null;
    this.c = bytes;
    a();
  }

  // Exactly one of the proto and its serialized bytes must be set.
  final void a() {
    boolean valid;
    // True exactly when one of the two is null. Example: b null and c set gives true.
    if ((b == null && c != null) || (b != null && c == null)) {
      valid = true;
    } else {
      valid = false;
    }
    String s;
    if (valid) {
      return;
    } else if (b != null && c != null) {
      s = "Invalid internal representation - full";
    } else if (b == null && c == null) {
      s = "Invalid internal representation - empty";
    } else {
      // The valid test and the two branches above cover all four null combinations, so this branch
      // is never reached.
      s = "Impossible";
    }
    throw new IllegalStateException(s);
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    bn.a(this, out);
  }

}
