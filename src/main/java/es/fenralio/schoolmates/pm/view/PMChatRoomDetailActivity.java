package es.fenralio.schoolmates.pm.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.base.BaseActivity;
import es.fenralio.schoolmates.main.LoadMoreScrollListener;
import es.fenralio.schoolmates.pm.callback.PageLoadListener;
import es.fenralio.schoolmates.pm.presenter.BackResultPresenter;
import es.fenralio.schoolmates.pm.presenter.ChatRoomDetailPresenter;
import es.fenralio.schoolmates.pm.view.contract.PMConversationView;

/**
 * Members of a group conversation, paged through a footer that loads the next page when tapped or
 * reached. Admins can add members and remove selected ones.
 */
public class PMChatRoomDetailActivity extends BaseActivity implements PMConversationView {

    private TextView title;
    private ListView listView;
    private View removeButton;
    private View addButton;
    private TextView footerText;

    private BackResultPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        FeedMessageCache.initDatabase(this);
        setContentView(R.layout.activity_pmchat_room_detail);

        this.title = (TextView) findViewById(R.id.txtTitle);
        this.listView = (ListView) findViewById(R.id.listView);
        this.removeButton = findViewById(R.id.btnRemove);
        this.addButton = findViewById(R.id.btnAdd);

        this.presenter = new ChatRoomDetailPresenter(this, getIntent(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.presenter.onPrepare();
    }

    @Override
    public void onBackPressed() {
        this.presenter.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        this.presenter.onClick(v);
    }

    @Override
    public void showTitle(String roomName) {
        this.title.setText(roomName);
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * The footer goes in before the adapter, so the list wraps it in a HeaderViewListAdapter.
     */
    @Override
    public void setAdapter(BaseAdapter adapter, final PageLoadListener pageLoadListener) {
        View footer = LayoutInflater.from(this).inflate(R.layout.layout_header_footer, this.listView, false);
        this.footerText = (TextView) footer.findViewById(R.id.txtHeaderFooter);
        this.footerText.setText(R.string.load_more);
        this.footerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageLoadListener.loadNextPage();
            }
        });
        this.listView.addFooterView(footer);
        this.listView.setAdapter(adapter);
        this.listView.setOnScrollListener(new LoadMoreScrollListener(this.footerText));
    }

    @Override
    public ListView getListView() {
        return this.listView;
    }

    /**
     * Sets the footer text: loading, load more, retry or no more.
     */
    @Override
    public void setFooterText(String text) {
        this.footerText.setText(text);
    }

    /**
     * The last page was reached: the footer goes away and stops loading.
     */
    @Override
    public void markEndOfList() {
        this.footerText.setVisibility(View.GONE);
        this.footerText.setClickable(false);
    }

    /**
     * True while members are selected: the remove button shows.
     */
    @Override
    public void setSelectionMode(boolean selecting) {
        this.removeButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
    }

    /**
     * Adding members is for the admin only.
     */
    @Override
    public void setAdminControlsVisible(boolean isAdmin) {
        this.addButton.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showConfirmDialog(AlertDialog dialog) {
        showDialog(dialog);
    }
}
