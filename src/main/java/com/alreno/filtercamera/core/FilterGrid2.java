/*
 * Keeps the 2x2 grid of filters used in four-filter mode, the selected cell, and the geometry that
 * places each cell's filter output in the preview. setupPreview has to run first. It builds the
 * paints drawGrid uses, derives the preview size, cell size and centering offset, allocates the
 * shared cell buffer and records the outer cell bounds through updateCellBounds.
 * computeLaunchOptions then turns a grid cell into a pixel window for a script launch. selectCell
 * and selectFilter change the selection and scroll the carousel to the catalog index of the
 * selected filter; selectFilter also stores each cell's label under a preference key that
 * loadFilters reads back.
 */
package com.alreno.filtercamera.core;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Script;
import android.renderscript.Type;
import android.widget.Toast;

import com.alreno.filtercamera.AppSettings;
import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;
import com.alreno.filtercamera.Utils.CameraUtils;
import com.alreno.filtercamera.Utils.ToastHelper;
import com.alreno.filtercamera.Utils.VibrationHelper;

/**
 * Static 2x2 filter grid, the selected cell and the cell geometry used to place each filter's
 * output in the preview. All state except the view and cell sizes is static, so every
 * instance shares it.
 */
public class FilterGrid2 {

    /**
     * Indexed [row][col]: row picks the upper or lower half and col the left or right half, the
     * same way drawGrid draws them.
     */
    static FilterCatalog.FilterType[][] filterGrid = new FilterCatalog.FilterType[2][2];

    /**
     * Each is 0 or 1. drawGrid outlines this cell, and getSelectedFilterId reads the filter stored
     * in it.
     */
    static int selectedRow = 0;
    static int selectedCol = 0;

    /**
     * Size in view pixels of the camera preview area, set by setupPreview. One dimension equals
     * the view's and the other is scaled.
     */
    public static int previewHeight;
    public static int previewWidth;

    /**
     * Outer bounds of the whole 2x2 window. The start comes from the top-left cell's launch window
     * and the end from the bottom-right one, both already inset by 2 px.
     */
    public static int cellStartX;
    public static int cellStartY;
    public static int cellEndX;
    public static int cellEndY;

    private static Paint gridPaint = new Paint();
    private static Paint framePaint = new Paint();
    private static RectF tmpRect = new RectF();
    private static Rect selectionRect = new Rect();
    /**
     * Stays null until setupPreview creates it, so drawGrid needs setupPreview to have run.
     * setupPreview also configures gridPaint and framePaint.
     */
    private static Paint selectionPaint;

    /**
     * RGBA_8888 RenderScript buffer replaced by allocateBuffers and setupPreview. It is static, so
     * every instance sees the latest one.
     */
    public static Allocation allocation;

    /**
     * Margin in view pixels that centers the preview: offsetTop applies when
     * previewWiderThanSurface is set, offsetLeft otherwise.
     */
    public static int offsetTop;
    public static int offsetLeft;

    /**
     * The same offsets as fractions of view height and width, e.g. 60 / 1080 ≈ 0.056.
     */
    public static float offsetTopRatio;
    public static float offsetLeftRatio;

    /**
     * Per-instance sizes. cellWidth and cellHeight feed computeLaunchOptions and come from
     * whichever of allocateBuffers or setupPreview ran last.
     */
    int viewWidth, viewHeight;
    int cellWidth, cellHeight;


    /**
     * The grid is static, so constructing an instance overwrites, for all instances, any filters
     * loadFilters set and resets the selection to the top-left cell. loadFilters has to run after
     * construction to keep saved choices.
     */
    public FilterGrid2() {
        filterGrid[0][0] = FilterCatalog.FilterType.COLOR_PENCIL;
        filterGrid[0][1] = FilterCatalog.FilterType.TEST_TEXTURE;
        filterGrid[1][0] = FilterCatalog.FilterType.SKETCH_BW_1;
        filterGrid[1][1] = FilterCatalog.FilterType.RED;

        selectedRow = selectedCol = 0;
    }

    /**
     * Each cell reads the label stored under the key saveSelection builds for it, falls back to
     * the label of the constructor's default for that cell, and maps the label back to a type
     * through typeByLabel.
     */
    public static void loadFilters(SharedPreferences settingsPrefs) {
        filterGrid[0][0] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 11 position QFM", FilterCatalog.labelByType.get(FilterCatalog.FilterType.COLOR_PENCIL)));
        filterGrid[0][1] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 12 position QFM", FilterCatalog.labelByType.get(FilterCatalog.FilterType.TEST_TEXTURE)));
        filterGrid[1][0] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 21 position QFM", FilterCatalog.labelByType.get(FilterCatalog.FilterType.SKETCH_BW_1)));
        filterGrid[1][1] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 22 position QFM", FilterCatalog.labelByType.get(FilterCatalog.FilterType.RED)));
    }
    /**
     * Draws lines on the outer edges and midlines, then a frame inset 15 px inside each quadrant,
     * then an outline of the selected cell inset 4 px.
     */
    public static void drawGrid(Canvas canvas, int width, int height) {

        canvas.drawLine(0, 0, width, 0, gridPaint);
        canvas.drawLine(0, height / 2, width, height / 2, gridPaint);
        canvas.drawLine(0, height, width, height, gridPaint);

        canvas.drawLine(0, 0, 0, height, gridPaint);
        canvas.drawLine(width, 0, width, height, gridPaint);
        canvas.drawLine(width / 2, 0, width / 2, height, gridPaint);


        // The frame starts in the top-left quadrant, and each offset moves it one quadrant
        // clockwise: top-right, bottom-right, bottom-left.
        tmpRect.set(15, 15, width / 2 - 15, height / 2 - 15);
        canvas.drawRect(tmpRect, framePaint);

        tmpRect.offset(width / 2, 0);
        canvas.drawRect(tmpRect, framePaint);

        tmpRect.offset(0, height / 2);
        canvas.drawRect(tmpRect, framePaint);

        tmpRect.offset(-width / 2, 0);
        canvas.drawRect(tmpRect, framePaint);

        // Each product is taken before halving. With width 1080, height 1920 and cell (1, 0), the
        // rectangle is 4, 964, 536, 1916.
        selectionRect.set(selectedCol * width / 2 + 4,
                selectedRow * height / 2 + 4,
                (selectedCol + 1) * width / 2 - 4,
                (selectedRow + 1) * height / 2 - 4);
        canvas.drawRect(selectionRect, selectionPaint);
    }


    /**
     * Stores the label for the selected cell whether or not the cell changes. If the cell already
     * holds this filter, only a toast is shown. Otherwise the carousel scrolls to the filter's
     * catalog index, the cell takes the filter and the label is shown.
     */
    public static void selectFilter(FilterCatalog.FilterType filter) {
        String label = FilterCatalog.labelByType.get(filter);

        saveSelection(label);
        if (filterGrid[selectedRow][selectedCol] == filter)
            ToastHelper.showToastOnMainThread(MainActivity.instance,
                    label + MainActivity.instance.getResources().getString(R.string.already_selected),
                    Toast.LENGTH_SHORT);
        else {
            FirstViewLayer.flingAnimator.scrollToItem(FilterCatalog.indexOf(filter));
            filterGrid[selectedRow][selectedCol] = filter;
            ToastHelper.showToastOnMainThread(MainActivity.instance, label, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The key is "filter in " plus the 1-based row and column digits plus " position QFM",
     * matching loadFilters; row 1, col 0 gives "filter in 21 position QFM". apply writes
     * asynchronously.
     */
    private static void saveSelection(String label) {
        SharedPreferences.Editor editor = AppSettings.settingsPrefs.edit();
        editor.putString("filter in " + String.valueOf(selectedRow + 1) + String.valueOf(selectedCol + 1)
                + " position QFM", label);
        editor.apply();
    }


    /**
     * row and col must be 0 or 1; any other value makes the array access throw
     * ArrayIndexOutOfBoundsException.
     */
    public static FilterCatalog.FilterType getFilter(int row, int col) {
        return filterGrid[row][col];
    }

    /**
     * Uses the unflipped windows of cells (0,0) and (1,1), so the cell sizes and offsets must
     * already be set; setupPreview calls this last.
     */
    private void updateCellBounds() {
        final Script.LaunchOptions tlc = computeLaunchOptions(0, 0, false), brc = computeLaunchOptions(1, 1, false);

        cellStartX = tlc.getXStart(); cellStartY = tlc.getYStart();
        cellEndX   = brc.getXEnd();   cellEndY   = brc.getYEnd();
    }

    /**
     * Catalog index of the filter in the selected cell, the form scrollToItem takes.
     */
    private static int getSelectedFilterId() {
        return FilterCatalog.indexOf(filterGrid[selectedRow][selectedCol]);
    }
    /**
     * Picking the current cell again only shows a toast. A new cell vibrates, updates the
     * selection and scrolls the carousel to that cell's filter, without writing preferences.
     */
    public static void selectCell(int row, int col) {
        if (selectedRow == row && selectedCol == col)
            ToastHelper.showToastOnMainThread(MainActivity.instance,
                    MainActivity.instance.getResources().getString(R.string.already_selected),
                    Toast.LENGTH_SHORT);
        else {
            VibrationHelper.vibrate(MainActivity.instance, 1);

            // Selection must change before scrollToItem, which reads it through getSelectedFilterId.
            selectedRow = row;
            selectedCol = col;

            FirstViewLayer.flingAnimator.scrollToItem(getSelectedFilterId());
        }
    }




    /**
     * With flip, cellRow is always 1-col, and cellCol is 1-row for the front camera and row
     * otherwise. cellCol picks the horizontal cell and cellRow the vertical one.
     */
    public Script.LaunchOptions computeLaunchOptions(int row, int col, boolean flip) {

        // With flip on the back camera, row 0 and col 1 map to cellRow 0 and cellCol 0. On the
        // front camera they map to cellRow 0 and cellCol 1.
        int cellRow, cellCol;

        if(flip) {
            cellRow = MainActivity.frontCamera ? 1-col : 1-col;
            cellCol = MainActivity.frontCamera ? 1-row : row;
        } else {
            cellRow = row;
            cellCol = col;
        }

        // Cell rectangle inside the preview, inset by 2 px on every side
        final Script.LaunchOptions opt = new Script.LaunchOptions();
        // Horizontal offset applies only when not sharing and vertical only when sharing, matching
        // which offset setupPreview sets. With cellWidth 540, offsetLeft 60 and cellCol 1, startX
        // is 600 and the window is 602..1138.
        final int startX = (MainActivity.previewWiderThanSurface ? 0 : offsetLeft) + cellCol * cellWidth;
        final int endX = startX + cellWidth;
        final int startY = (MainActivity.previewWiderThanSurface ? offsetTop : 0) + cellRow * cellHeight;
        final int endY = startY + cellHeight;
        // Adjacent cell windows end up 4 px apart, so they never overlap.
        opt.setX(startX + 2, endX - 2);
        opt.setY(startY + 2, endY - 2);
        return opt;
    }

    /**
     * With both offsets zero, computeLaunchOptions places cells from the view's top-left corner.
     */
    public void resetOffsets() {
        offsetLeft = 0;
        offsetTop = 0;
    }

    /**
     * Sizes cells as half of width and height, zeroes both offsets and replaces the shared
     * allocation with one cell-sized RGBA_8888 buffer. cellStartX and the other bounds are not
     * updated here.
     */
    public void allocateBuffers(int width, int height) {
        cellWidth = width / 2; cellHeight = height / 2;

        offsetLeft = offsetTop = 0;
        allocation = Allocation.createTyped(FilterCore.renderScript,
                new Type.Builder(FilterCore.renderScript, Element.RGBA_8888(FilterCore.renderScript))
                        .setX(cellWidth).setY(cellHeight).create(),
                Allocation.USAGE_SCRIPT);
    }

    /**
     * Scrolls the carousel to the catalog index of the filter in the selected cell.
     */
    public void applyCurrentFilter() {
        FirstViewLayer.flingAnimator.scrollToItem(getSelectedFilterId());
    }







    /**
     * Builds the paints drawGrid needs and the cell sizes and offsets computeLaunchOptions
     * reads.
     */
    public void setupPreview(int pWidth, int pHeight) {
        // A new selection Paint is made on each call; gridPaint and framePaint are reused and
        // reconfigured.
        selectionPaint = new Paint();
        selectionPaint.setColor(MainActivity.instance.getResources().getColor(R.color.color_accent));
        selectionPaint.setStrokeWidth(10f);
        selectionPaint.setStyle(Paint.Style.STROKE);

        gridPaint.setStrokeWidth(30f);
        gridPaint.setColor(MainActivity.instance.getResources().getColor(R.color.background_quatro_filters_mode));
        gridPaint.setAntiAlias(true);

        framePaint.setColor(MainActivity.instance.getResources().getColor(R.color.frame_quatro_filters_mode));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(10f);
        framePaint.setAntiAlias(true);

        viewWidth = pWidth;
        viewHeight = pHeight;
        // When previewWiderThanSurface is set, the preview fills the view width, its height is
        // scaled and offsetTop centers it. Otherwise it fills the height and offsetLeft centers
        // it; view width 1080 and preview width 960 give (1080 - 960) / 2 = 60. Only the offset
        // for the branch taken is written here, and computeLaunchOptions reads that same offset
        // under the same flag.
        if (MainActivity.previewWiderThanSurface) {
            previewHeight = (int) (viewHeight * (MainActivity.surfaceWidth / CameraUtils.scaledWidth));
            previewWidth = viewWidth;
            cellWidth = viewWidth / 2;
            cellHeight = previewHeight / 2;
            offsetTop = (viewHeight - previewHeight) / 2;
        } else {
            previewWidth = (int) (viewWidth * (MainActivity.surfaceHeight / CameraUtils.scaledHeight));
            previewHeight = viewHeight;
            cellWidth = previewWidth / 2;
            cellHeight = viewHeight / 2;
            offsetLeft = (viewWidth - previewWidth) / 2;
        }

        offsetTopRatio = ((float) offsetTop) / viewHeight;
        offsetLeftRatio = ((float) offsetLeft) / viewWidth;

        // Sized from half the view, not from the cell sizes computed above.
        allocation = Allocation.createTyped(FilterCore.renderScript,
                new Type.Builder(FilterCore.renderScript, Element.RGBA_8888(FilterCore.renderScript))
                        .setX(viewWidth / 2).setY(viewHeight / 2).create(),
                Allocation.USAGE_SCRIPT);

        updateCellBounds();
    }
}
