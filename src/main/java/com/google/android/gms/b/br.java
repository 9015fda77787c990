/*
 * Builds ad signals on top of ce, and is created only through b(ctx), which calls ce's a(ctx,
 * true) first. There is no view-based signal. When info.c() is true, the hook copies the fetched
 * advertising id and limit flag into the result once, then drops the Info. Otherwise it runs the
 * task list from b(...), which holds one fi task only when info.c_3 is non-null.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Advertising signals.
 */
public class br extends ce {

  private static final String t = br.class.getSimpleName();

  @Override
  protected final av.a_2 a(Context ctx, View sourceView) {
    return null;
  }

  @Override
  protected final List<Callable<Void>> b(ep info, av.a_2 result, at.a_2 request) {
    List<Callable<Void>> allTasks = new ArrayList<>();
    // An empty list is returned when info.c_3 is null.
    if (info.c_3 != null) {
      final int op = info.j();
      allTasks.add(new fi(info, "VX9MrvHztGVmqQTTWxSZkJ73owIVOtYaZchCfsNMvtUeXKtUxi0Qcz+KKQxI08bI", "JKwr/jWQAGiOfzioCYTXagRIrXFCbaU5iQDToiIZWP8=", result, op));
    }
    return allTasks;
  }

  @Override
  protected final void a(ep info, av.a_2 result, at.a_2 request) {
    if (info.c()) {
      if (l != null) {
        final String id = l.getId();
        // An empty or null id leaves all three result fields unset.
        if (!TextUtils.isEmpty(id)) {
          result.aa = er.a(id);
          result.ab = 5;
          result.ac = l.isLimitAdTrackingEnabled();
        }
        // Cleared even when the id was empty, so a fetched Info is consumed at most once.
        l = null;
      }
    } else {
      a(b(info, result, request));
    }
  }

  private br(Context ctx) {
    super(ctx, "");
  }

  public static String a(String path, String data) {
    return az.a(path, data);
  }

  public static br b(Context ctx) {
    a(ctx, true);
    return new br(ctx);
  }

  AdvertisingIdClient.Info l;
}
