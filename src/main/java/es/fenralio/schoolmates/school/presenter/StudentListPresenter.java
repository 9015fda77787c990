/*
 * Drives one school's paged student list, sharing a StudentListModel with a ProfileAdapter set on
 * the screen. loadNextPage sends a page_school_user_resumes request for model.page, at most one at
 * a time through the fetcher's loading flag, and a StudentPageCallback built on the fetcher
 * handles the reply. showLoading, showList and showRetry set the footer text. showList also
 * appends each page in place, or marks the list ended when a page is empty.
 */
package es.fenralio.schoolmates.school.presenter;

import android.app.Activity;
import android.view.View;
import android.widget.HeaderViewListAdapter;

import es.fenralio.R;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.pm.callback.PageLoadListener;
import es.fenralio.schoolmates.school.SchoolUserData;
import es.fenralio.schoolmates.school.callback.StudentListCallback;
import es.fenralio.schoolmates.school.model.StudentListModel;
import es.fenralio.schoolmates.school.fetch.SchoolFetcher;
import es.fenralio.schoolmates.school.fetch.StudentPageCallback;
import es.fenralio.schoolmates.school.profile.ProfileAdapter;
import es.fenralio.schoolmates.school.view.screen.StudentListScreen;

import java.util.ArrayList;

public final class StudentListPresenter implements PageLoadListener, StudentListCallback, StudentListContract {

    private final Activity activity;
    private final StudentListScreen view;
    private final long schoolId;
    private final SchoolFetcher pageLoader;
    /**
     * Holds the fetched students and the page counter; its students list is the one handed to the
     * adapter in the constructor.
     */
    private StudentListModel model;


    public StudentListPresenter(Activity activity, StudentListScreen view, String name, long schoolId) {
        this.activity = activity;
        this.view = view;
        this.schoolId = schoolId;
        pageLoader     = new SchoolFetcher(activity, this);
        model          = new StudentListModel();

        view.showTitle(activity.getString(R.string.student) + " - " + name);

        // The adapter is given model.students; showList appends to that same list and then
        // notifies the adapter.
        view.setAdapter(new ProfileAdapter(this.activity, model.students), this);

    }

    @Override
    public final void onPrepare() {

    }

    @Override
    public final void onClick(View v) {

        // Only the return button is handled, and it closes the screen through the view.
        switch (v.getId()) {

            case R.id.btnReturn:

                if(view != null) {

                    view.close();
                }

                break;
        }
    }

    @Override
    public final void showLoading() {

        if(view == null || activity == null) return;

        view.setFooterText(activity.getString(R.string.loading));
    }

    @Override
    public final void showList(ArrayList<SchoolUserData> list) {

        if(model == null || view == null || activity == null) return;

        // The page advances on every reply, empty ones included, so after pages 1 and 2 arrive the
        // next request asks for page 3.
        model.page ++;

        // An empty page is read as the end: the footer says there is no more and the list is
        // marked finished.
        if(list.isEmpty()) {

            view.setFooterText(activity.getString(R.string.no_more));
            view.markEndOfList();
        }
        else {

            model.students.addAll(list);

            view.setFooterText(activity.getString(R.string.load_more));

            /**
             * To retain scroll position after a notifydatasetchange
             */

            if(view != null) {

                // Save the ListView state
                int position = view.getListView().getFirstVisiblePosition();

                // The first visible row's offset from the list top, or 0 when no row is laid out,
                // is kept with its position so the refresh does not jump the scroll.
                View v = view.getListView().getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                // The cast relies on the list's adapter being a HeaderViewListAdapter wrapping the
                // ProfileAdapter; any other adapter would throw ClassCastException here.
                ProfileAdapter adapter = (ProfileAdapter)((HeaderViewListAdapter)view.getListView().getAdapter()).getWrappedAdapter();
                adapter.notifyDataSetChanged();

                view.getListView().setSelectionFromTop(position, top);

            }
        }
    }

    @Override
    public final void showRetry() {

        if(view == null || activity == null) return;

        view.setFooterText(activity.getString(R.string.retry));
    }

    @Override
    public final void loadNextPage() {

        if(pageLoader != null && model != null) {

            // Only one page request at a time
            if(!pageLoader.loading) {

                // Set before the request goes out, so later calls return early until something
                // clears the flag.
                pageLoader.loading = true;

                if(pageLoader.callback != null) {

                    pageLoader.callback.showLoading();
                }

                HttpRequestTask requestTask = new HttpRequestTask(pageLoader.context, false, null);
                // The response goes to StudentPageCallback built on this fetcher, not to the presenter
                // directly.
                requestTask.listener = new StudentPageCallback(pageLoader);

                // Arguments: school id, page number, page size
                requestTask.start(new RpcRequest("page_school_user_resumes").addToArgs(schoolId).addToArgs(model.page).addToArgs(10));
            }
        }
    }


}
