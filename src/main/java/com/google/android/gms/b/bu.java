/*
 * Carries a named entry with a version number in a. The first constructor, for new values, fixes
 * the version at 6, passes the name to c.a, and turns an empty value into null. The second
 * constructor takes parcel-ordered arguments and fills defaults for old versions: k becomes
 * Integer.MIN_VALUE below version 5, and i becomes true below version 3. Writing delegates to
 * bv.a.
 */
package com.google.android.gms.b;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class bu extends com.google.android.gms.common.internal.safeparcel.a_2 {
  public static final Parcelable.Creator<bu> CREATOR = new bv();

  public final int a;
  public final String b;
  public final String c_3;
  public final String d;
  public final long k;
  public final String e;
  public final long f;
  public final long g;
  public final String h;
  public final boolean i;
  public final boolean j;
  public final String l;

  bu(String name, String value, String source, long timestamp, String token, long startTime, long endTime, String label, boolean enabled, boolean active, String extra) {
    com.google.android.gms.common.internal.c.a(name);
    this.a = 6;
    this.b = name;
    // Example: "" is stored as null. Any non-empty value is kept as given.
    this.c_3 = TextUtils.isEmpty(value) ? null : value;
    this.d = source;
    this.k = timestamp;
    this.e = token;
    this.f = startTime;
    this.g = endTime;
    this.h = label;
    this.i = enabled;
    this.j = active;
    this.l = extra;
  }

  bu(int version, String name, String value, String source, String token, long startTime, long endTime, String label, boolean enabled, boolean active, long timestamp, String extra) {
    this.a = version;
    this.b = name;
    this.c_3 = value;
    this.d = source;
    // Example: version 4 ignores the supplied timestamp and stores Integer.MIN_VALUE widened to
    // long.
    if (version < 5) {
      this.k = Integer.MIN_VALUE;
    } else {
      this.k = timestamp;
    }
    this.e = token;
    this.f = startTime;
    this.g = endTime;
    this.h = label;
    // Example: version 2 forces i to true whatever was passed.
    if (version >= 3) {
      this.i = enabled;
    } else {
      this.i = true;
    }
    this.j = active;
    this.l = extra;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    bv.a(this, out);
  }
}
