// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): the base activity with its toast,
// call-on-thread and message-dialog helpers, as the project's activity/BaseActivity and its callers use them.
package com.sin.android.sinlibs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sin.android.sinlibs.base.Callable;

public class BaseActivity extends Activity {

    private static final String TAG = "sinlibs.BaseActivity";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the toast from any thread.
     */
    public void safeToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(text);
            }
        });
    }

    /**
     * Runs the callable on the UI thread; an exception it throws is logged, not raised.
     */
    public void safeCall(final Callable c, final Object... args) {
        runOnUiThread(safe(c, args));
    }

    /**
     * Runs the callable on a new background thread.
     */
    public void asynCall(Callable c, Object... args) {
        new Thread(safe(c, args)).start();
    }

    /**
     * Runs the callable on the UI thread after the delay.
     */
    public void safeDelayCall(long delayMs, Callable c, Object... args) {
        mainHandler.postDelayed(safe(c, args), delayMs);
    }

    private Runnable safe(final Callable c, final Object[] args) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    c.call(args);
                } catch (Exception e) {
                    Log.e(TAG, "call failed", e);
                }
            }
        };
    }

    /**
     * Builds (does not show) a message dialog. A null cancelText leaves out the negative button.
     */
    public Dialog createMessageDialog(String title, String message, String okText, String cancelText,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnClickListener cancelListener,
                                      DialogInterface.OnCancelListener onCancel) {
        return buildDialog(new AlertDialog.Builder(this).setTitle(title).setMessage(message),
                okText, cancelText, okListener, cancelListener, onCancel);
    }

    /**
     * Same, with the view as the dialog's body.
     */
    public Dialog createMessageDialog(String title, View content, String okText, String cancelText,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnClickListener cancelListener,
                                      DialogInterface.OnCancelListener onCancel) {
        return buildDialog(new AlertDialog.Builder(this).setTitle(title).setView(content),
                okText, cancelText, okListener, cancelListener, onCancel);
    }

    /**
     * Same, from string resources; a cancelTextId of 0 leaves out the negative button.
     */
    public Dialog createMessageDialog(int titleId, int messageId, int okTextId, int cancelTextId,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnClickListener cancelListener,
                                      DialogInterface.OnCancelListener onCancel) {
        return createMessageDialog(getString(titleId), getString(messageId), getString(okTextId),
                cancelTextId == 0 ? null : getString(cancelTextId), okListener, cancelListener, onCancel);
    }

    private Dialog buildDialog(AlertDialog.Builder builder, String okText, String cancelText,
                               DialogInterface.OnClickListener okListener,
                               DialogInterface.OnClickListener cancelListener,
                               DialogInterface.OnCancelListener onCancel) {
        if (okText != null) {
            builder.setPositiveButton(okText, okListener);
        }
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, cancelListener);
        }
        if (onCancel != null) {
            builder.setOnCancelListener(onCancel);
        }
        return builder.create();
    }
}
