/*
 * Shows a promotional image in a borderless dialog until the user opts out or a fixed expiry
 * passes. Tapping the image opens the given URL. The close icon asks whether to hide it for good.
 * showImageModal reads a boolean in a private preferences file, and showDontShowAgainDialog sets
 * that boolean when the user picks Yes. Both answers close the image dialog.
 */
package com.obteza.smrtconnect.Helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

import sg.com.smrt.smrtconnect.R;

public abstract class ImageModalHelper {

    /**
     * parentDialog is the image dialog. Either answer dismisses it as well as the confirmation.
     */
    private static void showDontShowAgainDialog(Context context, Dialog parentDialog) {
        AlertDialog.Builder confirm = new AlertDialog.Builder(context);
        confirm.setTitle("Don't show this message again");

        confirm.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same file and key that showImageModal reads. apply writes in the
                // background, so the flag takes effect in memory at once.
                SharedPreferences prefs = context.getSharedPreferences("SMRT_PREFS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("promo_modal_shown", true);
                editor.apply();

                dialog.dismiss();
                parentDialog.dismiss();
            }
        });

        confirm.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                parentDialog.dismiss();
            }
        });

        confirm.show();
    }

    public static boolean showImageModal(Context context, int imageResId, String url) {
        SharedPreferences prefs = context.getSharedPreferences("SMRT_PREFS", Context.MODE_PRIVATE);
        boolean shown = prefs.getBoolean("promo_modal_shown", false);

        // After opting out, the dialog is never shown again, even before the expiry.
        if (shown) {
            return false;
        }

        Calendar toShowTime = Calendar.getInstance();
        Calendar expiry = Calendar.getInstance();
        // Calendar months are zero-based, so 4 means the fifth month. The time of day is carried
        // over from now.
        expiry.set(2025, 4, 20);

        if (toShowTime.before(expiry)) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.image_modal_dialog);
            // A transparent window background lets the layout's own shape show without the default
            // dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ImageView modalImage = (ImageView) dialog.findViewById(R.id.modalImage);
            ImageView closeIcon = (ImageView) dialog.findViewById(R.id.btnClose);

            modalImage.setImageResource(imageResId);

            modalImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A null URL or a URL with no handler lands in the catch. Because dismiss
                        // comes after startActivity, the dialog then stays open.
                        Intent modalImageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(modalImageIntent);
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDontShowAgainDialog(context, dialog);
                }
            });

            dialog.show();

            // true only when the dialog was actually shown.
            return true;
        }

        return false;
    }
}
