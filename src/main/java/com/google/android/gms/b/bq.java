/*
 * Tracks touch input and turns it into signal strings. a(MotionEvent) counts downs (c), ups (e),
 * moves including history samples (d) and cancels (f). When the flags allow, it adds distance sums
 * from the subclass's b(event) into h and i, and keeps copies of the most recent up events in b.
 * All three string producers funnel into the private a(...), which builds a proto via a subclass
 * hook and encodes it with az.a. It returns "5", "7" or "3" on failure. A view-based call sets l,
 * so the next motion event resets every counter and recycles the kept events.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.internal.zzv;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Superclass for signal collectors dealing with motion events.
 */
public abstract class bq implements bp {
  /**
   * Copies of recent ACTION_UP events, capped at six, with the oldest recycled when the cap is
   * exceeded.
   */
  protected LinkedList<MotionEvent> b;
  protected long f;
  protected long e;
  protected MotionEvent a;
  protected long d;
  protected long c;
  protected long g;
  protected DisplayMetrics k;
  protected long h;
  protected long i;

  /**
   * Set after a view-based signal; the next a(MotionEvent) then clears all counters and events
   * before counting.
   */
  private boolean l;
  /**
   * True after a real motion event and false after a synthetic one from a(x, y, eventTime).
   */
  protected boolean j;

  protected bq(Context ctx) {
    b = new LinkedList<>();
    f = 0;
    e = 0;
    i = 0;
    a = null;
    d = 0;
    c = 0;
    g = 0;
    h = 0;
    l = false;
    j = false;
    try {
      // Any failure here leaves k null, which disables both the synthetic events and the
      // display-based sums.
      az.a();
      k = ctx.getResources().getDisplayMetrics();
    } catch (Throwable ignored) {}
  }

  /**
   * Override this to calculate a signal result from the given motion event.
   *
   * @param event a motion event
   * @return the signal result
   * @throws el if the signal could not be computed
   */
  protected abstract eq b(MotionEvent event) throws el;

  @Override
  public final String a(Context ctx) {
    // Refuses with an IllegalStateException when er.b() holds and the ki.bM flag is on.
    if (er.b() && zzv.zzcV().a(ki.bM).booleanValue())
      throw new IllegalStateException("The caller must not be called from the UI thread.");
    return a(ctx, null, false, null, null);
  }

  public final String a(Context ctx, byte[] protoBytes) {
    if (er.b() && zzv.zzcV().a(ki.bM).booleanValue())
      throw new IllegalStateException("The caller must not be called from the UI thread.");
    return a(ctx, null, false, null, protoBytes);
  }

  @Override
  public final void a(MotionEvent event) {
    if (l) {
      f = 0L;
      e = 0L;
      d = 0L;
      c = 0L;
      g = 0L;
      i = 0L;
      h = 0L;
      Iterator<MotionEvent> iterator = b.iterator();
      while (iterator.hasNext()) {
        iterator.next().recycle();
      }
      b.clear();
      a = null;
      l = false;
    }
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        c += 1L;
      }
      break;
      case MotionEvent.ACTION_UP: {
        // A copy is kept because the caller owns the passed event and may recycle it.
        a = MotionEvent.obtain(event);
        b.add(a);
        // Example: the seventh stored up event removes and recycles the first.
        if (b.size() > 6) {
          b.remove().recycle();
        }
        e += 1L;
        try {
          // The subclass derives a value from this call's stack; on failure g keeps its previous
          // value.
          g = a((new Throwable()).getStackTrace());
        } catch (el ignored) {}
      }
      break;
      case MotionEvent.ACTION_MOVE: {
        // Example: a move carrying 3 historical samples adds 4.
        d += event.getHistorySize() + 1;
        // The distance sums are computed only when flag bA or flag bv is on.
        if ((!zzv.zzcV().a(ki.bA).booleanValue()) && (!zzv.zzcV().a(ki.bv).booleanValue()))
          break;
        try {
          eq result = b(event);
          boolean hasDist;
          if (result.d != null && result.g != null)
            hasDist = true;
          else
            hasDist = false;
          // Both parts must be non-null, because adding a null boxed value would throw.
          if (hasDist)
            h += result.d + result.g;
          boolean hasDisplay;
          if (k != null && result.e != null && result.h != null)
            hasDisplay = true;
          else
            hasDisplay = false;
          if (hasDisplay)
            i += result.e + result.h;
        } catch (el ignored) {}
      }
      break;
      case MotionEvent.ACTION_CANCEL: {
        f += 1L;
      }
      break;
    }
    j = true;
  }

  protected abstract long a(StackTraceElement[] stackTraceElements) throws el;

  protected abstract av.a_2 a(Context ctx, at.a_2 request);

  protected abstract av.a_2 a(Context ctx, View view);

  private String a(Context ctx, String param, boolean useView, View view, byte[] protoBytes) {
    av.a_2 result = null;
    at.a_2 request = null;
    // Bytes that fail to parse fall back to a null request rather than aborting.
    if (protoBytes != null && protoBytes.length > 0) {
      try {
        request = gc.a(new at.a_2(), protoBytes, protoBytes.length);
      } catch (gb ignored) {
        request = null;
      }
    }
    try {
      if (useView) {
        result = a(ctx, view);
        // Only the view path sets l, so only view signals make the next touch restart the
        // counters.
        l = true;
      } else {
        result = a(ctx, request);
      }
      // A missing or empty proto yields the code "5".
      if (result == null || result.f() == 0) {
        return Integer.toString(5);
      }
      boolean useVolatileSignals;
      // With flag bs off, volatile signals are always kept. With it on, they are kept only when bN
      // is on and the view path was taken. az.a receives the negation.
      if (!zzv.zzcV().a(ki.bs).booleanValue()) {
        useVolatileSignals = true;
      } else {
        useVolatileSignals = zzv.zzcV().a(ki.bN).booleanValue() && useView;
      }
      return az.a(result, param, !useVolatileSignals);
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
      // Missing hash or encoding support yields "7". Any other Throwable falls through to "3".
      return Integer.toString(7);
    } catch (Throwable ignored) {
    }
    return Integer.toString(3);
  }

  @Override
  public final String a(Context ctx, String ad, View view) {
    return a(ctx, ad, true, view, null);
  }

  @Override
  public final void a(int x, int y, int eventTime) {
    // Events held in b are recycled by the list logic, so only a detached synthetic event is
    // recycled here.
    if (a != null && !b.contains(a)) {
      a.recycle();
    }
    if (k != null) {
      // Coordinates are scaled by screen density. Example: x=10 at density 2.0 gives 20.0.
      // eventTime serves as the event time, with a downTime of 0.
      a = MotionEvent.obtain(0L, eventTime, MotionEvent.ACTION_UP, x * k.density, y * k.density, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0);
    } else {
      a = null;
    }
    j = false;
  }

}
