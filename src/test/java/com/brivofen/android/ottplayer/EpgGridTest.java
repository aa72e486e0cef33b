/*
 * Drives the guide screen end to end under Robolectric: each test signs in through AppHost,
 * presses the guide key on MainActivity, then sends remote keys to whichever activity is on top
 * and reads the outcome back from the views. The helpers at the bottom find the highlighted
 * channel, row and programme cell by the visibility of selectedBackgroundView, and convert between
 * pixels and minutes with half_hour_width, which spans thirty minutes. Main-looper time only moves
 * when settle or waitFor call idleFor, so key debounces, delayed jumps and loads run inside those
 * calls. The fields main and guide are filled by signIn and then pressGuide, in that order, before
 * any view helper is used.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel;
import com.brivofen.android.ottplayer.epggrid.EpgGridActivity;
import com.brivofen.android.ottplayer.epggrid.epg.EpgSelectedEvent;
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.utils.TimeUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The TV guide grid, opened from playback with the guide key and driven by the remote's keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class EpgGridTest {
  /**
   * Thirty minutes in milliseconds, the span of one time-bar label and of half_hour_width pixels.
   */
  private static final long HALF_HOUR = 30 * 60 * 1000L;
  private AppHost host;
  /**
   * The TV screen activity set by signIn; the guide key is sent to it.
   */
  private MainActivity main;
  /**
   * The guide shown now, set by pressGuide; every view lookup below goes through it, so after the
   * guide closes it must be set again by openGuide before the helpers are used.
   */
  private EpgGridActivity guide;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
  }

  @After
  public void tearDown() {
    host.stop();
    // The app keeps "now" in a singleton: leave it as a fresh start has it.
    ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis());
  }

  @Test
  public void guideKeyOpensTheGridAtNowOnTheProgrammeWatched() throws Exception {
    // signIn waits until a programme is playing, so watched below is not null.
    signIn("demo", "demo1234");
    EPG watched = main.getCurrentEpg();
    // The edge is taken on both sides of openGuide because the time may cross a half-hour boundary
    // while the guide opens; the first label must match one of the two.
    String edgeBefore = TimeUtil.INSTANCE.formatDateHHmm(leftEdge(ServerTimeHelper.getCurrentTime()));
    openGuide();
    String edgeAfter = TimeUtil.INSTANCE.formatDateHHmm(leftEdge(ServerTimeHelper.getCurrentTime()));
    // Writes the rendered grid to an image for looking at by eye; nothing is asserted on it.
    AppHost.screenshot(guide, new File("target/epg/guide.png"));

    // Details of the programme being watched, marked "now playing".
    assertEquals(watched.getTitle(), text(R.id.epgTitleTextView));
    assertEquals(watched.getSubtitle(), text(R.id.epgDescriptionTextView));
    // EPG start and stop are in seconds; hhmm turns them into milliseconds before formatting.
    assertEquals(hhmm(watched.getStart()) + " - " + hhmm(watched.getStop()), text(R.id.epgPeriodTextView));
    ImageView status = guide.findViewById(R.id.epgLiveStatusImageView);
    assertTrue(status.isShown());
    // The drawable is identified by the resource id Robolectric recorded when it was created.
    assertEquals(R.drawable.ic_label_now_playing, resId(status.getDrawable()));
    // Channels on the left, the playing one highlighted; its programme cell focused and as wide as it lasts.
    assertEquals(ChannelController.INSTANCE.getChannelById(watched.getChan_id()).getChannelNumber().toString(), focusedChannelNumber());
    View cell = focusedCell();
    assertEquals(watched.getTitle(), ((TextView) cell.findViewById(R.id.titleTextView)).getText().toString());
    // Seconds divided by 60 give minutes, and each minute is halfHourPx()/30 pixels: a 60-minute
    // programme with a 300 px half hour is 60 * 300 / 30 = 600 px wide.
    assertEquals((watched.getStop() - watched.getStart()) / 60 * halfHourPx() / 30, cell.getWidth());
    // The cell starts at the programme's offset from the left edge on the same scale, negative
    // when it began before the edge; one minute's width of slack is allowed.
    assertEquals((watched.getStart() * 1000 - leftEdgeMillis()) / 60000 * halfHourPx() / 30, cell.getLeft(), halfHourPx() / 30);
    assertTitlesInView();
    // The time bar: half-hour labels, half_hour_width apart, starting an hour before now's half hour.
    RecyclerView times = guide.findViewById(R.id.timeRecyclerView);
    // The label whose left is exactly 0 is the one at the grid's left edge.
    View first = childAtLeft(times, 0);
    assertTrue(Arrays.asList(edgeBefore, edgeAfter).contains(label(first)));
    assertEquals(halfHourPx(), first.getWidth());
    View next = childAtLeft(times, halfHourPx());
    // The next label, one half_hour_width to the right, reads exactly half an hour later than the
    // edge.
    assertEquals(TimeUtil.INSTANCE.formatDateHHmm(leftEdgeMillis() + HALF_HOUR), label(next));
    // The now line sits at now's minute on that scale.
    long minutes = (ServerTimeHelper.getCurrentTime() - leftEdgeMillis()) / 60000;
    // The now line's x counts from the right of timeLayout, the grid's zero: 75 minutes past the
    // edge at 10 px a minute puts it 750 px right of timeLayout, give or take a minute.
    assertEquals(guide.findViewById(R.id.timeLayout).getRight() + minutes * (halfHourPx() / 30),
        guide.findViewById(R.id.hourLineView).getLeft(), halfHourPx() / 30);
  }

  @Test
  public void digitsJumpToAChannelAndUpDownMoveBetweenChannels() {
    signIn("full", "full1234");
    openGuide();
    List<ChannelItem> all = ChannelController.INSTANCE.getChannelsForChannelMenu();
    press(KeyEvent.KEYCODE_9);
    // Three seconds of looper time lets the digit-entry delay pass so the typed number is acted
    // on.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    // The grid is rebuilt around that channel: a window of the channels from it, then the ones before.
    RecyclerView channels = guide.findViewById(R.id.channelsRecyclerView);
    waitFor("channel 9", () -> "9".equals(focusedChannelNumber()) && focusedCell() != null);
    // Fewer rows than channels shows that only a window around channel 9 was loaded.
    assertTrue(channels.getAdapter().getItemCount() < all.size());
    assertEquals(text(R.id.epgTitleTextView), ((TextView) focusedCell().findViewById(R.id.titleTextView)).getText().toString());

    // Up to the first channel, past the rows loaded later: column and rows scroll together.
    for (int i = 0; i < all.size(); i++) {
      press(KeyEvent.KEYCODE_DPAD_UP);
    }
    assertEquals(all.get(0).getChannelNumber().toString(), focusedChannelNumber());
    assertEquals(0, focusedChannelView().getTop());
    // Column and rows both at the top shows they scrolled in step.
    assertEquals(0, focusedRow().getTop());
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals(all.get(1).getChannelNumber().toString(), focusedChannelNumber());
    assertEquals(focusedChannelView().getTop(), focusedRow().getTop());

    // Down to the last: the channels after the window are loaded as the focus nears its end (a key
    // that comes before the next row's programmes is pressed again).
    for (ChannelItem next : all.subList(2, all.size())) {
      String number = next.getChannelNumber().toString();
      // Each poll advances the clock 100 ms first, and a press is sent only while the focus has
      // not reached this channel, so a key dropped while the next rows load is sent again without
      // skipping past.
      waitFor("channel " + number, () -> {
        if (!number.equals(focusedChannelNumber())) {
          press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        return number.equals(focusedChannelNumber());
      });
    }
    // Walking to the last channel has loaded every channel into the grid.
    assertEquals(all.size(), channels.getAdapter().getItemCount());
    assertEquals(focusedChannelView().getTop(), focusedRow().getTop());
  }

  @Test
  public void leftRightMoveByHalfHoursAndPageKeysByADay() {
    signIn("demo", "demo1234");
    openGuide();
    // Right: the time bar, the now line and every row move by half an hour (half_hour_width).
    RecyclerView times = guide.findViewById(R.id.timeRecyclerView);
    String edge = label(childAtLeft(times, 0));
    String halfPast = label(childAtLeft(times, halfHourPx()));
    int line = guide.findViewById(R.id.hourLineView).getLeft();
    // At most eight presses: a press may move to the next programme in view instead of scrolling,
    // so the loop stops at the first press that shifts the time bar.
    for (int i = 0; i < 8 && label(childAtLeft(times, 0)).equals(edge); i++) {
      press(KeyEvent.KEYCODE_DPAD_RIGHT); // a press may only move the focus to the next programme
    }
    assertEquals(halfPast, label(childAtLeft(times, 0)));
    // Scrolling right by half an hour moves the now line left by one half_hour_width.
    assertEquals(line - halfHourPx(), guide.findViewById(R.id.hourLineView).getLeft());
    assertTitlesInView();
    // Left presses until the original edge label is back, again at most eight.
    for (int i = 0; i < 8 && !label(childAtLeft(times, 0)).equals(edge); i++) {
      press(KeyEvent.KEYCODE_DPAD_LEFT);
    }
    assertEquals(edge, label(childAtLeft(times, 0)));
    assertEquals(line, guide.findViewById(R.id.hourLineView).getLeft());

    // A day on: the same hours a day later, and the programme there focused; and back.
    long cursor = leftEdgeMillis() + 2 * HALF_HOUR;
    press(KeyEvent.KEYCODE_PAGE_DOWN);
    // Page keys keep the same hours on the time bar; only the day changes.
    assertEquals(edge, label(childAtLeft(times, 0)));
    assertFocusCovers(cursor + 24 * 3600 * 1000L);
    press(KeyEvent.KEYCODE_PAGE_UP);
    assertEquals(edge, label(childAtLeft(times, 0)));
    assertFocusCovers(cursor);
  }

  /**
   * Rebuilds the focused programme's span from its start in the detail panel and its cell width
   * turned back into whole minutes, then checks the time lies inside with one minute of slack for
   * pixel rounding: a 600 px cell at 10 px a minute spans 60 minutes.
   */
  private void assertFocusCovers(long millis) {
    long start = focusedStart() * 1000;
    // Integer division: a width that is not a whole number of minutes loses its remainder, which
    // the extra minute below absorbs.
    long stop = start + focusedCell().getWidth() / (halfHourPx() / 30) * 60000L;
    assertTrue(start <= millis && millis <= stop + 60000);
  }

  @Test
  public void okOnAPastProgrammePlaysItAndTheGuideReopensThere() {
    signIn("demo", "demo1234");
    openGuide();
    long live = focusedStart();
    // Left presses until the focused start changes, that is until the focus has left the live
    // programme for an earlier one; at most 20.
    for (int i = 0; i < 20 && focusedStart() == live; i++) {
      press(KeyEvent.KEYCODE_DPAD_LEFT);
    }
    String past = text(R.id.epgTitleTextView);
    long start = focusedStart();
    // An earlier programme carries the recorded label.
    assertEquals(R.drawable.ic_label_recorded, resId(((ImageView) guide.findViewById(R.id.epgLiveStatusImageView)).getDrawable()));

    press(KeyEvent.KEYCODE_DPAD_CENTER);
    // OK closes the guide and returns to the TV screen.
    assertTrue(guide.isDestroyed());
    assertTrue(host.top().get() == main);
    // EPG starts are in seconds, as is the value read by focusedStart.
    waitFor("the catch-up", () -> main.getCurrentEpg() != null && main.getCurrentEpg().getStart() == start);
    assertEquals(past, main.getCurrentEpg().getTitle());

    // Opened again, the guide stands at the programme being watched, not at now.
    openGuide();
    assertEquals(past, text(R.id.epgTitleTextView));
    assertEquals(start, focusedStart());
    // The left edge now follows the watched programme's start, not the current time.
    assertEquals(TimeUtil.INSTANCE.formatDateHHmm(leftEdge(start * 1000)),
        label(childAtLeft(guide.findViewById(R.id.timeRecyclerView), 0)));
  }

  @Test
  public void okOnAFutureProgrammeSetsAReminderAndAgainClearsIt() {
    signIn("demo", "demo1234");
    openGuide();
    // A day ahead the focused programme lies in the future.
    press(KeyEvent.KEYCODE_PAGE_DOWN);
    // The channel id is read before OK so the reminder query looks in the right channel.
    String channel = focusedEpgChannel();
    long start = focusedStart();
    assertEquals(R.drawable.ic_label_next, resId(((ImageView) guide.findViewById(R.id.epgLiveStatusImageView)).getDrawable()));

    press(KeyEvent.KEYCODE_DPAD_CENTER);
    waitFor("the reminder", () -> reminders(channel).size() == 1);
    // The stored reminder keeps the programme's start in seconds.
    assertEquals(start, reminders(channel).get(0).getEpgStartTime());
    assertEquals(View.VISIBLE, focusedCell().findViewById(R.id.reminderImageView).getVisibility());

    // A second OK on the same programme removes its reminder.
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    waitFor("no reminder", () -> reminders(channel).isEmpty());
    assertEquals(View.GONE, focusedCell().findViewById(R.id.reminderImageView).getVisibility());
  }

  @Test
  public void aLockedRowUnlocksWithThePin() {
    signIn("demo", "demo1234");
    openGuide();
    // At most three downs to reach the row of channel id 102, which this test expects to be
    // locked.
    for (int i = 0; i < 3 && !"102".equals(focusedEpgChannel()); i++) {
      press(KeyEvent.KEYCODE_DPAD_DOWN);
    }
    View row = focusedRow();
    assertEquals(guide.getString(R.string.locked_channel), text(R.id.epgTitleTextView));
    assertEquals(View.VISIBLE, row.findViewById(R.id.lockedChannelTextView).getVisibility());
    // A locked row shows no programme cells.
    assertEquals(0, ((RecyclerView) row.findViewById(R.id.singleEpgRecycler)).getChildCount());

    // OK on a locked row opens the PIN dialog as a fragment of the guide.
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    DialogFragment pin = null;
    for (Fragment f : guide.getSupportFragmentManager().getFragments()) {
      if (f instanceof ChannelPasswordDialogFragment) {
        pin = (DialogFragment) f;
      }
    }
    assertNotNull(pin);
    // On a TV (no touch mode) the dialog's field takes the focus as it opens.
    pin.getDialog().findViewById(R.id.channel_password_et_password).requestFocus();
    // Four presses of 1: the dialog stays open and the row stays locked.
    typePin(pin, KeyEvent.KEYCODE_1);
    assertTrue(pin.isAdded());
    assertEquals(guide.getString(R.string.locked_channel), text(R.id.epgTitleTextView));
    // Four presses of 0 close the dialog and unlock the row.
    typePin(pin, KeyEvent.KEYCODE_0);

    assertFalse(pin.isAdded());
    assertNotEquals(guide.getString(R.string.locked_channel), text(R.id.epgTitleTextView));
    assertEquals(View.GONE, row.findViewById(R.id.lockedChannelTextView).getVisibility());
    assertTrue(((RecyclerView) row.findViewById(R.id.singleEpgRecycler)).getChildCount() > 0);
    assertEquals(text(R.id.epgTitleTextView), ((TextView) focusedCell().findViewById(R.id.titleTextView)).getText().toString());
    // 107 shares the PIN: its row opens too.
    View other = rowOf(ChannelController.INSTANCE.getChannelById("107").getChannelNumber().toString());
    assertEquals(View.GONE, other.findViewById(R.id.lockedChannelTextView).getVisibility());
    assertTrue(((RecyclerView) other.findViewById(R.id.singleEpgRecycler)).getChildCount() > 0);
  }

  @Test
  public void theGridMovesNowEachMinuteAndBackClosesIt() {
    signIn("demo", "demo1234");
    openGuide();
    int line = guide.findViewById(R.id.hourLineView).getLeft();

    // The server's clock is half an hour ahead from now on; the next minute's refresh follows it.
    ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis() + HALF_HOUR);
    // 61 s of looper time takes in at least one of the per-minute refreshes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals(TimeUtil.INSTANCE.formatDateHHmm(ServerTimeHelper.getCurrentTime()), text(R.id.currentHourTextView));
    // A clock half an hour ahead puts the now line one half_hour_width further right, within a
    // minute's slack.
    assertEquals(line + halfHourPx(), guide.findViewById(R.id.hourLineView).getLeft(), halfHourPx() / 30);

    press(KeyEvent.KEYCODE_BACK);
    assertTrue(guide.isDestroyed());
    assertTrue(host.top().get() == main);
  }

  @Test
  public void pageDownBeforeTheProgrammesLoadDoesNothing() {
    signIn("demo", "demo1234");
    EPG watched = main.getCurrentEpg();
    // The guide opens with its programme rows still loading.
    List<Runnable> loads = new ArrayList<>();
    // Background AsyncTask work is collected instead of run, so the guide opens with its rows
    // empty.
    ShadowPausedAsyncTask.overrideExecutor(loads::add);
    pressGuide();
    // PAGE_DOWN arrives while there is nothing to move through.
    press(KeyEvent.KEYCODE_PAGE_DOWN);
    // The normal executor is restored before the held loads run, so anything they start runs as
    // usual.
    ShadowPausedAsyncTask.overrideExecutor(null);
    loads.forEach(Runnable::run);
    waitFor("the guide's focus", () -> focusedCell() != null && text(R.id.epgTitleTextView).length() > 0);
    // The focus lands on the watched programme, not a day later: the early PAGE_DOWN left no
    // trace.
    assertEquals(watched.getTitle(), text(R.id.epgTitleTextView));
  }

  @Test
  public void backRightAfterADigitClosesTheGridAndLeavesNothingOnTheBus() {
    signIn("demo", "demo1234");
    openGuide();
    // The page keys and a digit put work on the looper and the event bus before BACK.
    press(KeyEvent.KEYCODE_PAGE_DOWN);
    press(KeyEvent.KEYCODE_PAGE_UP);
    press(KeyEvent.KEYCODE_5);
    press(KeyEvent.KEYCODE_BACK);
    assertTrue(guide.isDestroyed());
    // The typed number's jump would have come now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(host.top().get() == main);
    // No EpgSelectedEvent subscriber is left on the default bus after the guide is destroyed.
    assertFalse(EventBus.getDefault().hasSubscriberForEvent(EpgSelectedEvent.class));
  }

  /**
   * Sends one digit four times as down/up pairs straight to the dialog, then lets the looper run.
   */
  private void typePin(DialogFragment pin, int digit) {
    for (int i = 0; i < 4; i++) {
      pin.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, digit));
      pin.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, digit));
    }
    settle();
  }

  // --- the user's side: sign in, keys, and what the screen shows ---

  private void signIn(String user, String password) {
    main = host.signIn(user, password);
    waitFor("a programme playing", () -> main.getCurrentEpg() != null);
  }

  private void openGuide() {
    pressGuide();
    waitFor("the guide's focus", () -> focusedCell() != null && text(R.id.epgTitleTextView).length() > 0);
  }

  private void pressGuide() {
    // The player ignores keys for a moment after it hid its overlay; a user's key comes later.
    try {
      Thread.sleep(400);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that sleep cleared.
      Thread.currentThread().interrupt();
    }
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_GUIDE));
    // pressGuide alone does not wait for the rows; openGuide adds the wait for the focus.
    waitFor("the guide", () -> host.top().get() instanceof EpgGridActivity);
    guide = (EpgGridActivity) host.top().get();
  }

  private void press(int keyCode) {
    // Keys go to whatever activity is on top, so after OK or BACK closes the guide they reach the
    // TV screen.
    Activity activity = host.top().get();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    settle();
  }

  /** Lets the clock pass the key debounce and the app's short delays, and follows what it started. */
  private void settle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    host.follow();
  }

  /** Like host.waitFor, with the clock moving on so that the app's delayed work runs too. */
  private void waitFor(String what, BooleanSupplier condition) {
    host.waitFor(what, () -> {
      // The clock moves 100 ms before each check, so the condition sees the app's delayed work
      // done.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return condition.getAsBoolean();
    });
  }

  private String text(int id) {
    return ((TextView) guide.findViewById(id)).getText().toString();
  }

  private static String label(View timeCell) {
    return ((TextView) timeCell.findViewById(R.id.startHourTextView)).getText().toString();
  }

  private static int resId(Drawable drawable) {
    return shadowOf(drawable).getCreatedFromResId();
  }

  private int halfHourPx() {
    // getDimension returns pixels as a float; the cast truncates to whole pixels.
    return (int) guide.getResources().getDimension(R.dimen.half_hour_width);
  }

  /**
   * Takes EPG seconds, formats as milliseconds.
   */
  private static String hhmm(long seconds) {
    return TimeUtil.INSTANCE.formatDateHHmm(seconds * 1000);
  }

  /** An hour before the half hour that holds the given time, as the guide's left edge. */
  private static long leftEdge(long millis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    calendar.add(Calendar.MINUTE, -(calendar.get(Calendar.MINUTE) % 30));
    return calendar.getTimeInMillis() - 2 * HALF_HOUR;
  }

  /**
   * Returns the edge computed from the current time when the first label shows it, and otherwise
   * that edge plus half an hour; no other offset is recognised.
   */
  private long leftEdgeMillis() {
    String shown = label(childAtLeft(guide.findViewById(R.id.timeRecyclerView), 0));
    long now = leftEdge(ServerTimeHelper.getCurrentTime());
    return TimeUtil.INSTANCE.formatDateHHmm(now).equals(shown) ? now : now + HALF_HOUR;
  }

  /** Every row's cells follow each other, and a cell begun before the left edge shows its title at the edge. */
  private void assertTitlesInView() {
    // The space a title keeps from the visible left of its cell.
    int margin = (int) guide.getResources().getDimension(R.dimen.single_epg_title_margin_start);
    RecyclerView rows = guide.findViewById(R.id.epgRecyclerView);
    for (int r = 0; r < rows.getChildCount(); r++) {
      RecyclerView row = rows.getChildAt(r).findViewById(R.id.singleEpgRecycler);
      for (int c = 0; c < row.getChildCount(); c++) {
        View cell = row.getChildAt(c);
        if (c > 0) {
          // Each cell starts exactly where the one before it ends.
          assertEquals(row.getChildAt(c - 1).getRight(), cell.getLeft());
        }
        // Cells ending within twice the margin of the left are too narrow to pin the title and are
        // skipped.
        if (cell.getRight() > 2 * margin) {
          View title = cell.findViewById(R.id.titleTextView);
          // The title sits margin past the visible left: for a cell starting at -200 its absolute
          // left is 0 + margin, so its left inside the cell is 200 + margin.
          assertEquals(Math.max(cell.getLeft(), 0) + margin, cell.getLeft() + title.getLeft(), halfHourPx() / 30);
        }
      }
    }
  }

  /**
   * Needs an exact pixel match and fails the test when no child starts there.
   */
  private static View childAtLeft(RecyclerView list, int left) {
    for (int i = 0; i < list.getChildCount(); i++) {
      if (list.getChildAt(i).getLeft() == left) {
        return list.getChildAt(i);
      }
    }
    throw new AssertionError("nothing at x=" + left);
  }

  /** The programme cell the guide highlights, or null. */
  private View focusedCell() {
    View row = focusedRow();
    return row == null ? null : selected((RecyclerView) row.findViewById(R.id.singleEpgRecycler));
  }

  /** The row holding the focus: a highlighted cell, or a highlighted locked row. */
  private View focusedRow() {
    RecyclerView rows = guide.findViewById(R.id.epgRecyclerView);
    for (int r = 0; r < rows.getChildCount(); r++) {
      View row = rows.getChildAt(r);
      // A locked row has no cells, so its own background shows the focus instead.
      if (row.findViewById(R.id.selectedBackgroundView).getVisibility() == View.VISIBLE
          || selected((RecyclerView) row.findViewById(R.id.singleEpgRecycler)) != null) {
        return row;
      }
    }
    return null;
  }

  private static View selected(RecyclerView row) {
    for (int c = 0; c < row.getChildCount(); c++) {
      if (row.getChildAt(c).findViewById(R.id.selectedBackgroundView).getVisibility() == View.VISIBLE) {
        return row.getChildAt(c);
      }
    }
    return null;
  }

  private View focusedChannelView() {
    RecyclerView channels = guide.findViewById(R.id.channelsRecyclerView);
    for (int i = 0; i < channels.getChildCount(); i++) {
      if (channels.getChildAt(i).findViewById(R.id.selectedBackgroundView).getVisibility() == View.VISIBLE) {
        return channels.getChildAt(i);
      }
    }
    return null;
  }

  /** The programme row beside the channel with that number in the column. */
  private View rowOf(String number) {
    RecyclerView channels = guide.findViewById(R.id.channelsRecyclerView);
    RecyclerView rows = guide.findViewById(R.id.epgRecyclerView);
    for (int i = 0; i < channels.getChildCount(); i++) {
      View channel = channels.getChildAt(i);
      if (number.equals(((TextView) channel.findViewById(R.id.channelNumberTextView)).getText().toString())) {
        for (int r = 0; r < rows.getChildCount(); r++) {
          if (rows.getChildAt(r).getTop() == channel.getTop()) {
            return rows.getChildAt(r);
          }
        }
      }
    }
    throw new AssertionError("no row for channel " + number);
  }

  private String focusedChannelNumber() {
    View channel = focusedChannelView();
    return channel == null ? null
        : ((TextView) channel.findViewById(R.id.channelNumberTextView)).getText().toString();
  }

  /**
   * Maps the focused channel number to its channel id through the menu's channel list; null when
   * no channel has that number.
   */
  private String focusedEpgChannel() {
    String number = focusedChannelNumber();
    for (ChannelItem item : ChannelController.INSTANCE.getChannelsForChannelMenu()) {
      if (String.valueOf(item.getChannelNumber()).equals(number)) {
        return item.getId();
      }
    }
    return null;
  }

  /** Start (s) of the focused programme, read off the detail panel's date and hour. */
  private long focusedStart() {
    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm");
    format.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
    try {
      return format.parse(text(R.id.currentEpgDateTextView).split(" ")[1] + " " + text(R.id.currentEpgHourTextView))
          .getTime() / 1000;
    } catch (ParseException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * The database answers through a Kotlin callback, which must return Unit; the reference carries
   * the list back to the test thread.
   */
  private List<ReminderModel> reminders(String channelId) {
    AtomicReference<List<ReminderModel>> found = new AtomicReference<>();
    DBManager.Companion.getInstance(guide).getRemindersByChannel(channelId, list -> {
      found.set(list);
      return kotlin.Unit.INSTANCE;
    });
    // host.waitFor is called directly here, so this wait adds no idleFor of its own.
    host.waitFor("the reminders", () -> found.get() != null);
    return found.get();
  }
}
