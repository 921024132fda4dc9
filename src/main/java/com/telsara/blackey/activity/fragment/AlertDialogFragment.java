/*
 * Builds a two-button prompt dialog from a numeric request code. create() maps the code to a title
 * and message from string resources and stores the code, title and message in the argument bundle.
 * onCreateDialog reads them back, fills a custom layout, and wires the accept and deny buttons.
 * Both buttons report the choice and the original code to the hosting activity, which must
 * implement DialogListener. A cancel is reported as accepted with code 0.
 */
package com.telsara.blackey.activity.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telsara.blackey.R;
import com.telsara.blackey.utils.LoggerUtil;

public class AlertDialogFragment extends DialogFragment {
    /**
     * The host activity must implement this. Each button handler and onCancel casts getActivity()
     * to it, so a host that does not implement it throws ClassCastException on the first click or
     * cancel.
     */
    public interface DialogListener {
        void onDialogClick(boolean is_accepted, int request_code);
    }

    private final String TAG = "BK_Dialog";

    /**
     * Resolves the strings now with the given context, so the texts are fixed in the arguments
     * rather than looked up again when the dialog is rebuilt. The code is stored as well, so a
     * click can report which prompt was answered.
     */
    public static AlertDialogFragment create(final Context context, final int code) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        String title, message;

        Bundle bundle = new Bundle();

        // Each listed code selects one title and content pair. For example, code 3 yields the
        // camera title and content. Case order has no effect.
        switch (code) {
            case 12:
                title = context.getResources().getString(R.string.dialog_audio_capture_title);
                message = context.getResources().getString(R.string.dialog_audio_capture_content);
                break;
            case 1:
                title = context.getResources().getString(R.string.dialog_external_storage_title);
                message = context.getResources().getString(R.string.dialog_external_storage_content);
                break;
            case 2:
                title = context.getResources().getString(R.string.dialog_location_title);
                message = context.getResources().getString(R.string.dialog_location_content);
                break;
            case 3:
                title = context.getResources().getString(R.string.dialog_camera_title);
                message = context.getResources().getString(R.string.dialog_camera_content);
                break;
            case 4:
                title = context.getResources().getString(R.string.dialog_settings_title);
                message = context.getResources().getString(R.string.dialog_settings_content);
                break;
            case 5:
                title = context.getResources().getString(R.string.dialog_notification_title);
                message = context.getResources().getString(R.string.dialog_notification_content);
                break;
            case 11:
                title = context.getResources().getString(R.string.dialog_location_setting_title);
                message = context.getResources().getString(R.string.dialog_location_setting_content);
                break;
            case 14:
                title = context.getResources().getString(R.string.dialog_bt_connect_setting_title);
                message = context.getResources().getString(R.string.dialog_bt_connect_setting_content);
                break;
            case 15:
                title = context.getResources().getString(R.string.dialog_bt_scan_setting_title);
                message = context.getResources().getString(R.string.dialog_bt_scan_setting_content);
                break;
            case 6:
                title = context.getResources().getString(R.string.dialog_wifi_title);
                message = context.getResources().getString(R.string.dialog_wifi_content);
                break;
            case 7:
                title = context.getResources().getString(R.string.dialog_bt_title);
                message = context.getResources().getString(R.string.dialog_bt_content);
                break;
            case 8:
                title = context.getResources().getString(R.string.dialog_disable_hotspot_title);
                message = context.getResources().getString(R.string.dialog_disable_hotspot_content);
                break;
            case 10:
                title = context.getResources().getString(R.string.dialog_warning_title);
                message = context.getResources().getString(R.string.dialog_warning_content);
                break;
            case 13:
                title = context.getResources().getString(R.string.dialog_overlay_setting_title);
                message = context.getResources().getString(R.string.dialog_overlay_setting_content);
                break;
            default:
                // An unmapped code still produces a dialog, with an empty title and an empty
                // message.
                title = new String();
                message = new String();
                break;
        }

        // These keys must match the ones read in onCreateDialog.
        bundle.putInt("CODE", code);
        bundle.putString("TITLE", title);
        bundle.putString("MSG", message);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so state has to travel
     * in the arguments and not in constructor parameters.
     */
    public AlertDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // This assumes the fragment was built by create(). A fragment constructed directly has
        // null arguments, and this line would throw NullPointerException.
        final int request_code = getArguments().getInt("CODE");

        String title, message;
        title = getArguments().getString("TITLE");
        message = getArguments().getString("MSG");

        // The header always shows the fixed alert title, while the per-code title goes into
        // content_title and the circle image is hidden.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        View rootview = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
        builder.setView(rootview);

        ((TextView) rootview.findViewById(R.id.dialog_title)).setText(getResources().getString(R.string.dialog_alert_title));
        ((TextView) rootview.findViewById(R.id.content_title)).setText(title);
        ((TextView) rootview.findViewById(R.id.content_message)).setText(message);
        ((ImageView) rootview.findViewById(R.id.content_circle)).setVisibility(View.GONE);

        // Accept reports true with the stored request code.
        builder.setPositiveButton(getResources().getString(R.string.dialog_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoggerUtil.d(TAG, "onClick: OK");
                ((DialogListener) getActivity()).onDialogClick(true, request_code);
            }
        });

        // Deny reports false with the same request code, so the host can tell the prompts apart.
        builder.setNegativeButton(getResources().getString(R.string.dialog_deny), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoggerUtil.d(TAG, "onClick: Deny");
                ((DialogListener) getActivity()).onDialogClick(false, request_code);
            }
        });

        return builder.create();
    }

    /**
     * A back press or a touch outside the dialog lands here. It reports accepted with code 0,
     * which is not one of the codes create() maps, so the host receives 0 instead of the dialog's
     * own code.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        LoggerUtil.d(TAG, "onCancel");
        ((DialogListener) getActivity()).onDialogClick(true, 0);
    }
}
