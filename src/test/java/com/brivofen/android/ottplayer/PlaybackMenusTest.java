package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.epggrid.EpgGridActivity;
import com.brivofen.android.ottplayer.leanback.categories.CategoriesActivity;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.search.SearchActivity;
import com.brivofen.android.ottplayer.utils.PlayEpgUtilKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menus over the TV screen: the keys that open them, and what plays when they hand back. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackMenusTest extends PlaybackScreen {

  @Test
  public void menuKeysOpenTheChannelListGuideCategoriesSearchAndSettings() {
    signIn("demo", "demo1234", "101");
    long threads = reminderThreads();

    Activity channels = open(KeyEvent.KEYCODE_PROG_BLUE, ChannelsMenuActivity.class);
    assertEquals(2, channels.getIntent().getIntExtra(MainActivity.CHANNELS_MENU_STATE, -1));
    open(KeyEvent.KEYCODE_GUIDE, EpgGridActivity.class);
    open(KeyEvent.KEYCODE_MENU, CategoriesActivity.class);
    open(KeyEvent.KEYCODE_SEARCH, SearchActivity.class);
    Activity settings = open(KeyEvent.KEYCODE_SETTINGS, ChannelsMenuActivity.class);
    assertEquals(0, settings.getIntent().getIntExtra(MainActivity.CHANNELS_MENU_STATE, -1));
    // Each return to the TV screen starts its reminder thread again, and each leave ends it.
    host.waitFor("the reminder threads to end", () -> reminderThreads() == threads);
  }

  @Test
  public void aProgrammeChosenInTheGuidePlaysAndPlaybackComesBackAfterAMenu() {
    signIn("demo", "demo1234", "101");
    EPG past = null;
    for (EPG programme : programmes("105")) {
      if (programme.getStop() < System.currentTimeMillis() / 1000) {
        past = programme;
        break;
      }
    }
    press(KeyEvent.KEYCODE_GUIDE);
    Activity guide = host.follow();
    mark();

    PlayEpgUtilKt.playEpg(guide, "105", past.getStart()); // what the guide does with a chosen programme
    host.follow();

    assertSame(main, host.top().get());
    assertEquals(catchUp("105", past), awaitPlaylist("105"));
    assertEquals("105", currentChannelId());

    settle();
    press(KeyEvent.KEYCODE_PROG_BLUE);
    host.follow();
    mark();
    host.close(host.top()); // the channel list closes again
    // The channel comes back, at its programme running now.
    String resumed = awaitPlaylist("105");
    assertTrue(main.getCurrentEpg().isCurrent());
    assertEquals(live("105", main.getCurrentEpg()), resumed);
  }

  @Test
  public void aLockedChannelAskedForByAnotherScreenAsksForThePinFirst() {
    signIn("demo", "demo1234", "101");
    mark();

    PlayEpgUtilKt.playEpg(main, "107", null); // as a reminder or the channel list asks
    host.follow();

    assertTrue(main.findViewById(R.id.locked_channel_layout_activity_main).isShown());
    assertTrue(playlists("107").isEmpty());
  }

  /** Presses the key, checks the screen it opened, and closes that screen again. */
  private Activity open(int key, Class<? extends Activity> expected) {
    press(key);
    Activity shown = host.follow();
    assertEquals(expected, shown.getClass());
    host.close(host.top());
    settle();
    return shown;
  }

  private static long reminderThreads() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ReminderThread")).count();
  }

  /** The channel's programmes from the app's guide database, newest first. */
  private List<EPG> programmes(String channelId) {
    List<EPG> found = new ArrayList<>();
    boolean[] done = {false};
    DBManager.Companion.getInstance(main).getSortedEpgsDesc(channelId, System.currentTimeMillis() / 1000, rows -> {
      found.addAll(DbModelMapperKt.mapEpgDbModel(rows));
      done[0] = true;
      return Unit.INSTANCE;
    });
    host.waitFor("the guide of channel " + channelId, () -> done[0]);
    return found;
  }
}
