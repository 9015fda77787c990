/*
 * Shows the students of one school. openStudentList starts it with the school's short name and id
 * as intent extras. onCreate reads them back, binds the title, list and footer views, and builds a
 * StudentListPresenter that owns the loading and list state. The presenter calls back into this
 * screen as its StudentListScreen, and clicks are passed on to the presenter. Without both extras
 * the screen shows a warning toast and finishes.
 */
package es.fenralio.schoolmates.school.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.base.ListScreen;
import es.fenralio.schoolmates.main.profile.School;
import es.fenralio.schoolmates.school.presenter.StudentListContract;
import es.fenralio.schoolmates.school.presenter.StudentListPresenter;
import es.fenralio.schoolmates.school.view.screen.StudentListScreen;

public class SchoolStudentListActivity extends ListScreen implements StudentListScreen {

    /**
     * Null when the required extras were missing, which is why onClick checks it.
     */
    private StudentListContract presenter;

    private TextView titleView;

    /************************************************************************************/
    /******** PUBLIC ********************************************************************/
    /************************************************************************************/

    public static void openStudentList(Activity activity, School school) {

        // A missing activity, school or school id leads to the warning toast instead.
        if(activity != null && school != null && school.id != null) {

            Intent intent = new Intent(activity, SchoolStudentListActivity.class);
            // onCreate needs both extras under these exact keys, or it warns and finishes.
            intent.putExtra("KEY_SCHOOL_SHORT_NAME", school.getShortName());
            intent.putExtra("KEY_SCHOOL_ID", school.id);

            activity.startActivity(intent);

        }
        else {

            AppUtils.showToast(activity, R.string.warn_invalid_school_info);
        }
    }


    /************************************************************************************/
    /******** OVERRIDE ******************************************************************/
    /************************************************************************************/

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppUtils.logActivityName(this);

        setContentView(R.layout.activity_school_student_list);

        Intent intent = getIntent();

        if(intent != null
                && intent.hasExtra("KEY_SCHOOL_SHORT_NAME")
                && intent.hasExtra("KEY_SCHOOL_ID")) {

            // titleView and the list views must be set before the presenter is built. Its
            // constructor calls showTitle and setAdapter on this screen.
            titleView  = (TextView)findViewById(R.id.txtTitle);

            // footerView, moreButton and listView are not declared here and come from the
            // superclass; the footer is inflated without a parent.
            footerView = LayoutInflater.from(this).inflate(R.layout.layout_header_footer, null);
            moreButton = (TextView)footerView.findViewById(R.id.txtHeaderFooter);

            listView = (ListView)findViewById(R.id.listView);

            // The -1 fallback applies only if the id extra cannot be read as a long, since its
            // presence was checked above.
            presenter = new StudentListPresenter(this, this,
                    intent.getStringExtra("KEY_SCHOOL_SHORT_NAME"),
                    intent.getLongExtra("KEY_SCHOOL_ID", -1L));
        }
        else {

            AppUtils.showToast(this, R.string.warn_invalid_school_info);

            finish();
        }
    }

    /************************************************************************************/
    /******** PUBLIC ********************************************************************/
    /************************************************************************************/

    @Override
    public final void showTitle(String name) {

        // titleView is set only when the extras were present, which is also the only case in which
        // a presenter exists to call this.
        titleView.setText(name);
    }

    @Override
    public final void close() {

        // Closes through the base back-press handling rather than a bare finish.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if(presenter != null)
            presenter.onClick(view);
    }

}
