package com.ralralin.kingmatka;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

/**
 * Blocking "no internet" dialog with a Retry button. Only one is shown at a time.
 */
public class NoInternetDialog extends Dialog {
    private static NoInternetDialog staticInstance;
    private final RetryListener retryListener;

    public interface RetryListener {
        void onRetry();
    }

    private NoInternetDialog(Activity activity, RetryListener retryListener) {
        super(activity);
        this.retryListener = retryListener;
        setOwnerActivity(activity);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_no_internet);
        // Retry closes the dialog only once connected; without a listener it then reloads the
        // activity behind it, so that the screen runs its start again
        findViewById(R.id.btn_retry).setOnClickListener(v -> {
            boolean connected = NetworkConnectivityHelper.isConnected(getContext());
            if (connected) {
                dismiss();
            }
            if (retryListener != null) {
                retryListener.onRetry();
            } else if (connected) {
                getOwnerActivity().recreate();
            }
        });
    }

    public static NoInternetDialog getStaticInstance() {
        return staticInstance;
    }

    public static void show(Activity activity) {
        show(activity, null);
    }

    /**
     * Shows the dialog on the activity unless one is already showing or the activity is finishing.
     */
    public static void show(Activity activity, RetryListener listener) {
        if (staticInstance != null && staticInstance.isShowing()) {
            return;
        }
        if (activity == null || activity.isFinishing()) {
            return;
        }
        staticInstance = new NoInternetDialog(activity, listener);
        staticInstance.show();
    }
}
