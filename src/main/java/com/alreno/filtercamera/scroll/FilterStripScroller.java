/*
 * Drives the strip of filter items and a horizontal swipe offset that switches filters. init
 * records where a swipe began, and onDrag keeps scrollOffset as the distance from that point.
 * fling then animates the offset on a background thread either back to zero or out to limit, and
 * after the next finished frame it switches the filter and resets the offset. bindScrollView wires
 * existing views with labels, icons and a touch listener, so tapping an item selects its filter
 * once a frame completes; scrollToItem highlights and centres an item. offsetLock guards the
 * offset between the drag, the animation and getScrollOffset.
 */
package com.alreno.filtercamera.scroll;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;
import com.alreno.filtercamera.Utils.Vector2D;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;
import com.alreno.filtercamera.core.FilterGrid;
import com.alreno.filtercamera.core.FilterGrid2;

import java.util.concurrent.TimeUnit;

public class FilterStripScroller {
    public static Object stateLock = new Object();
    /**
     * Guards scrollOffset and scrollTracker, which are written by onDrag and the fling thread and
     * read by getScrollOffset.
     */
    public static Object offsetLock = new Object();

    /**
     * Set by init; onDrag uses it as the origin for scrollOffset and would fail if init had not
     * run first.
     */
    private static Vector2D downPoint;
    private static Vector2D previousPoint;
    /**
     * The change between two successive drag events, not from the start.
     */
    public static Vector2D scrollTracker;

    /**
     * Horizontal pixels from downPoint; the sign gives the direction, and fling drives it to 0 or
     * to ±limit.
     */
    private static float scrollOffset;
    /**
     * True from the start of a fling until the frame-done listener after the animation clears it.
     */
    public static volatile boolean scrolling;

    private HorizontalScrollView scrollView;
    private LinearLayout scrollLayout;
    /**
     * Indexed like FilterCore.filters; the touch listener finds a tapped view's index by searching
     * this array.
     */
    private RelativeLayout[] itemLayouts;
    /**
     * The child made visible by onItemChanged; a rebind with newItems carries its VISIBLE state
     * over to the new views.
     */
    private RelativeLayout[] itemContainers;

    private float targetDistance;
    /**
     * Decides both the animation target and whether the filter switches once the animation ends.
     */
    private boolean snapBack;

    public static void resetOffset(){
        scrollOffset = 0;
    }
    /**
     * Picks the drawable for the filter type at this index; a type not listed leaves the icon as
     * it was.
     */
    private void setFilterIcon(ImageView icon, int filterNumber){
        switch (FilterCore.filters[filterNumber].filter) {
            case OIL:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_oil));
                break;
            case SKETCH_BW_1:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_bw_sketch_1));
                break;
            case PIXELIZE_HEXA:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_hexa));
                break;
            case PIXELIZE_TRIANGLES:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_mosaic));
                break;
            case PIXELIZE_BLOCKS:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_blocks));
                break;
            case LOMO_1:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_lomo_1));
                break;
            case LOMO_2:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_lomo_2));
                break;
            case BINARIZE:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_binarize));
                break;
            case BLACK_STROKES:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_black_strokes));
                break;
            case BW_MODIFY:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_bw));
                break;
            case CARTOON:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_cartoon));
                break;
            case COLOR_PENCIL:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_coloured_pencil));
                break;
            case GRAY_GRADIENTS:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_gray_grad));
                break;
            case ORIGINAL:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_original));
                break;
            case PIXELIZE:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_pixelize));
                break;
            case RED:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_red));
                break;
            case SEPIA:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_sepia));
                break;
            case TEST_TEXTURE:
                icon.setImageDrawable(MainActivity.instance.getResources().getDrawable(R.drawable.ic_grey_pencil));
                break;
        }
    }

    public static void init(Vector2D point) {
        downPoint = new Vector2D(point);
        previousPoint = new Vector2D(point);
        scrollTracker = new Vector2D(0, 0);
        scrolling = false;
    }

    /**
     * The cast truncates toward zero, e.g. -3.7 becomes -3.
     */
    public static int getScrollOffset() {
        synchronized (offsetLock) {
            return (int) scrollOffset;
        }
    }

    public void fling(final float velocity, final int limit) {
        // A zero offset means there is nothing to animate, so scrolling stays unchanged.
        if (scrollOffset == 0) {
            return;
        }

        Log.e("TEST", "Velocity is " + Float.toString(velocity));

        // Snap back when the velocity opposes the drag, or when it is slower than 450 and the drag
        // is under 40% of limit, e.g. offset 300, limit 1000, velocity 200 gives 0.3 < 0.4, so it
        // snaps back.
        snapBack = scrollOffset * velocity < 0 || (Math.abs(velocity) < 450.0f && Math.abs(scrollOffset) / limit < 0.4f);
        if (snapBack) {
            targetDistance = -scrollOffset;
        } else {
            // Otherwise it travels the rest of the way out, e.g. offset 700 with limit 1000 gives
            // a target of 300.
            targetDistance = (limit - Math.abs(scrollOffset)) * Math.signum(scrollOffset);
        }

        // Set before the task starts, so readers see the fling as active for its whole run.
        scrolling = true;
        new AsyncTask() {

            private final int frames = 5;
            private final int durationMs = 1000;
            private final int stepCount = 200;



            protected Void animate(Void... params) {
                // Each iteration moves 1/200 of the distance, e.g. -700 / 200 = -3.5, and waits
                // 1000 / 200 = 5 ms first, so the whole move takes about a second.
                float step = targetDistance / (stepCount);
                while (true) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(durationMs / stepCount);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    synchronized (offsetLock) {
                        scrollOffset += step;

                        // Ends near zero, within |0.1 + step|, by snapping to 0, or clamps at
                        // ±limit; one of these is reached as the offset moves by step each pass.
                        if (Math.abs(scrollOffset) <= Math.abs(0.1f + step)) {
                            scrollOffset = 0;
                            break;
                        } else if (Math.abs(scrollOffset) >= limit) {
                            scrollOffset = Math.signum(scrollOffset) * limit;
                            break;
                        }
                    }
                }

                return null;
            }


            // Runs on the UI thread after the loop; the switch and reset wait for the next
            // finished frame instead of happening at once.
            protected void finishAnimation(Void aVoid) {
                MainActivity.cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
                    @Override
                    public void onFrameDone() {
                        if (!snapBack) {
                            // The offset is ±limit here, so a negative value, meaning a drag to
                            // the left, passes true.
                            MainActivity.cameraController.switchFilter(scrollOffset < 0);
                        }
                        FilterStripScroller.resetOffset();
                        scrolling = false;
                    }
                });
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // The Void[0] given to executeOnExecutor arrives as objects, so the cast holds.
                return animate((Void[])objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                finishAnimation((Void)o);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Each listed action is consumed so the item keeps receiving the gesture; only ACTION_UP acts,
     * and unlisted actions return false.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            boolean handled = false;
            switch (motionEvent.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    handled = true;
                    break;
                case MotionEvent.ACTION_UP:
                    handled = true;
                    RelativeLayout selectedItem = (RelativeLayout) view;
                    for (int i = 0; i < itemLayouts.length; ++i) {
                        if (selectedItem.equals(itemLayouts[i])) {
                            selectFilter(i);
                            break;
                        }
                    }

                    break;
                case MotionEvent.ACTION_CANCEL:
                    handled = true;
                    break;
                case MotionEvent.ACTION_SCROLL:
                    handled = true;
                    break;
                case MotionEvent.ACTION_HOVER_ENTER:
                    handled = true;
                    break;
                case MotionEvent.ACTION_HOVER_MOVE:
                    handled = true;
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    handled = true;
                    break;
            }
            return handled;
        }
    };

    /**
     * With instant apply the filter is selected at once; the per-mode update still waits for the
     * next finished frame, so in SINGLE mode selectFilter runs twice.
     */
    public void selectFilter(final int index) {

        if (MainActivity.instantFilterApply)
            MainActivity.cameraController.selectFilter(FilterCore.filters[index].filter);


        // Registering a listener replaces whatever the controller held before, and fling uses the
        // same mechanism.
        MainActivity.cameraController.setFrameDoneListener(new FilterCore.FrameDoneListener() {
            @Override
            public void onFrameDone() {
                if (FilterCore.filterMode == FilterCore.FilterMode.QUATRO) {
                    FilterGrid2.selectFilter(FilterCore.filters[index].filter);
                } else if (FilterCore.filterMode == FilterCore.FilterMode.MANY) {
                    FilterGrid.setFilter(FilterCore.filters[index].filter);
                } else if (FilterCore.filterMode == FilterCore.FilterMode.SINGLE) {
                    MainActivity.cameraController.selectFilter(FilterCore.filters[index].filter);
                }
            }
        });


    }

    /**
     * Needs init first; the offset is measured from the down point and the tracker from the
     * previous event.
     */
    public void onDrag(MotionEvent event) {
        synchronized (offsetLock) {
            scrollTracker.set(event.getX() - previousPoint.x, event.getY() - previousPoint.y);

            scrollOffset = event.getX() - downPoint.x;
        }


        // previousPoint is updated outside offsetLock, after the tracker has already used its old
        // value.
        previousPoint.x = event.getX();
        previousPoint.y = event.getY();
    }

    public void onItemChanged(int newItemNumber) {
        // Needs bindScrollView first, and the index must be a valid position in itemContainers.
        itemContainers[newItemNumber].setVisibility(View.VISIBLE);
    }

    /**
     * Expects each scroll_layout child to be a LinearLayout holding a RelativeLayout, whose inner
     * RelativeLayout has the icon at child 1 and the container at child 2, with a TextView label
     * at child 1. With newItems true, itemContainers must already exist from an earlier bind.
     */
    public void bindScrollView(HorizontalScrollView scrollView, boolean newItems) {
        this.scrollView = scrollView;
        scrollLayout = (LinearLayout) scrollView.findViewById(R.id.scroll_layout);
        // The listener only logs the first layout pass and then removes itself.
        scrollLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.e("TEST", "onGlobalLayout (scroll_layout)");
                scrollLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        itemLayouts = new RelativeLayout[FilterCore.filters.length];
        if (!newItems) {
            itemContainers = new RelativeLayout[FilterCore.filters.length];
        }

        for (int i = 0; i < FilterCore.filters.length; ++i) {
            LinearLayout curItem = (LinearLayout) scrollLayout.getChildAt(i);
            itemLayouts[i] = (RelativeLayout) curItem.getChildAt(0);
            if (!newItems) {
                itemContainers[i] = (RelativeLayout) ((RelativeLayout) itemLayouts[i].getChildAt(0)).getChildAt(2);
            } else {
                RelativeLayout curItemContainer =
                        (RelativeLayout) ((RelativeLayout) itemLayouts[i].getChildAt(0)).getChildAt(2);
                // copy visibility
                if (itemContainers[i].getVisibility() == View.VISIBLE) {
                    curItemContainer.setVisibility(View.VISIBLE);
                }
                itemContainers[i] = curItemContainer;
            }

            // Only the current filter gets the accent background here; scrollToItem also resets
            // the others.
            if (i == FilterCore.currentFilterIndex) {
                itemLayouts[i].getChildAt(0).setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.color_accent));
            }
            TextView label = (TextView) curItem.getChildAt(1);
            label.setText(FilterCatalog.shortLabelByType.get(FilterCore.filters[i].filter));
            ImageView icon = (ImageView) ((RelativeLayout) itemLayouts[i].getChildAt(0)).getChildAt(1);
            setFilterIcon(icon, i);

            itemLayouts[i].setOnTouchListener(touchListener);
        }

        if (newItems) {
            // A rebind scrolls the strip to keep the current filter in view.
            scrollToItem(FilterCore.currentFilterIndex);
        }

    }

    /**
     * Runs on the UI thread: resets every item's background, highlights the index, then centres it
     * after 80 ms using the container position and width read at that time.
     */
    public void scrollToItem(final int index) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (RelativeLayout itemLayout: itemLayouts) {
                    itemLayout.getChildAt(0).setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.notification_bar_bcg));
                }
                // set selected background
                itemLayouts[index].getChildAt(0).setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.color_accent));


                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        LinearLayout container = (LinearLayout) itemLayouts[index].getParent();
                        float offsetX = container.getX();
                        int w = container.getWidth();
                        // E.g. container x 900, width 200, scrollX 300, screen 1080 gives 900 +
                        // 100 - 300 - 540 = 160, so it scrolls to 460.
                        float distanceToCentre = offsetX + w * 0.5f - scrollView.getScrollX() - 0.5f * MainActivity.screenWidth;
                        scrollView.smoothScrollTo(scrollView.getScrollX() + (int) distanceToCentre, scrollView.getScrollY());

                    }
                }, 80);
            }
        });
    }

}
