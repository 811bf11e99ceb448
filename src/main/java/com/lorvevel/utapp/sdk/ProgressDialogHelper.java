package com.lorvevel.utapp.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import android.app.AlertDialog;

import com.lorvevel.utapp.sdk.connect.Task;
import com.biaoho.utapp.sdp.R;

/*********************************************************************************************************
 *  ProgressDialogHelper
 * <p>
 * class that we will use as a helper for showing progress dialogs with messaging
 *********************************************************************************************************/
public class ProgressDialogHelper {

    private AlertDialog dialog;
    private View dialogView;
    private TextView messageView;

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The dialog is created in show(), so this must be called after show().
     */
    public void setKeyCallback(Task callback) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    callback.execute();
                    dismiss();
                }
                // Every key is consumed, so Back never cancels the dialog by itself and other keys
                // do nothing.
                return true;
            }
        });
    }


    public void show(Context context) {
        // One dialog is reused with the view it was made with (a dialog once shown keeps its
        // first view), so setMessage updates the view the dialog shows. A new one is made for
        // another context (an activity made anew), since a dialog shows only in the window of the
        // activity it was made with.
        if (dialog == null || dialogView.getContext() != context) {
            dialog = new AlertDialog.Builder(context, R.style.CustomProgressDialog).create();

            dialogView = LayoutInflater.from(context).inflate(R.layout.custom_progress_dialog_view, null);

            dialog.setView(dialogView, 0, 0, 0, 0);
            dialog.setCanceledOnTouchOutside(false);
            messageView = dialogView.findViewById(R.id.tvTip);
        }

        dialog.show();
    }

    /**
     * Requires a prior show(), which sets messageView.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }
}
