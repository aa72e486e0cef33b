/*
 * Checks timeshift on channel 101 of the demo account through key presses and clicks on the TV
 * screen. It uses the sign-in, key, clock and playlist helpers it inherits from PlaybackScreen.
 * Each test looks either at the player's state or at the playlist the app asks for.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.google.android.exoplayer2.Player;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Timeshift on the playing channel: pause, seek, start, live, other programmes, catch-up. */
@RunWith(RobolectricTestRunner.class)
public class TimeshiftTest extends PlaybackScreen {

  @Test
  public void playPauseTogglesThePlayer() {
    signIn("demo", "demo1234", "101");
    Player player = player();
    // The state is recorded first, so the test holds whether playback starts paused or playing.
    boolean playing = player.getPlayWhenReady();

    press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertNotEquals(playing, player.getPlayWhenReady());
    press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    assertEquals(playing, player.getPlayWhenReady());
  }

  @Test
  public void theProgrammeGoesToItsStartSeeksForwardAndBackToLive() {
    signIn("demo", "demo1234", "101");
    press(KeyEvent.KEYCODE_DPAD_CENTER); // the mini guide, the progress bar focused
    Player player = player();

    main.findViewById(R.id.playback_mid_epg).performClick(); // near live: go to the start
    advance(100);
    // The 1000 ms tolerance accepts any position from -1000 to 1000 ms as the programme's start.
    assertEquals(0, player.getCurrentPosition(), 1000);

    press(KeyEvent.KEYCODE_DPAD_RIGHT);
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    // One step right and a press from the start is expected to land 10 seconds in, with 9 000 to
    // 11 000 ms accepted.
    assertEquals(10_000, player.getCurrentPosition(), 1000);

    press(KeyEvent.KEYCODE_MEDIA_PREVIOUS); // far behind: back to live
    advance(100);
    // Live is expected at 3 seconds before the end of the stream, with 7 seconds of tolerance, so
    // anything from duration - 10 000 to duration + 4 000 ms passes.
    assertEquals(player.getDuration() - 3000, player.getCurrentPosition(), 7000);
  }

  @Test
  public void aPastProgrammePlaysAsCatchUpAndTheNextAndPreviousProgrammeFollow() {
    signIn("demo", "demo1234", "101");
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    List<EPG> row = guideRow();
    // Takes the programme two places before the current one, which requires at least two earlier
    // entries in the row or get throws.
    EPG past = row.get(row.indexOf(main.getCurrentEpg()) - 2);
    mark();

    cards().setSelectedPosition(row.indexOf(past));
    // The clock is moved on before the lookup, because a view holder exists only for positions
    // that have been laid out.
    advance(100);
    ((ItemBridgeAdapter.ViewHolder) cards().findViewHolderForAdapterPosition(row.indexOf(past)))
        .getViewHolder().view.performClick();
    advance(200);
    assertEquals(catchUp("101", past), awaitPlaylist("101"));
    host.waitFor("the programme's length", () -> player().getDuration() > 0);
    settle();

    mark();
    press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    // After MEDIA_PREVIOUS the test expects the programme after the past one, and after MEDIA_NEXT
    // the past one again.
    EPG next = row.get(row.indexOf(past) + 1);
    assertEquals(catchUp("101", next), awaitPlaylist("101"));
    host.waitFor("the programme's length", () -> player().getDuration() > 0);
    settle();

    mark();
    press(KeyEvent.KEYCODE_MEDIA_NEXT);
    assertEquals(catchUp("101", past), awaitPlaylist("101"));
  }

  /** The cards of the mini guide's programme row. */
  private HorizontalGridView cards() {
    return findCards(fragment().getView());
  }

  /**
   * Searches depth-first, the view itself first, then the children in order. It returns the first
   * grid found, or null when there is none.
   */
  private static HorizontalGridView findCards(View view) {
    if (view instanceof HorizontalGridView) {
      return (HorizontalGridView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        HorizontalGridView found = findCards(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
