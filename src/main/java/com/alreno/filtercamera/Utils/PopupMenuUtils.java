/*
 * Makes a PopupMenu show its item icons through reflection, by looking up its private mPopup
 * helper and calling setForceShowIcon(true) on it.
 */
package com.alreno.filtercamera.Utils;

import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PopupMenuUtils {
    public static void forceShowMenuIcons(PopupMenu popup) {
        try
        {
            // getDeclaredFields only sees fields declared on the runtime class itself, so a
            // subclass of PopupMenu finds no mPopup and nothing changes.
            for (Field field : popup.getClass().getDeclaredFields())
            {
                if ("mPopup".equals(field.getName()))
                {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
}
