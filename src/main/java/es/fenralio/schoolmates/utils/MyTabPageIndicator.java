/*
 * A horizontally scrolling row of text tabs with a drawn border, a selected-state underline,
 * optional arrow views and an optional second indicator kept in step with this one. setTabs builds
 * one TabTextView per title inside a LinearLayout strip. A tab click goes through
 * tabClickListener, which selects the tab here and on the linked indicator and, when profileTabs
 * is set, switches the profile list to that section. setCurrentItem posts a runnable that centres
 * the chosen tab. onScrollChanged copies this view's scroll to the linked indicator and refreshes
 * the arrows. onMeasure sets a shared tabWidth that each TabTextView reads while it measures
 * itself.
 */
package es.fenralio.schoolmates.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.main.profile.ProfileAdapter;

import java.util.List;

public class MyTabPageIndicator extends HorizontalScrollView {

    private final String tag = getClass().getSimpleName();
    private final TabStrip tabStrip;
    private boolean hideTopBorder = false;
    /**
     * These sizes start in dp and are turned into pixels by readStyleAttributes before any XML
     * values override them.
     */
    private int bottomPadding = 2;
    private int tabMinWidth = 30;
    private int textSize = 18;
    private int unselectedColor = 0xFF888888;

    /**
     * A null title in setTabs is replaced by this value, so setText always gets a CharSequence.
     */
    private static final CharSequence emptyText;

    private int selectedTextColor = 0xFF0000FF;
    private int unselectedTextColor = 0xFF000000;
    private int fillColor = Color.argb(0, 0, 0, 0);
    /**
     * Width each tab is measured to at least, set in onMeasure; -1 lets a tab keep its natural
     * width.
     */
    private int tabWidth;
    private int selectedIndex;

    /**
     * Indicator that mirrors this one's selection and scroll position; set through
     * setFloatIndicator.
     */
    private MyTabPageIndicator linkedIndicator;

    private TabArrow leftArrow;
    private TabArrow rightArrow;

    /**
     * Static, so it is shared by every instance and holds the bottom padding of whichever
     * indicator was built last.
     */
    public static int tabPadding = 2;
    public List<String> tabTitles;

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View view) {

            // Every tab carries its position in index, which is set in setTabs.
            final int currentTab = ((TabTextView) view).index;

            if (linkedIndicator != null) {
                linkedIndicator.setCurrentItem(currentTab);
            }

            setCurrentItem(currentTab);

            if (profileTabs != null) {

                ProfileAdapter adapter = profileTabs;

                // From here the profile adapter is switched to the section at the same position as
                // the tab, so sections and sectionItems must hold at least as many entries as
                // there are tabs.
                AudioUtils.releaseLifecycleHelper(adapter.activity);

                adapter.currentSection = adapter.sections.get(currentTab);
                adapter.currentItems = adapter.sectionItems.get(currentTab);
                ((ArrayAdapter) ((HeaderViewListAdapter) adapter.listView.getAdapter())
                        .getWrappedAdapter()).notifyDataSetChanged();
                // The list returns to its first row, and the floating view's top margin is reset
                // to 0 for the new section.
                adapter.listView.setSelection(0);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adapter.floatView.getLayoutParams();
                layoutParams.topMargin = 0;
                adapter.floatView.setLayoutParams(layoutParams);

                adapter.updateFooter(currentTab);

                // The footer is hidden for the user info section and shown for every other
                // section.
                if (adapter.currentSection == ProfileAdapter.ProfileSection.USER_INFO) {

                    adapter.footerView.setVisibility(GONE);

                } else {
                    adapter.footerView.setVisibility(VISIBLE);
                }
            }
        }
    };

    public ProfileAdapter profileTabs;
    private int leftArrowId = -1;
    private int rightArrowId = -1;

    static {

        emptyText = "";

    }

    public MyTabPageIndicator(final Context context) {
        this(context, null);
    }

    public MyTabPageIndicator(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabStrip = new TabStrip(context);
        // The strip is the scroll view's only child; updateArrows reads its width through
        // getChildAt(0).
        addView(tabStrip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        readStyleAttributes(context, attrs);

    }

    private void readStyleAttributes(final Context context, final AttributeSet attrs) {

        final float density = context.getResources().getDisplayMetrics().density;
        // The defaults are multiplied by screen density first; a matching XML attribute below then
        // replaces the value with pixels read from the theme.
        bottomPadding *= density;
        tabMinWidth *= density;
        textSize *= density;

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MyTabPageIndicator);
        final int indexCount = array.getIndexCount();

        for (int i = 0; i < indexCount; i++) {

            final int attr = array.getIndex(i);

            // The cases follow the attribute positions in the MyTabPageIndicator styleable, and
            // position 5 is not read.
            switch (attr) {

                case 0:

                    hideTopBorder = array.getBoolean(attr, false);
                    break;

                case 1:

                    unselectedColor = array.getColor(attr, 0xFF888888);
                    break;

                case 2:

                    bottomPadding = array.getDimensionPixelSize(attr, 10);
                    break;

                case 3:

                    textSize = array.getDimensionPixelSize(attr, 18);
                    break;

                case 4:

                    tabMinWidth = array.getDimensionPixelSize(attr, 30);
                    break;

                case 6:

                    selectedTextColor = array.getColor(attr, 0xFF0000FF);
                    break;

                case 7:

                    unselectedTextColor = array.getColor(attr, 0xFF000000);
                    break;

                case 8:

                    fillColor = array.getColor(attr, Color.argb(0, 0, 0, 0));
                    break;

                case 9:

                    leftArrowId = array.getResourceId(attr, -1);
                    break;

                case 10:

                    rightArrowId = array.getResourceId(attr, -1);
                    break;

                default:
                    break;
            }
        }

        array.recycle();

        // The bottom padding that was read is published to the static field shared across
        // indicators.
        tabPadding = bottomPadding;
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int specMode = MeasureSpec.getMode(widthMeasureSpec);
        // Fill-viewport mode is on only when the parent fixes this view's width exactly.
        final boolean newFillMode = specMode == MeasureSpec.EXACTLY;
        setFillViewport(newFillMode);
        final int childCount = tabStrip.getChildCount();

        // With two or more tabs and a known width, up to four tabs share the width evenly, and
        // more than four are sized to a fifth each so the row scrolls. Example: 1000px with 3 tabs
        // gives 333px each, and with 7 tabs 200px each.
        if ((childCount > 1) && ((specMode == MeasureSpec.EXACTLY) || (specMode == MeasureSpec.AT_MOST))) {

            if (childCount > 4) {

                tabWidth = MeasureSpec.getSize(widthMeasureSpec) / 5;
            } else {

                tabWidth = MeasureSpec.getSize(widthMeasureSpec) / childCount;
            }
            
        } else {
            tabWidth = -1;
        }

        final int oldWidth = getMeasuredWidth();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int newWidth = getMeasuredWidth();

        // When a fixed width changes, the current tab is selected again so that it is centred for
        // the new width.
        if (newFillMode && (oldWidth != newWidth)) {
            setCurrentItem(selectedIndex);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A centring scroll that was dropped in onDetachedFromWindow is posted again once the view
        // is back in a window.
        if (pendingScroll != null) {
            post(pendingScroll);
        }

        // The arrows are sibling views found by the resource ids read from the style, and a cast
        // to TabArrow is required.
        leftArrow = (TabArrow) AppUtils.findSiblingView(this, leftArrowId);
        rightArrow = (TabArrow) AppUtils.findSiblingView(this, rightArrowId);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (pendingScroll != null) {
            removeCallbacks(pendingScroll);
        }
    }

    public void setHideTopBorder(boolean hideTopBorder) {
        this.hideTopBorder = hideTopBorder;
    }

    private boolean pendingSync = false;

    public void setFloatIndicator(MyTabPageIndicator anotherTabs) {

        // The scroll copy waits for the next onDraw, so it happens after both views have been laid
        // out.
        pendingSync = true;
        linkedIndicator = anotherTabs;
    }

    @Override
    protected void onDraw(Canvas canvas) {


        if (pendingSync) {

            pendingSync = false;
            scrollTo(linkedIndicator.getScrollX(), linkedIndicator.getScrollY());
            updateArrows();

        }

        super.onDraw(canvas);
    }

    /**
     * The horizontal row that holds the tab views inside the scroll view.
     */
    private static final class TabStrip extends LinearLayout {

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }
    }

    private final class TabTextView extends TextView {

        int index;


        public TabTextView(Context context) {
            super(context, null, R.attr.myTabPageIndicatorStyle);

            setGravity(Gravity.CENTER);

            {
                // The bottom padding is replaced by the indicator's bottomPadding, which also
                // drives the border stroke in onDraw.
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomPadding);
            }

        }

        @Override
        public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // The first pass finds the text's natural width, and the second fixes the width at the
            // larger of that and tabWidth. This override ignores the width spec from the strip's
            // weighted layout params.
            super.onMeasure(MeasureSpec.makeMeasureSpec(tabWidth, MeasureSpec.UNSPECIFIED), heightMeasureSpec);

            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(getMeasuredWidth(), tabWidth), MeasureSpec.EXACTLY), heightMeasureSpec);
        }

        @Override
        protected final void onDraw(Canvas canvas) {

            Path path = new Path();

            Paint mPaint = new Paint();

            final int h = getHeight();
            // The drawn width reaches bottomPadding beyond the view, so rounded corners of
            // adjacent tabs overlap instead of leaving gaps.
            final int w = getWidth() + bottomPadding;

            Path path2 = new Path();
            // Only the selected tab gets an underline along its bottom edge, inset 8px at each
            // end.
            if (isSelected()) {
                path2.moveTo(8, h);
                path2.lineTo(w - 8, h);
            }

            // The fill starts half a stroke down so the top border line drawn at the same height
            // covers its upper edge.
            path.addRect(0, bottomPadding >> 1, w, h, Path.Direction.CW);
            path.close();

            mPaint.setStrokeWidth(bottomPadding);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            /**
             * PathEffect 是绘制路径的效果，用来对几何图形应用某种风格。 具体又分为很多种：
             CornerPathEffect 实现带角的路径效果，有点类似于扭曲效果。
             DashPathEffect 实现带段的路径效果，比如把实线改为虚线。
             DiscretePathEffect 实现离散路径效果。
             PathDashPathEffec 实现形状的拷贝。
             */
            mPaint.setPathEffect(new CornerPathEffect(bottomPadding));
            mPaint.setAntiAlias(true);
            mPaint.setColor(fillColor);
            mPaint.setStyle(Paint.Style.FILL);

            canvas.drawPath(path, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);

            // Hiding the top border paints it in the fill colour rather than skipping the draw.
            if (hideTopBorder) {

                mPaint.setColor(fillColor);

            } else {
                mPaint.setColor(unselectedColor);
            }

            canvas.drawLine(0, bottomPadding / 2, w, bottomPadding / 2, mPaint);
            mPaint.setColor(unselectedColor);
            canvas.drawPath(path2, mPaint);

            super.onDraw(canvas);
        }

        @Override
        public final void setSelected(final boolean selected) {
            super.setSelected(selected);
            // The text colour follows the selection state, so setCurrentItem's setSelected call
            // recolours each tab.
            setTextColor(selected ? selectedTextColor : unselectedTextColor);
        }
    }

    public int getSelectedTabIndex() {
        return selectedIndex;
    }


    public void setTabs(final List<String> texts) {

        tabStrip.removeAllViews();
        final int count = (texts != null) ? texts.size() : 0;

        // Titles become tabs in list order; a null list gives no tabs.
        for (int i = 0; i < count; ++i) {

            CharSequence title = texts.get(i);

            if (title == null) {
                title = emptyText;
            }

            final TabTextView textView = new TabTextView(getContext());
            textView.index = i;
            textView.setFocusable(true);

            textView.setOnClickListener(this.tabClickListener);
            // 设置文本
            textView.setText(title);
            textView.setMaxLines(2);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

            // 设置文字大小

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tab_page_indicator_text_size));

            // 添加控件进
            tabStrip.addView(textView, new LinearLayout.LayoutParams(0, -1, 1.0F));
        }

        // 修正 当前下标
        if (selectedIndex >= count) {
            // The selected index is clamped into the new tab count. With no tabs it becomes -1 and
            // the setCurrentItem call below returns without action.
            selectedIndex = (count - 1);
        }

        if ((selectedIndex < 0) && (count > 0)) {
            selectedIndex = 0;
        }

        // 主动激活选中
        setCurrentItem(selectedIndex);

        // 请求重新布局
        requestLayout();


    }

    /**
     * performClick runs the same listener as a user tap, so the linked indicator and the profile
     * adapter update too, unlike setCurrentItem.
     */
    public final void selectTab(final int position) {

        if ((position >= 0) && (position < tabStrip.getChildCount())) {
            tabStrip.getChildAt(position).performClick();
        }
    }

    public void setCurrentItem(final int position) {

        final int tabCount = tabStrip.getChildCount();

        // Out-of-range positions are ignored and leave the selection unchanged.
        if ((position < 0) || (position >= tabCount)) {
            return;
        }

        selectedIndex = position;

        for (int i = 0; i < tabCount; i++) {

            final View child = tabStrip.getChildAt(i);

            final boolean isSelected = (i == position);
            child.setSelected(isSelected);

            if (isSelected) {

                final View selectedView = tabStrip.getChildAt(position);

                // Only the latest centring request is kept; an earlier posted one is cancelled.
                if (pendingScroll != null) {
                    removeCallbacks(pendingScroll);
                }

                pendingScroll = new Runnable() {
                    @Override
                    public final void run() {

                        // The scroll offset centres the tab. Example: tab left 600, tab width 200
                        // and view width 1000 give 600 - 400 = 200. Posting delays the read until
                        // the tab has its layout position.
                        final int scrollPos = selectedView.getLeft() - ((MyTabPageIndicator.this.getWidth() - selectedView.getWidth()) / 2);
                        MyTabPageIndicator.this.smoothScrollTo(scrollPos, 0);
                        MyTabPageIndicator.this.pendingScroll = null;
                    }
                };

                post(pendingScroll);
            }
        }

    }

    @Override
    public void setVisibility(final int visibility) {

        // The arrow views are shown or hidden together with the indicator.
        super.setVisibility(visibility);

        if (leftArrow != null) {
            leftArrow.setVisibility(visibility);
        }

        if (rightArrow != null) {
            rightArrow.setVisibility(visibility);
        }
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
        updateArrows();

        if (linkedIndicator != null) {

            // Every scroll is copied to the linked indicator so both rows stay aligned.
            linkedIndicator.scrollTo(getScrollX(), getScrollY());
            linkedIndicator.updateArrows();

        }
    }

    private void updateArrows() {

        // The range is the strip width minus this view's width. Example: strip 1400 and view 1000
        // give 400, so the left arrow hides at scroll 0 and the right arrow hides at 400.
        int scrollRange = getChildAt(0).getMeasuredWidth() - getMeasuredWidth();

        if (leftArrow != null) {

            if (getScrollX() == 0) {
                leftArrow.setIsShow(false);
            } else {
                leftArrow.setIsShow(true);
            }
        }

        if (rightArrow != null) {
            if (getScrollX() == scrollRange) {
                rightArrow.setIsShow(false);
            } else {
                rightArrow.setIsShow(true);
            }
        }

    }

    /**
     * Holds the centring runnable that has not yet run; it clears itself when it runs.
     */
    Runnable pendingScroll;

    /**
     * Titles are replaced by position on the tabs that already exist, so titles needs at least as
     * many entries as there are tabs.
     */
    public void setTitles(List<String> titles) {

        int size = tabStrip.getChildCount();
        for (int i = 0; i < size; i++) {

            TabTextView v = (TabTextView) tabStrip.getChildAt(i);
            v.setText(titles.get(i));
        }
    }

}
