/*
 * Shows the app's alert dialogs: a one-button message, a confirm whose two buttons report true or
 * false through ConfirmCallback, and a non-cancelable loading dialog held per instance.
 * showLoading must run before updateWaitMessage can change the loading text, and dismiss ends it.
 * The loading paths cast the Context to Activity.
 */
package valneria.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lib.cwmoneyex.R;

public class DialogHelper {
    /**
     * This field is static, so every instance and updateWaitMessage share the view from the most
     * recent showLoading, until a dismiss lets it go.
     */
    private static TextView messageView;
    private Context context;
    private AlertDialog dialog;

    public interface ConfirmCallback {
        public void onResult(boolean response);
    }

    /**
     * Posts to the UI thread, so worker threads may call it. It does nothing when no loading view
     * is held, and count fills the msg_wait_dealing format.
     */
    public static void updateWaitMessage(final Context context, final int count) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (messageView != null) {
                    messageView.setText(String.format(context.getString(R.string.msg_wait_dealing), count));
                }
            }
        });
    }

    public static void showMessage(Context context, String title, String msg) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
    }

    /**
     * Not cancelable, so the back key and outside taps can't close it. The callback runs before
     * the dialog is dismissed.
     */
    public static void showConfirm(Context context, String title, String msg, final ConfirmCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dlg_nok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(false);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    /**
     * Does nothing if showLoading never ran on this instance. Otherwise it clears the shared view,
     * so later updateWaitMessage calls are ignored.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.cancel();
            messageView = null;
        }
    }

    public void showLoading(Context context, String msg) {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_load_dialog, null);

        messageView = (TextView)view.findViewById(R.id.text_msg);
        // msg is a format string given 0 as its first argument, so "Processing %d" shows
        // "Processing 0".
        messageView.setText(String.format(msg ,0));
        dialog = builder.setView(view).show();
        dialog.setCancelable(false);
    }
}
