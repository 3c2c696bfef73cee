/*
 * Drives a horizontal strip of filter thumbnails: it binds each entry of FilterCore.filters to an
 * existing child view, sets its icon and label, and turns a touch release into a selection.
 * selectItem highlights the chosen item and reports its FilterCatalog type to the listener.
 * highlight recolours the items on the UI thread and, after a short delay, scrolls the strip so
 * the chosen item sits centred on screen. init must run before any other method, because the item
 * arrays and the context are set there.
 */
package com.alreno.filtercamera.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class FilterThumbnailBar {
    /**
     * Receives the filter type of the item the user picked; only one listener is held, and setting
     * another replaces it.
     */
    public interface OnFilterSelectedListener{
        void onFilterSelected(FilterCatalog.FilterType type);
    }

    OnFilterSelectedListener listener = null;
    private Context context;
    private HorizontalScrollView scrollView;
    private LinearLayout scrollLayout;
    private RelativeLayout[] itemLayouts;
    private RelativeLayout[] frames;
    /**
     * Picks a drawable by the filter type at filterIndex. A type with no case here leaves the
     * view's current image in place.
     */
    private void setFilterIcon(ImageView target, int filterIndex){
        switch (FilterCore.filters[filterIndex].filter){
            case RED:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_red));
                break;
            case SEPIA:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_sepia));
                break;
            case LOMO_1:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_lomo_1));
                break;
            case LOMO_2:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_lomo_2));
                break;
            case SKETCH_BW_1:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_bw_sketch_1));
                break;
            case CARTOON:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_cartoon));
                break;
            case COLOR_PENCIL:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_coloured_pencil));
                break;
            case PIXELIZE_HEXA:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_hexa));
                break;
            case PIXELIZE_TRIANGLES:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_mosaic));
                break;
            case BW_MODIFY:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_bw));
                break;
            case PIXELIZE_BLOCKS:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_blocks));
                break;
            case TEST_TEXTURE:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_grey_pencil));
                break;
            case BINARIZE:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_binarize));
                break;
            case GRAY_GRADIENTS:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_gray_grad));
                break;
            case BLACK_STROKES:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_black_strokes));
                break;
            case PIXELIZE:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_pixelize));
                break;
            case OIL:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_oil));
                break;
            case ORIGINAL:
                target.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_original));
                break;
        }
    }
    /**
     * Returns true for down and the other listed actions so the item keeps getting the gesture's
     * events; selection happens only on ACTION_UP, and unlisted actions return false.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean handled = true;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    RelativeLayout clickedRL = (RelativeLayout) view;
                    // The index is found by comparing the touched view with each bound item, so it
                    // always matches the position in FilterCore.filters.
                    for (int i = 0; i < itemLayouts.length; i++) {
                        if(clickedRL.equals(itemLayouts[i])){
                            selectItem(i);
                            break;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    break;
                }
                case MotionEvent.ACTION_HOVER_MOVE: {
                    break;
                }
                case MotionEvent.ACTION_SCROLL: {
                    break;
                }
                case MotionEvent.ACTION_HOVER_ENTER: {
                    break;
                }
                case MotionEvent.ACTION_HOVER_EXIT: {
                    break;
                }
                default: {
                    handled = false;
                }
            }
            return handled;
        }
    };

    /**
     * Highlights first and then notifies, so the strip already shows the new choice when the
     * listener runs. newIndex must be a valid index into FilterCore.filters.
     */
    public void selectItem(int newIndex){
        highlight(newIndex);
        if(listener!=null){
            listener.onFilterSelected(FilterCore.filters[newIndex].filter);
        }
    }

    /**
     * The layout must hold at least one container per filter, in order: each container has the
     * item RelativeLayout at child 0 and the label TextView at child 1, and the item's inner
     * RelativeLayout has the icon at child 1 and a frame at child 2. The context must be an
     * Activity, because highlight casts it to one.
     */
    public void init(Context context, final HorizontalScrollView scrollView){
        this.context = context;
        this.scrollView = scrollView;
        scrollLayout = (LinearLayout) scrollView.findViewById(R.id.scroll_layout);
        itemLayouts = new RelativeLayout[FilterCore.filters.length];
        frames = new RelativeLayout[FilterCore.filters.length];
        for (int i = 0; i < FilterCore.filters.length; i++) {
            LinearLayout container = (LinearLayout) scrollLayout.getChildAt(i);
            itemLayouts[i] = (RelativeLayout) container.getChildAt(0);
            frames[i] = (RelativeLayout) ((RelativeLayout) itemLayouts[i].getChildAt(0)).getChildAt(2);
            if(i == FilterCore.currentFilterIndex) itemLayouts[i].getChildAt(0).setBackgroundColor(context.getResources().getColor(R.color.color_accent));
            ((TextView) container.getChildAt(1)).setText(FilterCatalog.shortLabelByType.get(FilterCore.filters[i].filter));
            ImageView image = (ImageView) ((RelativeLayout) itemLayouts[i].getChildAt(0)).getChildAt(1);
            setFilterIcon(image, i);
            itemLayouts[i].setOnTouchListener(touchListener);
        }
        // Centres the current filter once binding is done, using the same path as a user selection
        // but without notifying the listener.
        highlight(FilterCore.currentFilterIndex);
    }
    public void setListener(OnFilterSelectedListener listener){
        this.listener = listener;
    }
    /**
     * Callable from any thread, since all view work is posted to the Activity's UI thread.
     */
    public void highlight(final int index){
        ((Activity)context).runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // All items are reset to the bar colour first, so only the item at index ends up
                // with the accent colour.
                for(RelativeLayout itemLayout: itemLayouts){
                    itemLayout.getChildAt(0).setBackgroundColor(context.getResources().getColor(R.color.notification_bar_bcg));
                }
                itemLayouts[index].getChildAt(0).setBackgroundColor(context.getResources().getColor(R.color.color_accent));
                // scroll so that the selected item ends up centered on screen
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout container = ((LinearLayout)(itemLayouts[index].getParent()));
                        float localX = container.getX();
                        int w = container.getWidth();
                        // The difference between the item's centre and the screen centre, in
                        // scroll coordinates: an item at x 600 with width 200, scrollX 100 and
                        // screen width 1080 gives 600+100-100-540 = 60, and the target scroll
                        // becomes 160.
                        float scrollOffset = localX + (w*0.5f)- scrollView.getScrollX()-MainActivity.screenWidth*0.5f;
                        scrollView.smoothScrollTo((int)scrollOffset+scrollView.getScrollX(),scrollView.getScrollY());
                    }
                }, 100);
            }
        });

    }
}
