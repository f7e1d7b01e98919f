/*
 * Shows a confirmation dialog as soon as it is constructed and routes the user's choice to one of
 * two exits. Reparatii returns to the Default activity and finishes the calling activity, and
 * Iesire ends the app's whole process. The dialog cannot be cancelled and takes 80% of the screen
 * width and a fixed 110 dp height. It does not dim what is behind it and keeps the screen on while
 * shown. The builder's own buttons are wired to the same two paths, but the visible content and
 * its buttons come from R.layout.legend, which replaces them after show().
 */
package com.zennenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class TestAlert {
    public boolean dialogResult = false;
    private Button ivClose;
    private Button ivOk;
    public TestAlert(final Activity activity) {
        AlertDialog.Builder alertDialogBuilder;
        // The two-argument Builder constructor that takes a theme exists only from API 11, so
        // older devices get the default dialog style.
        if (Build.VERSION.SDK_INT > 10) {
            alertDialogBuilder = new AlertDialog.Builder(activity, android.app.AlertDialog.THEME_HOLO_LIGHT);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(activity);
        }
        alertDialogBuilder.setMessage(R.string.actiune).setCancelable(false).setPositiveButton(R.string.nu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                TestAlert.this.Iesire(activity);
            }}).setNegativeButton(R.string.da, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                TestAlert.this.Reparatii(activity);
            }});
        final AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Example: on a 1080 px wide screen with density 2.0 the dialog becomes 864 px wide and
        // 220 px tall.
        alertDialog.getWindow().setLayout((int) (width * 0.8), (int) (110 * displayMetrics.density));

        layoutParams.dimAmount = 0.0f;
        alertDialog.getWindow().setAttributes(layoutParams);
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Replacing the window content must come after show() and before the lookups below,
        // because but_cancel and but_ok exist only in this layout and findViewById would otherwise
        // return null.
        alertDialog.getWindow().setContentView(R.layout.legend);
        ivClose = (Button) alertDialog.findViewById(R.id.but_cancel);
        ivOk = (Button) alertDialog.findViewById(R.id.but_ok);
        ivClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TestAlert.this.Iesire(activity);
            }
        });
        ivOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed here before leaving, while the close button calls Iesire
                // directly and ends the process with the dialog still open.
                alertDialog.dismiss();
                TestAlert.this.Reparatii(activity);
            }
        });

    }

    protected void Reparatii(final Activity activity) {
        Intent intent = new Intent(activity,Default.class);
        // CLEAR_TOP reuses an existing Default instance in the task and finishes every activity
        // above it, so the user does not return to this screen through the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_left, R.anim.slide_out_left);
        activity.finish();
    }

    protected void Iesire(final Activity activity) {
        // Killing the process by its own pid stops the app at once, without running onPause,
        // onStop or onDestroy for any activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
