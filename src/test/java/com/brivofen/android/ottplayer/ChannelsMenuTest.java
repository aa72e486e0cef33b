/*
 * Robolectric tests of the channels menu, which the blue key opens from the TV screen: its
 * category headers, the grid of channel rows, the PIN dialog for locked channels, jumping by
 * number, the programme list beside a channel with catch-up and reminders, and closing on
 * inactivity. Most tests sign in and watch, open the menu, move by key presses and wait until
 * views, the TV screen or the backend-driven data reach the expected state. Two tests bind
 * presenters directly on a FrameLayout without any activity. Row lookups go through the grid of
 * the current ChannelListCategoryFragment, so they only see rows that page has laid out.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.SectionRow;
import androidx.leanback.widget.VerticalGridView;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment;
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelListEpgFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.ChannelListCategoryFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.RowCardView;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.CategoriesHeaderItem;
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter;
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.TitleHeaderItemPresenter;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.Row;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.RowCardPresenter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ChannelsMenuTest extends MenusTestBase {

  /**
   * Position 1 holds channel 101, the one watched (as the number jump test shows with channel 106
   * at position 6); the menu is ready once that row is selected and a RowCardView has focus.
   */
  private ChannelsMenuActivity openChannels(MainActivity main) {
    ChannelsMenuActivity menu = open(main, KeyEvent.KEYCODE_PROG_BLUE, ChannelsMenuActivity.class);
    waitFor("the playing channel selected", () -> grid(menu) != null && grid(menu).getSelectedPosition() == 1);
    waitFor("the playing channel's row in focus", () -> focus(menu) instanceof RowCardView);
    return menu;
  }

  /** Left to the headers, up or down to the named category, right back into its channel list. */
  private void category(ChannelsMenuActivity menu, String name) {
    BrowseSupportFragment browse = browse(menu);
    press(menu, KeyEvent.KEYCODE_DPAD_LEFT);
    // Headers must be shown, done animating and focused, or the header helper's moves go to the
    // grid instead.
    waitFor("the headers", () -> browse.isShowingHeaders() && !browse.isInHeadersTransition()
        && browse.getHeadersSupportFragment().getView().hasFocus());
    header(menu, browse, name);
    waitFor("the " + name + " page", () -> grid(menu) != null && grid(menu).getSelectedPosition() == 1
        && !cards(menu).isEmpty());
    // Right is lost while the headers still scroll; a viewer presses it again.
    for (int i = 0; i < 5 && browse.isShowingHeaders(); i++) {
      press(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
      idle(Duration.ofMillis(500));
    }
    waitFor("a row of " + name + " in focus", () -> !browse.isShowingHeaders() && focus(menu) instanceof RowCardView);
  }

  /**
   * Null unless the main fragment is a channel list with a view; the first VerticalGridView found
   * is taken as the channel grid.
   */
  private static VerticalGridView grid(ChannelsMenuActivity menu) {
    Fragment main = browse(menu).getMainFragment();
    return main instanceof ChannelListCategoryFragment && main.getView() != null
        ? views(main.getView(), VerticalGridView.class).get(0) : null;
  }

  /**
   * Empty instead of failing while no grid exists, so it can be polled from waits.
   */
  private static List<RowCardView> cards(ChannelsMenuActivity menu) {
    return grid(menu) == null ? new ArrayList<>() : views(grid(menu), RowCardView.class);
  }

  /**
   * Only rows the grid currently has views for are searched; any other channel ends in an
   * AssertionError.
   */
  private static RowCardView card(ChannelsMenuActivity menu, String channelId) {
    for (RowCardView card : cards(menu)) {
      if (card.getChannelId().equals(channelId)) {
        return card;
      }
    }
    throw new AssertionError("no row for channel " + channelId);
  }

  private static String text(RowCardView card, int id) {
    return ((TextView) card.findViewById(id)).getText().toString();
  }

  /**
   * Played means the TV screen is back on top and its current programme belongs to that channel.
   */
  private void playedOnTv(MainActivity main, String channelId) {
    waitFor("channel " + channelId + " on the TV screen",
        () -> host.top().get() == main && main.getCurrentEpg() != null
            && channelId.equals(main.getCurrentEpg().getChan_id()));
  }

  @Test
  public void headersListTheChannelCategoriesAndACategoryShowsWhatIsOnNow() {
    MainActivity main = watch("demo", "demo1234");
    String onNow = main.getCurrentEpg().getTitle();
    ChannelsMenuActivity menu = openChannels(main);

    List<String> headers = headers(browse(menu));
    headers.removeIf(java.util.Objects::isNull);
    assertEquals(List.of("All channels", "General", "News", "Movies", "Sports", "Kids", "Documentary",
        "Music", "Settings", menu.getString(R.string.tutorial_button_grid), "Exit"), headers);

    category(menu, "News");
    // The News category holds one channel, and its row shows the same title as the programme
    // playing on the TV screen.
    assertEquals(1, cards(menu).size());
    RowCardView row = cards(menu).get(0);
    assertEquals("City News 24", text(row, R.id.channelsMenuChannelName));
    assertEquals(onNow, text(row, R.id.channelsMenuRowInfoTitle));
  }

  @Test
  public void okOnAChannelPlaysIt() {
    MainActivity main = watch("demo", "demo1234");
    ChannelsMenuActivity menu = openChannels(main);
    category(menu, "All channels");
    card(menu, "103").performClick();
    playedOnTv(main, "103");
    // Choosing a channel also closes the menu.
    assertTrue(menu.isDestroyed());
  }

  @Test
  public void aLockedChannelAsksForThePinBeforeItPlays() {
    MainActivity main = watch("demo", "demo1234");
    ChannelsMenuActivity menu = openChannels(main);
    category(menu, "All channels");
    card(menu, "102").performClick();
    waitFor("the PIN dialog", () -> pinDialog(menu) != null);
    // The menu stays open behind the dialog.
    assertFalse(menu.isFinishing());

    ChannelPasswordDialogFragment dialog = pinDialog(menu);
    ((TextView) dialog.getDialog().findViewById(R.id.channel_password_et_password)).setText("0000");
    // The dialog reacts to the key being released, so only ACTION_UP is sent.
    dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    waitFor("the PIN dialog to close", () -> pinDialog(menu) == null);
    // Closing the dialog leaves the TV screen on channel 101; only the second click on the row
    // below plays channel 102.
    assertEquals("101", main.getCurrentEpg().getChan_id());

    card(menu, "102").performClick();
    playedOnTv(main, "102");
  }

  private static ChannelPasswordDialogFragment pinDialog(ChannelsMenuActivity menu) {
    return pinDialog(menu.getSupportFragmentManager());
  }

  /**
   * Depth-first through each added fragment's child fragments; returns the first dialog that is
   * showing, or null when none is.
   */
  private static ChannelPasswordDialogFragment pinDialog(FragmentManager fragments) {
    for (Fragment f : fragments.getFragments()) {
      if (f instanceof ChannelPasswordDialogFragment && ((ChannelPasswordDialogFragment) f).getDialog() != null
          && ((ChannelPasswordDialogFragment) f).getDialog().isShowing()) {
        return (ChannelPasswordDialogFragment) f;
      }
      ChannelPasswordDialogFragment inner = f.isAdded() ? pinDialog(f.getChildFragmentManager()) : null;
      if (inner != null) {
        return inner;
      }
    }
    return null;
  }

  @Test
  public void typingANumberJumpsToThatChannel() {
    MainActivity main = watch("demo", "demo1234");
    ChannelsMenuActivity menu = openChannels(main);
    category(menu, "All channels");
    VerticalGridView grid = grid(menu);

    // The jump lands between two and three seconds after the key: still on position 1 after two,
    // on channel 106 at position 6 after three.
    press(menu, KeyEvent.KEYCODE_6);
    idle(Duration.ofSeconds(2));
    assertEquals(1, grid.getSelectedPosition());
    idle(Duration.ofSeconds(1));
    assertEquals(6, grid.getSelectedPosition());
    assertEquals("106", ((RowCardView) grid.getLayoutManager().findViewByPosition(6)).getChannelId());
  }

  private ChannelListEpgFragment programmes(ChannelsMenuActivity menu, String channelId) {
    press(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
    // The programme list is taken as the activity's second fragment.
    ChannelListEpgFragment list = (ChannelListEpgFragment) menu.getSupportFragmentManager().getFragments().get(1);
    waitFor("the programme list", () -> !views(list.getView(), EpgCardView.class).isEmpty());
    return list;
  }

  /** The first card of the programme list whose programme is the wanted one, or null. */
  private static EpgCardView firstCard(ChannelListEpgFragment list, java.util.function.Predicate<EPG> wanted) {
    for (EpgCardView card : views(list.getView(), EpgCardView.class)) {
      if (wanted.test((EPG) item(card))) {
        return card;
      }
    }
    return null;
  }

  @Test
  public void aPastProgrammeInTheChannelsProgrammeListPlaysAsCatchUp() {
    MainActivity main = watch("demo", "demo1234");
    long now = System.currentTimeMillis() / 1000;
    ChannelsMenuActivity menu = openChannels(main);
    ChannelListEpgFragment list = programmes(menu, "101");
    // Seconds, as the guide's stop times are; the first card of a programme that has already
    // ended.
    EpgCardView past = firstCard(list, programme -> programme.getStop() < now);
    assertNotNull("a programme that has ended", past);
    long start = ((EPG) item(past)).getStart();
    past.performClick();
    // Catch-up is confirmed by the TV screen playing channel 101 from that programme's start.
    waitFor("catch-up on the TV screen", () -> host.top().get() == main && main.getCurrentEpg() != null
        && main.getCurrentEpg().getStart() == start && "101".equals(main.getCurrentEpg().getChan_id()));
  }

  @Test
  public void aComingProgrammeInTheChannelsProgrammeListGetsAReminder() {
    MainActivity main = watch("demo", "demo1234");
    long now = System.currentTimeMillis() / 1000;
    ChannelsMenuActivity menu = openChannels(main);
    ChannelListEpgFragment list = programmes(menu, "101");
    // The first card of a programme whose start is still ahead.
    EpgCardView coming = firstCard(list, programme -> programme.getStart() > now);
    assertNotNull("a programme still to come", coming);
    long start = ((EPG) item(coming)).getStart();
    toastsReady();
    coming.performClick();

    waitFor("the reminder's toast", () -> menu.getString(R.string.reminder_added).equals(ShadowToast.getTextOfLatestToast()));
    List<Long> reminders = new ArrayList<>();
    // Reminders are read through a callback; -1 is appended after them as an end marker, so the
    // wait knows the callback has run.
    DBManager.Companion.getInstance(menu).getRemindersByChannel("101", saved -> {
      saved.forEach(reminder -> reminders.add(reminder.getEpgStartTime()));
      reminders.add(-1L);
      return Unit.INSTANCE;
    });
    waitFor("the reminders read back", () -> reminders.contains(-1L));
    // Exactly one reminder, for the chosen programme's start, followed by the marker.
    assertEquals(List.of(start, -1L), reminders);
    assertFalse(menu.isFinishing());
  }

  @Test
  public void aProgrammeBegunAfterMidnightInTheAppsZoneIsInTheProgrammeList() {
    MainActivity main = watch("demo", "demo1234");
    // 22:00 GMT is the next day already in the app's zone (Sofia); that programme has begun.
    long late = ServerTimeHelper.getCurrentTimeInSecconds() / 86400 * 86400 + 22 * 3600;
    // Server time goes to ten minutes past that 22:00 GMT, in milliseconds, so the programme
    // starting then has begun.
    ServerTimeHelper.onServerTimeReceived((late + 600) * 1000);
    ChannelListEpgFragment list = programmes(openChannels(main), "101");
    List<Long> starts = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().size(); i++) {
      ObjectAdapter row = ((ListRow) list.getAdapter().get(i)).getAdapter();
      for (int j = 0; j < row.size(); j++) {
        starts.add(((EPG) row.get(j)).getStart());
      }
    }
    assertTrue(starts.contains(late));
  }

  @Test
  public void theProgrammeListOpensAgainAfterTheMenuStoppedWhileItLoaded() {
    MainActivity main = watch("demo", "demo1234");
    ChannelsMenuActivity menu = openChannels(main);
    List<Runnable> held = new ArrayList<>();
    // AsyncTask work is collected in held instead of running, so the test decides when each load
    // runs.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    try {
      press(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
      // The guide read runs; its reply starts the list's own load, which the stop then cuts short.
      new ArrayList<>(held).forEach(Runnable::run);
      held.clear();
      shadowOf(Looper.getMainLooper()).idle();
      // The reply has queued the list's own load, which is still held when the menu pauses and
      // stops.
      assertFalse(held.isEmpty());
      host.top().pause().stop();
    } finally {
      // In finally so later AsyncTasks run on the normal executor even if an assertion fails.
      ShadowPausedAsyncTask.reset();
    }
    // The held load finishes while the menu is stopped; after restart the programme list must
    // still fill.
    held.forEach(Runnable::run);
    host.top().restart().resume();
    assertFalse(views(programmes(menu, "101").getView(), EpgCardView.class).isEmpty());
  }

  @Test
  public void aReusedChannelRowShowsNoNextProgrammeOfItsLastChannel() {
    RowCardPresenter presenter = new RowCardPresenter();
    Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()));
    long now = ServerTimeHelper.getCurrentTimeInSecconds();
    EpgDbModel current = new EpgDbModel(now + 600, "News", "Now", now - 600, "A", "101", "", now + 9999, null);
    EpgDbModel next = new EpgDbModel(now + 1200, "News", "Next", now + 600, "A", "101", "", now + 9999, null);
    next.setHasReminder(true);
    // First bound to channel 101 with two programmes, the second carrying a reminder, then unbound
    // and bound again to channel 103 with only the current one.
    presenter.onBindViewHolder(holder, new ChannelItemRow("101", 1, "A", null, () -> false, 1, List.of(current, next),
        Row.Type.CHANNEL_ROW));
    presenter.onUnbindViewHolder(holder);
    // The channel of the same card now has only the programme on now.
    presenter.onBindViewHolder(holder, new ChannelItemRow("103", 3, "C", null, () -> false, 1, List.of(current),
        Row.Type.CHANNEL_ROW));
    RowCardView card = (RowCardView) holder.view;
    assertEquals("Now", text(card, R.id.channelsMenuRowInfoTitle));
    // Nothing of the first binding's next programme or its reminder icon may remain.
    assertEquals("", text(card, R.id.channelsMenuRowInfoTitleNext));
    assertEquals("", text(card, R.id.channelsMenuRowInfoTimeNext));
    assertEquals(View.GONE, card.findViewById(R.id.reminderImageView).getVisibility());
  }

  @Test
  @Config(qualifiers = "+xhdpi")
  public void headerLabelsHaveTheirOwnSizeOnADenseScreen() {
    android.content.Context app = RuntimeEnvironment.getApplication();
    TitleHeaderItemPresenter titles = new TitleHeaderItemPresenter();
    Presenter.ViewHolder title = titles.onCreateViewHolder(new FrameLayout(app));
    titles.onBindViewHolder(title, new SectionRow(new HeaderItem(3338L, "TV")));
    IconHeaderItemPresenter icons = new IconHeaderItemPresenter();
    Presenter.ViewHolder icon = icons.onCreateViewHolder(new FrameLayout(app));
    icons.onBindViewHolder(icon, new PageRow(new CategoriesHeaderItem(1L, "All", "7777777")));
    // Resources already scale dimensions for the xhdpi qualifier; labels must match them within
    // half a pixel.
    assertEquals(app.getResources().getDimension(R.dimen.title_header_item_text_size),
        ((TextView) title.view.findViewById(R.id.headerLabelTitleHeader)).getTextSize(), 0.5f);
    assertEquals(app.getResources().getDimension(R.dimen.header_item_text_size),
        ((TextView) icon.view.findViewById(R.id.headerLabel)).getTextSize(), 0.5f);
  }

  /**
   * EventBus subscriber counting CloseMenuEvent posts; its class and method are public because the
   * bus calls them by reflection.
   */
  public static class Closed {
    public int count;

    @Subscribe
    public void onClosed(CloseMenuEvent event) {
      count++;
    }
  }

  @Test
  public void theMenuClosesItselfAfterHalfAMinuteWithoutKeysAndSaysSo() {
    MainActivity main = watch("demo", "demo1234");
    ChannelsMenuActivity menu = openChannels(main);
    Closed closed = new Closed();
    EventBus.getDefault().register(closed);
    try {
      // The key at 20 seconds restarts the countdown: 29 seconds after it the menu is open, 31
      // seconds after it is destroyed.
      idle(Duration.ofSeconds(20));
      press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
      idle(Duration.ofSeconds(29));
      assertFalse(menu.isFinishing());
      idle(Duration.ofSeconds(2));
      assertTrue(menu.isDestroyed());
      // Closing posts CloseMenuEvent once and brings the TV screen back on top.
      assertEquals(1, closed.count);
      assertTrue(host.top().get() == main);
    } finally {
      // Unregistered in finally so the default bus does not keep this subscriber for later tests.
      EventBus.getDefault().unregister(closed);
    }
  }
}
