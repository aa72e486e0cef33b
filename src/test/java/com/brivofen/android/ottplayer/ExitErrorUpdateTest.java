/*
 * Covers leaving the app, the backend error dialog and the update offer, each test starting from a
 * signed-in TV screen made by watching. Exit tests let the main looper run one task at a time
 * until ExitAppUtil's delayed process exit is queued, then remove it by reflection. The inactivity
 * test uses looper time for the idle timeout and real wall-clock waiting for the countdown. The
 * error-dialog test sends backend calls through Relay, a local TCP forwarder that can drop
 * connections and records request paths, so the network can fail and come back mid-test.
 */
package com.brivofen.android.ottplayer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.dialogfragments.ErrorDialogFragment;
import com.brivofen.android.ottplayer.leanback.PlaybackFragment;
import com.brivofen.android.ottplayer.utils.ExitAppUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.hockeyapp.android.UpdateFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** Leaving the app (exit, inactivity), the backend error dialog and the in-app update check. */
@RunWith(RobolectricTestRunner.class)
public class ExitErrorUpdateTest {
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
  }

  @After
  public void tearDown() {
    host.stop();
  }

  @Test
  public void exitFromTheTvScreenFinishesItsActivities() throws Exception {
    MainActivity main = watching();
    // Both events share one down time so they read as a single held key.
    long t = SystemClock.uptimeMillis();
    main.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    // The second down, 600 ms later with repeat count 1 and FLAG_LONG_PRESS, is how a held key
    // arrives; the TV screen answers it with the exit confirmation.
    main.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0,
        KeyEvent.FLAG_LONG_PRESS));

    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(main.getString(R.string.exit_tv_title), shadowOf(confirm).getTitle().toString());
    // Confirming starts the exit, which assertExitAsked then looks for.
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertExitAsked();
    assertTrue(main.isFinishing());
  }

  @Test
  public void backOnTheWelcomeScreenExitsTheApp() throws Exception {
    host.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
    // host.follow returns the activity the login screen went on to start; the cast fails if it is
    // not the welcome screen.
    WelcomeActivity welcome = (WelcomeActivity) host.follow();
    welcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertExitAsked();
    assertTrue(welcome.isFinishing());
  }

  /**
   * ExitAppUtil ends the process 100 ms after its kill broadcast: the looper runs task by task
   * until that step is queued, which is then taken off, so the test JVM lives on.
   */
  private static void assertExitAsked() throws ReflectiveOperationException {
    boolean exitAsked = false;
    // At most 500 tasks; the assignment in the condition checks for the exit before each task
    // runs.
    for (int i = 0; i < 500 && !(exitAsked = dropPendingExit()); i++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    assertTrue("no exit asked", exitAsked);
    // With the exit removed, the rest of the queue can run freely.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void threeHoursWithoutAKeyWarnCountDownAndAskForShutdown() throws InterruptedException {
    MainActivity main = watching();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
    Thread.sleep(500); // past the fade-out of controls the looper may just have hidden
    // A key after two idle hours restarts the count, so the warning is timed from this key, not
    // from sign-in.
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3).minusSeconds(1));
    // One second short of three hours: no warning yet.
    assertNull(inactivityWarning());

    // Two more seconds cross three hours since the key.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    Dialog warning = inactivityWarning();
    assertNotNull(warning);
    assertTrue(warning.isShowing());

    // The countdown runs on a java.util.Timer, in real seconds: 61 ticks, then the shutdown request.
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    // 90 real seconds bound the wait for 61 one-second ticks.
    long end = System.currentTimeMillis() + 90_000;
    Intent shutdown = null;
    while (shutdown == null && System.currentTimeMillis() < end) {
      // Runs whatever was posted to the main looper since the last pass.
      shadowOf(Looper.getMainLooper()).idle();
      Intent started = app.getNextStartedActivity();
      if (started != null && "android.intent.action.ACTION_REQUEST_SHUTDOWN".equals(started.getAction())) {
        shutdown = started;
      }
      Thread.sleep(200);
    }
    assertNotNull("no shutdown request", shutdown);
    shadowOf(Looper.getMainLooper()).idle();
    // The countdown shows 0 when the shutdown is requested.
    assertEquals("0", ((TextView) warning.findViewById(R.id.tv_inactivity_dialog_time_remaining)).getText().toString());
  }

  @Test
  public void failedBackendCallShowsTheErrorDialogAndTryAgainRepeatsIt() throws Exception {
    // Forwards to the host's server, whose port it is given.
    Relay relay = new Relay(host.server.port());
    try {
      // The config URL is pointed at the relay, so the app's backend calls pass through it.
      BuildConfig.CONFIG_URL = relay.url() + "config";
      watching();
      host.close(host.top());
      // Cutting closes the open connections and drops new ones, so later calls fail.
      relay.cut();
      // Android brings the TV screen back while the network is down.
      MainActivity main = host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
      host.waitFor("the error dialog", () -> errorDialog(main) != null && errorDialog(main).getDialog().isShowing());
      ErrorDialogFragment dialog = errorDialog(main);
      // The dialog's OK button holds the focus, so DPAD_CENTER below presses it.
      assertTrue(dialog.getView().findViewById(com.brivofen.android.ottplayer.whitelabel.R.id.logout_btn_ok).hasFocus());

      relay.restore();
      // Cleared so only requests made after try-again are counted.
      relay.requests.clear();
      dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
      dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));

      host.waitFor("the call again", () -> !relay.requests.isEmpty());
      // The repeated call is one of these three paths; the failing path is shown if not.
      assertTrue(relay.requests.get(0),
          Arrays.asList("/api/users/me", "/api/channels", "/api/channels/categories").contains(relay.requests.get(0)));
      // After try-again the dialog is gone or hidden.
      assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    } finally {
      // Closes the listening socket and all forwarded connections even when an assertion fails.
      relay.close();
    }
  }

  @Test
  @Config(qualifiers = "xlarge-land")
  public void newerVersionListedShowsTheUpdateFragment() throws Exception {
    MainActivity main = watching();
    // The update offer appears by itself after sign-in.
    host.waitFor("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(main.getString(net.hockeyapp.android.R.string.hockeyapp_update_dialog_title),
        shadowOf(offer).getTitle().toString());

    offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.waitFor("the update fragment", () -> main.getFragmentManager().findFragmentByTag("hockey_update_dialog") != null);
    UpdateFragment fragment = (UpdateFragment) main.getFragmentManager().findFragmentByTag("hockey_update_dialog");
    // The fragment receives the listed versions as a JSON array string.
    JSONArray versions = new JSONArray(fragment.getArguments().getString("versionInfo"));
    // Exactly one version, 1.1, is listed.
    assertEquals(1, versions.length());
    assertEquals("1.1", versions.getJSONObject(0).getString("shortversion"));
  }

  // ---- helpers ----

  /** Signs in and waits until the TV plays and takes keys (they are ignored while its controls fade out). */
  private MainActivity watching() throws InterruptedException {
    MainActivity main = playing(host.signIn("demo", "demo1234"));
    // Real wall-clock sleep of the leanback fade-out duration plus 100 ms.
    Thread.sleep(main.getResources().getInteger(androidx.leanback.R.integer.lb_playback_controls_fade_out_ms) + 100);
    return main;
  }

  private MainActivity playing(MainActivity main) {
    PlaybackFragment player = (PlaybackFragment) main.getSupportFragmentManager()
        .findFragmentByTag(main.getString(R.string.playback_tag));
    // The TV counts as playing once the player fragment has a video.
    host.waitFor("the TV playing", () -> player.getVideo() != null);
    return main;
  }

  private static Dialog inactivityWarning() {
    Dialog latest = ShadowDialog.getLatestDialog();
    // The warning is recognised by its remaining-time view; any other latest dialog gives null.
    return latest != null && latest.findViewById(R.id.tv_inactivity_dialog_time_remaining) != null ? latest : null;
  }

  /** Removes ExitAppUtil's delayed System.exit from the main looper's queue; true if it was there. */
  private static boolean dropPendingExit() throws ReflectiveOperationException {
    MessageQueue queue = Looper.getMainLooper().getQueue();
    Field head = MessageQueue.class.getDeclaredField("mMessages");
    Field next = Message.class.getDeclaredField("next");
    head.setAccessible(true);
    next.setAccessible(true);
    synchronized (queue) {
      for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
        Runnable callback = m.getCallback();
        if (callback != null && callback.getClass().getName().startsWith(ExitAppUtil.class.getName())) {
          // Removed through the message's own Handler; returns at once since the list just
          // changed.
          m.getTarget().removeCallbacks(callback);
          return true;
        }
      }
    }
    return false;
  }

  private static ErrorDialogFragment loginErrorDialog(LoginActivity login) {
    return (ErrorDialogFragment) login.getFragmentManager().findFragmentByTag(ARestService.ERROR_MSG_DIALOG_FRAGMENT_TAG);
  }

  /**
   * Looked up by the tag the backend service uses for its error dialog.
   */
  private static ErrorDialogFragment errorDialog(MainActivity main) {
    return (ErrorDialogFragment) main.getFragmentManager().findFragmentByTag(ARestService.ERROR_MSG_DIALOG_FRAGMENT_TAG);
  }

  /** A TCP relay in front of the stand-in backend: its network can be cut and restored; it notes the request paths. */
  private static final class Relay {
    /**
     * Captures the path of HTTP/1.1 GET and POST request lines; other methods are not recorded.
     */
    private static final Pattern REQUEST_LINE = Pattern.compile("(?:GET|POST) (\\S+) HTTP/1\\.1");
    /**
     * Synchronized because pipe threads add while the test thread reads and clears.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Both ends of every forwarded connection, kept so cut can close them.
     */
    private final List<Socket> open = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket socket;
    /**
     * Written by the test thread and read by the accept thread.
     */
    private volatile boolean down;

    Relay(int target) throws IOException {
      // Port 0 lets the system pick a free port, bound to loopback only.
      socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      daemon(() -> {
        // Once the socket is closed, accept throws, the exception is caught and this check ends
        // the loop.
        while (!socket.isClosed()) {
          try {
            Socket client = socket.accept();
            // While down, connections are accepted and closed at once, so callers see them
            // dropped.
            if (down) {
              client.close();
              continue;
            }
            Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
            open.add(client);
            open.add(server);
            // One thread per direction; only the client-to-server one records paths.
            daemon(() -> pipe(client, server, true));
            daemon(() -> pipe(server, client, false));
          } catch (IOException e) {
            // closed
          }
        }
      });
    }

    String url() {
      return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    void cut() {
      down = true;
      // Held while closing so pipe threads adding to the list cannot interleave.
      synchronized (open) {
        open.forEach(Relay::closeQuietly);
        open.clear();
      }
    }

    void restore() {
      // Only new connections go through; those closed by cut stay closed.
      down = false;
    }

    void close() {
      cut();
      closeQuietly(socket);
    }

    /**
     * Copies bytes until end of stream or an error, then closes both ends so the thread copying
     * the other way stops too.
     */
    private void pipe(Socket from, Socket to, boolean request) {
      byte[] buffer = new byte[16384];
      try {
        InputStream in = from.getInputStream();
        OutputStream out = to.getOutputStream();
        for (int n; (n = in.read(buffer)) > 0; ) {
          if (request) {
            // ISO-8859-1 maps each byte to one char, so decoding never fails; a request line is
            // seen only when it arrives whole within one read.
            Matcher m = REQUEST_LINE.matcher(new String(buffer, 0, n, ISO_8859_1));
            while (m.find()) {
              requests.add(m.group(1));
            }
          }
          out.write(buffer, 0, n);
          out.flush();
        }
      } catch (IOException e) {
        // cut or closed
      }
      closeQuietly(from);
      closeQuietly(to);
    }

    private static void daemon(Runnable r) {
      Thread t = new Thread(r, "relay");
      // Daemon threads do not keep the JVM alive after the tests.
      t.setDaemon(true);
      t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
      try {
        c.close();
      } catch (IOException e) {
        // already closed
      }
    }
  }
}
