/*
 * Holds a per-app record of string and long values keyed by an app id fixed at construction. Every
 * accessor calls a.f().e() before touching state. Each setter ORs into the flag i when the new
 * value differs (strings are compared with dk.c), so i tells whether anything changed since a
 * caller last cleared it. q() advances the bundle index and wraps to 0 past Integer.MAX_VALUE.
 */
package com.google.android.gms.b;

import android.text.TextUtils;

final class bt {

  /**
   * Supplies the a.f().e() call made by every accessor and the logger used in q().
   */
  final cu a;
  private final String j;
  private String k;
  private String l;
  private String m;
  private String n;
  private long p;
  private long q;
  String h;
  private String r;
  private long s;
  private String t;
  private long u;
  private long v;
  private long o;
  private long x;
  private long y;
  private boolean w;

  /**
   * These package fields are written directly, so changing them never sets i.
   */
  long b;
  long c_3;
  long d;
  long e;
  long f;
  long g;
  /**
   * Setters only ever set this flag. Nothing in this class clears it.
   */
  boolean i;

  bt(cu appData, String appId) {
    com.google.android.gms.common.internal.c.a(appData);
    com.google.android.gms.common.internal.c.a(appId);
    this.a = appData;
    this.j = appId;
    appData.f().e();
  }

  public final String a() {
    a.f().e();
    return j;
  }

  public final String b() {
    a.f().e();
    return k;
  }

  public final void a(String instanceId) {
    a.f().e();
    // Once true, i stays true even if a later call restores the old value.
    i |= !dk.c(this.k, instanceId);
    this.k = instanceId;
  }

  public final String c() {
    a.f().e();
    return l;
  }

  public final void b(String gmpAppId) {
    a.f().e();
    // An empty string is stored as null.
    if (TextUtils.isEmpty(gmpAppId)) {
      gmpAppId = null;
    }
    i |= !dk.c(this.l, gmpAppId);
    this.l = gmpAppId;
  }

  public final String d() {
    a.f().e();
    return m;
  }

  public final void c(String adId) {
    a.f().e();
    i |= !dk.c(this.m, adId);
    this.m = adId;
  }

  public final String e() {
    a.f().e();
    return n;
  }

  public final void d(String gmpVersion) {
    a.f().e();
    i |= !dk.c(this.n, gmpVersion);
    this.n = gmpVersion;
  }

  public final long f() {
    a.f().e();
    return p;
  }

  public final void a(long creationTime) {
    a.f().e();
    i |= (this.p != creationTime);
    this.p = creationTime;
  }

  public final long g() {
    a.f().e();
    return q;
  }

  public final void b(long lastSeenTime) {
    a.f().e();
    i |= (this.q != lastSeenTime);
    this.q = lastSeenTime;
  }

  public final String h() {
    a.f().e();
    return r;
  }

  public final void e(String appVersion) {
    a.f().e();
    i |= !dk.c(this.r, appVersion);
    this.r = appVersion;
  }

  public final long i() {
    a.f().e();
    return s;
  }

  public final void c(long bundleTime) {
    a.f().e();
    i |= (this.s != bundleTime);
    this.s = bundleTime;
  }

  public final String j() {
    a.f().e();
    return t;
  }

  public final void f(String installerPackage) {
    a.f().e();
    i |= !dk.c(this.t, installerPackage);
    this.t = installerPackage;
  }

  public final long k() {
    a.f().e();
    return u;
  }

  public final void d(long trialStart) {
    a.f().e();
    i |= (this.u != trialStart);
    this.u = trialStart;
  }

  public final long l() {
    a.f().e();
    return v;
  }

  public final void e(long trialEnd) {
    a.f().e();
    i |= (this.v != trialEnd);
    this.v = trialEnd;
  }

  public final boolean m() {
    a.f().e();
    return w;
  }

  public final void a(boolean measurementEnabled) {
    a.f().e();
    i |= (this.w != measurementEnabled);
    this.w = measurementEnabled;
  }

  public final void f(long bundleIndex) {
    // The non-negative check runs before the flag or the index is touched.
    com.google.android.gms.common.internal.c.b(bundleIndex >= 0L);
    a.f().e();
    i |= (this.o != bundleIndex);
    this.o = bundleIndex;
  }

  public final long n() {
    a.f().e();
    return o;
  }

  public final long o() {
    a.f().e();
    return x;
  }

  public final void g(long sessionStart) {
    a.f().e();
    i |= (this.x != sessionStart);
    this.x = sessionStart;
  }

  public final long p() {
    a.f().e();
    return y;
  }

  public final void h(long sessionEnd) {
    a.f().e();
    i |= (this.y != sessionEnd);
    this.y = sessionEnd;
  }

  public final void q() {
    a.f().e();
    // Example: o = Integer.MAX_VALUE gives 2147483648, which is logged and reset to 0.
    long nextBundleIndex = this.o + 1;
    if (nextBundleIndex > Integer.MAX_VALUE) {
      a.e().c_3.a("Bundle index overflow. appId", cn.a(j));
      nextBundleIndex = 0;
    }
    // Set unconditionally, since the index always changes here.
    i = true;
    this.o = nextBundleIndex;
  }

  public final String r() {
    a.f().e();
    return h;
  }

  public final void g(String packageName) {
    a.f().e();
    this.i |= !dk.c(this.h, packageName);
    this.h = packageName;
  }

}
