/*
 * Camera barcode scanner screen. onCreateView limits decoding to QR and Code 39. Each onResume
 * checks the camera permission, arms a single decode and starts the camera, and onPause stops it.
 * Decoded text is sent as a Uri to the host, which onAttach requires to implement
 * OnScanResultListener.
 */
package com.telsara.blackey.activity.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telsara.blackey.R;
import com.telsara.blackey.utils.LoggerUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ScanFragment extends Fragment {
    public interface OnScanResultListener {
        void OnScanResult(Uri data);
    }

    private final static String TAG = "BK_ScanFragment";

    /**
     * Set in onCreateView and used by onPause and onResume, which run only while the view exists.
     */
    DecoratedBarcodeView barcodeView;

    private Context mContext;
    private OnScanResultListener mListener;

    /**
     * Assumes the fragment is attached. mListener is null after onDetach.
     */
    private void notifyResult(String url) {
        mListener.OnScanResult(Uri.parse(url));
    }

    public ScanFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scanner, container, false);
        barcodeView = rootView.findViewById(R.id.barcode_view);
        // Only these two formats are decoded, and other barcodes are ignored.
        Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));

        return rootView;
    }

    /**
     * Armed through decodeSingle in onResume, so it delivers one result per resume. A result with
     * null text is not forwarded.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() == null)
                return;

            notifyResult(result.getText());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public void onPause() {
        LoggerUtil.d(TAG, "onPause");
        super.onPause();
        // pauseAndWait stops the preview and waits for the camera to close before returning.
        barcodeView.pauseAndWait();
     }

    @Override
    public void onResume() {
        LoggerUtil.d(TAG, "onResume");
        super.onResume();
        // If the camera permission is missing, it is requested with request code 0. Decoding and
        // the camera resume are started regardless.
        permissionCheck();
        barcodeView.decodeSingle(callback);
        barcodeView.resume();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;

        // The host must implement OnScanResultListener, or attaching throws.
        if (context instanceof OnScanResultListener) {
            mListener = (OnScanResultListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the context makes permissionCheck skip its work after the fragment is detached.
        mContext = null;
        mListener = null;
    }

    private void permissionCheck() {
        if (mContext != null) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            }
        }
    }
}
