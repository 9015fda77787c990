/*
 * Shows the login layout with its title set from a string resource; it holds no state and has no
 * other behavior.
 */
package es.fenralio.schoolmates.start;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.fenralio.R;

public final class LoginFragment extends Fragment {
    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_login, container, false);

        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        // getActivity is non-null here because onCreateView runs while the fragment is attached.
        txtTitle.setText(getActivity().getString(R.string.fragment_login_title));

        return v;
    }
}
