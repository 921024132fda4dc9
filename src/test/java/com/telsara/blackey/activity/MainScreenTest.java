/*
 * Drives the app's main activity under Robolectric, launched as the launcher would launch it
 * through ScreenTestBase. Checks what the home screen shows as the permissions and the
 * write-settings grant change, and which dialog code and request the settings button produces.
 * Follows how the keyboard guide moves between the input-method settings, the picker and nothing,
 * and checks that a scanned code starts ConnectActivity. Grants are changed on the shadow
 * application and are picked up by pausing and resuming the screen.
 */
package com.telsara.blackey.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.telsara.blackey.R;
import com.telsara.blackey.activity.fragment.AlertDialogFragment;
import com.telsara.blackey.activity.fragment.ConnectFragment;
import com.telsara.blackey.activity.fragment.HomeFragment;
import com.telsara.blackey.activity.fragment.ScanFragment;
import com.telsara.blackey.board.ConnectActivity;
import com.telsara.blackey.board.background.BackgroundConnectService;
import com.telsara.blackey.ime.BlackeyBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The home screen, its permission dialog, the keyboard guide and the scanner. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ScreenTestBase {
    /**
     * Granting all of these together with the write-settings grant makes the home screen stop
     * asking, as the tests below show.
     */
    private static final String[] PERMISSIONS = {CAMERA, ACCESS_FINE_LOCATION, RECORD_AUDIO, BLUETOOTH_CONNECT,
            BLUETOOTH_SCAN, POST_NOTIFICATIONS};

    /**
     * The fragment in the activity's content container, where the home, connect and scan screens
     * are put.
     */
    private static Fragment shown(BlackeyMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Asking shows the need-permission text and the settings button; not asking shows the can-tag
     * text and hides the button, and the text stays visible either way.
     */
    private void assertAsking(BlackeyMainActivity activity, boolean asking) {
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(app.getString(asking ? R.string.text_need_permission : R.string.text_can_tag),
                ((TextView) activity.findViewById(R.id.home_text_tag)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_text_tag).getVisibility());
        assertEquals(asking ? View.VISIBLE : View.GONE, activity.findViewById(R.id.home_button_settings).getVisibility());
    }

    /** Clicks the settings button and answers the dialog it shows; returns the dialog's code. */
    private int answerSettingsDialog(BlackeyMainActivity activity, boolean accept) {
        activity.findViewById(R.id.home_button_settings).performClick();
        idle();
        // The dialog is found by its fragment tag, and its CODE argument tells which request it
        // stands for.
        AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(accept ? DialogInterface.BUTTON_POSITIVE
                : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        return dialog.getArguments().getInt("CODE");
    }

    @Test
    public void homeAsksForPermissionsUntilAllAreGranted() {
        canWrite(false);
        BlackeyMainActivity activity = launch();
        assertAsking(activity, true);

        // The user grants everything in Settings and comes back.
        shadowOf(app).grantPermissions(PERMISSIONS);
        canWrite(true);
        comeBack(activity);
        assertAsking(activity, false);
    }

    @Test
    public void homeShowsTheConnectScreenWhileTheConnectServiceRuns() {
        // A created connect service whose binder answers the bind, so the activity finds it
        // running at launch.
        ServiceController<BackgroundConnectService> service = Robolectric.buildService(BackgroundConnectService.class).create();
        try {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundConnectService.class),
                    service.get().onBind(new Intent(app, BackgroundConnectService.class)));
            assertTrue(shown(launch()) instanceof ConnectFragment);
        } finally {
            // Destroyed in finally, so a failed assertion does not leave it running into other
            // tests.
            service.destroy();
        }
    }

    @Test
    public void settingsButtonAsksForTheFirstMissingPermission() {
        canWrite(false);
        BlackeyMainActivity activity = launch();

        // Code 3 is the runtime-permission dialog; declining it requests nothing and the screen
        // keeps asking.
        assertEquals(3, answerSettingsDialog(activity, false));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertAsking(activity, true);

        assertEquals(3, answerSettingsDialog(activity, true));
        // Only CAMERA is requested, as the first of the missing permissions, under the same code
        // 3.
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Android answers once the user has granted the rest too: the screen stops asking.
        shadowOf(app).grantPermissions(PERMISSIONS);
        canWrite(true);
        // The activity gets a result naming only CAMERA, yet it stops asking, because every grant
        // is now in place.
        activity.onRequestPermissionsResult(3, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertAsking(activity, false);
    }

    @Test
    public void settingsButtonOpensTheWriteSettingsPageLast() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        canWrite(false);
        BlackeyMainActivity activity = launch();
        assertAsking(activity, true);

        // With every runtime permission granted, only the write setting is missing, so the dialog
        // carries code 4, and accepting opens the system page for this package instead of making a
        // permission request.
        assertEquals(4, answerSettingsDialog(activity, true));
        Intent page = started(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        assertEquals("package:" + app.getPackageName(), page.getDataString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /** Clicks a line of the keyboard guide, which must show it. */
    private static void clickGuide(BlackeyMainActivity activity, int id) {
        // The guide is a dialog fragment tagged ime; the assertion fails the test if the requested
        // line is hidden.
        View line = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ime")).getDialog().findViewById(id);
        assertEquals(View.VISIBLE, line.getVisibility());
        line.performClick();
    }

    @Test
    public void keyboardGuideOpensImeSettingsOrThePicker() throws Exception {
        // Not enabled: the guide waits for the user, then opens the input-method settings.
        BlackeyMainActivity activity = launch();
        assertNull(started(Settings.ACTION_INPUT_METHOD_SETTINGS));
        clickGuide(activity, R.id.ime_enabler);
        assertNotNull(started(Settings.ACTION_INPUT_METHOD_SETTINGS));
        // Back from the settings with nothing changed: the settings do not open again.
        comeBack(activity);
        // started consumes the intents it scans, so null here means nothing new has opened since
        // the click.
        assertNull(started(Settings.ACTION_INPUT_METHOD_SETTINGS));

        // Enabled but not chosen: the guide opens the picker (the system's input-method service takes the call).
        InputMethodInfo blackey = new InputMethodInfo(app.getPackageName(), BlackeyBoard.class.getName(), "Blackey", null);
        shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Collections.singletonList(blackey));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.other/.Ime");
        List<String> calls = new ArrayList<>();
        Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
        Class<?> system = Class.forName("com.android.internal.view.IInputMethodManager");
        // The cached system input-method service is swapped for a proxy that records each method
        // name and returns the default value for that method's return type. The real cache is put
        // back in finally, so later tests are unaffected.
        Object saved = ReflectionHelpers.getStaticField(invoker, "sServiceCache");
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(system.getClassLoader(),
                new Class<?>[]{system}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
                }));
        try {
            comeBack(activity);
            clickGuide(activity, R.id.ime_selector);
        } finally {
            ReflectionHelpers.setStaticField(invoker, "sServiceCache", saved);
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ime"));
        // The call list goes into the failure message, to show what was called instead.
        assertTrue(calls.toString(), calls.contains("showInputMethodPickerFromClient"));
        assertNull(started(Settings.ACTION_INPUT_METHOD_SETTINGS));

        // Enabled and chosen: no guide is left.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, blackey.getId());
        // With this keyboard now the default, coming back leaves no guide.
        comeBack(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ime"));
    }

    @Test
    public void scannedCodeReachesConnectActivity() {
        // A code as the scanner would read it; the test only checks that it passes through
        // unchanged.
        String code = "blackey://NAME=Blackast-DIRECT;SSID=Blackast-0A1B2C3D4E5F;NETWORK=SHARING";
        BlackeyMainActivity activity = launch();
        Fragment home = shown(activity);
        // A copy of the home screen's bubble animators as they are before the scanner opens, to
        // compare with the list after returning.
        List<AnimatorSet> bubbles = new ArrayList<>(ReflectionHelpers.<List<AnimatorSet>>getField(home, "mAnimators"));
        activity.findViewById(R.id.home_qrcode_btn).performClick();
        idle();
        Fragment scanner = shown(activity);
        assertTrue(scanner instanceof ScanFragment);

        // What the barcode view delivers once it decodes a code.
        BarcodeCallback callback = ReflectionHelpers.getField(scanner, "callback");
        // Calls the scanner's private callback as the barcode view would after decoding.
        callback.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        idle();

        Intent connect = started(ConnectActivity.class.getName());
        // The scan reaches ConnectActivity as this action, with the text unchanged in the
        // SCAN_RESULT extra.
        assertEquals("com.telsara.blackey.scan_action", connect.getAction());
        assertEquals(code, connect.getStringExtra("SCAN_RESULT"));
        assertTrue(shown(activity) instanceof HomeFragment);
        // Back home, the new view floats its own bubbles and the old view's have stopped.
        assertEquals(bubbles.size(), ReflectionHelpers.<List<AnimatorSet>>getField(home, "mAnimators").size());
        assertFalse(bubbles.get(0).isStarted());
    }
}
