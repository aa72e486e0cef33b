/*
 * Robolectric tests of the settings menu opened with the settings key. Each test signs in to the
 * demo account and steers to a settings card by its id with the arrow keys, as a remote would. It
 * then works the screen the card opens and checks the app's screens and in-memory state and what
 * the backend stores through its REST API. Backend state is polled with waitFor rather than read
 * once, and helpers such as page, step and focusedTitle return null rather than failing so they
 * can serve as wait conditions.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.VerticalGridView;

import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.dialogfragments.CustomDialog;
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.ChannelSettingsActivity;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.ChannelSettingsCardView;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.DefaultSettingsChangedEvent;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.GlobalSettingsActivity;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.MainSettingsHolder;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.ReorderChannelsGridView;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsRowFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.RowCardView;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MenusTestBase {

  // ---- the settings menu and its cards ----

  private ChannelsMenuActivity openSettings(MainActivity main) {
    // The wait holds until the settings row fragment is the browse page and its view has at least
    // one image card laid out.
    ChannelsMenuActivity menu = open(main, KeyEvent.KEYCODE_SETTINGS, ChannelsMenuActivity.class);
    waitFor("the settings cards", () -> page(menu) != null && page(menu).getView() != null
        && !views(page(menu).getView(), ImageCardView.class).isEmpty());
    return menu;
  }

  /**
   * Null while the browse fragment's main fragment is unset or another kind of page.
   */
  private static SettingsRowFragment page(ChannelsMenuActivity menu) {
    Fragment main = browse(menu).getMainFragment();
    return main instanceof SettingsRowFragment ? (SettingsRowFragment) main : null;
  }

  /**
   * Searches every card of every row for the card id, the card's own number rather than its place
   * in the adapter, and fails the test if none has it.
   */
  private static MainSettingsHolder holder(ChannelsMenuActivity menu, int cardId) {
    ObjectAdapter rows = page(menu).getAdapter();
    for (int i = 0; i < rows.size(); i++) {
      ObjectAdapter cards = ((ListRow) rows.get(i)).getAdapter();
      for (int j = 0; j < cards.size(); j++) {
        if (((MainSettingsHolder) cards.get(j)).getCardId() == cardId) {
          return (MainSettingsHolder) cards.get(j);
        }
      }
    }
    throw new AssertionError("no card " + cardId);
  }

  /** Moves the focus over the cards with the arrows to the given card and presses OK on it. */
  private void choose(ChannelsMenuActivity menu, int cardId) {
    MainSettingsHolder target = holder(menu, cardId);
    // Each step compares the focused card's grid row and column with the target's: rows first,
    // down or up, then columns, right or left, and OK once both match. Right is pressed while no
    // card has focus, to land on one. For example, from row 0 column 2 to row 1 column 0 it takes
    // down, left, left, then OK. The positions are read again after every move, and twenty steps
    // are the limit.
    for (int i = 0; i < 20; i++) {
      View focused = focus(menu);
      MainSettingsHolder at = focused instanceof ImageCardView ? (MainSettingsHolder) item(focused) : null;
      int key = at == null ? KeyEvent.KEYCODE_DPAD_RIGHT
          : at.getGridRowPosition() < target.getGridRowPosition() ? KeyEvent.KEYCODE_DPAD_DOWN
          : at.getGridRowPosition() > target.getGridRowPosition() ? KeyEvent.KEYCODE_DPAD_UP
          : at.getGridColumnPosition() < target.getGridColumnPosition() ? KeyEvent.KEYCODE_DPAD_RIGHT
          : at.getGridColumnPosition() > target.getGridColumnPosition() ? KeyEvent.KEYCODE_DPAD_LEFT : 0;
      if (key == 0) {
        press(menu, KeyEvent.KEYCODE_DPAD_CENTER);
        return;
      }
      press(menu, key);
      // Gives the grid time to move focus before the focused card is read again.
      idle(Duration.ofMillis(300));
    }
    throw new AssertionError("card " + cardId + " not reached");
  }

  /** A press held a little, as a hand does (the reorder screen drops keys closer than 80 ms). */
  private void pressHeld(android.app.Activity activity, int keyCode) {
    // Holding 150 ms and waiting 150 ms after the release puts about 300 ms between one press and
    // the next.
    keyDown(activity, keyCode);
    pause(150);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    pause(150);
  }

  /**
   * Counts wall-clock time rather than the looper's clock and passes once strictly more than
   * millis ms have gone by.
   */
  private void pause(long millis) {
    long from = System.currentTimeMillis();
    waitFor(millis + " ms", () -> System.currentTimeMillis() - from > millis);
  }

  /** The channel settings the backend keeps for the account, by channel id. */
  private Map<String, JsonObject> savedChannels() {
    // Reads data.DeviceSettingsItemList and keys each item's channelSettings by its channelInfo
    // id, so a repeated id keeps the later item. The values carry the position, visible and locked
    // fields the tests read.
    Map<String, JsonObject> saved = new HashMap<>();
    api("demo", "demo1234", "GET", "users/me/device_settings", null).getAsJsonObject().getAsJsonObject("data")
        .getAsJsonArray("DeviceSettingsItemList").forEach(e -> saved.put(
            e.getAsJsonObject().getAsJsonObject("channelInfo").get("id").getAsString(),
            e.getAsJsonObject().getAsJsonObject("channelSettings")));
    return saved;
  }

  /** Back from a channel settings screen to the settings, then the channels key for the channel list. */
  private List<String> channelListAfter(ChannelSettingsActivity screen, ChannelsMenuActivity settings) {
    // Back must return to this same settings activity before the blue key is pressed on it.
    press(screen, KeyEvent.KEYCODE_BACK);
    waitFor("the settings again", () -> host.top().get() == settings);
    press(settings, KeyEvent.KEYCODE_PROG_BLUE);
    // The channel list is another ChannelsMenuActivity, so it is told apart from the settings by
    // identity, not by type.
    waitFor("the channel list", () -> host.top().get() instanceof ChannelsMenuActivity && host.top().get() != settings);
    ChannelsMenuActivity list = (ChannelsMenuActivity) host.top().get();
    // At least four row views must exist, so that the grid positions 1 to 3 read below can be laid
    // out.
    waitFor("its rows", () -> views(list.getWindow().getDecorView(), RowCardView.class).size() > 3);
    // The grid is found as the parent of any row view, not by id.
    VerticalGridView grid = (VerticalGridView) views(list.getWindow().getDecorView(), RowCardView.class).get(0).getParent();
    List<String> rows = new ArrayList<>();
    // Grid positions 1 to 3 are read and position 0 is skipped. Each row gives "number channelId",
    // for example "1 102".
    for (int i = 1; i <= 3; i++) {
      RowCardView row = (RowCardView) grid.getLayoutManager().findViewByPosition(i);
      rows.add(((TextView) row.findViewById(R.id.channelMenuRowChannelNumber)).getText() + " " + row.getChannelId());
    }
    return rows;
  }

  private ChannelSettingsActivity channelSettings(ChannelsMenuActivity menu, int cardId) {
    choose(menu, cardId);
    // The test works on the ChannelSettingsActivity that card brings up, once a channel card in it
    // has focus.
    ChannelSettingsActivity screen = shown(ChannelSettingsActivity.class);
    waitFor("the first channel in focus", () -> focus(screen) instanceof ChannelSettingsCardView);
    return screen;
  }

  // ---- card 1 and 2: order and visibility ----

  @Test
  public void reorderedChannelsShowSoInTheChannelListAndAreSaved() {
    MainActivity main = watch("demo", "demo1234");
    ChannelsMenuActivity menu = openSettings(main);
    // The list starts as 101, 102, 103, as the hide test's numbering shows. OK lifts the focused
    // 101, two rights carry it past 102 and 103, and OK drops it third.
    ChannelSettingsActivity screen = channelSettings(menu, 1);
    pressHeld(screen, KeyEvent.KEYCODE_DPAD_CENTER);
    pressHeld(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
    pressHeld(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
    pressHeld(screen, KeyEvent.KEYCODE_DPAD_CENTER);

    // Expected both on screen and in the saved positions: 102 first, 103 second, 101 third.
    assertEquals(List.of("1 102", "2 103", "3 101"), channelListAfter(screen, menu));
    Map<String, JsonObject> saved = savedChannels();
    assertEquals(1, saved.get("102").get("position").getAsInt());
    assertEquals(2, saved.get("103").get("position").getAsInt());
    assertEquals(3, saved.get("101").get("position").getAsInt());
  }

  @Test
  public void backInReorderModeLeavesItAndOnlyTheNextBackClosesTheScreen() {
    MainActivity main = watch("demo", "demo1234");
    // After OK and one move, the first back must end reorder mode and the second back must finish
    // the activity.
    ChannelSettingsActivity screen = channelSettings(openSettings(main), 1);
    pressHeld(screen, KeyEvent.KEYCODE_DPAD_CENTER);
    pressHeld(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
    pressHeld(screen, KeyEvent.KEYCODE_BACK);
    assertFalse(((ReorderChannelsGridView) screen.getViewToOpen()).isReorderMode());
    assertFalse(screen.isFinishing());
    pressHeld(screen, KeyEvent.KEYCODE_BACK);
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aHiddenChannelLeavesTheChannelListAndIsSaved() {
    MainActivity main = watch("demo", "demo1234");
    ChannelsMenuActivity menu = openSettings(main);
    // OK on the first channel hides 101, and the test waits until the backend has visible false
    // for it.
    ChannelSettingsActivity screen = channelSettings(menu, 2);
    press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
    waitFor("the choice saved", () -> !savedChannels().get("101").get("visible").getAsBoolean());

    // The remaining channels keep their numbers, so the list starts at 2 instead of renumbering.
    assertEquals(List.of("2 102", "3 103", "4 104"), channelListAfter(screen, menu));
  }

  // ---- card 3 and 5: locks and the PIN ----

  @Test
  public void aChannelIsLockedAtOnceAndUnlockedWithThePin() {
    MainActivity main = watch("demo", "demo1234");
    ChannelsMenuActivity menu = openSettings(main);
    // Locking needs no PIN: the first OK saves locked for 101 at once.
    ChannelSettingsActivity screen = channelSettings(menu, 3);
    press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
    waitFor("101 locked", () -> savedChannels().get("101").get("locked").getAsBoolean());

    // OK on a locked channel opens the PIN dialog instead, and the lock stays saved while it is
    // open.
    press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
    waitFor("the PIN dialog", () -> !screen.getSupportFragmentManager().getFragments().isEmpty());
    ChannelPasswordDialogFragment dialog = (ChannelPasswordDialogFragment)
        screen.getSupportFragmentManager().getFragments().get(0);
    waitFor("the PIN dialog shown", () -> dialog.getDialog() != null && dialog.getDialog().isShowing());
    assertTrue(savedChannels().get("101").get("locked").getAsBoolean());
    ((TextView) dialog.getDialog().findViewById(R.id.channel_password_et_password)).setText("0000");
    // Only a key-up is sent, so the test expects the dialog to act on the release alone.
    dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    waitFor("101 unlocked", () -> !savedChannels().get("101").get("locked").getAsBoolean());
  }

  @Test
  public void thePinDialogTakesThePinAfterTheSystemRebuiltTheScreen() {
    MainActivity main = watch("demo", "demo1234");
    ChannelSettingsActivity screen = channelSettings(openSettings(main), 3);
    press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
    waitFor("101 locked", () -> savedChannels().get("101").get("locked").getAsBoolean());
    press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
    waitFor("the PIN dialog", () -> !screen.getSupportFragmentManager().getFragments().isEmpty());
    // For example after a configuration change.
    host.top().recreate();
    ChannelPasswordDialogFragment dialog = (ChannelPasswordDialogFragment)
        ((ChannelSettingsActivity) host.top().get()).getSupportFragmentManager().getFragments().get(0);
    waitFor("the PIN dialog shown", () -> dialog.getDialog() != null && dialog.getDialog().isShowing());
    ((TextView) dialog.getDialog().findViewById(R.id.channel_password_et_password)).setText("0000");
    dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    // The dialog closing after the PIN is typed shows the rebuilt dialog still handles it.
    waitFor("the PIN dialog to close", () -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
  }

  /**
   * Types old, new and repeated PIN as digit keys, with a down press after each field, which after
   * the third reaches the change button. A digit maps to its key code by offset, for example '7'
   * gives KEYCODE_0 + 7, KEYCODE_7. toastsReady is called just before the press whose toast the
   * tests read.
   */
  private GlobalSettingsActivity pinScreen(MainActivity main, String old, String fresh, String repeat) {
    ChannelsMenuActivity menu = openSettings(main);
    choose(menu, 5);
    GlobalSettingsActivity screen = shown(GlobalSettingsActivity.class);
    waitFor("the old PIN field in focus", () -> focus(screen) instanceof EditText);
    for (String digits : new String[] {old, fresh, repeat}) {
      for (char digit : digits.toCharArray()) {
        press(screen, KeyEvent.KEYCODE_0 + digit - '0');
      }
      press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
    }
    waitFor("the button in focus", () -> focus(screen) != null && focus(screen).getId() == R.id.changePinViewButton);
    toastsReady();
    press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
    return screen;
  }

  /**
   * The account's PIN as the backend keeps it, under data.lockedPIN.
   */
  private String pin() {
    return api("demo", "demo1234", "GET", "users/me/channelSettings", null).getAsJsonObject()
        .getAsJsonObject("data").get("lockedPIN").getAsString();
  }

  @Test
  public void thePinIsChangedWithTheCurrentOne() {
    MainActivity main = watch("demo", "demo1234");
    GlobalSettingsActivity screen = pinScreen(main, "0000", "1234", "1234");
    // The new PIN must reach the backend, the success toast, and the PIN held for channel 102 in
    // ChannelController.
    waitFor("the new PIN saved", () -> "1234".equals(pin()));
    assertEquals(screen.getString(R.string.pin_change_succes), ShadowToast.getTextOfLatestToast());
    assertEquals("1234", ChannelController.INSTANCE.getChannelById("102").getLockedPin());
  }

  @Test
  public void aWrongCurrentPinIsRefused() {
    MainActivity main = watch("demo", "demo1234");
    // A wrong current PIN must give its toast, leave the stored PIN unchanged and keep the screen
    // open.
    GlobalSettingsActivity screen = pinScreen(main, "9999", "1234", "1234");
    waitFor("the refusal", () -> screen.getString(R.string.old_pin_not_valid).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("0000", pin());
    assertFalse(screen.isFinishing());
  }

  // ---- cards 6, 7, 8: default audio, resolution, subtitles ----

  public static class Events {
    public int defaultsChanged;
    public List<Integer> clock = new ArrayList<>();

    @Subscribe
    public void on(DefaultSettingsChangedEvent event) {
      defaultsChanged++;
    }

    @Subscribe
    public void on(HandleClockEvent event) {
      clock.add(event.getToggleState());
    }
  }

  /**
   * The first GuidedStepSupportFragment among the screen's fragments, or null before one is added.
   */
  private static GuidedStepSupportFragment step(GlobalSettingsActivity screen) {
    for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
      if (f instanceof GuidedStepSupportFragment) {
        return (GuidedStepSupportFragment) f;
      }
    }
    return null;
  }

  /**
   * Titles of the guided actions in list order; callers first make sure step is not null.
   */
  private List<String> choices(GlobalSettingsActivity screen) {
    GuidedStepSupportFragment step = step(screen);
    List<String> titles = new ArrayList<>();
    for (GuidedAction action : step.getActions()) {
      titles.add(action.getTitle().toString());
    }
    return titles;
  }

  /**
   * Opens the settings, chooses the card and waits until its guided step lists at least one
   * choice.
   */
  private GlobalSettingsActivity chooser(MainActivity main, int cardId) {
    ChannelsMenuActivity menu = openSettings(main);
    choose(menu, cardId);
    GlobalSettingsActivity screen = shown(GlobalSettingsActivity.class);
    waitFor("the choices", () -> step(screen) != null && !choices(screen).isEmpty());
    return screen;
  }

  /** Down the list to the named choice, then OK. */
  private void pick(GlobalSettingsActivity screen, String title) {
    GuidedStepSupportFragment step = step(screen);
    // A title not in the list gives -1, so the loop keeps pressing up and the assertion below
    // fails.
    int target = choices(screen).indexOf(title);
    waitFor("a choice in focus", () -> focus(screen) != null);
    // Moves one row at a time toward the target, for example from 0 to 2 with two downs, and gives
    // up after ten presses.
    for (int i = 0; i < 10 && step.getSelectedActionPosition() != target; i++) {
      press(screen, step.getSelectedActionPosition() < target ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
      idle(Duration.ofMillis(200));
    }
    assertEquals(target, step.getSelectedActionPosition());
    press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
  }

  @Test
  public void theDefaultAudioCardListsTheAudioLanguagesAndSavesTheChoice() {
    MainActivity main = watch("demo", "demo1234");
    Events events = new Events();
    EventBus.getDefault().register(events);
    try {
      GlobalSettingsActivity screen = chooser(main, 6);
      // The first choice is the string resource for the default track, followed by the three
      // languages.
      assertEquals(List.of(screen.getString(R.string.track_selection_default), "English", "German", "French"),
          choices(screen));
      pick(screen, "German");
      // Picking German must save the code "deu" as the account's audio.
      waitFor("the choice saved", () -> "deu".equals(api("demo", "demo1234", "GET", "users/me", null)
          .getAsJsonObject().getAsJsonObject("data").get("audio").getAsString()));
      // Exactly one change event must be posted for the choice, and the controller and the closing
      // screen must agree with it.
      assertEquals(1, events.defaultsChanged);
      assertEquals("deu", ChannelController.INSTANCE.getDefaultSettings().getAudio());
      assertTrue(screen.isFinishing());
    } finally {
      EventBus.getDefault().unregister(events);
    }
  }

  @Test
  public void theSubtitleAndResolutionCardsListTheirOwnChoices() {
    MainActivity main = watch("demo", "demo1234");
    GlobalSettingsActivity subtitles = chooser(main, 8);
    assertEquals(List.of(subtitles.getString(R.string.track_selection_off), "English", "German"), choices(subtitles));
    // Back must lead to a settings menu again, and the focus wait follows because choose presses
    // right while no card has focus.
    press(subtitles, KeyEvent.KEYCODE_BACK);
    waitFor("the settings again", () -> host.top().get() instanceof ChannelsMenuActivity);
    ChannelsMenuActivity menu = (ChannelsMenuActivity) host.top().get();
    waitFor("the settings cards", () -> page(menu) != null && focus(menu) instanceof ImageCardView);
    choose(menu, 7);
    GlobalSettingsActivity resolution = shown(GlobalSettingsActivity.class);
    waitFor("the choices", () -> step(resolution) != null && !choices(resolution).isEmpty());
    // The resolution card lists auto first, then three fixed resolutions.
    assertEquals(List.of(resolution.getString(R.string.track_selection_auto), "1080p", "720p", "576p"),
        choices(resolution));
  }

  // ---- card 9 and 12: unlock options and the clock ----

  private JsonObject deviceSettings() {
    // The device_settings data object as the backend keeps it for the account.
    return api("demo", "demo1234", "GET", "users/me/device_settings", null).getAsJsonObject().getAsJsonObject("data");
  }

  private static String focusedTitle(GlobalSettingsActivity screen) {
    // The title text of the focused guided action, or null when nothing has focus or the view has
    // no title TextView.
    View title = focus(screen) == null ? null : focus(screen).findViewById(androidx.leanback.R.id.guidedactions_item_title);
    return title instanceof TextView ? ((TextView) title).getText().toString() : null;
  }

  @Test
  public void anUnlockPeriodIsChosenAndSaved() {
    MainActivity main = watch("demo", "demo1234");
    GlobalSettingsActivity screen = chooser(main, 9);
    // Picking this action opens its sub-list of periods, so the test waits for the step to expand
    // and the sub-list to take focus.
    pick(screen, screen.getString(R.string.settings_unlock_time_set));
    View periods = step(screen).getView().findViewById(androidx.leanback.R.id.guidedactions_sub_list);
    waitFor("the periods", () -> step(screen).isExpanded() && periods.hasFocus());
    // Steps down through the periods until the ten-minute one has focus, with at most six presses.
    for (int i = 0; i < 6 && !screen.getString(R.string.ten_min).equals(focusedTitle(screen)); i++) {
      press(screen, KeyEvent.KEYCODE_DPAD_DOWN);
      idle(Duration.ofMillis(300));
    }
    press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
    // 600000 ms is ten minutes, the period chosen.
    waitFor("ten minutes saved", () -> deviceSettings().get("unlock_channel_period").getAsLong() == 600000L);
  }

  @Test
  public void theClockIsSetToStayOnAndSaved() {
    MainActivity main = watch("demo", "demo1234");
    Events events = new Events();
    EventBus.getDefault().register(events);
    try {
      GlobalSettingsActivity screen = chooser(main, 12);
      pick(screen, screen.getString(R.string.settings_unlock_time_turn_on));
      waitFor("the clock saved", () -> deviceSettings().get("is_clock_always_on").getAsBoolean());
      // The latest clock event must carry toggle state 3, and the controller must report the clock
      // as always on.
      assertEquals(3, (int) events.clock.get(events.clock.size() - 1));
      assertTrue(ChannelController.INSTANCE.getIsClockAlwaysOn());
    } finally {
      EventBus.getDefault().unregister(events);
    }
  }

  // ---- card 11: the account's password ----

  private GlobalSettingsActivity passwordScreen(MainActivity main) {
    ChannelsMenuActivity menu = openSettings(main);
    choose(menu, 11);
    GlobalSettingsActivity screen = shown(GlobalSettingsActivity.class);
    // The password form uses the same button id as the PIN form, so that id marks it as ready.
    waitFor("the form", () -> screen.findViewById(R.id.changePinViewButton) != null);
    return screen;
  }

  /**
   * Sets the three fields directly instead of typing keys, focuses the change button and presses
   * OK on it.
   */
  private void submit(GlobalSettingsActivity screen, String old, String fresh, String repeat) {
    ((EditText) screen.findViewById(R.id.oldPinEditText)).setText(old);
    ((EditText) screen.findViewById(R.id.newPinEditText)).setText(fresh);
    ((EditText) screen.findViewById(R.id.repeatPinEditText)).setText(repeat);
    screen.findViewById(R.id.changePinViewButton).requestFocus();
    toastsReady();
    press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
  }

  @Test
  public void thePasswordIsChangedWithTheRightOldOne() {
    MainActivity main = watch("demo", "demo1234");
    GlobalSettingsActivity screen = passwordScreen(main);
    submit(screen, "demo1234", "secret99", "secret99");
    waitFor("the success toast", () -> screen.getString(R.string.account_pass_change_success)
        .equals(ShadowToast.getTextOfLatestToast()));
    // Signing in must work with the new password and fail with the old one.
    assertTrue(signsIn("demo", "secret99"));
    assertFalse(signsIn("demo", "demo1234"));
  }

  @Test
  public void aWrongOldPasswordOrADifferentRepeatIsToldAndChangesNothing() {
    MainActivity main = watch("demo", "demo1234");
    GlobalSettingsActivity screen = passwordScreen(main);
    // Each wrong submission must bring its own toast, and afterwards the old password must still
    // sign in.
    submit(screen, "wrong000", "secret99", "secret99");
    waitFor("the wrong-password toast", () -> screen.getString(R.string.old_pass_dont_match)
        .equals(ShadowToast.getTextOfLatestToast()));
    submit(screen, "demo1234", "secret99", "secret98");
    waitFor("the differing-passwords toast", () -> screen.getString(R.string.passwords_dont_match)
        .equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(signsIn("demo", "demo1234"));
  }

  // ---- card 13: restore defaults ----

  @Test
  public void restoringTheGlobalSettingsPutsBackTheDefaultsAndSavesThem() {
    // Another device of the account changed the PIN, the unlock period and the clock.
    api("demo", "demo1234", "POST", "users/me/channelSettings", "{\"lockedPIN\":\"4321\"}");
    // Posted before signing in, so the app starts from these values, as the next assertion checks.
    api("demo", "demo1234", "POST", "users/me/device_settings",
        "{\"unlock_channel_period\":600000,\"is_clock_always_on\":true,\"DeviceSettingsItemList\":[]}");
    MainActivity main = watch("demo", "demo1234");
    assertEquals(600000L, (long) ChannelController.INSTANCE.getUnlockChannelPeriod());
    GlobalSettingsActivity screen = chooser(main, 13);
    pick(screen, screen.getString(R.string.global_settings));
    // The confirmation is found by tag through the activity's framework fragment manager, not the
    // support one.
    waitFor("the confirmation", () -> screen.getFragmentManager().findFragmentByTag(
        com.brivofen.android.ottplayer.dialogfragments.CustomDialogKt.RESTORE_DIALOG) != null);
    CustomDialog dialog = (CustomDialog) screen.getFragmentManager().findFragmentByTag(
        com.brivofen.android.ottplayer.dialogfragments.CustomDialogKt.RESTORE_DIALOG);
    dialog.getDialog().findViewById(R.id.logout_btn_ok).performClick();
    // Restoring must save an unlock period of 300000 ms, five minutes, the clock turned off, and a
    // PIN of "0000".
    waitFor("the defaults saved", () -> deviceSettings().get("unlock_channel_period").getAsLong() == 300000L
        && !deviceSettings().get("is_clock_always_on").getAsBoolean() && "0000".equals(pin()));
  }
}
