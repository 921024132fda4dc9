/*
 * The app's entry screen. A share intent is copied into cache files and handed to
 * NotificationService, then the activity finishes at once. Otherwise it shows HomeFragment and
 * binds, without creating it, to BackgroundConnectService, whose isProjecting answer swaps in
 * ConnectFragment or ConnectedFragment. It routes home-screen taps to the permission dialogs, the
 * QR scanner and the keyboard guide. CmdReceiver extras, arriving by intent or by a receiver
 * registered only while resumed, can open the write-settings page or PlanActivity.
 */
package com.telsara.blackey.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.telsara.blackey.activity.fragment.AlertDialogFragment;
import com.telsara.blackey.activity.fragment.ConnectFragment;
import com.telsara.blackey.activity.fragment.ConnectedFragment;
import com.telsara.blackey.activity.fragment.HomeFragment;
import com.telsara.blackey.activity.fragment.ImeDialogFragment;
import com.telsara.blackey.activity.fragment.ScanFragment;
import com.telsara.blackey.board.ConnectActivity;
import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.board.background.IConnectServiceAidlInterface;
import com.telsara.blackey.notify.NotificationService;
import com.telsara.blackey.receiver.CmdReceiver;
import com.telsara.blackey.utils.LoggerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Shows the home screen, the scanner, or the connection state while the background
 * service runs; asks for missing permissions; and hands what other apps share to NotificationService.
 */
public class BlackeyMainActivity extends AppCompatActivity implements HomeFragment.OnFragmentInteractionListener,
        ScanFragment.OnScanResultListener, AlertDialogFragment.DialogListener, ImeDialogFragment.ImeDialogListener {
    private static final String TAG = "BK_BlackeyMainActivity";
    /**
     * Dialog code for the system write-settings grant, which is not in PermissionMap.
     * onFragmentInteraction and onDialogClick treat this value apart from the runtime-permission
     * codes.
     */
    private static final int WRITE_SETTINGS_CODE = 4;

    private final PermissionMap mPermissionMap = new PermissionMap();
    private HomeFragment mHomeFragment;

    /**
     * The binding made in onCreate uses no create flag, so this connects only if the background
     * service is already running.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IConnectServiceAidlInterface service = IConnectServiceAidlInterface.Stub.asInterface(binder);
            if (service == null) {
                return;
            }
            try {
                // The service is asked which page to show: ConnectedFragment while it reports
                // projecting, else ConnectFragment.
                showFragment(service.isProjecting() ? new ConnectedFragment() : new ConnectFragment());
            } catch (RemoteException e) {
                LoggerUtil.e(TAG, "isProjecting failed");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the service falls back to the home page created in onCreate.
            showFragment(mHomeFragment);
        }
    };

    private final BroadcastReceiver mCmdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCmdAction(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoggerUtil.d(TAG, "onCreate: " + getIntent());
        String action = getIntent().getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            shareToPc(getIntent());
            finish();
            return;
        }
        mHomeFragment = new HomeFragment();
        showFragment(mHomeFragment);
        // Binds only to a running service: it runs while a board connection is made or used.
        bindService(new Intent(this, BackgroundConnectService.class), mConnection, 0);
        handleCmdAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleCmdAction(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BlackeyApplication.setActivityVisible(true);
        IntentFilter filter = new IntentFilter(CmdReceiver.CMD_BROADCAST);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the receiver must declare its export state; not exported means
            // broadcasts from other apps are not delivered to it.
            registerReceiver(mCmdReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCmdReceiver, filter);
        }
        // Refreshes the home page each time the screen returns, since permissions or
        // write-settings may have changed in the system settings meanwhile.
        mHomeFragment.setupUi(hasAllPermissions());
    }

    @Override
    protected void onPause() {
        BlackeyApplication.setActivityVisible(false);
        // Unregistering here pairs with the registration in onResume, so the receiver is live only
        // while the activity is in front.
        unregisterReceiver(mCmdReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mHomeFragment is null only on the share path, which finishes before bindService runs, so
        // there is no binding to undo.
        if (mHomeFragment != null) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    private void showFragment(Fragment fragment) {
        // Allows state loss because the service callbacks can call this after the activity state
        // has been saved, when a plain commit would throw.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss();
    }

    private boolean hasAllPermissions() {
        // Needs both every runtime permission in PermissionMap and the separate system
        // write-settings grant.
        return mPermissionMap.checkAllPermission(this) && Settings.System.canWrite(this);
    }

    private void handleCmdAction(Intent intent) {
        // The two extras are checked independently, so one intent can open both the write-settings
        // page and PlanActivity.
        if (intent.getBooleanExtra(CmdReceiver.EXTRA_WRITE_SETTINGS_ACTION, false)) {
            openWriteSettings();
        }
        if (intent.getBooleanExtra(CmdReceiver.EXTRA_LAUNCH_ACTION, false)) {
            startActivity(new Intent(this, PlanActivity.class));
        }
    }

    private void openWriteSettings() {
        startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        String what = uri.toString();
        LoggerUtil.d(TAG, "onFragmentInteraction: " + what);
        if (what.equals("R.id.home_button_settings")) {
            // Picks the dialog for the first missing runtime permission, or the write-settings
            // dialog when none is missing. For example, with only CAMERA missing the code is 3.
            // With everything granted and writing allowed, no dialog is shown.
            String permission = mPermissionMap.getMissingPermission(this);
            int code = permission != null ? mPermissionMap.getDialogCode(permission) : WRITE_SETTINGS_CODE;
            if (permission != null || !Settings.System.canWrite(this)) {
                AlertDialogFragment.create(this, code).show(getSupportFragmentManager(), "dialog");
            }
        } else if (what.equals("R.id.btnQrCodeScanner")) {
            // The scanner goes on the back stack so that OnScanResult's popBackStack returns to
            // the page underneath.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ScanFragment())
                    .addToBackStack(null)
                    .commit();
        } else if (what.equals("guide_check")) {
            checkKeyboard();
        }
    }

    private void checkKeyboard() {
        boolean enabled = false;
        boolean used = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        String current = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // Looks for this app among the enabled keyboards; used is true only when its id matches
        // the default keyboard setting. If the package has several entries, the last one decides
        // used.
        for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
            if (info.getPackageName().equals(getPackageName())) {
                enabled = true;
                used = info.getId().equals(current);
            }
        }
        // A guide shown for another keyboard state than now's goes; one for the same state stays.
        ImeDialogFragment guide = (ImeDialogFragment) getSupportFragmentManager().findFragmentByTag("ime");
        // For example, a guide shown while the keyboard was disabled is dismissed once it is
        // enabled but not yet the default, and a new guide with (true, false) replaces it.
        if (guide != null && (guide.getArguments().getBoolean("IME_ENABLED") != enabled
                || guide.getArguments().getBoolean("IME_USED") != used)) {
            guide.dismissAllowingStateLoss();
            guide = null;
        }
        // A guide appears only while the keyboard is not both enabled and the default, and never
        // twice for the same state.
        if ((!enabled || !used) && guide == null) {
            ImeDialogFragment.create(this, enabled, used).show(getSupportFragmentManager(), "ime");
        }
    }

    @Override
    public void onImeDialogClick(boolean accepted) {
        if (accepted) {
            // Accepting opens the keyboard settings so the app can be enabled; declining opens the
            // picker to choose the default keyboard.
            startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
        } else {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
        }
    }

    @Override
    public void OnScanResult(Uri data) {
        // Drops the scanner first, then passes the scanned text to ConnectActivity under the scan
        // action.
        getSupportFragmentManager().popBackStack();
        Intent intent = new Intent(this, ConnectActivity.class);
        intent.setAction("com.telsara.blackey.scan_action");
        intent.putExtra("SCAN_RESULT", data.toString());
        startActivity(intent);
    }

    @Override
    public void onDialogClick(boolean accepted, int code) {
        LoggerUtil.d(TAG, "onDialogClick: " + accepted + ", " + code);
        String permission = mPermissionMap.getPermission(code);
        if (!accepted) {
            // Any refusal marks the home page as lacking permissions, whatever the code.
            mHomeFragment.setupUi(false);
        } else if (code == WRITE_SETTINGS_CODE) {
            openWriteSettings();
        } else if (permission != null) {
            // The dialog code doubles as the request code. An unknown code maps to a null
            // permission and does nothing.
            ActivityCompat.requestPermissions(this, new String[]{permission}, code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshes from the real grant state whatever the result arrays say, because
        // PermissionMap and write-settings are checked again.
        mHomeFragment.setupUi(hasAllPermissions());
    }

    /** Copies each shared file to a blackey_tmp_ file and hands the copies, or a shared link, on. */
    private void shareToPc(Intent intent) {
        Intent request = new Intent(this, NotificationService.class);
        // Multiple streams become a list of cache paths. A single share sends a cache path when it
        // has a stream, or else the shared text, under SEND_FILE.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<String> files = new ArrayList<>();
            List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Uri uri : uris) {
                files.add(copyToTmpFile(uri));
            }
            request.putStringArrayListExtra("SEND_MULTIPLE_FILE", files);
        } else {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            request.putExtra("SEND_FILE", uri != null ? copyToTmpFile(uri) : intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        startService(request);
    }

    private String copyToTmpFile(Uri uri) {
        // Starts from the URI's last path segment and replaces it with the provider's display name
        // when the query returns one.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception e) {
            LoggerUtil.w(TAG, "no name for " + uri);
        }
        // getName keeps only the last path part, so the copy always lands directly in the cache
        // directory; "a/b/c.jpg" becomes blackey_tmp_c.jpg. A second share with the same name
        // overwrites the earlier copy.
        File file = new File(getCacheDir(), "blackey_tmp_" + new File(name).getName());
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // Copies in 64 KiB chunks until read returns 0 or -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // A failed copy is only logged; the path is returned either way, so callers cannot
            // tell from the result whether the file is complete.
            LoggerUtil.e(TAG, "cannot copy " + uri + ": " + e.getMessage());
        }
        return file.getPath();
    }
}
