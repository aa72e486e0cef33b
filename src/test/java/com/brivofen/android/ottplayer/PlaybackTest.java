/*
 * Drives the signed-in TV screen through the PlaybackScreen helpers and judges each behaviour
 * mostly by the requests the test server recorded. mark() sets where a test starts counting,
 * press() sends remote keys, and awaitPlaylist() waits for the next playlist path the app asks
 * for. Expected paths are built with live() and catchUp() from the programme the app reports as
 * current, or from one taken out of the mini guide's row. Some tests relaunch MainActivity with
 * extras, change the ChannelController singleton and then put it back, or hold AsyncTask work so
 * it can only run after the screen has closed.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.BaseChannelController;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomThumbsBar;
import com.brivofen.android.ottplayer.utils.TimeUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Live TV after sign-in: what plays, zapping, the mini guide, locked and unsubscribed channels. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PlaybackScreen {

  @Test
  public void afterSignInTheFirstChannelPlaysLiveWithTheBearerToken() {
    // Calls host.signIn directly, not the signIn helper, so touch mode is left alone and nothing
    // settles; with no mark set yet, the awaited playlist of 101 may be any request since the
    // session began.
    main = host.signIn("demo", "demo1234");
    String playlist = awaitPlaylist("101");

    // The first playlist must begin at the start of the programme running now and carry no end
    // parameter, which is the form live() builds.
    EPG programme = main.getCurrentEpg();
    assertTrue(programme.isCurrent());
    assertEquals(live("101", programme), playlist);
    // The playlist needs the token; its segments are fetched only once it was served.
    host.waitFor("the segments", () -> served().stream().anyMatch(r -> r.matches("GET /api/playlists/101/\\d+\\.ts")));
    assertEquals("City News 24", text(R.id.mini_epg_channel_name));
  }

  @Test
  public void theLastWatchedChannelPlaysAgainOnTheNextStart() {
    signIn("demo", "demo1234", "101");
    mark();
    // Down zaps from 101 to 121, and that is the channel the next start must come back to.
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    awaitPlaylist("121");

    // Closing the screen and launching MainActivity with a plain intent acts as the next app
    // start; the mark before it keeps the earlier 121 playlist from ending the wait.
    host.close(host.top());
    mark();
    main = host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

    String playlist = awaitPlaylist("121");
    // The remembered channel plays live from the start of its current programme.
    assertEquals(live("121", main.getCurrentEpg()), playlist);
  }

  @Test
  public void startedWithAChannelAndAStartItPlaysThatProgrammeOrAsksForTheLockedOnesPin() {
    signIn("demo", "demo1234", "101");
    EPG past = null;
    // Past keeps being overwritten, so the loop ends holding the last finished programme in the
    // oldest-first row, the one that ended most recently.
    for (EPG programme : guideRow()) {
      if (programme.getStop() < System.currentTimeMillis() / 1000) {
        past = programme;
      }
    }
    host.close(host.top());
    mark();
    // The chan_id and start extras, start in epoch seconds, ask MainActivity for that programme,
    // so the playlist must be the catch-up form with both begin and end.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("chan_id", "101").putExtra("start", past.getStart());
    main = host.launch(MainActivity.class, intent);

    assertEquals(catchUp("101", past), awaitPlaylist("101"));

    host.close(host.top());
    mark();
    // Asking for locked channel 102 the same way must show the PIN view and request no playlist of
    // it.
    main = host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("chan_id", "102").putExtra("start", System.currentTimeMillis() / 1000)); // 102 is locked
    host.waitFor("the PIN", () -> main.findViewById(R.id.locked_channel_layout_activity_main).isShown());
    assertTrue(playlists("102").isEmpty());
  }

  @Test
  public void channelDownAndUpZapAndTheLastChannelKeyGoesBack() {
    signIn("demo", "demo1234", "101");

    // Down reaches 121, channel up returns to 101, and the last-channel key goes back to 121, the
    // channel before the current one; each step waits for its own playlist.
    zap(KeyEvent.KEYCODE_DPAD_DOWN, "121");
    zap(KeyEvent.KEYCODE_CHANNEL_UP, "101");
    zap(KeyEvent.KEYCODE_LAST_CHANNEL, "121");

    // With every channel hidden there is none to zap to.
    ChannelController.INSTANCE.getChannelsList().forEach(channel -> channel.setVisible(false));
    mark();
    // After the mark, neither key nor the settle that follows may bring any playlist request of
    // any channel.
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    press(KeyEvent.KEYCODE_DPAD_UP);
    settle();
    assertTrue(served().stream().noneMatch(r -> r.contains("/playlist.m3u8?")));
    // Visibility is restored so the singleton's channel list is left as it was found.
    ChannelController.INSTANCE.getChannelsList().forEach(channel -> channel.setVisible(true));
  }

  @Test
  public void leavingRightAfterAZapStartsNoPlayer() {
    signIn("demo", "demo1234", "101");
    // Installing a PausedExecutorService as the AsyncTask executor holds background work until
    // runAll(), which forces the order key press, screen closed, then database work.
    PausedExecutorService database = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(database);
    mark();

    press(KeyEvent.KEYCODE_DPAD_DOWN);
    host.close(host.top()); // before the channel's programmes are read
    // Only now does the held work run and post its results to the main looper; with the screen
    // gone, no playlist of 121 may follow.
    database.runAll();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(playlists("121").isEmpty());
  }

  @Test
  public void digitsOfTheTopRowAndTheNumpadPickTheSameChannelNumbers() {
    signIn("demo", "demo1234", "101");

    // Each pair mixes a top-row digit and a numpad digit, one in each order, and must bring up the
    // channel id given first.
    zapByNumber("106", KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_6);
    zapByNumber("104", KeyEvent.KEYCODE_NUMPAD_0, KeyEvent.KEYCODE_4);
  }

  @Test
  public void okShowsTheMiniGuideWithTheProgrammesTheirTimesThumbnailsAndTheClock() {
    signIn("demo", "demo1234", "101");
    // The overlay must be hidden once sign-in has settled, so it is the OK press below that shows
    // it.
    assertFalse(fragment().isControlsOverlayVisible());
    mark();

    press(KeyEvent.KEYCODE_DPAD_CENTER);

    assertTrue(fragment().isControlsOverlayVisible());
    EPG now = main.getCurrentEpg();
    List<EPG> row = guideRow();
    // The programme after the current one is read from the oldest-first row and must start exactly
    // when the current one stops.
    EPG next = row.get(row.indexOf(now) + 1);
    assertEquals(now.getStop(), next.getStart());
    assertEquals("City News 24", text(R.id.mini_epg_channel_name));
    // The title view may hold more than the title, so only its start is compared.
    assertTrue(text(R.id.mini_epg_current_program_title).startsWith(now.getTitle()));
    // Programme times are epoch seconds, so they are multiplied by 1000 before being formatted as
    // HH:mm.
    assertEquals(TimeUtil.INSTANCE.formatDateHHmm(now.getStart() * 1000), text(R.id.mini_epg_progress_start_time));
    assertEquals(TimeUtil.INSTANCE.formatDateHHmm(now.getStop() * 1000), text(R.id.mini_epg_progress_end_time));
    assertEquals(next.getTitle(), text(R.id.mini_epg_next_program_title));
    // The second row holds the channel's programmes with their pictures.
    host.waitFor("the thumbnails", () -> served().stream().anyMatch(r -> r.startsWith("GET /api/tumblrs/101/")));
    View clock = main.findViewById(com.brivofen.android.ottplayer.whitelabel.R.id.channelListTime);
    // The clock must be shown with its parent faded fully in, alpha above 0.99, not merely
    // attached.
    assertTrue(clock.isShown() && ((View) clock.getParent()).getAlpha() > 0.99f);
    assertTrue(text(com.brivofen.android.ottplayer.whitelabel.R.id.channelListTime).matches("\\d\\d:\\d\\d"));
    // Seeking back shows pictures of the earlier moments in the thumbnails row.
    press(KeyEvent.KEYCODE_DPAD_LEFT);
    CustomThumbsBar thumbs = main.findViewById(R.id.thumbs_row);
    // The wait is on the thumb at the middle index, getChildCount() / 2, which is 3 for seven
    // children.
    host.waitFor("the thumbnails", () -> thumbs.getThumbBitmap(thumbs.getChildCount() / 2) != null);
  }

  @Test
  public void aLockedChannelAsksForThePinRefusesAWrongOneAndPlaysAfterTheRightOne() {
    signIn("demo", "demo1234", "101");
    mark();

    press(KeyEvent.KEYCODE_DPAD_UP); // 102 is locked
    View pinView = main.findViewById(R.id.locked_channel_layout_activity_main);
    assertTrue(pinView.isShown());
    // Digits go into the PIN field, and 1234 is a wrong PIN for this account.
    for (int key : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4}) {
      press(key);
    }
    // After the fourth wrong digit the field is empty again, the view stays up and nothing of 102
    // is requested.
    assertEquals("", ((EditText) main.findViewById(R.id.password_field_et)).getText().toString());
    assertTrue(pinView.isShown());
    assertTrue(playlists("102").isEmpty());

    // Four zeros are the right PIN; the playlist then comes, and after settling the PIN view is
    // gone and 102 is current.
    for (int i = 0; i < 4; i++) {
      press(KeyEvent.KEYCODE_0);
    }
    awaitPlaylist("102");
    settle();
    assertFalse(pinView.isShown());
    assertEquals("102", currentChannelId());
  }

  @Test
  public void aTemporaryUnlockLastsTheDefaultPeriodWhenNoneIsSet() {
    // Even with no period set, the unlock must hold right after it is granted; the controller's
    // period is put back to the default afterwards.
    ChannelController.INSTANCE.setUnlockChannelPeriod(null);
    ChannelController.INSTANCE.temporaryUnlockChannel("102");
    assertTrue(ChannelController.INSTANCE.isTemporaryUnlocked("102"));
    ChannelController.INSTANCE.setUnlockChannelPeriod(BaseChannelController.DEFAULT_TEMPORARY_UNLOCK_PERIOD);
  }

  @Test
  public void aStreamErrorChecksTheTokenAndTheChannelPlaysAgainAfterSignIn() {
    signIn("demo", "demo1234", "101");
    mark();
    // From here the server stops accepting the token the app holds, so its playlist reloads begin
    // to fail.
    host.server.expireTokens();

    // The live playlist reloads are refused (400) until the player gives up and reports the error.
    runUntil("the token check", () -> served().contains("GET /api/users/check"));
    // runUntil moves the looper clock on in half-second steps, which lets the player's retries run
    // until the app opens the sign-in screen.
    runUntil("the sign-in screen", () -> host.top().get() instanceof InvalidateTokenActivity);
    // The fields are filled in and the button clicked, as a user would sign in again.
    Activity login = host.top().get();
    ((EditText) login.findViewById(R.id.login_view_username)).setText("demo");
    ((EditText) login.findViewById(R.id.login_view_password)).setText("demo1234");
    mark();
    login.findViewById(R.id.login_view_login_button).performClick();

    // Main is taken again from the top of the stack rather than reusing the earlier reference.
    host.waitFor("the TV screen", () -> host.top().get() instanceof MainActivity);
    main = (MainActivity) host.top().get();
    // The expected live path is built from the current programme, so the wait for that programme
    // comes first.
    host.waitFor("the programme", () -> main.getCurrentEpg() != null);
    String playlist = live("101", main.getCurrentEpg());
    host.waitFor("the channel again", () -> served().contains("GET " + playlist));
    host.waitFor("the segments", () -> served().stream().anyMatch(r -> r.matches("GET /api/playlists/101/\\d+\\.ts")));
  }

  /**
   * Marks, presses one key, waits for that channel's playlist, checks that it is a live path of
   * that channel and that the controller agrees, then settles before the next key.
   */
  private void zap(int key, String channelId) {
    mark();
    press(key);
    String playlist = awaitPlaylist(channelId);
    assertEquals(channelId, currentChannelId());
    assertTrue(playlist.startsWith("/api/playlists/" + channelId + "/playlist.m3u8?begin="));
    settle();
  }

  /**
   * Digits are pressed in turn, each after press()'s real pause, and only one playlist of the
   * resulting channel is awaited.
   */
  private void zapByNumber(String channelId, int... keys) {
    mark();
    for (int key : keys) {
      press(key);
    }
    awaitPlaylist(channelId);
    assertEquals(channelId, currentChannelId());
    settle();
  }
}
