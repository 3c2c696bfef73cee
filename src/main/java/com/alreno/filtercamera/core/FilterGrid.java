/*
 * Keeps a 3×3 grid of filter types for a multi-filter view and saves each cell in
 * SharedPreferences under its label. The grid contents, the selected cell and the pixel offsets
 * are static, so every instance shares them. setViewSize creates the paints and fits the grid to
 * the view, centring it on one axis; getLaunchOptions then turns a cell into a RenderScript launch
 * rectangle. selectCell, setFilter and applyCurrentFilter scroll flingAnimator to the selected
 * cell's filter. drawGrid relies on the paint that setViewSize creates, so setViewSize must run
 * first.
 */
package com.alreno.filtercamera.core;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Script;
import android.widget.Toast;

import com.alreno.filtercamera.AppSettings;
import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;
import com.alreno.filtercamera.Utils.CameraUtils;
import com.alreno.filtercamera.Utils.ToastHelper;
import com.alreno.filtercamera.Utils.VibrationHelper;

public class FilterGrid {
    /**
     * Static. setViewSize sets one of the two offsets, resetOffsets and setCellSizes zero both,
     * and getLaunchOptions reads them.
     */
    public static int offsetY,
            offsetX,
            gridWidth,
            gridHeight;
    public static float offsetYRatio, offsetXRatio;
    /**
     * The outer launch bounds of the whole grid, filled in by computeBounds.
     */
    public static int startX, startY, endX, endY;
    /**
     * Zero-based indices of the selected cell, shared by every instance.
     */
    static int selectedRow, selectedCol = 0;
    /**
     * Indexed [row][col]. A cell is null when a saved label no longer resolves in typeByLabel.
     */
    static FilterCatalog.FilterType[][] filterGrid = new FilterCatalog.FilterType[3][3];
    private static Paint selectionPaint;
    private static Paint linePaint = new Paint();
    private static Paint cellPaint = new Paint();
    private static RectF cellRect = new RectF();
    private static Rect selectionRect = new Rect();

    /**
     * Fills the default layout and selects the top-left cell. loadFilterGrid overwrites these
     * cells with saved choices.
     */
    public FilterGrid() {
        filterGrid[0][0] = FilterCatalog.FilterType.TEST_TEXTURE;
        filterGrid[0][1] = FilterCatalog.FilterType.TEST_TEXTURE;
        filterGrid[0][2] = FilterCatalog.FilterType.SKETCH_BW_1;
        filterGrid[1][0] = FilterCatalog.FilterType.COLOR_PENCIL;
        filterGrid[1][1] = FilterCatalog.FilterType.COLOR_PENCIL;
        filterGrid[1][2] = FilterCatalog.FilterType.CARTOON;
        filterGrid[2][0] = FilterCatalog.FilterType.LOMO_2;
        filterGrid[2][1] = FilterCatalog.FilterType.LOMO_1;
        filterGrid[2][2] = FilterCatalog.FilterType.PIXELIZE_TRIANGLES;
        selectedRow = 0;
        selectedCol = 0;
    }

    /**
     * The key digits are the 1-based row followed by the column, matching saveFilterName; row 1,
     * col 2 reads "filter in 23 position MFM". When nothing is saved, the default is the label of
     * the cell's default type, which is then mapped back to that type.
     */
    public static void loadFilterGrid(SharedPreferences settingsPrefs) {

        filterGrid[0][0] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 11 position MFM",
                FilterCatalog.labelByType.get(FilterCatalog.FilterType.TEST_TEXTURE)));
        filterGrid[0][1] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 12 position MFM",
                FilterCatalog.labelByType.get(FilterCatalog.FilterType.TEST_TEXTURE)));
        filterGrid[0][2] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 13 position MFM",
                FilterCatalog.labelByType.get(FilterCatalog.FilterType.SKETCH_BW_1)));
        filterGrid[1][0] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 21 position MFM",
                FilterCatalog.labelByType.get(FilterCatalog.FilterType.COLOR_PENCIL)));
        filterGrid[1][1] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 22 position MFM",
                FilterCatalog.labelByType.get(FilterCatalog.FilterType.COLOR_PENCIL)));
        filterGrid[1][2] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 23 position MFM",
                FilterCatalog.labelByType.get(FilterCatalog.FilterType.CARTOON)));
        filterGrid[2][0] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 31 position MFM",
                FilterCatalog.labelByType.get(FilterCatalog.FilterType.LOMO_2)));
        filterGrid[2][1] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 32 position MFM",
                FilterCatalog.labelByType.get(FilterCatalog.FilterType.LOMO_1)));
        filterGrid[2][2] = FilterCatalog.typeByLabel.get(settingsPrefs.getString("filter in 33 position MFM",
                FilterCatalog.labelByType.get(FilterCatalog.FilterType.PIXELIZE_TRIANGLES)));

    }

    public static void drawGrid(Canvas canvas, int width, int height) {

        final int numRows = 3;
        final int numCols = 3;

        // Both counts are 3, so dividing width by numRows gives the same result as dividing by
        // numCols.
        float cellWidth = (float) width / numRows;
        float cellHeight = (float) height / numCols;

        // Uses <= so that four lines per axis are drawn, the outer edges included.
        for (int i = 0; i <= numRows; i++) {
            float y = (float) i * height / numRows;
            canvas.drawLine(0, y, width, y, linePaint);
        }
        for (int i = 0; i <= numCols; i++) {
            float x = (float) i * width / numCols;
            canvas.drawLine(x, 0, x, height, linePaint);
        }


        // One frame, inset 10 pixels, is moved across the cells rather than rebuilt for each cell.
        cellRect.set(10, 10, width / numRows - 10, height / numCols - 10);
        for (int i = 0; i < numRows; i++) {
            cellRect.offset(0, i == 0 ? 0 : cellHeight);
            for (int j = 0; j < numCols; j++) {
                cellRect.offset(j == 0 ? 0 : cellWidth, 0);
                canvas.drawRect(cellRect, cellPaint);
            }
            // Moves the frame back by two cell widths to column 0; for a width of 900 that is -900
            // + 300 = -600, which undoes the two +300 steps.
            cellRect.offset(-width + cellWidth, 0);
        }

        // Outlines the selected cell 4 pixels inside its edges using integer arithmetic; column 1
        // at a width of 900 spans 304 to 596.
        selectionRect.set(selectedCol * width / numCols + 4, selectedRow * height / numRows + 4, (selectedCol + 1) * width / numCols - 4, (selectedRow + 1) * height / numRows - 4);
        canvas.drawRect(selectionRect, selectionPaint);
    }

    public static void setFilter(FilterCatalog.FilterType filter) {

        String filterName = FilterCatalog.labelByType.get(filter);
        // The label is saved under the selected cell's key before the check below, so picking the
        // filter the cell already holds saves it again.
        saveFilterName(filterName);

        // If the cell already holds this filter, only a toast is shown and there is no scroll.
        if (filterGrid[selectedRow][selectedCol] == filter)
            ToastHelper.showToastOnMainThread(MainActivity.instance, filterName + MainActivity.instance.getResources().getString(R.string.already_selected), Toast.LENGTH_SHORT);
        else {
            FirstViewLayer.flingAnimator.scrollToItem(FilterCatalog.indexOf(filter));
            filterGrid[selectedRow][selectedCol] = filter;
            ToastHelper.showToastOnMainThread(MainActivity.instance, filterName, Toast.LENGTH_SHORT);
        }
    }

    private static void saveFilterName(String filterName) {
        SharedPreferences.Editor editor = AppSettings.settingsPrefs.edit();
        editor.putString("filter in " + String.valueOf(selectedRow + 1) + String.valueOf(selectedCol + 1) + " position MFM", filterName);
        editor.apply();
    }

    /**
     * No bounds check: row and col must each be 0–2.
     */
    public static FilterCatalog.FilterType getFilter(int row, int col) {
        return filterGrid[row][col];
    }

    /**
     * Combines the start of the top-left cell with the end of the bottom-right cell, both
     * unflipped and with the 2-pixel margin. With cellWidth 300 and offsetX 60, X runs from 62 to
     * 60 + 600 + 300 - 2 = 958.
     */
    private void computeBounds() {
        Script.LaunchOptions l = getLaunchOptions(0, 0, false);
        Script.LaunchOptions l2 = getLaunchOptions(2, 2, false);

        startX = l.getXStart();
        startY = l.getYStart();
        endX = l2.getXEnd();
        endY = l2.getYEnd();
    }

    private static int selectedFilterIndex() {
        return FilterCatalog.indexOf(filterGrid[selectedRow][selectedCol]);
    }

    /**
     * Tapping the already selected cell only shows a toast. Any other cell vibrates, becomes
     * selected, and is passed to flingAnimator.scrollToItem with its filter's index.
     */
    public static void selectCell(int row, int col) {
        if (selectedRow == row && selectedCol == col) {
            ToastHelper.showToastOnMainThread(MainActivity.instance, MainActivity.instance.getResources().getString(R.string.already_selected), Toast.LENGTH_SHORT);
        } else {
            VibrationHelper.vibrate(MainActivity.instance, 1);
            selectedRow = row;
            selectedCol = col;

            FirstViewLayer.flingAnimator.scrollToItem(selectedFilterIndex());
        }
    }

    /**
     * Cell sizes in pixels, set by setViewSize or setCellSizes.
     */
    int cellHeight, cellWidth;
    int viewHeight, viewWidth;

    /**
     * row picks the vertical position and col the horizontal one. With flip, the cell is
     * transposed and, for the front camera, also mirrored. For example, row 0, col 1 becomes row
     * 1, col 0 on the back camera and row 1, col 2 on the front camera. End indices are exclusive.
     */
    public Script.LaunchOptions getLaunchOptions(int row, int col, boolean flip) {
        int _row = row;
        int _col = col;
        // With flip, the new row is 2 - col on either camera. The new col is the old row on the
        // back camera and 2 - row on the front. Row 2, col 0 thus lands at row 2, col 2 on the
        // back camera and at row 2, col 0 on the front.
        if (flip) {
            row = MainActivity.frontCamera ? 2 - _col : 2 - _col;
            col = MainActivity.frontCamera ? 2 - _row : _row;
        }
        Script.LaunchOptions l = new Script.LaunchOptions();
        // Only one axis is offset: vertically when the preview is wider than the surface,
        // horizontally otherwise, matching how setViewSize centres the grid. With offsetX 60 and
        // cellWidth 300, column 1 spans 360–660 and launches over 362–658.
        int left = (MainActivity.previewWiderThanSurface ? 0 : offsetX) + cellWidth * col;
        int right = left + cellWidth;
        int top = (MainActivity.previewWiderThanSurface ? offsetY : 0) + cellHeight * row;
        int bottom = top + cellHeight;
        // keep a 2-pixel margin inside each cell
        int margin = 2;
        l.setX(left + margin, right - margin);
        l.setY(top + margin, bottom - margin);
        return l;
    }

    public void resetOffsets() {
        offsetX = 0;
        offsetY = 0;
    }

    public void setViewSize(int w, int h) {
        // A new selection paint is created on every call; drawGrid outlines the selected cell with
        // it.
        selectionPaint = new Paint();
        selectionPaint.setColor(MainActivity.instance.getResources().getColor(R.color.color_accent));
        selectionPaint.setStrokeWidth(10);
        selectionPaint.setStyle(Paint.Style.STROKE);

        linePaint.setStrokeWidth(20);
        linePaint.setColor(MainActivity.instance.getResources().getColor(R.color.background_quatro_filters_mode));
        linePaint.setAntiAlias(true);

        cellPaint.setColor(MainActivity.instance.getResources().getColor(R.color.frame_quatro_filters_mode));
        cellPaint.setStyle(Paint.Style.STROKE);
        cellPaint.setStrokeWidth(6);
        cellPaint.setAntiAlias(true);

        viewWidth = w;
        viewHeight = h;

        // The grid fills the view on one axis and is scaled and centred on the other. For example,
        // a viewHeight of 1920 with a surface-to-scaled ratio of 0.75 gives gridHeight 1440,
        // cellHeight 480 and offsetY 240.
        if (MainActivity.previewWiderThanSurface) {
            gridHeight = (int) (viewHeight * (MainActivity.surfaceWidth / CameraUtils.scaledWidth));
            gridWidth = viewWidth;
            cellWidth = viewWidth / 3;
            cellHeight = gridHeight / 3;
            offsetY = (viewHeight - gridHeight) / 2;
        } else {
            gridWidth = (int) (viewWidth * (MainActivity.surfaceHeight / CameraUtils.scaledHeight));
            gridHeight = viewHeight;
            cellWidth = gridWidth / 3;
            cellHeight = viewHeight / 3;
            offsetX = (viewWidth - gridWidth) / 2;
        }

        // Offsets as fractions of the view; an offsetY of 240 in a view 1920 tall gives 0.125.
        offsetYRatio = (float) offsetY / viewHeight;
        offsetXRatio = (float) offsetX / viewWidth;

        // Runs last because it reads the cell sizes and offsets set just above.
        computeBounds();
    }

    public void applyCurrentFilter() {
        FirstViewLayer.flingAnimator.scrollToItem(selectedFilterIndex());
    }

    /**
     * Sizes the cells from an arbitrary frame and drops the centring offsets; 1200×900 gives cells
     * 400×300 starting at the origin.
     */
    public void setCellSizes(int width, int height) {
        this.cellWidth = width / 3;
        this.cellHeight = height / 3;
        offsetX = 0;
        offsetY = 0;
    }


}
