/*
 * Static screen that inflates the fragment_connect layout and logs when it is attached. It keeps
 * no state and sends nothing to its host.
 */
package com.telsara.blackey.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telsara.blackey.R;
import com.telsara.blackey.utils.LoggerUtil;

public class ConnectFragment extends Fragment {
    private final static String TAG = "BK_ConnectFragment";

    public ConnectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false for attachToRoot is required because the fragment manager adds the
        // returned view to the container itself. Attaching it here as well would fail.
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LoggerUtil.d(TAG, "onAttach");

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
