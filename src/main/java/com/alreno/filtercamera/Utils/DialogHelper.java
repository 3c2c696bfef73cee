/*
 * Builds and shows AlertDialogs from a given Activity: a confirm dialog with caller-supplied
 * buttons and handlers, a dialog wrapping an inflated layout, and a plain message dialog. Every
 * dialog is shown before the method returns, and only the confirm variant hands the dialog back.
 */
package com.alreno.filtercamera.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.alreno.filtercamera.MainActivity;

public class DialogHelper {

    public static AlertDialog showConfirmDialog(final Activity activity,
                                                String dialogTitle,
                                                String dialogMessage,
                                                String confirmTitle,
                                                String cancelTitle,
                                                DialogInterface.OnClickListener confirmHandler,
                                                DialogInterface.OnClickListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setNegativeButton(cancelTitle, cancelHandler);
        builder.setPositiveButton(confirmTitle, confirmHandler);

        // The dialog is returned so the caller can dismiss it or look up its buttons later.
        final AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static void showCustomDialog(final Activity activity,
                                        final int layoutId, final String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);

        // The layout is inflated through MainActivity.instance rather than the activity argument,
        // so that static has to be set before this is called.
        LayoutInflater inflater = MainActivity.instance.getLayoutInflater();
        // Inflating with a null parent means the root's layout parameters from the XML are not
        // applied.
        View view = inflater.inflate(layoutId, null);
        builder.setView(view);

        // The listener does nothing; the button still closes the dialog, because AlertDialog
        // dismisses itself after any button click.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        builder.create().show();
    }

    public static void showMessageDialog(final Activity activity,
                                         String dialogTitle,
                                         String dialogMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        builder.create().show();
    }
}
