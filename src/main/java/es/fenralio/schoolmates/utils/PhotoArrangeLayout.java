/*
 * Arranges one to nine child photos into fixed grid patterns that always span the full offered
 * width. onMeasure first picks a height spec for a lone child from an Integer[] tag holding the
 * image's width and height. It then measures each child to a full, half or third of the width
 * according to the child count, and sizes itself to fit that pattern. onLayout places the children
 * on the same grid, shrinking each cell by the child's margins, so every child must carry
 * MarginLayoutParams, which the layout-params overrides at the end guarantee. With zero or more
 * than nine children no child is measured or laid out, and the height comes from the incoming
 * spec.
 */
package es.fenralio.schoolmates.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

//对许多相片进行友好的排列.

public class PhotoArrangeLayout extends ViewGroup {

    public PhotoArrangeLayout(Context context) {
        super(context);
    }

    public PhotoArrangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoArrangeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PhotoArrangeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are used and the modes of both specs are ignored, so the width is taken
        // as the full available width even under AT_MOST.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parantHeight = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
        // Half and third cell sizes use integer division: a width of 1080 gives 540 and 360, while
        // a width of 1000 gives thirds of 333 that leave one pixel unused at the right.
        int halfWidthSpec = View.MeasureSpec.makeMeasureSpec(parentWidth / 2, View.MeasureSpec.EXACTLY);
        int thirdWidthSpec = View.MeasureSpec.makeMeasureSpec(parentWidth / 3, View.MeasureSpec.EXACTLY);
        // Fallback for a lone child with no usable tag: at most a square, so the child may choose
        // a smaller height.
        int heightSpec=View.MeasureSpec.makeMeasureSpec(parentWidth,View.MeasureSpec.AT_MOST);
        switch (childCount) {
            case 1:
                View view = this.getChildAt(0);
//如果孩子只有1个,按标签中的宽高决定孩子的高度
                Object tag = view.getTag();
                if (tag != null && tag instanceof Integer[]) {
                    Integer[] values = (Integer[]) tag;
                    if (values[0] != null && values[1] != null) {
                        if (values[0] != 0 && values[1] != 0) {
//宽>=高，按宽高比计算高度
                            if (values[0] >= values[1]) {
                                // Integer arithmetic on the unboxed values: a 1600x900 photo at
                                // width 1080 gives 1080*900/1600 = 607. The break leaves the whole
                                // switch.
                                heightSpec = View.MeasureSpec.makeMeasureSpec((int) (parentWidth * values[1] / values[0]), View.MeasureSpec.EXACTLY);
                                break;
//高/宽<=1.8时按比例计算，否则使高度=父母的宽度
                            } else {
                                // Photos up to 1.8 times taller than wide keep their ratio, so
                                // 900x1200 at width 1080 gives 1440. A 500x1000 photo (ratio 2) is
                                // capped to a square of 1080.
                                if ((float) (values[1]) / values[0] <= 1.8) {
                                    heightSpec = View.MeasureSpec.makeMeasureSpec((int) (parentWidth * values[1] / values[0]), View.MeasureSpec.EXACTLY);
                                } else {
                                    heightSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
                                    break;
                                }
                            }
                        } else {
                            // A zero width or height in the tag gives a square.
                            heightSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
                            break;
                        }
                    }
                }
                break;
            default:

                break;
        }
        // Cell assignment by count: 2 is two stacked full-width rows of half height; 3 is one
        // full-width row over two half cells; 4 is 2x2 halves; 5 is two halves over three thirds;
        // 6 to 9 are thirds in a three-column grid. Counts outside 1 to 9 measure nothing.
        switch (childCount) {
            case 1:
                getChildAt(0).measure(widthSpec, heightSpec);
                break;
            case 2:
                // Width is the exact full width and height is half the width, so each row is full
                // width by half width.
                getChildAt(0).measure(widthSpec, halfWidthSpec);
                getChildAt(1).measure(widthSpec, halfWidthSpec);
                break;
            case 3:
                getChildAt(0).measure(widthSpec, halfWidthSpec);
                getChildAt(1).measure(halfWidthSpec, halfWidthSpec);
                getChildAt(2).measure(halfWidthSpec, halfWidthSpec);
                break;
            case 4:
                getChildAt(0).measure(halfWidthSpec, halfWidthSpec);
                getChildAt(1).measure(halfWidthSpec, halfWidthSpec);
                getChildAt(2).measure(halfWidthSpec, halfWidthSpec);
                getChildAt(3).measure(halfWidthSpec, halfWidthSpec);
                break;
            case 5:
                getChildAt(0).measure(halfWidthSpec, halfWidthSpec);
                getChildAt(1).measure(halfWidthSpec, halfWidthSpec);
                getChildAt(2).measure(thirdWidthSpec, thirdWidthSpec);
                getChildAt(3).measure(thirdWidthSpec, thirdWidthSpec);
                getChildAt(4).measure(thirdWidthSpec, thirdWidthSpec);
                break;
            case 6:
                getChildAt(0).measure(thirdWidthSpec, thirdWidthSpec);
                getChildAt(1).measure(thirdWidthSpec, thirdWidthSpec);
                getChildAt(2).measure(thirdWidthSpec, thirdWidthSpec);
                getChildAt(3).measure(thirdWidthSpec, thirdWidthSpec);
                getChildAt(4).measure(thirdWidthSpec, thirdWidthSpec);
                getChildAt(5).measure(thirdWidthSpec, thirdWidthSpec);
                break;
            case 7:
            case 8:
            case 9:
                for (int i = 0; i < childCount; i++) {
                    getChildAt(i).measure(thirdWidthSpec, thirdWidthSpec);
                }
                break;
            default:
                break;
        }
//测自己的大小.强制左右铺满,上下由内容决定
        int width = parentWidth;
        int height = parantHeight;
        // Own height follows the rows of the pattern. Five children need a half plus a third of
        // the width, 5*width/6 (900 at 1080), and six need two rows of thirds, 2*width/3 (720).
        // Counts 7 to 9 reserve a square even when the last row is partial.
        switch (childCount) {
            case 1:
                // For one child the height is whatever its own measure produced from heightSpec,
                // so under the AT_MOST fallback the child's content decides.
                height = getChildAt(0).getMeasuredHeight();
                break;
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
                height = width;
                break;
            case 5:
                height = 5 * width / 6;
                break;
            case 6:
                height = 2 * width / 3;
                break;
            default:
                break;
        }
        setMeasuredDimension(width, height);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int childCount = getChildCount();
        // Layout reuses the measured width, so the cells match those sized in onMeasure. The shift
        // equals width / 2 for non-negative widths.
        int halfWidth = width >> 1;
        int thirdWidth = width / 3;
        switch (childCount) {
            case 1:
                // A lone child fills the whole view, and no margin is applied.
                getChildAt(0).layout(0, 0, width, height);
                break;
            case 2:
                View child0 = getChildAt(0);
                // Each cell is shrunk by the margin on the side facing its neighbour. The first
                // child's bottom margin and the second child's top margin split the gap at
                // halfWidth.
                child0.layout(0, 0, width, halfWidth - ((MarginLayoutParams) child0.getLayoutParams()).bottomMargin);
                View child1 = getChildAt(1);
                child1.layout(0, halfWidth + ((MarginLayoutParams) child1.getLayoutParams()).topMargin, width, width);
                break;
            case 3:
                View child0_1 = getChildAt(0);
                MarginLayoutParams child0_1MarginParams = (MarginLayoutParams) child0_1.getLayoutParams();
                child0_1.layout(0, child0_1MarginParams.topMargin, width, halfWidth - child0_1MarginParams.bottomMargin);
                View child1_1 = getChildAt(1);
                MarginLayoutParams child1_1MarginParams = (MarginLayoutParams) child1_1.getLayoutParams();
                // In the bottom row of the three-child pattern, the left cell's right margin and
                // the right cell's left margin open the gap at the vertical midline. Both rows end
                // at width, matching the square measured height.
                child1_1.layout(0, halfWidth + child1_1MarginParams.topMargin, halfWidth - child1_1MarginParams.rightMargin, width);
                View child2_1 = getChildAt(2);
                MarginLayoutParams child2_1MarginParams = (MarginLayoutParams) child2_1.getLayoutParams();
                child2_1.layout(halfWidth + child2_1MarginParams.leftMargin, halfWidth + child2_1MarginParams.topMargin, width, width);
                break;
            case 4:
                for (int i = 0; i < childCount; i++) {
                    // Row and column in the 2x2 grid. For example, i = 3 gives row 1, column 1:
                    // the cell from (halfWidth, halfWidth) to (2*halfWidth, 2*halfWidth), inset by
                    // all four margins.
                    int rowIndex = i / 2;
                    int columnIndex = i % 2;
                    View child_i = getChildAt(i);
                    MarginLayoutParams marginParams_i = (MarginLayoutParams) child_i.getLayoutParams();
                    child_i.layout(columnIndex * halfWidth + marginParams_i.leftMargin, rowIndex * halfWidth + marginParams_i.topMargin,
                            (columnIndex + 1) * halfWidth - marginParams_i.rightMargin, (rowIndex + 1) * halfWidth - marginParams_i.bottomMargin);
                }
                break;
            case 5:
                for (int i = 0; i < childCount; i++) {
                    int rowIndex = 0;
                    int columnIndex = 0;
                    if (i < 2) {
                        rowIndex = 0;
                        columnIndex = i;
                    } else {
                        // Any non-zero row value only selects the lower branch, whose top is fixed
                        // at halfWidth. At width 1080, children 2 to 4 sit at y 540 to 900 in
                        // columns 360 wide.
                        rowIndex = 2;
                        columnIndex = i - 2;
                    }
                    View child_i = getChildAt(i);
                    MarginLayoutParams marginParams_i = (MarginLayoutParams) child_i.getLayoutParams();
                    if (rowIndex == 0) {
                        child_i.layout(columnIndex * halfWidth + marginParams_i.leftMargin, rowIndex * halfWidth + marginParams_i.topMargin,
                                (columnIndex + 1) * halfWidth - marginParams_i.rightMargin, (rowIndex + 1) * halfWidth - marginParams_i.bottomMargin);
                    } else {
                        child_i.layout(columnIndex * thirdWidth + marginParams_i.leftMargin, halfWidth + marginParams_i.topMargin,
                                (columnIndex + 1) * thirdWidth - marginParams_i.rightMargin, halfWidth + thirdWidth - marginParams_i.bottomMargin);
                    }
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                for (int i = 0; i < childCount; i++) {
                    // Three-column grid: i = 7 gives row 2, column 1, the cell starting at
                    // (thirdWidth, 2*thirdWidth).
                    int rowIndex = i / 3;
                    int columnIndex = i % 3;
                    View child_i = getChildAt(i);
                    MarginLayoutParams marginParams_i = (MarginLayoutParams) child_i.getLayoutParams();
                    child_i.layout(columnIndex * thirdWidth + marginParams_i.leftMargin,
                            rowIndex * thirdWidth + marginParams_i.topMargin,
                            columnIndex * thirdWidth + thirdWidth - marginParams_i.rightMargin,
                            rowIndex * thirdWidth + thirdWidth - marginParams_i.bottomMargin);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Lets margins declared on children in XML be read, since onLayout casts every child's
        // params to MarginLayoutParams.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get margin-capable params that default to wrap_content.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Used for params that fail checkLayoutParams, wrapping them so that the casts in onLayout
        // hold.
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

}
