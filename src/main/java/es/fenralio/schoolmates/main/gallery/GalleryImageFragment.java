/*
 * Displays one gallery photo in a zoomable view, built from a thumbnail URL and an original URL
 * passed as arguments. onCreate reads the arguments and registers with the default EventBus.
 * onCreateView wraps each URL in a list and calls showImage, which picks the raw list when
 * showOriginal is set and passes it to ImageUtils. A Tombstone event runs showImage again after a
 * delay, and onDestroy unregisters from the bus. The lifecycle overrides with empty bodies only
 * call through to the superclass.
 */
package es.fenralio.schoolmates.main.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.fenralio.R;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.model2.Tombstone;

import java.util.ArrayList;

/**
 * Pantalla que muestra una imagen a tamaño completo
 */
public final class GalleryImageFragment extends Fragment{

    /**
     * Package-private so GalleryActivity can reset the zoom; it is null until onCreateView runs.
     */
    TouchImageView photoView;
    private ArrayList<String> thumbnailUrls;
    String thumbnailUrl = "";
    String rawUrl;
    private ArrayList<String> rawUrls;
    /**
     * Read by showImage and by PhotoDownloader.currentPath to choose the raw URL over the
     * thumbnail. GalleryActivity sets it from the original-image button.
     */
    boolean showOriginal = false;

    public static GalleryImageFragment newInstance(String imageUrl, String originalImageUrl) {
        GalleryImageFragment fragment = new GalleryImageFragment();
        Bundle args = new Bundle();
        args.putString("KEY_THUMBNAIL", imageUrl);
        args.putString("KEY_RAW", originalImageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this empty constructor, so the URLs have to travel
     * in the arguments bundle.
     */
    public GalleryImageFragment() {
    }

    //region LifeCycle
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            thumbnailUrl = getArguments().getString("KEY_THUMBNAIL");
            rawUrl = getArguments().getString("KEY_RAW");
        }

        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        photoView = (TouchImageView)view.findViewById(R.id.imgPhoto);
        photoView.resetZoom();

        // Each URL is wrapped in a one-element list, which is why showImage passes index 0.
        thumbnailUrls = new ArrayList<>();
        thumbnailUrls.add(thumbnailUrl);
        rawUrls = new ArrayList<>();
        rawUrls.add(rawUrl);
        showImage();
        return view;
    }

    void showImage() {
        // Nothing is loaded while detached or hosted by another activity, because getActivity is
        // then not a GalleryActivity.
        if (getActivity() instanceof GalleryActivity) {
            ArrayList<String> urls = showOriginal ? rawUrls : thumbnailUrls;
            ImageUtils.displayImage(((GalleryActivity) getActivity()), urls, urls, 0, photoView, ImageUtils.DisplayContext.ZOOMED, null);
        }
    }

    @Override
    public void onDestroy() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
    //endregion

    /**
     * Suscripción a eventos
     *
     * @param obj Evento
     */
    public void onEvent(Tombstone obj) {
        // The Handler binds to the looper of the thread that delivered the event, and showImage
        // runs there 1500 ms later. If the fragment has been detached by then, showImage loads
        // nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showImage();
            }
        }, 1500L);
    }

}
