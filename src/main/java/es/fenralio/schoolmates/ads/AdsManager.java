package es.fenralio.schoolmates.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import de.greenrobot.event.EventBus;
import es.fenralio.R;
import es.fenralio.schoolmates.model2.Sentinel;

/**
 * Loads the AdMob banners of the screens and keeps the ads that are loaded.
 *
 * A screen's top and bottom slots (views that start hidden) each get their own banner from
 * {@link #loadBanners}; a slot is shown only once its banner has loaded. Ads that belong to a slot
 * kind and a tab rather than to one view (the feed's top banner per tab, the ads inside lists) are
 * kept per activity under a slot key ({@link #TOP_AD_ID}, {@link #BOTTOM_AD_ID},
 * {@link #LIST_AD_ID}) and a tab (null when the screen has no tabs). Whenever an ad loads, a
 * {@link Sentinel} is posted on the EventBus so the screens bind it
 * (see {@code utils.AdsListAdapter}). A request that is not filled leaves its slot hidden.
 */
public final class AdsManager {
    /** Slot key of the banner above a screen's content. */
    public static final int TOP_AD_ID = 1;
    /** Slot key of the banner below a screen's content. */
    public static final int BOTTOM_AD_ID = 2;
    /** Slot key of the ads shown between the rows of a list. */
    public static final int LIST_AD_ID = 3;

    /** Ad unit of the feed's top banner on the secret (anonymous) tabs. */
    public static final int adUnitSecret = R.string.adUnit_post_secret;
    /** Ad unit of the feed's top banner on the social (real-name) feed. */
    public static final int adUnitSocial = R.string.adUnit_post_social;

    /** At most this many ads are kept (loaded or loading) for one list. */
    public static final int MAX_LIST_ADS = 3;

    /** Ads kept per activity, by slot key and tab, loaded or still loading. */
    private static final Map<Activity, Map<String, List<AdView>>> keptAds = new WeakHashMap<>();
    /** The lists of each activity that show ads: slot key and tab to their ad unit. */
    private static final Map<Activity, Map<String, Integer>> listUnits = new WeakHashMap<>();
    private static final Set<AdView> loadedAds = Collections.newSetFromMap(new WeakHashMap<AdView, Boolean>());
    /** Applications whose activities are followed, so an activity's ads go when it is destroyed. */
    private static final Set<Application> followed = Collections.newSetFromMap(new WeakHashMap<Application, Boolean>());

    private AdsManager() {
    }

    /**
     * Loads a banner of the given ad unit into each slot that is given (either may be null). The
     * slot is shown when its banner has loaded, and stays hidden when no ad is served.
     */
    public static void loadBanners(Activity activity, View top, View bottom, int adUnitRes) {
        loadBanner(activity, top, adUnitRes);
        loadBanner(activity, bottom, adUnitRes);
    }

    /**
     * Tops up the ads of every list of the activity that shows ads (content has been loaded, so
     * more rows may need ads).
     */
    public static void preloadAds(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Map<String, Integer> lists = listUnits.get(activity);
        if (lists == null) {
            return;
        }
        for (Map.Entry<String, Integer> list : new ArrayList<>(lists.entrySet())) {
            List<AdView> ads = kept(activity, list.getKey());
            for (int i = ads.size(); i < MAX_LIST_ADS; i++) {
                ads.add(request(activity, list.getValue(), list.getKey()));
            }
        }
    }

    /** Registers a list that shows ads of the given unit under a slot key and tab, and loads them. */
    public static void registerList(Activity activity, int slotKey, String tab, int adUnitRes) {
        if (activity == null) {
            return;
        }
        Map<String, Integer> lists = listUnits.get(activity);
        if (lists == null) {
            lists = new HashMap<>();
            listUnits.put(activity, lists);
        }
        lists.put(key(slotKey, tab), adUnitRes);
        preloadAds(activity);
    }

    /**
     * Loads a banner of the given unit kept under a slot key and tab, unless one is kept already.
     * Returns the kept banner if it has loaded, else null.
     */
    public static AdView requestBanner(Activity activity, int slotKey, String tab, int adUnitRes) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        String key = key(slotKey, tab);
        List<AdView> ads = kept(activity, key);
        if (ads.isEmpty()) {
            ads.add(request(activity, adUnitRes, key));
            return null;
        }
        return isLoaded(ads.get(0)) ? ads.get(0) : null;
    }

    /** The loaded ads kept for the activity under a slot key and tab, oldest first. */
    public static List<AdView> getLoadedAds(Activity activity, int slotKey, String tab) {
        List<AdView> loaded = new ArrayList<>();
        if (activity == null) {
            return loaded;
        }
        Map<String, List<AdView>> byKey = keptAds.get(activity);
        List<AdView> ads = byKey != null ? byKey.get(key(slotKey, tab)) : null;
        if (ads != null) {
            for (AdView ad : ads) {
                if (isLoaded(ad)) {
                    loaded.add(ad);
                }
            }
        }
        return loaded;
    }

    public static boolean isLoaded(AdView ad) {
        return ad != null && loadedAds.contains(ad);
    }

    /** The banner a slot holds, or null. */
    public static AdView findAd(View slot) {
        if (slot instanceof AdView) {
            return (AdView) slot;
        }
        if (slot instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) slot;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof AdView) {
                    return (AdView) group.getChildAt(i);
                }
            }
        }
        return null;
    }

    /**
     * Puts the ad into the slot (taking it out of the slot that held it before, which is hidden
     * when left empty) and shows the slot.
     */
    public static void attach(AdView ad, ViewGroup slot) {
        if (ad.getParent() != slot) {
            AdView current = findAd(slot);
            if (current != null) {
                slot.removeView(current);
            }
            if (ad.getParent() instanceof ViewGroup) {
                ViewGroup previous = (ViewGroup) ad.getParent();
                previous.removeView(ad);
                if (findAd(previous) == null) {
                    previous.setVisibility(View.GONE);
                }
            }
            slot.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        slot.setVisibility(View.VISIBLE);
    }

    private static void loadBanner(final Activity activity, final View slot, int adUnitRes) {
        if (activity == null || activity.isFinishing() || !(slot instanceof ViewGroup)) {
            return;
        }
        final ViewGroup group = (ViewGroup) slot;
        AdView old = findAd(group);
        if (old != null) {
            group.removeView(old);
            old.destroy();
        }
        final AdView ad = newAdView(activity, adUnitRes);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loadedAds.add(ad);
                if (ad.getParent() == group) {
                    group.setVisibility(View.VISIBLE);
                }
                EventBus.getDefault().post(new Sentinel());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (ad.getParent() == group) {
                    group.removeView(ad);
                }
                ad.destroy();
            }
        });
        group.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ad.loadAd(new AdRequest.Builder().build());
    }

    /** Starts loading an ad kept under the key; it is dropped again if no ad is served. */
    private static AdView request(final Activity activity, int adUnitRes, final String key) {
        final AdView ad = newAdView(activity, adUnitRes);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loadedAds.add(ad);
                EventBus.getDefault().post(new Sentinel());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                kept(activity, key).remove(ad);
                ad.destroy();
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }

    private static AdView newAdView(Activity activity, int adUnitRes) {
        AdView ad = new AdView(activity);
        ad.setAdUnitId(activity.getString(adUnitRes));
        ad.setAdSize(AdSize.SMART_BANNER);
        return ad;
    }

    private static List<AdView> kept(Activity activity, String key) {
        Map<String, List<AdView>> byKey = keptAds.get(activity);
        if (byKey == null) {
            byKey = new HashMap<>();
            keptAds.put(activity, byKey);
            follow(activity.getApplication());
        }
        List<AdView> ads = byKey.get(key);
        if (ads == null) {
            ads = new ArrayList<>();
            byKey.put(key, ads);
        }
        return ads;
    }

    /** Drops and destroys the ads kept for an activity once it is destroyed. */
    private static void follow(Application application) {
        if (application == null || !followed.add(application)) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                listUnits.remove(activity);
                Map<String, List<AdView>> byKey = keptAds.remove(activity);
                if (byKey != null) {
                    for (List<AdView> ads : byKey.values()) {
                        for (AdView ad : ads) {
                            ad.destroy();
                        }
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    private static String key(int slotKey, String tab) {
        return slotKey + "|" + (tab == null ? "" : tab);
    }
}
