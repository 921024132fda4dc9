/*
 * Bottom-anchored dialog whose visible lines depend on the enabled and used flags that create()
 * stores in its arguments. onCreateDialog picks which of the four text lines to show and routes
 * taps on the enabler and selector lines to the host activity's ImeDialogListener. The window gets
 * a drawable background and is not dimmed behind.
 */
package com.telsara.blackey.activity.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telsara.blackey.R;

public class ImeDialogFragment extends DialogFragment {
    public interface ImeDialogListener {
        void onImeDialogClick(boolean is_accepted);
    }

    private final String TAG = "BK_ImeDialog";

    /**
     * Stores both flags under the keys that onCreateDialog reads back.
     */
    public static ImeDialogFragment create(final Context context, boolean enabled, boolean used) {
        ImeDialogFragment fragment = new ImeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IME_ENABLED", enabled);
        bundle.putBoolean("IME_USED", used);
        fragment.setArguments(bundle);

        return fragment;
    }

    public ImeDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        boolean enabled = getArguments().getBoolean("IME_ENABLED"),
                used = getArguments().getBoolean("IME_USED");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        View rootview = getActivity().getLayoutInflater().inflate(R.layout.dialog_ime, null);
        builder.setView(rootview);

        TextView enablerText = rootview.findViewById(R.id.ime_enabler),
                enabledText = rootview.findViewById(R.id.ime_enabled),
                selectorText = rootview.findViewById(R.id.ime_selector),
                usedText = rootview.findViewById(R.id.ime_used);

        // Not enabled shows the enabler line. Enabled and not used shows the enabled and selector
        // lines. Used always adds the used line.
        enablerText.setVisibility(enabled ? View.GONE : View.VISIBLE);
        enabledText.setVisibility(enabled ? View.VISIBLE : View.GONE);
        selectorText.setVisibility(enabled && !used ? View.VISIBLE : View.GONE);
        usedText.setVisibility(used ? View.VISIBLE : View.GONE);

        // Since the enabler line shows only when not enabled and the selector line only when
        // enabled, this handler reports true for a tap on the enabler and false for a tap on the
        // selector. The host activity must implement ImeDialogListener, or the cast throws.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enabled) {
                    ((ImeDialogListener) getActivity()).onImeDialogClick(false);
                } else {
                    ((ImeDialogListener) getActivity()).onImeDialogClick(true);
                }
            }
        };
        enablerText.setOnClickListener(listener);
        selectorText.setOnClickListener(listener);

        Dialog d = builder.create();

        Drawable background;
        // If the background drawable cannot be parsed, the window falls back to a transparent
        // background.
        try {
            Resources resources = getResources();
            background = Drawable.createFromXml(resources,
                    resources.getXml(R.drawable.dialog_bg));
            d.getWindow().setBackgroundDrawable(background);
        } catch (Exception e) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        Window window = d.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // verticalMargin is a fraction of the screen height, so 0.1 lifts the bottom-anchored
        // dialog off the edge. Clearing FLAG_DIM_BEHIND leaves the content behind it undimmed.
        wlp.gravity = Gravity.BOTTOM;
        wlp.verticalMargin = 0.1f;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        return d;
    }
}
