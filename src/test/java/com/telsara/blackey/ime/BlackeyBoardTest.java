/*
 * Drives the input method service the way Android does when a field takes focus, with a loopback
 * server socket in the PC's place. The test points the application at loopback, opens the text
 * port, starts input by reflection and accepts the board's connection. It then expects a command
 * frame with an empty body, sends raw UTF-8 text and waits for it to reach the fake field's
 * commitText. After onFinishInput it expects a second command frame.
 */
package com.telsara.blackey.ime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.telsara.blackey.Peer;
import com.telsara.blackey.activity.BlackeyApplication;
import com.telsara.blackey.activity.ScreenTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The Blackey input method dials the PC's text port, reports show / hide and commits what it gets. */
@RunWith(RobolectricTestRunner.class)
public class BlackeyBoardTest {
    @Test
    public void startedInputTypesWhatThePcSends() throws Exception {
        BlackeyApplication application = (BlackeyApplication) RuntimeEnvironment.getApplication();
        // Loopback makes the board dial the server socket opened below; the finally block sets the
        // address back to null so later tests do not inherit it.
        application.setRemoteIp("127.0.0.1");
        // A blocking queue lets the test wait, with a timeout, for text that the board may commit
        // from a thread other than the test's own.
        BlockingQueue<CharSequence> committed = new LinkedBlockingQueue<>();
        InputConnection field = new InputConnectionWrapper(null, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                committed.add(text);
                return true;
            }

            @Override
            public boolean finishComposingText() {
                return true;
            }
        };
        EditorInfo editor = new EditorInfo();
        editor.imeOptions = EditorInfo.IME_ACTION_DONE;
        ServiceController<BlackeyBoard> board = Robolectric.buildService(BlackeyBoard.class).create();
        // The listener is opened before doStartInput so that the board's connection attempt finds
        // it waiting.
        try (ServerSocket textPort = ScreenTestBase.listen(16242)) {
            // What Android does when a text field takes focus with this input method chosen.
            ReflectionHelpers.callInstanceMethod(board.get(), "doStartInput", ClassParameter.from(InputConnection.class, field),
                    ClassParameter.from(EditorInfo.class, editor), ClassParameter.from(boolean.class, false));
            try (Peer pc = new Peer(textPort.accept())) {
                assertArrayEquals(Peer.cmd(0x1001, new byte[0]), pc.read());
                // The text goes over as bare UTF-8 bytes with no command header; the accented
                // letters check that the board decodes it as UTF-8.
                pc.send("héllo wörld".getBytes(StandardCharsets.UTF_8));
                // poll gives null after 10 seconds, so a board that never commits fails the
                // comparison with "null" instead of hanging the test.
                assertEquals("héllo wörld", String.valueOf(committed.poll(10, TimeUnit.SECONDS)));

                board.get().onFinishInput();
                pc.readCmd(0x1000);
            }
        } finally {
            board.destroy();
            application.setRemoteIp(null);
        }
    }
}
