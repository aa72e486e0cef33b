package com.brivofen.android.ottplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.leanback.PlaybackFragment;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/** The TV screen after sign-in, driven as a remote control would, for the playback tests. */
abstract class PlaybackScreen {
  AppHost host;
  MainActivity main;
  private int mark;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
  }

  @After
  public void tearDown() {
    host.stop();
  }

  /** Signs in and waits until the first channel plays, its mini guide shown and gone again. */
  MainActivity signIn(String user, String password, String firstChannel) {
    // A TV driven by a remote is never in touch mode, so focus goes where the app asks.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    main = host.signIn(user, password);
    awaitPlaylist(firstChannel);
    settle();
    return main;
  }

  /** Requests served from now on count for awaitPlaylist / served. */
  void mark() {
    mark = host.server.served().size();
  }

  /** Requests served since the last mark. */
  List<String> served() {
    List<String> all = host.server.served();
    return new ArrayList<>(all.subList(Math.min(mark, all.size()), all.size()));
  }

  List<String> playlists(String channelId) {
    List<String> found = new ArrayList<>();
    for (String request : served()) {
      if (request.startsWith("GET /api/playlists/" + channelId + "/playlist.m3u8?")) {
        found.add(request.substring(4));
      }
    }
    return found;
  }

  /** Waits for a playlist request of the channel since the last mark and returns its path. */
  String awaitPlaylist(String channelId) {
    host.waitFor("a playlist of channel " + channelId, () -> !playlists(channelId).isEmpty());
    List<String> found = playlists(channelId);
    return found.get(found.size() - 1);
  }

  /** Lets the app's timers run: the mini guide shows and hides, the channel settles. */
  void settle() {
    advance(5000);
    realPause(400);
  }

  /** Runs the app's clock on, half a second at a time, until the condition holds. */
  void runUntil(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 60_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      advance(500);
      realPause(20);
    }
  }

  void advance(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.follow();
  }

  /** Waits wall-clock time (the app compares key times with System.currentTimeMillis). */
  void realPause(long millis) {
    long end = System.currentTimeMillis() + millis;
    host.waitFor("time to pass", () -> System.currentTimeMillis() >= end);
  }

  /** A press of a remote key: down and up, after a short real pause as a hand would make. */
  void press(int keyCode) {
    realPause(400);
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    shadowOf(Looper.getMainLooper()).idle();
  }

  PlaybackFragment fragment() {
    return (PlaybackFragment) main.getSupportFragmentManager()
        .findFragmentByTag(main.getString(R.string.playback_tag));
  }

  Player player() {
    return findPlayer(main.getWindow().getDecorView());
  }

  private static Player findPlayer(View view) {
    if (view instanceof PlayerView) {
      return ((PlayerView) view).getPlayer();
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Player player = findPlayer(((ViewGroup) view).getChildAt(i));
        if (player != null) {
          return player;
        }
      }
    }
    return null;
  }

  String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  String currentChannelId() {
    return ChannelController.INSTANCE.getChannel().getId();
  }

  /** The programmes of the mini guide's second row (the channel's guide, oldest first). */
  List<EPG> guideRow() {
    ArrayObjectAdapter row = (ArrayObjectAdapter) ((ListRow) fragment().getAdapter().get(1)).getAdapter();
    List<EPG> programmes = new ArrayList<>();
    for (int i = 0; i < row.size(); i++) {
      programmes.add((EPG) row.get(i));
    }
    return programmes;
  }

  static String live(String channelId, EPG programme) {
    return "/api/playlists/" + channelId + "/playlist.m3u8?begin=" + programme.getStart() + "&notoken=1";
  }

  static String catchUp(String channelId, EPG programme) {
    return live(channelId, programme) + "&end=" + programme.getStop();
  }
}
