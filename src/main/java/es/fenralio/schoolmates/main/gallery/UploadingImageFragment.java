/*
 * Shows a local image file being uploaded, with return and delete buttons that report back to the
 * host activity through GalleryCallbacks. The path comes from the arguments built by newInstance
 * and is loaded by ImageLoader as a file URI. The listener is set in onAttach only when the
 * activity implements GalleryCallbacks and is cleared in onDetach, so each button checks it for
 * null before calling.
 */
package es.fenralio.schoolmates.main.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import es.fenralio.R;
import es.fenralio.schoolmates.DialogUtils;

public final class UploadingImageFragment extends Fragment {

    private GalleryCallbacks listener;

    // Arguments
    private String imagePath;

    // UI
    private TouchImageView photoView;
    private TextView titleView;
    private View returnButton;
    private View deleteButton;

    public UploadingImageFragment() {
    }

    public static UploadingImageFragment newInstance(String imagePath) {
        UploadingImageFragment fragment = new UploadingImageFragment();
        Bundle args = new Bundle();
        args.putString("KEY_IMAGE_PATH", imagePath);
        fragment.setArguments(args);
        return fragment;
    }
    //region LifeCycle
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null) {
            if (activity instanceof GalleryCallbacks) {
                listener = (GalleryCallbacks) activity;
            }
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is used without a null check, so the fragment must be created through
        // newInstance or given arguments some other way.
        if (getArguments().containsKey("KEY_IMAGE_PATH")) {
            imagePath = getArguments().getString("KEY_IMAGE_PATH");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_uploading_image, container, false);

        returnButton = view.findViewById(R.id.btnReturn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRecordingCancelled();
                }
            }
        });

        titleView = (TextView) view.findViewById(R.id.txtTitle);
        titleView.setText("");

        deleteButton = view.findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete callback runs from the confirm dialog's click listener and passes the
                // path read in onCreate.
                DialogUtils.createConfirmDialog(UploadingImageFragment.this.getActivity(),
                        true,
                        getString(R.string.gallery_remove_photo) + "?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onDeleteImage(imagePath);
                                }
                            }
                        })
                        .show();
            }
        });

        // Show the uploading photo
        photoView = (TouchImageView)view.findViewById(R.id.imgPhoto);
        if (imagePath != null) {
            ImageLoader.getInstance().displayImage("file://" + imagePath, photoView);
        }
        return view;
    }
    //endregion
}
