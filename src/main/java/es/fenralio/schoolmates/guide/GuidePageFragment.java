/*
 * Renders one guide page from the page number stored in its arguments. The page is an image page,
 * a help-text page where pageImages holds -1, or, past the array's end, a closing page whose
 * button notifies the host activity. The host is captured as OnGuideFinishListener on attach and
 * released on detach.
 */
package es.fenralio.schoolmates.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import es.fenralio.R;

public final class GuidePageFragment extends Fragment {
    /**
     * Positions index this array, and -1 marks the help-text page. With seven entries and the
     * adapter's count of eight, positions 0–5 show images, 6 shows help text and 7 is the closing
     * page.
     */
    public static int[] pageImages = new int[]{
            R.drawable.guide_1_home,
            R.drawable.guide_2_post_secret,
            R.drawable.guide_3_post_social,
            R.drawable.guide_4_comment,
            R.drawable.guide_5_profile,
            R.drawable.guide_6_school,
            -1
    };
    private OnGuideFinishListener listener;

    /**
     * The page number goes into the argument bundle, which the framework restores when it
     * recreates the fragment, so it survives where a plain field would not.
     */
    public static GuidePageFragment newInstance(int pageNumber) {
        GuidePageFragment f = new GuidePageFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_PAGE_NUMBER", pageNumber);
        f.setArguments(args);
        return f;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int pageNumber = this.getArguments().getInt("KEY_PAGE_NUMBER", -1);
        View view;
        if (pageNumber < pageImages.length) {
            if (pageImages[pageNumber] == -1) {
                view = inflater.inflate(R.layout.fragment_guide_help_text, container, false);
            } else {
                view = inflater.inflate(R.layout.fragment_guide_image, container, false);
                ((ImageView) view.findViewById(R.id.imgGuide)).setImageResource(pageImages[pageNumber]);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_guide_last_page, container, false);
            view.findViewById(R.id.btnEnd).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The listener is null after onDetach, so a late click is ignored.
                    if (listener != null) {
                        listener.onGuideFinished();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails at attach time if the host activity does not implement the listener.
            this.listener = (OnGuideFinishListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
