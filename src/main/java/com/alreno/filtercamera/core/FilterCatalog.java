/*
 * Static lookup tables for the filter types: the display order, long and short labels per type,
 * and the inverse map from long label back to type. The static blocks build these maps once, when
 * the class is initialized. FilterGrid persists long labels and converts them back through
 * typeByLabel, and indexOf turns a type into its position in FilterCore.filters.
 */
package com.alreno.filtercamera.core;

import java.util.HashMap;

import static com.alreno.filtercamera.core.FilterCatalog.FilterType.*;

public class FilterCatalog {
    /**
     * Lists each of the 18 enum constants once, in an order that differs from their declaration.
     * Building typeByLabel reads the label of every entry here, so a type added here without a
     * labelByType entry makes class initialization throw.
     */
    public static FilterType[] filterOrder = {
            FilterType.ORIGINAL,
            FilterType.COLOR_PENCIL,
            FilterType.GRAY_GRADIENTS,
            FilterType.BLACK_STROKES,
            FilterType.RED,
            FilterType.BW_MODIFY,
            FilterType.CARTOON,
            FilterType.PIXELIZE,
            FilterType.TEST_TEXTURE,
            FilterType.PIXELIZE_TRIANGLES,
            FilterType.PIXELIZE_BLOCKS,
            FilterType.PIXELIZE_HEXA,
            FilterType.LOMO_1,
            FilterType.LOMO_2,
            FilterType.SKETCH_BW_1,
            FilterType.SEPIA,
            FilterType.BINARIZE,
            FilterType.OIL
    };

    /**
     * Indices are assigned to types explicitly below, not by filterOrder position; index 2, "Gray
     * pencil sketch", goes to TEST_TEXTURE. FilterGrid stores these strings in preferences, so
     * renaming one makes a cell saved under the old text load as null.
     */
    static String[] filterLabels = {"Original", "Coloured pencil", "Gray pencil sketch", "Gray gradients", "Dark sketch", "Red", "B&W modify", "Cartoon", "Pixelize", "Binarize", "Sepia", "Mosaic", "Blocks", "Hexa", "Lomo_1", "Lomo_2", "Sketch_bw_1", "Oil"};

    public static HashMap<FilterType, String> labelByType = new HashMap<>();
    public static HashMap<String, FilterType> typeByLabel;
    static {
        labelByType.put(ORIGINAL, filterLabels[0]);
        labelByType.put(COLOR_PENCIL, filterLabels[1]);
        labelByType.put(TEST_TEXTURE, filterLabels[2]);
        labelByType.put(GRAY_GRADIENTS, filterLabels[3]);
        labelByType.put(BLACK_STROKES, filterLabels[4]);
        labelByType.put(RED, filterLabels[5]);
        labelByType.put(BW_MODIFY, filterLabels[6]);
        labelByType.put(CARTOON, filterLabels[7]);
        labelByType.put(PIXELIZE, filterLabels[8]);
        labelByType.put(BINARIZE, filterLabels[9]);
        labelByType.put(SEPIA, filterLabels[10]);
        labelByType.put(PIXELIZE_TRIANGLES, filterLabels[11]);
        labelByType.put(PIXELIZE_BLOCKS, filterLabels[12]);
        labelByType.put(PIXELIZE_HEXA, filterLabels[13]);
        labelByType.put(LOMO_1, filterLabels[14]);
        labelByType.put(LOMO_2, filterLabels[15]);
        labelByType.put(SKETCH_BW_1, filterLabels[16]);
        labelByType.put(OIL, filterLabels[17]);

        typeByLabel = new HashMap<>();
        // Inverts labelByType by comparing every label with the label of every filterOrder entry,
        // 18 × 18 checks. The labels are distinct, so each one maps to exactly one type; a
        // duplicated label would keep the type found last in filterOrder.
        for (int i=0; i<labelByType.size(); i++) {
            for (int j=0; j<filterOrder.length; j++) {
                if (labelByType.get(filterOrder[j]).contentEquals(filterLabels[i]))
                    typeByLabel.put(filterLabels[i], filterOrder[j]);
            }
        }
    }

    /**
     * Indexed like filterLabels and assigned to types in the same way; index 13, "Octa", goes to
     * PIXELIZE_HEXA.
     */
    static String[] shortLabels = {"Original", "Pencil col.", "Pencil gray", "Gradients", "Edges", "Red Milk", "B&W_1", "Cartoon", "Pixelize", "Binarize", "Sepia", "Mosaic", "Blocks", "Octa", "Lomo_1", "Lomo_2", "B&W_2", "Oil"};
    public static HashMap<FilterType, String> shortLabelByType = new HashMap<>();
    static {
        shortLabelByType.put(ORIGINAL, shortLabels[0]);
        shortLabelByType.put(COLOR_PENCIL, shortLabels[1]);
        shortLabelByType.put(TEST_TEXTURE, shortLabels[2]);
        shortLabelByType.put(GRAY_GRADIENTS, shortLabels[3]);
        shortLabelByType.put(BLACK_STROKES, shortLabels[4]);
        shortLabelByType.put(RED, shortLabels[5]);
        shortLabelByType.put(BW_MODIFY, shortLabels[6]);
        shortLabelByType.put(CARTOON, shortLabels[7]);
        shortLabelByType.put(PIXELIZE, shortLabels[8]);
        shortLabelByType.put(BINARIZE, shortLabels[9]);
        shortLabelByType.put(SEPIA, shortLabels[10]);
        shortLabelByType.put(PIXELIZE_TRIANGLES, shortLabels[11]);
        shortLabelByType.put(PIXELIZE_BLOCKS, shortLabels[12]);
        shortLabelByType.put(PIXELIZE_HEXA, shortLabels[13]);
        shortLabelByType.put(LOMO_1, shortLabels[14]);
        shortLabelByType.put(LOMO_2, shortLabels[15]);
        shortLabelByType.put(SKETCH_BW_1, shortLabels[16]);
        shortLabelByType.put(OIL, shortLabels[17]);
    }


    /**
     * Returns a position in FilterCore.filters, not in filterOrder. If no loaded filter has the
     * type, the current index is returned, so a scroll to the result stays where it is.
     */
    public static int indexOf(FilterType filterType) {
        for (int i = 0; i< FilterCore.filters.length; i++)
            if (FilterCore.filters[i].filter == filterType)
                return i;
        return FilterCore.currentFilterIndex;
    }

    /**
     * The display order comes from filterOrder, not from this declaration order.
     */
    public enum FilterType {
        ORIGINAL,
        COLOR_PENCIL,
        GRAY_GRADIENTS,
        BLACK_STROKES,
        BINARIZE,
        RED,
        BW_MODIFY,
        CARTOON,
        TEST_TEXTURE,
        PIXELIZE,
        PIXELIZE_TRIANGLES,
        PIXELIZE_BLOCKS,
        PIXELIZE_HEXA,
        LOMO_1, LOMO_2, SKETCH_BW_1, SEPIA, OIL
    }
}
