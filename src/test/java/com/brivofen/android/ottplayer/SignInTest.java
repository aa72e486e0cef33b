/*
 * Drives the app under Robolectric through an AppHost, made fresh in setUp and stopped in
 * tearDown, against the stub backend that the host exposes as host.server. Each test reaches
 * screens by launching activities, clicking views and sending keys, then waits on conditions
 * through host.waitFor. It reads results from three places: the activity on top, the app's shared
 * preferences and database, and the backend itself. The backend's answer to users/check for a
 * token shows whether that session is still live. Most tests first reach playback through
 * watching(), so they never leave the TV screen before its player has a video.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.dialogfragments.CustomDialog;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.leanback.PlaybackFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.ChannelSettingsActivity;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.BackendServer;

/** Sign-in, its errors, auto sign-in, re-login, the subscription screen and log-out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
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
  public void signInKeepsTokenAndExpiryFillsTheDbAndOpensTv() throws IOException {
    watching();

    // A 200 from users/check shows that the backend still accepts the token the app keeps.
    assertEquals(200, check(token()));
    long expiry = SharedPreferencesHelper.getAppPrefs().getLong("token_expire_time", 0);
    long now = ServerTimeHelper.getCurrentTime();
    // The saved expiry must fall in the hour before 24 hours from now. For example, with now = 0
    // ms, any value above 82 800 000 and up to 86 400 000 passes.
    assertTrue(expiry > now + 23 * 3600 * 1000L && expiry <= now + 24 * 3600 * 1000L);
    // now is in milliseconds and is divided by 1000, so the query gets seconds. A non-empty list
    // for channel 101 shows that the sign-in stored the guide in the database.
    assertFalse(DBManager.Companion.getInstance(context())
        .getSortedEpgsAcs(Collections.singletonList("101"), now / 1000).get("101").isEmpty());
  }

  @Test
  public void badRequestsShowTheirDialogAndOkReopensTheForm() {
    LoginActivity login = openLoginForm();

    submit(login, "demo", "wrong");
    // Each submit is paired with pressOkOfNextDialog, which also checks that the form is back, so
    // the next submit starts from the form.
    assertEquals(context().getString(R.string.login_activity_error_dialog_message_wrong_credentials),
        pressOkOfNextDialog(login));
    submit(login, "someone@nowhere", "demo1234");
    assertEquals(context().getString(R.string.login_activity_error_dialog_message_invalid_email_address),
        pressOkOfNextDialog(login));
    // An empty field is sent as it is; the backend's 400 comes back as the bad-request dialog.
    submit(login, "demo", "");
    // Unlike the two cases above, the expected text is the backend's own description with its
    // subcode, not an app string resource.
    assertEquals("E-mail and password are required. (200005)", pressOkOfNextDialog(login));
  }

  @Test
  public void devPinTypedOnTheLoginScreenTogglesDeveloperMode() {
    LoginActivity login = openLoginForm();
    for (char digit : BackendServer.DEV_PIN.toCharArray()) {
      // Android's digit key codes are consecutive from KEYCODE_0, so, for example, the digit '3'
      // gives KEYCODE_0 + 3, which is KEYCODE_3.
      int key = KeyEvent.KEYCODE_0 + digit - '0';
      // Each digit goes in as a down event followed by an up event, like a real key press.
      login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }
    // After the last digit, the IS_DEV flag in the app's preferences must be true.
    assertTrue(SharedPreferencesHelper.getAppPrefs().getBoolean("IS_DEV", false));
  }

  @Test
  public void laterStartSignsInWithTheSavedCredentials() throws IOException {
    watching();
    String first = token();
    // Closes activities from the top down until the host has none left. The next launch then
    // starts with nothing but what the app saved.
    while (host.top() != null) {
      host.close(host.top());
    }

    LoginActivity again = host.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
    host.waitFor("the TV screen", () -> host.top() != null && host.top().get() instanceof MainActivity);
    playing(host.top().get());

    // The relaunched login screen must not show its form, because the sign-in ran without it.
    assertNotEquals(View.VISIBLE, again.findViewById(R.id.loading_layout_login).getVisibility());
    // A different token proves that a new login happened, rather than reuse of the old token.
    assertNotEquals(first, token());
    assertEquals(200, check(token()));
  }

  @Test
  public void expiredTokenWhileWatchingAsksToSignInAgainAndThatReturnsToTv() throws IOException {
    MainActivity main = watching();
    // The app only meets the refused token on its next request, which is why watchUntil lets
    // playback time pass.
    host.server.expireTokens();

    InvalidateTokenActivity relogin = (InvalidateTokenActivity) watchUntil("the re-login screen",
        () -> host.top().get() instanceof InvalidateTokenActivity);
    submit(relogin, "demo", "demo1234");
    host.waitFor("the TV screen", () -> host.top() != null && host.top().get() instanceof MainActivity);

    // The TV screen after re-login is a new MainActivity, not the one that was watching.
    assertNotSame(main, playing(host.top().get()));
    assertEquals(200, check(token()));
  }

  @Test
  public void newerSessionsElsewhereCloseTvAndAskToSignInAgain() throws IOException {
    MainActivity main = watching();
    // Three further sign-ins to the same account from elsewhere. The test expects them to end the
    // session on this device.
    for (int i = 0; i < 3; i++) {
      loginElsewhere("demo", "demo1234");
    }

    watchUntil("the re-login screen", () -> host.top().get() instanceof InvalidateTokenActivity);
    // The old TV screen must be finishing, not merely covered by the re-login screen.
    assertTrue(main.isFinishing());
  }

  @Test
  public void newerSessionsElsewhereAfterTheSavedExpirySignInSilently() throws IOException {
    MainActivity main = watching();
    String first = token();
    // The expiry saved at sign-in has passed on this device.
    SharedPreferencesHelper.getAppPrefs().edit()
        .putLong("token_expire_time", ServerTimeHelper.getCurrentTime() - 1000).apply();
    for (int i = 0; i < 3; i++) {
      loginElsewhere("demo", "demo1234");
    }
    // Marks how many requests the backend has logged so far, so that the wait below only looks at
    // later ones.
    int before = host.server.served().size();

    // The token changes while the TV screen stays up, with no re-login screen in between.
    watchUntil("a new token", () -> !first.equals(token()));
    // The app's token check that met the ended session goes out again after the silent sign-in.
    host.waitFor("the check sent again", () -> {
      List<String> served = host.server.served();
      served = served.subList(before, served.size());
      // Entries are "METHOD " plus the request URI, so only a login without a query string
      // matches. For example, in [GET check, POST login, GET channels, GET check] the login is at
      // index 1, and the slice from there contains a check, so the wait ends.
      int login = served.indexOf("POST /api/users/login");
      return login >= 0 && served.subList(login, served.size()).contains("GET /api/users/check");
    });
    assertEquals(200, check(token()));
    // The same MainActivity is still on top, so the silent sign-in replaced nothing on screen.
    assertSame(main, host.top().get());
  }

  @Test
  public void accountWithoutSubscriptionShowsTheSubscriptionScreen() {
    // The nosub account signs in but lacks a subscription.
    submit(openLoginForm(), "nosub", "nosub1234");

    host.waitFor("the subscription screen", () -> host.top().get() instanceof InvalidateTokenActivity);
    Activity screen = host.top().get();
    assertEquals(context().getString(R.string.subscription_title),
        ((TextView) screen.findViewById(R.id.error_title)).getText().toString());
    // The phone view is shown on this screen as well as the subscription title.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.error_phone).getVisibility());
  }

  @Test
  public void logOutEndsTheSessionAndShowsTheLoginForm() {
    watching();
    String token = token();
    // The test expects this launch to show the log-out dialog at once, so it is looked up by its
    // tag right away.
    ChannelSettingsActivity settings = host.launch(ChannelSettingsActivity.class,
        new Intent(context(), ChannelSettingsActivity.class).putExtra("settings_main", 10));

    CustomDialog dialog = (CustomDialog) settings.getFragmentManager().findFragmentByTag("LogoutDialog");
    dialog.getView().findViewById(R.id.logout_btn_ok).performClick();

    host.waitFor("the login screen", () -> host.top().get() instanceof LoginActivity);
    Activity login = host.top().get();
    // The login screen first shows its loading state, so the test waits until the form layout is
    // shown.
    host.waitFor("the login form", () -> login.findViewById(R.id.loading_layout_login).isShown());
    // Polls the backend until the old token is refused with 400, showing that the app's log-out
    // reached the backend.
    host.waitFor("the backend to end the session", () -> check(token) == 400);
  }

  // ---- helpers ----

  private static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  private static String token() {
    // The token the app holds itself, as opposed to one the test gets from the backend.
    return AuthenticationManager.getInstance().getLoginData().getAccessToken();
  }

  /** Signs in and waits until the TV plays (leaving it earlier trips over the player's pending start). */
  private MainActivity watching() {
    return playing(host.signIn("demo", "demo1234"));
  }

  private MainActivity playing(Activity tv) {
    // The cast throws if the given activity is not the TV screen, so callers first wait for a
    // MainActivity on top.
    MainActivity main = (MainActivity) tv;
    PlaybackFragment player = (PlaybackFragment) main.getSupportFragmentManager()
        .findFragmentByTag(main.getString(R.string.playback_tag));
    // The TV counts as playing once the playback fragment, found by its tag, reports a video.
    host.waitFor("the TV playing", () -> player.getVideo() != null);
    return main;
  }

  /** Launcher start, past the welcome screen, until the form shows. */
  private LoginActivity openLoginForm() {
    host.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
    // follow() is used for each screen change: first it gives the welcome screen, then, after the
    // click, the login screen.
    Activity welcome = host.follow();
    welcome.findViewById(R.id.welcome_login_button).performClick();
    LoginActivity login = (LoginActivity) host.follow();
    host.waitFor("the login form", () -> login.findViewById(R.id.loading_layout_login).isShown());
    return login;
  }

  private static void submit(Activity screen, String user, String password) {
    ((EditText) screen.findViewById(R.id.login_view_username)).setText(user);
    EditText passwordField = screen.findViewById(R.id.login_view_password);
    passwordField.setText(password);
    // Focus moves to the password field before the click, so the login button is pressed with a
    // filled form and the password field focused.
    passwordField.requestFocus();
    screen.findViewById(R.id.login_view_login_button).performClick();
  }

  /** Waits for a new error dialog, presses its OK and checks the form is back with the name field focused. */
  private String pressOkOfNextDialog(LoginActivity login) {
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    // Compares against the dialog that was latest before the call, by reference, so that an older
    // dialog still showing is not taken for the new one.
    host.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    String message = shadowOf(dialog).getMessage().toString();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the main looper so the click's dismissal and the form's return happen before the checks
    // below.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertTrue(login.findViewById(R.id.loading_layout_login).isShown());
    // After OK, the name field must have the focus again.
    assertTrue(login.findViewById(R.id.login_view_username).hasFocus());
    return message;
  }

  /** Lets time pass on the TV screen (the player refreshes the live playlist) until the condition holds. */
  private Activity watchUntil(String what, BooleanSupplier condition) {
    // At most 60 rounds of 2 seconds each, which lets up to 120 seconds pass on the app's clock.
    for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      host.waitFor("a moment", () -> true);
      host.follow();
      try {
        // A real 200 ms pause gives other threads wall-clock time while the main looper's clock is
        // moved by hand.
        Thread.sleep(200);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    // The condition is checked once more after the loop, so a timeout fails with the name of what
    // was awaited.
    assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    return host.top().get();
  }

  /** The backend's answer to users/check with this token. */
  private int check(String token) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(host.server.baseUrl() + "users/check").openConnection();
      c.setRequestProperty("Authorization", "Bearer " + token);
      // getResponseCode gives 4xx codes such as 400 as values rather than throwing, which the
      // log-out wait relies on.
      int code = c.getResponseCode();
      c.disconnect();
      return code;
    } catch (IOException e) {
      // Wrapped as unchecked because check is called inside BooleanSupplier lambdas, which cannot
      // throw IOException.
      throw new IllegalStateException(e);
    }
  }

  /** Another device signs in to the same account. */
  private void loginElsewhere(String user, String password) throws IOException {
    host.token(user, password);
  }
}
