package es.fenralio.schoolmates;

import android.widget.BaseAdapter;
import android.widget.ListView;

import es.fenralio.schoolmates.pm.callback.PageLoadListener;

/**
 * Adds adapter binding, the footer text and the end of the list to ViewController.
 */
public interface ListController extends ViewController {
    public void setAdapter(final BaseAdapter adapter, PageLoadListener pageLoadListener);
    public ListView getListView();
    public void setFooterText(String text);
    public void markEndOfList();
}
