/*
 * Exercises reminders against the app's local database, reset in setUp, and against a clock the
 * tests set through ServerTimeHelper, which tearDown puts back to the device time. Programmes are
 * picked with SQL on the epg table, read back through the same DB reader and mapper the screens
 * use, and passed to ReminderHelper.handleReminderClick as a click would pass them. The alert is
 * made to fire by setting the clock four minutes before the start and running the main looper on
 * by 61 seconds. Dialogs are found by fragment tag, and row counts in reminder_schedule show what
 * was stored or removed.
 */
package com.brivofen.android.ottplayer;

import static com.brivofen.android.ottplayer.LocalDataTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.epggrid.EpgGridActivity;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Reminders: set, conflict, clear, the alert at the start, and the flag the screens read back. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
  /**
   * A fresh host per test, created in setUp and stopped in tearDown.
   */
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    // Each test starts from a reset database, so reminder rows from other tests cannot count.
    LocalDataTest.resetDatabase();
    host = new AppHost();
  }

  @After
  public void tearDown() {
    host.stop();
    // The tests move the app's clock, so this sets it back to real time for whatever runs next.
    ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis());
  }

  @Test
  public void conflictingReminderAsksBeforeReplacingAndClearingRemovesIt() {
    MainActivity main = host.signIn("demo", "demo1234");
    // The self-join finds two channels with programmes starting at the same second, more than ten
    // minutes ahead; a.chan_id < b.chan_id avoids pairing a channel with itself or counting a pair
    // twice, and the ordering picks the earliest.
    String[] pair = firstRow("SELECT a.chan_id, b.chan_id, a.start FROM epg a JOIN epg b"
        + " ON a.start = b.start AND a.chan_id < b.chan_id WHERE a.start > " + (now() + 600) + " ORDER BY a.start");
    long start = Long.parseLong(pair[2]);

    // The first click on a programme with no reminder stores one row for its channel.
    ReminderHelper.INSTANCE.handleReminderClick(programme(pair[0], start), main, null, null);
    host.waitFor("the reminder", () -> reminders(pair[0]) == 1);

    EPG clash = programme(pair[1], start);
    // A second reminder at the same start conflicts, so the helper shows the conflict dialog
    // naming the first programme instead of storing it.
    ReminderHelper.INSTANCE.handleReminderClick(clash, main, null, null);
    DialogFragment ask = waitForDialog(main, "CONFLICT_REMINDER_DIALOG", null);
    assertTrue(text(ask, R.id.reminder_conflict_dialog_tv_message).contains(programme(pair[0], start).getTitle()));
    // Yes replaces the reminder: the new channel gets the row and the old one loses it.
    ask.requireView().findViewById(R.id.reminder_conflict_dialog_btn_yes).performClick();
    host.waitFor("the replaced reminder", () -> reminders(pair[1]) == 1 && reminders(pair[0]) == 0);

    // Read back as the screens read it, the programme carries the flag, and a click clears it.
    EPG flagged = programme(pair[1], start);
    assertTrue(flagged.isHasReminder());
    // Clicking a programme that already has a reminder removes it, leaving the table empty.
    ReminderHelper.INSTANCE.handleReminderClick(flagged, main, null, null);
    host.waitFor("no reminder", () -> count("SELECT * FROM reminder_schedule") == 0);
  }

  @Test
  public void alertAtTheStartSnoozesDismissesAndPlays() {
    host.signIn("demo", "demo1234");
    // The alert is checked on the guide screen, which must be on top when it comes.
    FragmentActivity guide = openGuide();
    // Channels 101, 102, 107 and 108 are left out; the programme must start more than ten minutes
    // ahead and last at least 900 seconds.
    String[] first = firstRow("SELECT chan_id, start FROM epg WHERE chan_id NOT IN ('101', '102', '107', '108') AND start > "
        + (now() + 600) + " AND stop - start >= 900 ORDER BY start");
    long start = Long.parseLong(first[1]);

    // Five minutes before the start the alert comes; snoozed, it comes again at the start.
    DialogFragment alert = remindAndAlert(guide, first[0], start, null);
    // Set six minutes before and alerted a minute later, the programme is four minutes away, so
    // the message carries 4.
    assertEquals(main().getString(R.string.message_reminder, programme(first[0], start).getTitle(), "4"),
        text(alert, R.id.reminder_dialog_tv_message));
    alert.requireView().findViewById(R.id.reminder_dialog_btn_snooze).performClick();
    // The clock goes to five seconds past the start and the looper runs 241 seconds, just over the
    // four minutes left when snoozed, so the alert comes again.
    clock(start + 5);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(241));
    // Passing the old alert makes the wait hold out for a new instance rather than the one already
    // found under that tag.
    alert = waitForDialog(guide, "TAG_REMINDER_DIALOG", alert);
    assertEquals(main().getString(R.string.message_reminder_now, programme(first[0], start).getTitle()),
        text(alert, R.id.reminder_dialog_tv_message));
    // Cancel dismisses the reminder and its row goes away.
    alert.requireView().findViewById(R.id.reminder_dialog_btn_cancel).performClick();
    host.waitFor("the dismissed reminder gone", () -> reminders(first[0]) == 0);

    // Watch: the guide closes and the TV plays the programme's channel.
    String[] second = firstRow("SELECT chan_id, start FROM epg WHERE chan_id NOT IN ('101', '102', '107', '108', '" + first[0]
        + "') AND start > " + (start + 600) + " ORDER BY start");
    // The second programme is on another channel and starts more than ten minutes after the first
    // one's start, so its clock settings come after the earlier ones.
    alert = remindAndAlert(guide, second[0], Long.parseLong(second[1]), alert);
    // Go-to from the guide closes the guide and returns to main, which plays that channel and
    // removes the used reminder.
    alert.requireView().findViewById(R.id.reminder_dialog_btn_go_to).performClick();
    host.follow();
    assertTrue(guide.isDestroyed());
    assertEquals(main(), host.top().get());
    host.waitFor("the channel played", () -> second[0].equals(ChannelController.INSTANCE.getCurrentChannel().getId()));
    host.waitFor("the used reminder gone", () -> reminders(second[0]) == 0);
  }

  @Test
  public void watchFromAnAlertOnTheTvScreenSwitchesTheChannelThere() {
    MainActivity main = host.signIn("demo", "demo1234");
    String[] next = firstRow("SELECT chan_id, start FROM epg WHERE chan_id NOT IN ('101', '102', '107', '108') AND start > "
        + (now() + 600) + " ORDER BY start");
    DialogFragment alert = remindAndAlert(main, next[0], Long.parseLong(next[1]), null);
    alert.requireView().findViewById(R.id.reminder_dialog_btn_go_to).performClick();
    host.follow();
    // On the TV screen go-to keeps the same MainActivity on top and not finishing, and switches
    // the channel there.
    assertEquals(main, host.top().get());
    assertFalse(main.isFinishing());
    host.waitFor("the channel played", () -> next[0].equals(ChannelController.INSTANCE.getCurrentChannel().getId()));
  }

  /**
   * A landscape TV-sized screen and native graphics mode lay out the guide's rows so their icons
   * can be checked by visibility.
   */
  @Test
  @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void guideShowsTheReminderFlagReadBackFromTheDb() {
    MainActivity main = host.signIn("demo", "demo1234");
    // The next programme to start on a channel demo sees unlocked (102, 107 are locked, 108 not his).
    String[] next = firstRow("SELECT chan_id, start FROM epg WHERE chan_id NOT IN ('102', '107', '108') AND start > "
        + now() + " ORDER BY start");
    // The guide opens at now: ten minutes before that start, so it shows in the guide's first hours
    // (at night the next start can be hours away).
    host.waitFor("the first channel played",
        () -> host.server.served().stream().anyMatch(request -> request.startsWith("GET /api/playlists/")));
    clock(Long.parseLong(next[1]) - 600);
    // Read through the screens' mapper, the programme's title is the one the guide shows.
    EPG programme = programme(next[0], Long.parseLong(next[1]));
    ReminderHelper.INSTANCE.handleReminderClick(programme, main, null, null);
    host.waitFor("the reminder", () -> reminders(next[0]) == 1);

    Activity guide = openGuide();
    // The guide must show exactly one visible reminder icon, on this programme's cell; the wait
    // lets the grid load.
    host.waitFor("the reminder icon in the guide",
        () -> titlesWithReminderIcon(guide.getWindow().getDecorView()).equals(Collections.singletonList(programme.getTitle())));
  }

  @Test
  public void aReminderSetAmongOthersIsAnnouncedOnce() {
    host.signIn("demo", "demo1234");
    String[] next = firstRow("SELECT chan_id, start FROM epg WHERE chan_id NOT IN ('101', '102', '107', '108') AND start > "
        + (now() + 600) + " ORDER BY start");
    long start = Long.parseLong(next[1]);
    String[] later = firstRow("SELECT chan_id, start FROM epg WHERE chan_id NOT IN ('101', '102', '107', '108', '" + next[0]
        + "') AND start > " + (start + 3600) + " ORDER BY start");
    List<String> announced = new ArrayList<>();
    // The handler records the channel of each reminder announced, and it is unregistered in
    // finally.
    ReminderHelper.INSTANCE.reggisterAlarmHandler((reminder, minutes) -> announced.add(reminder.getChannelId()));
    try {
      host.waitFor("the first channel played",
          () -> host.server.served().stream().anyMatch(request -> request.startsWith("GET /api/playlists/")));
      // Each reminder set starts a check; the nearer one is announced five minutes before its start.
      clock(start - 360);
      // Both reminders are set while the clock is six minutes before the nearer start; the later
      // one is more than an hour after it.
      ReminderHelper.INSTANCE.handleReminderClick(programme(next[0], start), main(), null, null);
      ReminderHelper.INSTANCE.handleReminderClick(programme(later[0], Long.parseLong(later[1])), main(), null, null);
      host.waitFor("both reminders", () -> count("SELECT * FROM reminder_schedule") == 2);
      // The checks the two adds started read the DB in turn: a read queued behind them ends after them.
      AtomicBoolean checked = new AtomicBoolean();
      DBManager.Companion.getInstance(RuntimeEnvironment.getApplication()).getClosestReminder(now(), reminders -> {
        checked.set(true);
        return Unit.INSTANCE;
      });
      host.waitFor("the checks", checked::get);
      // As in remindAndAlert, the clock is set four minutes before the start and the looper run on
      // 61 seconds so a check falls due.
      clock(start - 240);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
      host.waitFor("the announcement", () -> !announced.isEmpty());
      // One more looper second gives a second announcement time to arrive before the list must
      // hold only the nearer channel.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertEquals(Collections.singletonList(next[0]), announced);
    } finally {
      // Removes the last handler registered, the one added above.
      ReminderHelper.INSTANCE.unRegisterLastAlarmHandler();
    }
  }

  // ---- helpers ----

  /** Presses the guide key on the TV screen (which ignores keys for a moment after it hides a menu). */
  private FragmentActivity openGuide() {
    // The guide key-up is sent inside the wait's condition and repeated until the guide is on top;
    // && false discards the dispatch result, so only the guide's arrival ends the wait.
    MainActivity main = main();
    host.waitFor("the guide", () -> host.top().get() instanceof EpgGridActivity
        || main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_GUIDE)) && false);
    return (FragmentActivity) host.top().get();
  }

  /**
   * Returns the first launched MainActivity not yet destroyed, or null when every one is.
   */
  private MainActivity main() {
    for (var controller : host.launched) {
      if (controller.get() instanceof MainActivity && !controller.get().isDestroyed()) {
        return (MainActivity) controller.get();
      }
    }
    return null;
  }

  /**
   * Sets a reminder six minutes (server time) before the start; a minute later the alert comes. The
   * app sets its clock from the settings reply, which comes before the first channel plays, so this
   * clock is set after that.
   */
  private DialogFragment remindAndAlert(FragmentActivity on, String channel, long start, DialogFragment previous) {
    host.waitFor("the first channel played",
        () -> host.server.served().stream().anyMatch(request -> request.startsWith("GET /api/playlists/")));
    clock(start - 360);
    ReminderHelper.INSTANCE.handleReminderClick(programme(channel, start), on, null, null);
    host.waitFor("the reminder", () -> reminders(channel) == 1);
    clock(start - 240);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    return waitForDialog(on, "TAG_REMINDER_DIALOG", previous);
  }

  /**
   * A dialog counts only once it exists, differs from previous and has a view, so a stale instance
   * under the same tag is not returned.
   */
  private DialogFragment waitForDialog(FragmentActivity on, String tag, DialogFragment previous) {
    host.waitFor(tag, () -> {
      DialogFragment dialog = (DialogFragment) on.getSupportFragmentManager().findFragmentByTag(tag);
      return dialog != null && dialog != previous && dialog.getView() != null;
    });
    return (DialogFragment) on.getSupportFragmentManager().findFragmentByTag(tag);
  }

  private static String text(DialogFragment dialog, int id) {
    return ((TextView) dialog.requireView().findViewById(id)).getText().toString();
  }

  /** The app's clock, as the server would set it. */
  private static void clock(long epochSeconds) {
    // The server time is taken in milliseconds, so the seconds are scaled by 1000.
    ServerTimeHelper.onServerTimeReceived(epochSeconds * 1000);
  }

  private static long now() {
    // The app's current time in seconds, which follows whatever clock() last set.
    return ServerTimeHelper.getCurrentTimeInSecconds();
  }

  private static int reminders(String channel) {
    // Counts the reminder rows stored for one channel id.
    return count("SELECT * FROM reminder_schedule WHERE reminder_channelId = '" + channel + "'");
  }

  /** The programme as the screens read it from the DB (EpgGridLoadTask's reader and mapper). */
  private static EPG programme(String channel, long start) {
    // Reads the channel's programmes in ascending order at the app's current time and returns the
    // one with exactly this start; any other start fails the test.
    List<EPG> epgs = DbModelMapperKt.mapEpgDbModel(DBManager.Companion.getInstance(RuntimeEnvironment.getApplication())
        .getSortedEpgsAcs(Collections.singletonList(channel), now()).get(channel));
    for (EPG epg : epgs) {
      if (epg.getStart() == start) {
        return epg;
      }
    }
    throw new AssertionError("no programme " + channel + "@" + start);
  }

  private static String[] firstRow(String sql) {
    try (Cursor c = LocalDataTest.db().rawQuery(sql, null)) {
      // A query with no rows fails with the SQL as its message; otherwise the first row comes back
      // with every column as a string.
      assertTrue(sql, c.moveToFirst());
      String[] row = new String[c.getColumnCount()];
      for (int i = 0; i < row.length; i++) {
        row[i] = c.getString(i);
      }
      return row;
    }
  }

  /**
   * Walks the view tree; a group that directly holds a reminder icon counts as one programme cell
   * and is not searched further, and its title is added only when the icon is visible.
   */
  private static List<String> titlesWithReminderIcon(View view) {
    List<String> titles = new ArrayList<>();
    if (view instanceof ViewGroup) {
      View icon = view.findViewById(R.id.reminderImageView);
      // The parent check keeps an outer group, which would also find the icon by id, from being
      // taken for the cell.
      if (icon != null && icon.getParent() == view) {
        if (icon.getVisibility() == View.VISIBLE) {
          titles.add(((TextView) view.findViewById(R.id.titleTextView)).getText().toString());
        }
        return titles;
      }
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        titles.addAll(titlesWithReminderIcon(((ViewGroup) view).getChildAt(i)));
      }
    }
    return titles;
  }
}
