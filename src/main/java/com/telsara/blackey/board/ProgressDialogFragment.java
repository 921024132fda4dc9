/*
 * Builds a dialog that cannot be cancelled and appears near the bottom of the screen during
 * connection and sync steps. create turns a step code into title and message strings and stores
 * them with the code in the fragment arguments, and onCreateDialog rebuilds the dialog from them.
 * Codes at or above ConnectActivity.TIMEOUT_OFFSET get Retry and Cancel buttons that report the
 * choice to the host activity. Lower codes show a spinner with no buttons.
 */
package com.telsara.blackey.board;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telsara.blackey.R;
import com.telsara.blackey.utils.LoggerUtil;

public class ProgressDialogFragment extends DialogFragment {
    private final String TAG = "BK_ProgressDialog";

    /**
     * The host activity must implement this, because both timeout buttons cast getActivity() to
     * it. The code is passed back unchanged so one listener can tell the steps apart.
     */
    public interface ProgressDialogListener {
        void onProgressDialogClick(boolean okSelected, int code);
    }

    // codes below 100 show progress, codes from 100 on are timeouts with retry/cancel
    public static ProgressDialogFragment create(Context context, int code) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle bundle = new Bundle();

        String title, msg;
        switch(code) {
            case ConnectActivity.FIND_BLACKAST_PEER:
                title = context.getResources().getString(R.string.progress_find_title);
                msg = context.getResources().getString(R.string.progress_find_content);
                break;
            case ConnectActivity.CONNECT_BLACKAST:
                title = context.getResources().getString(R.string.progress_connect_title);
                msg = context.getResources().getString(R.string.progress_connect_content);
                break;
            case ConnectActivity.DISABLE_WIFI_HOTSPOT:
                title = context.getResources().getString(R.string.progress_disable_wifi_hotspot_title);
                msg = context.getResources().getString(R.string.progress_disable_wifi_hotspot_title_content);
                break;
            case ConnectActivity.ENABLE_WIRELESS:
                title = context.getResources().getString(R.string.progress_wifi_title);
                msg = context.getResources().getString(R.string.progress_wifi_content);
                break;
            case ConnectActivity.ENABLE_BLUETOOTH:
                title = context.getResources().getString(R.string.progress_bt_title);
                msg = context.getResources().getString(R.string.progress_bt_content);
                break;
            case ConnectActivity.SYNC_APP_CONFIG:
                title = context.getResources().getString(R.string.progress_sync_app_config_title);
                msg = context.getResources().getString(R.string.progress_sync_app_config_content);
                break;
            case ConnectActivity.TIMEOUT_FIND_PEER:
                title = context.getResources().getString(R.string.progress_timeout_find_title);
                msg = context.getResources().getString(R.string.progress_timeout_find_content);
                break;
            case ConnectActivity.TIMEOUT_CONNECT:
                title = context.getResources().getString(R.string.progress_timeout_connect_title);
                msg = context.getResources().getString(R.string.progress_timeout_connect_content);
                break;
            case ConnectActivity.TIMEOUT_DISABLE_WIFI_HOTSPOT:
                title = context.getResources().getString(R.string.progress_timeout_disable_wifi_hotspot_title);
                msg = context.getResources().getString(R.string.progress_timeout_disable_wifi_hotspot_title_content);
                break;
            case ConnectActivity.TIMEOUT_ENABLE_WIFI:
                title = context.getResources().getString(R.string.progress_timeout_wifi_title);
                msg = context.getResources().getString(R.string.progress_timeout_wifi_content);
                break;
            case ConnectActivity.TIMEOUT_ENABLE_BT:
                title = context.getResources().getString(R.string.progress_timeout_bt_title);
                msg = context.getResources().getString(R.string.progress_timeout_bt_content);
                break;
            default:
                // Unknown codes produce an empty title and message rather than failing.
                title = new String();
                msg = new String();
        }
        // Arguments survive fragment recreation, unlike fields set after construction, so the code
        // and strings are kept here for onCreateDialog.
        bundle.putInt("CODE", code);
        bundle.putString("TITLE", title);
        bundle.putString("MSG", msg);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int requestCode = getArguments().getInt("CODE");
        String content_title = getArguments().getString("TITLE");
        String content_msg = getArguments().getString("MSG");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_process, null);
        builder.setView(view);

        TextView alertTitle = view.findViewById(R.id.dialog_title);
        alertTitle.setText(content_title);
        TextView alertContent = view.findViewById(R.id.content_message);
        alertContent.setText(content_msg);
        // Back presses and taps outside do not dismiss it; it closes only from code or a timeout
        // button.
        setCancelable(false);

        // Timeout codes replace the spinner and the custom button row with the builder's own Retry
        // and Cancel buttons.
        if (requestCode >= ConnectActivity.TIMEOUT_OFFSET) {
            ProgressBar progressBar = view.findViewById(R.id.content_circle);
            progressBar.setVisibility(View.GONE);
            LinearLayout btnLayout = view.findViewById(R.id.btn_layout);
            btnLayout.setVisibility(View.GONE);

            // Retry reports true and Cancel reports false, each with the original code.
            builder.setPositiveButton(
                    getResources().getString(R.string.dialog_retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            LoggerUtil.d(TAG, "onClick: Retry");
                            ((ProgressDialogListener) getActivity()).onProgressDialogClick(true, requestCode);
                        }
                    });
            builder.setNegativeButton(
                    getResources().getString(R.string.dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            LoggerUtil.d(TAG, "onClick: Cancel");
                            ((ProgressDialogListener) getActivity()).onProgressDialogClick(false, requestCode);
                        }
                    });
        } else {
            // Progress codes keep the spinner but hide the custom button row, so the dialog offers
            // no way to close itself.
            View btnLayout = view.findViewById(R.id.btn_layout);
            btnLayout.setVisibility(View.GONE);
        }

        AlertDialog alertDialog = builder.create();
        // Loads the background from an XML drawable; any exception, such as a parse error, falls
        // back to a transparent background so the dialog still shows.
        try {
            Resources resource = getResources();
            XmlResourceParser xrp = resource.getXml(R.drawable.dialog_bg);
            Drawable dialogBackground = Drawable.createFromXml(resource, xrp);
            xrp.close();
            alertDialog.getWindow().setBackgroundDrawable(dialogBackground);
        } catch (Exception ex) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // show at the bottom without dimming the background
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.flags &= (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        wlp.gravity = Gravity.BOTTOM;
        // verticalMargin is a fraction of the screen height, lifting the dialog 10% above the
        // bottom edge.
        wlp.verticalMargin = 0.1f;
        window.setAttributes(wlp);

        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        LoggerUtil.d(TAG, "onDismiss");
        super.onDismiss(dialogInterface);
    }
}
