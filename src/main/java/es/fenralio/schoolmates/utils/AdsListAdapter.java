package es.fenralio.schoolmates.utils;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import es.fenralio.schoolmates.ads.AdsManager;

/**
 * Shows a list adapter's rows with ad rows between them: one ad after every {@code adSpacing}
 * rows (the first one right below the first row when {@code adAfterFirstRow}, e.g. below the post
 * at the top of a comment list). Only loaded ads are shown, so with no ad the list is the wrapped
 * adapter's list unchanged. The static helpers bind the ads that {@link AdsManager} keeps to a
 * screen's slots and lists, and pause them.
 */
public class AdsListAdapter extends BaseAdapter implements WrapperListAdapter {
    private final ListAdapter adapter;
    private final boolean adAfterFirstRow;
    private final boolean adsEnabled;
    private int adSpacing;
    private final List<AdView> ads = new ArrayList<>();

    public AdsListAdapter(Activity activity, ListAdapter adapter, ListView listView, int adUnitRes,
                          int adSpacing, String tab, int slotKey) {
        this(activity, adapter, listView, adUnitRes, adSpacing, tab, slotKey, false, true);
    }

    public AdsListAdapter(Activity activity, ListAdapter adapter, ListView listView, int adUnitRes,
                          int adSpacing, String tab, int slotKey, boolean adAfterFirstRow,
                          boolean adsEnabled) {
        this.adapter = adapter;
        this.adSpacing = Math.max(1, adSpacing);
        this.adAfterFirstRow = adAfterFirstRow;
        this.adsEnabled = adsEnabled;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
        if (adsEnabled) {
            ads.addAll(AdsManager.getLoadedAds(activity, slotKey, tab));
            AdsManager.registerList(activity, slotKey, tab, adUnitRes);
        }
    }

    /**
     * How many rows of the given height (dp) fit on the screen: the number of rows between two
     * ads, so about one ad shows per screen.
     */
    public static int computeAdsPerRow(Context context, int rowHeightDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float rowHeightPx = rowHeightDp * metrics.density;
        return Math.max(1, (int) (metrics.heightPixels / Math.max(1f, rowHeightPx)));
    }

    /**
     * Shows in the slot the loaded ad kept under the slot key and tab, else the banner the slot
     * already holds, and resumes it. A slot with no loaded ad stays as it is (hidden).
     */
    public static void bindAds(Activity activity, View slot, String tab, int slotKey) {
        if (!(slot instanceof ViewGroup)) {
            return;
        }
        List<AdView> kept = AdsManager.getLoadedAds(activity, slotKey, tab);
        AdView ad = kept.isEmpty() ? AdsManager.findAd(slot) : kept.get(0);
        if (AdsManager.isLoaded(ad)) {
            AdsManager.attach(ad, (ViewGroup) slot);
            ad.resume();
        }
    }

    /**
     * The feed's top banner for a tab: shows the tab's banner once it has loaded, else starts
     * loading it (the Sentinel posted when it loads brings the caller back here). Nothing happens
     * when the fragment showing the tab is gone.
     */
    public static void showAds(Activity activity, View slot, String tab, int adUnitRes, Fragment fragment) {
        if (fragment != null && !fragment.isAdded()) {
            return;
        }
        if (AdsManager.requestBanner(activity, AdsManager.TOP_AD_ID, tab, adUnitRes) != null) {
            bindAds(activity, slot, tab, AdsManager.TOP_AD_ID);
        }
    }

    /** Puts the loaded ads kept under the slot key and tab into the list's ad rows. */
    public static void bindAdsToList(Activity activity, AbsListView listView, String tab, int slotKey,
                                     int adSpacing) {
        AdsListAdapter adsAdapter = find(listView);
        if (adsAdapter == null || !adsAdapter.adsEnabled) {
            return;
        }
        adsAdapter.adSpacing = Math.max(1, adSpacing);
        adsAdapter.ads.clear();
        adsAdapter.ads.addAll(AdsManager.getLoadedAds(activity, slotKey, tab));
        for (AdView ad : adsAdapter.ads) {
            ad.resume();
        }
        adsAdapter.notifyDataSetChanged();
    }

    /** Pauses the banner a slot holds. */
    public static void pauseAds(View slot) {
        AdView ad = AdsManager.findAd(slot);
        if (ad != null) {
            ad.pause();
        }
    }

    /** Pauses the ads shown in a list. */
    public static void pauseAdsInList(AbsListView listView) {
        AdsListAdapter adsAdapter = find(listView);
        if (adsAdapter != null) {
            for (AdView ad : adsAdapter.ads) {
                ad.pause();
            }
        }
    }

    private static AdsListAdapter find(AbsListView listView) {
        Object adapter = listView != null ? listView.getAdapter() : null;
        while (adapter != null && !(adapter instanceof AdsListAdapter)) {
            adapter = adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : null;
        }
        return (AdsListAdapter) adapter;
    }

    /** The number of ad rows shown now. */
    private int adsShown() {
        int rows = adapter.getCount();
        if (!adsEnabled || ads.isEmpty() || rows == 0) {
            return 0;
        }
        int firstAfter = adAfterFirstRow ? 0 : adSpacing - 1;
        if (firstAfter >= rows) {
            return 0;
        }
        return Math.min(ads.size(), (rows - 1 - firstAfter) / adSpacing + 1);
    }

    /** The list position of ad row k. */
    private int adPosition(int k) {
        int firstAfter = adAfterFirstRow ? 0 : adSpacing - 1;
        return firstAfter + 1 + k * (adSpacing + 1);
    }

    /** The ad index at a list position, or -1 for a row of the wrapped adapter. */
    private int adIndex(int position) {
        int shown = adsShown();
        for (int k = 0; k < shown; k++) {
            int at = adPosition(k);
            if (position == at) {
                return k;
            }
            if (position < at) {
                return -1;
            }
        }
        return -1;
    }

    /** The wrapped adapter's position of a list position that is not an ad row. */
    private int wrappedPosition(int position) {
        int shown = adsShown();
        int before = 0;
        while (before < shown && adPosition(before) < position) {
            before++;
        }
        return position - before;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public int getCount() {
        return adapter.getCount() + adsShown();
    }

    @Override
    public Object getItem(int position) {
        int ad = adIndex(position);
        return ad >= 0 ? ads.get(ad) : adapter.getItem(wrappedPosition(position));
    }

    @Override
    public long getItemId(int position) {
        int ad = adIndex(position);
        return ad >= 0 ? -1 - ad : adapter.getItemId(wrappedPosition(position));
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (adIndex(position) >= 0) {
            return adapter.getViewTypeCount();
        }
        return adapter.getItemViewType(wrappedPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adsShown() == 0 && adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adIndex(position) < 0 && adapter.isEnabled(wrappedPosition(position));
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int ad = adIndex(position);
        if (ad < 0) {
            return adapter.getView(wrappedPosition(position), convertView, parent);
        }
        FrameLayout row = convertView instanceof FrameLayout ? (FrameLayout) convertView
                : new FrameLayout(parent.getContext());
        AdView adView = ads.get(ad);
        if (adView.getParent() != row) {
            row.removeAllViews();
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            row.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }
}
