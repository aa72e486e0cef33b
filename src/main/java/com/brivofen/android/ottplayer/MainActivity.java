/*
 * Runs the live TV screen: it loads global settings, the channel list and then user settings
 * through chained REST callbacks, stores the channels in the ChannelController singleton and the
 * database, and then starts the intent-requested or last watched channel. dispatchKeyEvent sends
 * remote keys to channel zapping, a numeric channel picker, the mini EPG overlay and its timed
 * hiding, and menu screens opened for result. Before playing, most channel selections check access
 * and lock: access 0 shows the subscription view, a locked channel shows the password view, and
 * otherwise PlaybackFragment plays. Key handling depends on the shared flags isInMiniEpgMode, the
 * static fastScrollEnabled and isPasswordView, and on handlers with delayed runnables that onStop
 * cancels. EventBus registration runs from onStart to onStop.
 */
package com.brivofen.android.ottplayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import androidx.leanback.app.GuidedStepSupportFragment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateEPGDbService;
import com.brivofen.android.ottplayer.epggrid.EpgGridActivity;
import com.brivofen.android.ottplayer.epggrid.EpgGridActivityKt;
import com.brivofen.android.ottplayer.epggrid.epg.UnlockChannelEvent;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.helper.HockeyAppHelper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.leanback.PlaybackFragment;
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity;
import com.brivofen.android.ottplayer.leanback.categories.CategoriesActivity;
import com.brivofen.android.ottplayer.leanback.categories.CategoriesActivityKt;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivityKt;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.ChannelSettings;
import com.brivofen.android.ottplayer.model.SettingsWrapper;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.search.SearchActivity;
import com.brivofen.android.ottplayer.utils.ExitAppUtil;
import com.brivofen.android.ottplayer.views.CustomSubscriptionNeededView;
import com.brivofen.android.ottplayer.views.LockedChannelLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;

public class MainActivity extends LeanbackActivity {

  /**
   * Percent values passed to PlaybackFragment as the controls presenter height: full controls
   * after a centre press use 100, and the mini EPG shown during fast scroll uses 70.
   */
  public static final int FULL_CONTROLS_PRESENTER_PERCENT = 100;
  public static final int FAST_SCROLL_CONTROLS_PRESENTER_PERCENT = 70;
  public static final int NUMBER_KEYCODE_OFFSET = 7;
  public static final long DELAY_MILLIS_CHOOSE_CHANNEL = 3000; //3 seconds
  public static final long CLOSE_CHANNELS_MENU_DELAY = 30000; //30 seconds
  /**
   * Delay used by startShowControlsRunnable before the mini EPG is shown without focus.
   */
  public static final int DELAY_MILLIS_ONE_SEC = 1000;
  /**
   * Delay before changeMainView(false) hides the locked-channel layout.
   */
  public static final int DELAY_MILLIS_HIDE_PASS_VIEW = 500;
  /**
   * Auto-hide delays for the mini EPG: 20 s after an ordinary key press or a confirmed centre
   * press, 3 s while fast scrolling with left/right or page keys.
   */
  public static final int TIME_HIDE_MINI_EPG_ON_CLICK = 20 * 1000;
  public static final int TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL = 3 * 1000;
  /**
   * Also the time the black cover stays up after onStart or onCreate, through hideBlackCover.
   */
  public static final int OPEN_MENU_DELAY = 1500;
  /**
   * Most digits the channel picker keeps: the first digit opens the picker and
   * updateChannelPickerNumber appends more only while fewer than 3 are shown, so numbers run up to
   * 999.
   */
  public static final int MAX_NUMBERS_CHANNEL_LIST = 3;

  private static final String EMPTY_STRING = "";

  /**
   * Intent actions that onNewIntent passes to openScreen; any other action does nothing.
   */
  public static final String ACTION_OPEN_SETTINGS = "open_settings";
  public static final String ACTION_OPEN_CHANNEL_LIST = "open_channel_list";
  public static final String ACTION_OPEN_EPG_GRID = "open_epg_grid";
  public static final String ACTION_OPEN_CATEGORIES = "open_categories";
  public static final String ACTION_OPEN_SUBTITLES = "open_subs";
  public static final String ACTION_OPEN_AUDIO = "open_audio";
  public static final String ACTION_OPEN_SEARCH = "open_search";
  public static final String ACTION_OPEN_MAIN_MENU = "open_main_menu";

  /**
   * Extra that tells ChannelsMenuActivity which entry point opened it: openSettings sends 0,
   * openMainMenu 1 and openChannelsMenu 2.
   */
  public static final String CHANNELS_MENU_STATE = "channels_menu_state";

  /**
   * Extras that carry a channel id and an EPG start time; openCategories sends them out and
   * handleResultOkToOpenEpg reads them back from a play-channel intent.
   */
  public static final String SELECTED_CHANNEL_KEY = "selected_channel";
  public static final String SELECTED_EPG_START_KEY = "selected_epg_start";

  /**
   * Boolean extra set by openSettings; it has the same string as ACTION_OPEN_SETTINGS but is read
   * as an extra, not as an action.
   */
  public static final String OPEN_SETTINGS = "open_settings";

  /**
   * Intent type that makes onNewIntent play the channel named in the extras instead of treating
   * the intent as a screen action.
   */
  public static final String PLAY_CHANNEL_INTENT_TYPE = "play_channel_intent_type";

  public static final int NO_ICON_ID = -1;
  /**
   * Static so the anonymous controlsKeyListener and other code can read it. Left/right or page
   * keys set it when they bring up the mini EPG over a hidden overlay, and hideControlsOverlay
   * clears it.
   */
  public static boolean fastScrollEnabled;
  /**
   * Preference keys for the show that was playing before the last switch; saveLastPlayedShow
   * writes them and the LAST_CHANNEL key replays them.
   */
  public static final String LAST_CHANNEL_ID = "last_channel_id";
  public static final String LAST_EPG_START = "last_epg_start";
  /**
   * Assigned in onCreate before MHApi.init reads the base URL from it.
   */
  public static SharedPreferences appsPreferences;
  private PlaybackFragment mPlaybackFragment;
  private CustomSubscriptionNeededView mCustomSubscriptionNeededView;
  /**
   * Set only through changeMainView. While true, every key except back goes to passwordView first.
   */
  protected boolean isPasswordView;
  private boolean isSubscriptionViewVisible;
  /**
   * Keeps a long back press from opening a second exit dialog; each of the dialog's button and
   * dismiss handlers resets it.
   */
  private boolean isExitDialogShown;
  private Handler mHandler;
  public boolean isPlaylistVOD = false;
  //if mini epg is showing
  public boolean isInMiniEpgMode = true;
  /**
   * True while the number overlay is on screen, so later digits are appended instead of opening a
   * new picker.
   */
  public boolean channelPickerShown = false;
  /**
   * Posts showMiniEpgWithoutFocus, after a play/pause release, after playIfUnlocked, or one second
   * after startShowControlsRunnable.
   */
  Handler showControlsHandler = new Handler();
  Runnable showControlsRunnable = () -> showMiniEpgWithoutFocus();
  /**
   * The Timer fires hideChannelPickerDialog on its own thread, which is why that method switches
   * to the UI thread.
   */
  private Timer channelPickerTimer;
  private TimerTask channelPickerTimerTask;
  private LockedChannelLayout passwordView;
  /**
   * Also carries the delayed hideSubscriptionNeededView after a channel starts, and onStop removes
   * everything queued on it.
   */
  private Handler hidePasswordViewHandler;
  private Handler hideMiniEpgHandler;
  // Started in onStart and quit in onStop.
  private HandlerThread reminderThread;
  private Runnable hideMiniEpgRunnable;
  /**
   * The black cover is shown when the activity stops without a logout and removed OPEN_MENU_DELAY
   * after onCreate or onStart.
   */
  Handler blackCoverHandler;
  Runnable blackCoverRunnable;
  private View blackCover;
  /**
   * Set true only around the synchronous part of onCreate; while it is true dispatchKeyEvent
   * swallows keys that reach the end of its checks, unless the password view is up.
   */
  private boolean isItInCreatingPhase;
  /**
   * Time of the last hideControlsOverlay or menu close. dispatchKeyEvent drops keys during the
   * controls fade-out after it, and a back press opens the channel list only more than 1500 ms
   * after it.
   */
  long menuClosedWithBackTimestamp;
  private HockeyAppHelper mHockeyAppHelper;

  private ViewMode currentViewMode = ViewMode.LIVE_MODE;

  /**
   * Direction of the last zap, recorded before playChannelURI(int) so a hidden channel can be
   * skipped in the same direction.
   */
  private ChannelPlayActionState playChannelState;

  private Handler mStartAnimationHandler = new Handler();
  /**
   * When set, the next onStop skips the black cover and clears the flag again, so it affects one
   * stop only.
   */
  private boolean isLogout;
  private boolean isTimeShiftBack;
  private ImageView slideTextImageView;

  public void setLogout(boolean logout) {
    this.isLogout = logout;
  }

  /**
   * Callbacks that PlaybackFragment receives through setOnControlsKeyListener in onCreate.
   */
  public interface OnControlsEventListener {
    void openCategories();

    void requestFocus(boolean focus);
  }

  public enum ChannelPlayActionState {
    NEXT_CHANNEL,
    PREVIOUS_CHANNEL,
    CHANNEL_PICKER,
    BACK_BUTTON
  }

  /**
   * While fast scroll is on, this listener ignores requests to open categories and forces the
   * categories entry to hidden, whatever the fragment asks for.
   */
  private OnControlsEventListener controlsKeyListener = new OnControlsEventListener() {
    @Override
    public void openCategories() {
      if (!MainActivity.fastScrollEnabled) {
        MainActivity.this.openCategories();
      }
    }

    @Override
    public void requestFocus(boolean isCategoriesEntryVisible) {
      if (fastScrollEnabled) {
        isCategoriesEntryVisible = false;
      }
      mPlaybackFragment.setCategoriesEntryVisibility(isCategoriesEntryVisible);
    }
  };
  private long hideMiniEpgTimestamp;

  /**
   * Channel zapping wraps around: with 10 channels, next from index 9 goes to 0 and previous from
   * index 0 goes to 9.
   */
  public IVideoPlaybackController controller = new IVideoPlaybackController() {

    // Assumes channel number N sits at list index N-1. With no current channel it returns -1, and
    // both zap methods then stop without playing.
    private int getCurrentChannelIndex() {
      ChannelItem channel = ChannelController.INSTANCE.getChannel();
      return channel == null ? -1 : channel.getChannelNumber() - 1;
    }

    @Override
    public void nextChannel() {
      // The direction is recorded even when the early return follows, so playChannelState always
      // reflects the last zap request.
      playChannelState = ChannelPlayActionState.NEXT_CHANNEL;
      if (getCurrentChannelIndex() < 0) {
        return;
      }
      int index;

      if (getCurrentChannelIndex() == ChannelController.INSTANCE.getChannelsList().size() - 1) {
        //on the last channel
        index = 0;
      } else {
        index = getCurrentChannelIndex() + 1;
      }
      playChannelURI(index);
    }

    @Override
    public void previousChanel() {
      playChannelState = ChannelPlayActionState.PREVIOUS_CHANNEL;
      if (getCurrentChannelIndex() < 0) {
        return;
      }
      int index;
      if (getCurrentChannelIndex() == 0) {
        //on the first channel
        index = ChannelController.INSTANCE.getChannelsList().size() - 1;
      } else {
        index = getCurrentChannelIndex() - 1;
      }
      playChannelURI(index);
    }
  };

  public enum ViewMode {
    LIVE_MODE, MENU_MODE
  }

  /**
   * Saves the outgoing show and then moves the controller's index and channel to the target, even
   * when that index yields null. A visible channel, or any channel picked by number, goes through
   * the access/lock check. A hidden channel is handed to handleInvisibleChannelState, which steps
   * again in the same direction.
   */
  private void playChannelURI(int index) {
    //save last played show
    saveLastPlayedShow(ChannelController.INSTANCE.getChannel());

    ChannelController.INSTANCE.setCurrentSelectedChannelIndex(index);
    ChannelItem currentChannel = ChannelController.INSTANCE.getChannelByIndex(index);
    ChannelController.INSTANCE.setChannel(currentChannel);
    if (currentChannel != null) {
      if (currentChannel.isVisible() || playChannelState == ChannelPlayActionState.CHANNEL_PICKER) {
        if (currentChannel.getAccess() == 0) {
          showSubscriptionNeededView(currentChannel);
        } else if (currentChannel.isLocked()) {
          hideSubscriptionNeededView();
          showPasswordView(currentChannel);
        } else {
          playChannelItem(currentChannel);
          // Dismissed 300 ms later on hidePasswordViewHandler, so a stop before then cancels it
          // along with the other queued runnables.
          hidePasswordViewHandler.postDelayed(() -> hideSubscriptionNeededView(), 300);
        }
      } else {
        handleInvisibleChannelState(playChannelState);
      }
    }
  }

  /**
   * Hidden channels are skipped by stepping again in the same direction, which re-enters
   * playChannelURI(int). With every channel hidden there is none to step to, so nothing plays.
   * CHANNEL_PICKER never gets here because the picker bypasses the visibility check.
   */
  private void handleInvisibleChannelState(ChannelPlayActionState playChannelState) {
    if (playChannelState != ChannelPlayActionState.BACK_BUTTON
        && ChannelController.INSTANCE.getAllVisibleChannels().isEmpty()) {
      return;
    }
    switch (playChannelState) {
      case NEXT_CHANNEL:
        controller.nextChannel();
        break;
      case PREVIOUS_CHANNEL:
        controller.previousChanel();
        break;
      case BACK_BUTTON:
        Toast.makeText(this, getResources().getString(R.string.no_previous_channel),
            Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Leaves mini EPG mode and queues the password layout to be hidden. It also stores the channel
   * as the selected one in SettingsHelper, so loadLastChannel returns to it on the next launch.
   */
  public void showSubscriptionNeededView(ChannelItem currentChannel) {
    isInMiniEpgMode = false;
    changeMainView(false);
    isSubscriptionViewVisible = true;
    mCustomSubscriptionNeededView.setVisibility(View.VISIBLE);
    ChannelController.INSTANCE.setChannel(currentChannel);
    SettingsHelper.setSelectedChannel(currentChannel.getId());
    mCustomSubscriptionNeededView.updateChannelLogo(currentChannel.getImages());
  }

  /**
   * Turns mini EPG mode back on; callers that then play a channel depend on this for up/down to
   * reach the controls.
   */
  public void hideSubscriptionNeededView() {
    isInMiniEpgMode = true;
    mCustomSubscriptionNeededView.setVisibility(View.GONE);
    isSubscriptionViewVisible = false;
  }

  @Nullable
  public ChannelItem getCurrentChanelItem() {
    int currentSelectedChannelIndex = ChannelController.INSTANCE.getCurrentSelectedChannelIndex();
    return ChannelController.INSTANCE.getChannelByIndex(currentSelectedChannelIndex);
  }

  @Override
  protected void onStart() {
    super.onStart();

    EventBus.getDefault().register(this);
    hideBlackCover();
    reminderThread = new HandlerThread("ReminderThread");
    reminderThread.start();
  }

  /**
   * Clears both overlay flags, passes a back press to the fragment, and then hides the overlay. It
   * also stamps the back-button time, so dispatchKeyEvent drops keys during the fade, and cancels
   * any pending auto-hide so a stale runnable cannot hide again later.
   */
  public void hideControlsOverlay(boolean withAnimation) {
    isInMiniEpgMode = false;
    fastScrollEnabled = false;
    mPlaybackFragment.onBackPressed();
    if (withAnimation) {
      hideMiniEpgTimestamp = System.currentTimeMillis();
    }
    mPlaybackFragment.hideControlsOverlay(withAnimation);
    setNewTimestampForBackButton();
    clearMiniEpgHandler();
  }

  /**
   * Restarts the countdown: the pending hide is removed before the new one is posted, so only one
   * is ever queued. Before onCreate creates the handler and runnable it does nothing.
   */
  public void hideMiniEpgWithDelay(long delay) {
    if (hideMiniEpgHandler != null && hideMiniEpgRunnable != null) {
      hideMiniEpgHandler.removeCallbacks(hideMiniEpgRunnable);
      hideMiniEpgHandler.postDelayed(hideMiniEpgRunnable, delay);
    }
  }

  private void clearMiniEpgHandler() {
    if (hideMiniEpgHandler != null) {
      hideMiniEpgHandler.removeCallbacks(hideMiniEpgRunnable);
    }
  }

  /**
   * imageBackgroundHeight is one of the presenter percent constants, 100 or 70.
   */
  private void showMiniEpgAndHideWithDelay(long delayTime, int imageBackgroundHeight) {
    isInMiniEpgMode = true;
    mPlaybackFragment.showControlsOverlay(true, imageBackgroundHeight);
    hideMiniEpgWithDelay(delayTime);
  }

  /**
   * Despite the name, the cover is removed only after OPEN_MENU_DELAY (1500 ms); any earlier
   * scheduled removal is cancelled first.
   */
  private void hideBlackCover() {
    if (blackCoverHandler != null) {
      blackCoverHandler.removeCallbacks(blackCoverRunnable);
      blackCoverHandler.postDelayed(blackCoverRunnable,
          OPEN_MENU_DELAY);
    }
  }

  /**
   * Shows the cover at once and cancels a pending removal, so it stays up until the next
   * hideBlackCover.
   */
  private void showBlackCover() {
    blackCover.setVisibility(View.VISIBLE);
    blackCoverHandler.removeCallbacks(blackCoverRunnable);
  }

  /**
   * Cancels the mini EPG, card presenter, black cover and password handler callbacks, so no posted
   * runnable touches views while the activity is stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
    reminderThread.quit();
    clearMiniEpgHandler();
    mPlaybackFragment.clearCardPresenterCallbacks();
    if (blackCoverHandler != null) {
      if (blackCoverRunnable != null) {
        blackCoverHandler.removeCallbacks(blackCoverRunnable);
      }
    }
    if (!isLogout) {
      showBlackCover();
    } else {
      setLogout(false);
    }
    if (hidePasswordViewHandler != null) {
      hidePasswordViewHandler.removeCallbacksAndMessages(null);
    }
  }

  public CustomSubscriptionNeededView getCustomSubscriptionNeededView() {
    return mCustomSubscriptionNeededView;
  }

  public boolean isSubscriptionViewVisible() {
    return isSubscriptionViewVisible;
  }

  /**
   * Order matters: the preferences are read before MHApi.init gets the base URL, and MHApi must
   * exist before the REST calls that follow.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    TraceHelper.INSTANCE.addNewTrace("Epg Grid", false);
    appsPreferences = SharedPreferencesHelper.getAppPrefs();
    MHApi.init(appsPreferences.getString("base_url", EMPTY_STRING));
    MHApi.getInstance().registerActivity(this);
    slideTextImageView = findViewById(R.id.image_ok_row_selected_text);
    Window window = getWindow();
    window.setFlags(
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    setIsItInCreatingPhase(true);
    getSavedGlobalSettings();
    boolean shouldLoadLastWatchedChannel = true;
    // When the launch intent carries both chan_id and start, the settings callback plays that show
    // instead of the last watched channel.
    if (getIntent() != null && getIntent().getExtras() != null) {
      Bundle intentExtras = getIntent().getExtras();
      if (intentExtras.containsKey("chan_id") && intentExtras.containsKey("start")) {
        shouldLoadLastWatchedChannel = false;
      }
    }
    getAvailableChannels(shouldLoadLastWatchedChannel);
    getCategories();
    setIsItInCreatingPhase(false);
    mCustomSubscriptionNeededView = findViewById(R.id.custom_rl_subscription_needed);
    mHandler = new Handler();
    mPlaybackFragment =
        (PlaybackFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.playback_tag));
    // The controls listener is attached only when the playback fragment is found by its tag.
    if (mPlaybackFragment != null) {
      mPlaybackFragment.setOnControlsKeyListener(controlsKeyListener);
    }
    hidePasswordViewHandler = new Handler();
    hideMiniEpgHandler = new Handler();
    // The auto-hide used by hideMiniEpgWithDelay; it always hides with animation.
    hideMiniEpgRunnable = () -> {
      hideControlsOverlay(true);
    };
    blackCoverHandler = new Handler();
    blackCoverRunnable = () -> {
      blackCover.setVisibility(View.GONE);
    };
    blackCover = findViewById(R.id.black_cover);
    hideBlackCover();

    // Triggers the reminder checks
    ReminderHelper.INSTANCE.triggerReminderChecks(
        DBManager.Companion.getInstance(getApplicationContext()));
  }

  /**
   * Stores the server's default settings in ChannelController; this call runs in parallel with the
   * channel and category requests.
   */
  private void getSavedGlobalSettings() {

    MHApi.getInstance().getGlobalSettings(new ARestService.WrapperCallback<DefaultSettingsResponse>() {
      @Override
      public void success(DefaultSettingsResponse defaultSettingsResponse) {
        ChannelController.INSTANCE.setDefaultSettings(defaultSettingsResponse.getData());
      }

      @Override
      public void failure(Call failure, Throwable t) {

      }
    });
  }

  /**
   * The play-channel type is checked before the action, so such an intent never opens a screen
   * even if it carries an action.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (PLAY_CHANNEL_INTENT_TYPE.equals(intent.getType())) {
      handleResultOkToOpenEpg(intent);
    } else {
      String action = intent.getAction();

      if (action != null) {
        openScreen(action);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  public boolean getIsTimeShiftBack() {
    return isTimeShiftBack;
  }

  /**
   * The app id comes from preferences, falling back to the string resource. A new helper is
   * created on every onResume and unregistered in onPause.
   */
  private void initHockeyAppHelper() {
    String hockeyAppId = SharedPreferencesHelper.getAppPrefs().getString(
        "hockey_app_id", getString(R.string.hockey_app_id)
    );
    mHockeyAppHelper = new HockeyAppHelper(getFragmentManager(), hockeyAppId, this);
    mHockeyAppHelper.registerUpdateManager();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mHockeyAppHelper.unregisterUpdateManager();
    MHApi.getInstance().unregisterActivity();
    mStartAnimationHandler.removeCallbacks(null);
  }

  /**
   * Registers the activity with MHApi again because onPause unregisters it.
   */
  @Override
  protected void onResume() {
    initHockeyAppHelper();
    MHApi.getInstance().registerActivity(this);
    toggleClock(2);
    super.onResume();
  }

  /**
   * Uses the stored selected id, or the first channel's id when none is stored. A hidden channel
   * is replaced by the first visible one. The index is set from the channel number, for example
   * channel 7 gives index 6, before the access/lock check. An empty list or an unknown id leaves
   * nothing playing.
   */
  private void loadLastChannel() {
    isTimeShiftBack = false;
    String lastSelectedChanID = SettingsHelper.getSelectedChannelID();

    if (ChannelController.INSTANCE.getChannelsList().isEmpty()) {
      return;
    }

    if (lastSelectedChanID == null) {
      lastSelectedChanID = ChannelController.INSTANCE.getChannelsList().get(0).getId();
    }

    ChannelItem channelItem = ChannelController.INSTANCE.getChannelItemByID(lastSelectedChanID);

    if (channelItem == null) {
      return;
    }

    if (!channelItem.isVisible()) {
      List<ChannelItem> visbileChannels =
          ChannelController.INSTANCE.getAllVisibleChannels();
      if (visbileChannels != null && !visbileChannels.isEmpty()) {
        channelItem = visbileChannels.get(0);
      }
    }

    ChannelController.INSTANCE.setChannel(channelItem);
    ChannelController.INSTANCE.setCurrentSelectedChannelIndex(channelItem.getChannelNumber() - 1);
    setIsPlaylistVOD(false);

    if (channelItem.getAccess() == 0) {
      showSubscriptionNeededView(channelItem);
    } else if (channelItem.isLocked()) {
      showPasswordView(channelItem);
    } else {
      playChannelURI(channelItem);
    }
  }

  /**
   * Second step of the startup chain, run only after getAvailableChannels succeeds. Settings are
   * applied and merged into the channels, and the list is sorted, before any channel is chosen, so
   * the index lookups below run against the sorted list.
   */
  protected void getSettingsLoadLastChannel(final ChannelsResponse channels,
      final boolean loadLastChannel) {
    ARestService.WrapperCallback<SettingsWrapper> callback =
        new ARestService.WrapperCallback<SettingsWrapper>() {
          @Override
          public void success(SettingsWrapper settings) {
            SettingsHelper.onSettingsReceived(settings);
            ChannelController.INSTANCE.setUnlockChannelPeriod(settings.getUnlockChannelPeriod());
            ChannelController.INSTANCE.setIsClockAlwaysOn(settings.getIsClockAlwaysOn());
            updateChannelSettings(channels, settings);
            ChannelController.INSTANCE.sortChannelList();

            // Load last channel if we're launching the app and no new intent has provided new content to be played
            if (!loadLastChannel) {
              String channelId = getIntent().getStringExtra("chan_id");
              long epgStart = getIntent().getLongExtra("start", 0);

              // getLongExtra returns 0 when start is missing, so a missing id or a missing or zero
              // start falls back to the last watched channel.
              if (channelId == null || epgStart == 0) {
                loadLastChannel();
                return;

              }

              // An id from the intent that the controller does not know leaves nothing playing.
              ChannelItem channel = ChannelController.INSTANCE.getChannelItemByID(channelId);
              if (channel != null) {
                ChannelController.INSTANCE.setChannel(channel);
                int selectedIndex = channel.getChannelNumber();
                ChannelController.INSTANCE.setCurrentSelectedChannelIndex(selectedIndex - 1);
                SettingsHelper.setSelectedChannel(channel.getId());
                if (channel.getAccess() == 0) {
                  showSubscriptionNeededView(channel);
                } else if (channel.isLocked()) {
                  showPasswordView(channel);
                } else {
                  playEpg(channel, epgStart);
                }
              }
            } else {
              loadLastChannel();
            }
          }

          @Override
          public void failure(Call failure, Throwable t) {

          }
        };
    MHApi.getInstance().getSettings(callback);
  }

  /**
   * The new-channels listener is installed before ChannelController.updateChannelSettings runs, so
   * it can already fire during that call and start a partial EPG update that also loads old EPG.
   * The merged settings are then saved to the server and the channel list is written to the
   * database.
   */
  private void updateChannelSettings(ChannelsResponse channelsList, SettingsWrapper settings) {
    ArrayList<Channel> channels = new ArrayList<>(channelsList.getData().values());
    Map<String, ChannelSettings> channelSettingsList = settings.getSavedChannelPreffs();
    List<DeviceSettingsChannelItem> savedDeviceSettingsItemList =
        settings.getSavedDeviceSettingsItemList();

    ChannelController.INSTANCE.setOnNewChannelsListener(() -> {
      Intent intent = new Intent(MainActivity.this, UpdateEPGDbService.class);
      intent.putExtra("should_load_old_epg", true);
      intent.putExtra("is_partial", true);
      MainActivity.this.startService(intent);
    });
    ChannelController.INSTANCE.updateChannelSettings(channels, channelSettingsList,
        savedDeviceSettingsItemList);
    SettingsHelper.saveSettingsOnServer();
    fillDbWithChannels(ChannelController.INSTANCE.getChannelList());
  }

  /**
   * Maps the controller's channel items to database models and replaces the stored channels with
   * them.
   */
  private void fillDbWithChannels(List<ChannelItem> channelsList) {
    List<ChannelDbModel> channelDbModels = DbModelMapperKt.mapChannelModel(channelsList);
    DBManager.Companion.getInstance(this)
        .updateChannels(channelDbModels);
  }

  /**
   * Runs in stages: extend the auto-hide, give keys to an open chooser, drop keys during the fade
   * after a close, handle play/pause and the dedicated buttons, give keys to the password view,
   * handle fast scroll and centre presses, then digits. Earlier stages return before later ones
   * run.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {

    int keyCode = event.getKeyCode();

    int flags = event.getFlags();

    boolean handled = false;

    boolean isLong = (flags & KeyEvent.FLAG_LONG_PRESS) != 0;

    // && binds tighter than ||, so this reads as (key down in mini EPG mode without fast scroll)
    // or soft-left, unknown, left or right on any action.
    if (event.getAction() == KeyEvent.ACTION_DOWN && isInMiniEpgMode && !fastScrollEnabled
        || keyCode == KeyEvent.KEYCODE_SOFT_LEFT || keyCode == KeyEvent.KEYCODE_UNKNOWN || DPadKeyHelper.INSTANCE.isLeftNavigationEvent(
        keyCode) || DPadKeyHelper.INSTANCE.isRightNavigationEvent(keyCode)) {
      hideMiniEpgWithDelay(TIME_HIDE_MINI_EPG_ON_CLICK);
    }

    // With a chooser open, back on ACTION_DOWN is left unconsumed and back on ACTION_UP closes the
    // guided steps. Every key is then passed to the default dispatch, and mini EPG mode is turned
    // off.
    if (mPlaybackFragment.isChooserFragmentOn()) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          return false;
        }
        GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(
            getSupportFragmentManager()).finishGuidedStepSupportFragments();
        mPlaybackFragment.setChooserFragmentOn(false);
      }
      isInMiniEpgMode = false;
      return super.dispatchKeyEvent(event);
    }

    long currentTimeStamp = System.currentTimeMillis();
    // For example, with a 300 ms fade-out a key 200 ms after hideControlsOverlay is consumed and
    // ignored.
    if (currentTimeStamp - menuClosedWithBackTimestamp < getResources().getInteger(R.integer.lb_playback_controls_fade_out_ms)) {
      return true;
    }

    // Both press and release are consumed, but the toggle happens only on release. If the overlay
    // was not in mini EPG mode, the mini EPG is shown without focus.
    if (DPadKeyHelper.INSTANCE.isPlayPauseEvent(event.getKeyCode())) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        if (!isInMiniEpgMode) {
          showControlsHandler.postDelayed(showControlsRunnable, 0);
        }
        mPlaybackFragment.togglePlayPause();
      }
      return true;
    }

    boolean isNumberKeyEvent = DPadKeyHelper.INSTANCE.isNumberKeyEvent(keyCode);

    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_CHANNEL_DOWN:
      case KeyEvent.KEYCODE_CHANNEL_UP:
        // Up and channel-up go forward, down and channel-down go back, only on release, with no
        // password view and outside mini EPG mode. Otherwise the key falls through to the later
        // stages, so the overlay can use it.
        if (!isPasswordView && event.getAction() == KeyEvent.ACTION_UP && !isInMiniEpgMode) {
          if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            controller.nextChannel();
          } else {
            controller.previousChanel();
          }
          return true;
        }
        break;
      case KeyEvent.KEYCODE_SETTINGS:
        // Acting only on a first release keeps held keys from opening the screen again; every
        // event of the key is consumed either way.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
          hideControlsOverlay(false);
          openSettings();
        }
        return true;

      case KeyEvent.KEYCODE_GUIDE:
      case KeyEvent.KEYCODE_PROG_GREEN:
        if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
          TraceHelper.INSTANCE.startTrace("Epg Grid");
          hideControlsOverlay(false);
          startEpgGridActivity();
        }
        return true;

      case KeyEvent.KEYCODE_LAST_CHANNEL:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          playLastShow();
        }
        return true;
      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_INFO:
      case KeyEvent.KEYCODE_PROG_YELLOW:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          openCategories();
        }
        return true;
      case KeyEvent.KEYCODE_PROG_BLUE:
        if (event.getAction() == KeyEvent.ACTION_UP) {
          openChannelsMenu();
        }
        return true;
      case KeyEvent.KEYCODE_BACK:
        // A long press opens the exit dialog once. A short release opens the channel list when
        // shouldOpenChannelsOnBack allows it. A press while the overlay is visible hides it. Back
        // then continues past the password stage, which excludes it, and ends as handled.
        if (isLong && !isExitDialogShown) {
          isExitDialogShown = true;
          showConfirmExitDialog();
        }
        if (event.getAction() == KeyEvent.ACTION_UP && shouldOpenChannelsOnBack() && !isLong) {
          openChannelsMenu();
        }
        if (mPlaybackFragment.isControlsOverlayVisible()) {
          setNewTimestampForBackButton();
          fastScrollEnabled = false;
          if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            hideControlsOverlay(true);
          }
        }
        handled = true;
        break;
    }
    // Every non-back key goes to the locked-channel layout first; only keys it does not handle
    // reach the default dispatch.
    if (isPasswordView && !(keyCode == KeyEvent.KEYCODE_BACK)) {
      handled = passwordView.handleKeyEvent(event, isNumberKeyEvent);
      if (!handled) {
        return super.dispatchKeyEvent(event);
      }
      return true;
    }

    // Handle page and left/right navigation events
    if (DPadKeyHelper.INSTANCE.isPageDownNavigationEvent(keyCode) || DPadKeyHelper.INSTANCE.isPageUpNavigationEvent(
        keyCode) || DPadKeyHelper.INSTANCE.isLeftNavigationEvent(
        keyCode) || DPadKeyHelper.INSTANCE.isRightNavigationEvent(keyCode)) {

      boolean isControlsOverlayVisible = mPlaybackFragment.isControlsOverlayVisible();
      // If the overlay is visible but not in mini EPG mode, focus moves into the mini EPG. If the
      // overlay is hidden, or fast scroll is already on, fast scroll starts with a 3 s hide. In
      // both cases the key is not consumed here and continues below.
      boolean isMiniEpgGoingToFocus =
          isControlsOverlayVisible && !MainActivity.this.isInMiniEpgMode;
      boolean isFastScrollNeeded =
          !isControlsOverlayVisible || isMiniEpgGoingToFocus;

      if (isMiniEpgGoingToFocus) {
        mPlaybackFragment.changeMiniEpgFocus(true);
        showMiniEpgAndHideWithDelay(TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL, FAST_SCROLL_CONTROLS_PRESENTER_PERCENT);
      } else if (isFastScrollNeeded || fastScrollEnabled) {
        fastScrollEnabled = true;
        showMiniEpgAndHideWithDelay(TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL, FAST_SCROLL_CONTROLS_PRESENTER_PERCENT);
        mPlaybackFragment.changeMiniEpgFocus(true);
      }
    }

    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      // While fast scrolling, the press hides the compact overlay, and fastScrollEnabled is set
      // again because hideControlsOverlay clears it. The release then opens the full controls with
      // the 20 s timeout. Both events are consumed.
      if (fastScrollEnabled) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
          hideControlsOverlay(false);
          fastScrollEnabled = true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
          fastScrollEnabled = false;
          showMiniEpgAndHideWithDelay(TIME_HIDE_MINI_EPG_ON_CLICK, FULL_CONTROLS_PRESENTER_PERCENT);
        }
        return true;
      } else {
        // Without fast scroll, a first press shows the full controls; the hide delay is 3 s if
        // already in mini EPG mode and 20 s otherwise. The release enters mini EPG mode, and only
        // then does the default dispatch see the centre key. The key is consumed either way.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
          long hideDelay = isInMiniEpgMode ? TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL : TIME_HIDE_MINI_EPG_ON_CLICK;
          mPlaybackFragment.showControlsOverlay(true, FULL_CONTROLS_PRESENTER_PERCENT);
          hideMiniEpgWithDelay(hideDelay);
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
          isInMiniEpgMode = true;
        }
        if (isInMiniEpgMode) {
          if (super.dispatchKeyEvent(event)) {
            return true;
          }
        }
        return true;
      }
    }

    // Keys left unhandled during the creating phase are swallowed unless the password view is
    // showing.
    if (getIsItInCreatingPhase() && !isPasswordView) {
      return true;
    }

    if (isNumberKeyEvent) {
      handled = onNumpadKeyEvent(event);
    }

    if (handled) {
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * A zero start means no show was saved yet, so nothing plays; otherwise the saved show goes
   * through playIfUnlocked.
   */
  private void playLastShow() {
    String lastChannelId = appsPreferences.getString(LAST_CHANNEL_ID, EMPTY_STRING);
    long lastEpgStart = appsPreferences.getLong(LAST_EPG_START, 0);
    if (lastEpgStart != 0) {
      playIfUnlocked(lastChannelId, lastEpgStart);
    }
  }

  /**
   * Back opens the channel list only when the overlay is hidden, mini EPG mode is off, and more
   * than 1500 ms have passed since the last close.
   */
  private boolean shouldOpenChannelsOnBack() {
    long currentTimeStamp = System.currentTimeMillis();
    long menuCloseTimestampValidation = 1500;
    return !mPlaybackFragment.isControlsOverlayVisible() && !isInMiniEpgMode && currentTimeStamp - menuClosedWithBackTimestamp > menuCloseTimestampValidation;
  }

  /**
   * Every way out of the dialog resets isExitDialogShown so a later long press can show it again.
   */
  private void showConfirmExitDialog() {
    new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle(R.string.exit_tv_title)
        .setMessage(R.string.are_you_sure_exit_app)
        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
          ExitAppUtil.INSTANCE.exitApp(MainActivity.this);
          isExitDialogShown = false;
        })
        .setNegativeButton(android.R.string.no, (dialog, which) -> {
          isExitDialogShown = false;
        })
        .setOnDismissListener(dialog -> {
          isExitDialogShown = false;
        })
        .show();
  }

  /**
   * Handles only releases. The first digit opens the picker and later digits are appended; either
   * way the key counts as handled.
   */
  public boolean onNumpadKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_UP) {
      // keyCode - 7 maps KEYCODE_0..KEYCODE_9 (7..16) to digits 0..9, so KEYCODE_5 (12) gives 5.
      // Numpad digits (KEYCODE_NUMPAD_0..9, 144..153) count from KEYCODE_NUMPAD_0 instead.
      int digit = event.getKeyCode() - (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0
          ? KeyEvent.KEYCODE_NUMPAD_0 : NUMBER_KEYCODE_OFFSET);
      if (channelPickerShown) {
        updateChannelPickerNumber(digit);
      } else {
        showChannelPickerDialog(digit);
      }
      return true;
    }
    return false;
  }

  /**
   * Shows the first digit and schedules the commit for 2000 ms later on a new Timer; each later
   * digit restarts that wait.
   */
  public void showChannelPickerDialog(int digit) {
    ((TextView) findViewById(R.id.channel_picker_dialog_textview)).setText(
        String.valueOf(digit));
    findViewById(R.id.channel_picker_dialog).setVisibility(View.VISIBLE);
    channelPickerShown = true;
    findViewById(R.id.channel_picker_dialog_textview).requestFocusFromTouch();
    channelPickerTimer = new Timer();
    channelPickerTimerTask = new TimerTask() {
      @Override public void run() {
        hideChannelPickerDialog();
      }
    };
    channelPickerTimer.schedule(channelPickerTimerTask, 2000);
  }

  /**
   * Runs on the UI thread because the Timer calls it from a background thread. The typed number
   * becomes a clamped index: with 50 channels, "5" gives 4, "0" gives -1 and then 0, and "120" or
   * "50" give 49, the last channel. CHANNEL_PICKER lets a hidden channel play. Clearing the text
   * afterwards keeps a later commit from replaying it.
   */
  public void hideChannelPickerDialog() {
    runOnUiThread(() -> {
      findViewById(R.id.channel_picker_dialog).setVisibility(View.GONE);
      channelPickerShown = false;
      CharSequence pressedNumber =
          ((TextView) findViewById(R.id.channel_picker_dialog_textview)).getText();
      if (pressedNumber != null && pressedNumber.length() > 0) {
        int chosenNumber = Integer.parseInt(pressedNumber.toString()) - 1;

        int channelListSize = ChannelController.INSTANCE.getChannelsList().size();

        if (channelListSize > chosenNumber + 1) {
          chosenNumber = chosenNumber < 0 ? 0 : chosenNumber;
        } else {
          chosenNumber = ChannelController.INSTANCE.getChannelsList().size() - 1;
        }
        playChannelState = ChannelPlayActionState.CHANNEL_PICKER;
        playChannelURI(chosenNumber);
        ((TextView) findViewById(R.id.channel_picker_dialog_textview)).setText("");
      }
    });
  }

  /**
   * Typing 1, 2, 3 shows "123"; a fourth digit is dropped but still restarts the 2000 ms commit
   * timer, so the commit always follows the last key press.
   */
  public void updateChannelPickerNumber(int digit) {
    String pressedNumber =
        ((TextView) findViewById(R.id.channel_picker_dialog_textview)).getText().toString();
    if (pressedNumber.length() < MAX_NUMBERS_CHANNEL_LIST) {
      String newPressedNumber = pressedNumber + String.valueOf(digit);
      runOnUiThread(() -> ((TextView) findViewById(R.id.channel_picker_dialog_textview)).setText(
          newPressedNumber));
    }
    channelPickerTimerTask.cancel();
    channelPickerTimerTask = new TimerTask() {
      @Override public void run() {
        hideChannelPickerDialog();
      }
    };
    channelPickerTimer.schedule(channelPickerTimerTask, 2000);
  }

  /**
   * Stores the channel as selected and plays it without the access/lock check, so callers must
   * have done that check already.
   */
  public void playChannelItem(ChannelItem channelItem) {
    goToLive = true;
    SettingsHelper.setSelectedChannel(channelItem.getId());
    playChannelURI(channelItem);
  }

  public boolean goToLive = true;

  /**
   * Shows the 70 percent mini EPG without focus and leaves isInMiniEpgMode false, so up/down keep
   * zapping while it is visible; it hides after 3 s.
   */
  private void showMiniEpgWithoutFocus() {
    fastScrollEnabled = true;
    mPlaybackFragment.changeMiniEpgFocus(false, FAST_SCROLL_CONTROLS_PRESENTER_PERCENT);
    hideMiniEpgWithDelay(TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL);
    isInMiniEpgMode = false;
  }

  /**
   * The outgoing show is saved before the switch, so the last-channel key can return to it.
   */
  public void playEpg(ChannelItem channelItem, long epgStart) {
    //save last played show
    saveLastPlayedShow(ChannelController.INSTANCE.getChannel());
    hideControlsOverlay(false);
    mPlaybackFragment.playEpgFromChannel(channelItem, epgStart);
  }

  /**
   * Plays directly with no access, lock or visibility check, unlike playChannelURI(int).
   */
  public void playChannelURI(ChannelItem currentChannel) {
    hideControlsOverlay(false);
    mPlaybackFragment.playChannel(currentChannel);
  }

  /**
   * Saves only when the fragment has a loaded EPG; the start time comes from that EPG and the id
   * from the channel passed in.
   */
  private void saveLastPlayedShow(ChannelItem currentChannel) {
    if (mPlaybackFragment.getVideo() != null) {
      appsPreferences.edit().putString(LAST_CHANNEL_ID, currentChannel.getId()).apply();
      appsPreferences.edit().putLong(LAST_EPG_START, mPlaybackFragment.getVideo().getStart()).apply();
    }
  }

  public void startShowControlsRunnable() {
    showControlsHandler.postDelayed(showControlsRunnable, DELAY_MILLIS_ONE_SEC);
  }

  /**
   * First step of the startup chain. If no channel has access 1, InvalidateTokenActivity opens
   * with subscription_needed and settings are never requested.
   */
  protected void getAvailableChannels(final boolean loadLastChannel) {
    ARestService.WrapperCallback<ChannelsResponse> callback =
        new ARestService.WrapperCallback<ChannelsResponse>() {
          @Override
          public void success(ChannelsResponse apiChannelMap) {
            ArrayList<Channel> channels = new ArrayList<>(apiChannelMap.getData().values());
            if (isThereChannelsWithAccess(channels)) {
              getSettingsLoadLastChannel(apiChannelMap, loadLastChannel);
            } else {
              Intent intent = new Intent(MainActivity.this, InvalidateTokenActivity.class);
              intent.putExtra("subscription_needed", true);
              MainActivity.this.startActivity(intent);
            }
          }

          @Override
          public void failure(Call failure, Throwable t) {
          }
        };
    MHApi.getInstance().getAvailableChannels(callback);
  }

  /**
   * True if any channel has access 1; an empty list gives false.
   */
  public boolean isThereChannelsWithAccess(ArrayList<Channel> channels) {
    boolean areAvailable = false;
    for (Channel channel : channels) {
      if (channel.getAccess() == 1) {
        areAvailable = true;
      }
    }
    return areAvailable;
  }

  /**
   * Runs in parallel with the channel chain; the categories go straight into ChannelController.
   */
  protected void getCategories() {
    ARestService.WrapperCallback<Map<String, ChannelCategoryWrapper>> channelCategoriesCallback =
        new ARestService.WrapperCallback<Map<String, ChannelCategoryWrapper>>() {
          @Override
          public void success(Map<String, ChannelCategoryWrapper> categories) {
            ChannelController.INSTANCE.onCategoriesReceived(categories);
          }

          @Override
          public void failure(Call failure, Throwable t) {

          }
        };
    MHApi.getInstance().getChannelCategories(channelCategoriesCallback);
  }

  public ViewMode getCurrentViewMode() {
    return currentViewMode;
  }

  public void setCurrentViewMode(ViewMode currentViewMode) {
    this.currentViewMode = currentViewMode;
  }

  /**
   * Showing is immediate and cancels everything queued on hidePasswordViewHandler, including a
   * pending subscription-view hide. Hiding happens 500 ms later and only if some view has focus
   * then; otherwise the layout stays up and isPasswordView stays true. Only the show path returns
   * the layout, and showPasswordView casts it.
   */
  public View changeMainView(boolean goToPasswordView) {
    RelativeLayout mainView = findViewById(R.id.main_activity_main_layout);
    LockedChannelLayout lockedChannelLayout = mainView.findViewById(R.id.locked_channel_layout_activity_main);
    if (goToPasswordView) {
      hidePasswordViewHandler.removeCallbacksAndMessages(null);
      isPasswordView = true;
      lockedChannelLayout.setVisibility(View.VISIBLE);
      return lockedChannelLayout;
    } else {
      hidePasswordViewHandler.postDelayed(() -> {
        if (MainActivity.this.getCurrentFocus() != null) {
          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
          lockedChannelLayout.setVisibility(View.GONE);
          isPasswordView = false;
        }
      }, DELAY_MILLIS_HIDE_PASS_VIEW);
      return null;
    }
  }

  /**
   * Clears the subscription view, points the controller at the channel, and then shows the locked
   * layout with this channel's logo and password prompt.
   */
  public void showPasswordView(ChannelItem currentChannel) {
    hideSubscriptionNeededView();

    ChannelController.INSTANCE.setCurrentSelectedChannelIndex(currentChannel.getChannelNumber() - 1);
    ChannelController.INSTANCE.setChannel(currentChannel);
    passwordView = (LockedChannelLayout) changeMainView(true);
    passwordView.updateChannelLogo(currentChannel);
    passwordView.showPassword(currentChannel);
    hideNativeKeyboard();
  }

  /**
   * Does nothing when no view has focus, since the keyboard is dismissed through the focused
   * view's window token.
   */
  private void hideNativeKeyboard() {
    if (getCurrentFocus() == null) {
      return;
    }
    InputMethodManager imm = (InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
  }

  public boolean isPlaylistVOD() {
    return isPlaylistVOD;
  }

  public void setIsPlaylistVOD(boolean playlistVOD) {
    this.isPlaylistVOD = playlistVOD;
  }

  public boolean getIsItInCreatingPhase() {
    return isItInCreatingPhase;
  }

  public void setIsItInCreatingPhase(boolean itInCreatingPhase) {
    this.isItInCreatingPhase = itInCreatingPhase;
  }

  @Nullable
  public EPG getCurrentEpg() {
    return mPlaybackFragment.getVideo();
  }

  /**
   * Sends the playing show's channel and start so the categories screen can refer to it; with no
   * EPG loaded the extras are left out.
   */
  public void openCategories() {
    TraceHelper.INSTANCE.addNewTrace("Categories - Menu", true);
    hideOtherMenusAndControls();
    Intent intent = new Intent(this, CategoriesActivity.class);
    EPG curentEpg = getCurrentEpg();
    if (curentEpg != null) {
      intent.putExtra(SELECTED_CHANNEL_KEY, curentEpg.getChan_id());
      intent.putExtra(SELECTED_EPG_START_KEY, curentEpg.getStart());
    }
    startActivityForResult(intent, CategoriesActivityKt.REQUEST_CODE_CATEGORIES);
  }

  public void openChannelsMenu() {
    TraceHelper.INSTANCE.addNewTrace("Channel List : all categories", true);
    hideOtherMenusAndControls();
    EPG currentEpg = getCurrentEpg();

    Intent intent = new Intent(this, ChannelsMenuActivity.class);
    if (currentEpg != null) {
      intent.putExtra("current_epg_start", currentEpg.getStart());
    }
    // All three ChannelsMenuActivity entry points use REQUEST_CODE_CHANNELS. CHANNELS_MENU_STATE
    // tells them apart.
    intent.putExtra(CHANNELS_MENU_STATE, 2);
    startActivityForResult(intent, ChannelsMenuActivityKt.REQUEST_CODE_CHANNELS);
  }

  private void openSettings() {
    hideOtherMenusAndControls();
    toggleClock(2);
    Intent intent = new Intent(this, ChannelsMenuActivity.class);
    intent.putExtra(OPEN_SETTINGS, true);
    intent.putExtra(CHANNELS_MENU_STATE, 0);
    startActivityForResult(intent, ChannelsMenuActivityKt.REQUEST_CODE_CHANNELS);
  }

  private void openScreen(String action) {

    switch (action) {
      case ACTION_OPEN_SETTINGS:
        openSettings();
        break;
      case ACTION_OPEN_CHANNEL_LIST:
        openChannelsMenu();
        break;
      case ACTION_OPEN_EPG_GRID:
        TraceHelper.INSTANCE.startTrace("Epg Grid");
        startEpgGridActivity();
        break;
      case ACTION_OPEN_CATEGORIES:
        openCategories();
        break;
      case ACTION_OPEN_SEARCH:
        openSearch();
        break;
      case ACTION_OPEN_SUBTITLES:
        showChannelsSettingsChooser(C.TRACK_TYPE_TEXT);
        break;
      case ACTION_OPEN_AUDIO:
        showChannelsSettingsChooser(C.TRACK_TYPE_AUDIO);
        break;
      case ACTION_OPEN_MAIN_MENU:
        openMainMenu();
        break;
      default:
    }
  }

  private void openMainMenu() {
    hideOtherMenusAndControls();
    toggleClock(2);
    Intent intent = new Intent(this, ChannelsMenuActivity.class);
    intent.putExtra(CHANNELS_MENU_STATE, 1);
    startActivityForResult(intent, ChannelsMenuActivityKt.REQUEST_CODE_CHANNELS);
  }

  private void openSearch() {
    hideOtherMenusAndControls();
    Intent intent = new Intent(this, SearchActivity.class);
    startActivity(intent);

  }

  /**
   * Called before any other screen opens, so the overlay and any chooser are closed first.
   */
  private void hideOtherMenusAndControls() {
    hideControlsOverlay(false);
    closeChooserFragmentIfOn();
  }

  /**
   * Receives clock toggle events from the EventBus and passes the state to the fragment unchanged.
   */
  @Subscribe
  public void handleClock(HandleClockEvent handleClockEvent) {
    toggleClock(handleClockEvent.getToggleState());
  }

  public void toggleClock(int toggleState) {
    mPlaybackFragment.toggleClock(toggleState);
  }

  /**
   * The flag is cleared before onBackPressed so the back press is not treated as a chooser close a
   * second time.
   */
  private void closeChooserFragmentIfOn() {
    if (mPlaybackFragment.isChooserFragmentOn()) {
      mPlaybackFragment.setChooserFragmentOn(false);
      onBackPressed();
    }
  }

  /**
   * A missing start defaults to the current server time in seconds.
   */
  private void handleResultOkToOpenEpg(Intent data) {
    String chan_id = data.getStringExtra(SELECTED_CHANNEL_KEY);
    long epgStart = data.getLongExtra(SELECTED_EPG_START_KEY,
        ServerTimeHelper.getCurrentTimeInSecconds());
    playIfUnlocked(chan_id, epgStart);
  }

  /**
   * An unknown id does nothing. The lock is checked before access here, the reverse of
   * playChannelURI(int). After playback starts, the mini EPG is shown at once without focus.
   */
  private void playIfUnlocked(String chan_id, long epgStart) {
    ChannelItem channelItem = ChannelController.INSTANCE.getChannelById(chan_id);
    if (channelItem == null) {
      return;
    }
    if (channelItem.isLocked()) {
      showPasswordView(channelItem);
    } else if (channelItem.getAccess() == 0) {
      showSubscriptionNeededView(channelItem);
    } else {
      playEpg(channelItem, epgStart);
      showControlsHandler.postDelayed(showControlsRunnable, 0);
    }
  }

  public void showChannelsSettingsChooser(int trackType) {
    mPlaybackFragment.showChannelChooser(trackType);
  }

  /**
   * Channel requests from the base activity play at the current server time after the lock and
   * access checks.
   */
  @Override
  protected void playChannel(@Nullable String chanID) {
    playIfUnlocked(chanID, ServerTimeHelper.getCurrentTimeInSecconds());
  }

  /**
   * A menu close counts like a back press, so keys during the fade after it are ignored.
   */
  @Subscribe
  public void onMenuClosed(CloseMenuEvent menuEvent) {
    setNewTimestampForBackButton();
  }

  public void setNewTimestampForBackButton() {
    menuClosedWithBackTimestamp = System.currentTimeMillis();
  }

  /**
   * With a loaded EPG the grid gets the channel, the start and whether the show is current.
   * Without one it gets only the current channel id. If there is no channel, nothing opens, though
   * the overlay has already been hidden.
   */
  public void startEpgGridActivity() {
    hideOtherMenusAndControls();
    EPG videoEpg = getCurrentEpg();
    Intent intent = new Intent(this, EpgGridActivity.class);
    String channelId = "";
    if (videoEpg != null) {
      channelId = videoEpg.getChan_id();
      intent.putExtra("current_epg_start", videoEpg.getStart());
      intent.putExtra("is_started_from_live", videoEpg.isCurrent());
    } else {
      //no current epg, fall back to the current channel
      ChannelItem currentChannel = ChannelController.INSTANCE.getCurrentChannel();
      if (currentChannel == null) {
        return;
      }
      channelId = currentChannel.getId();
    }
    intent.putExtra("current_channel_id", channelId);
    startActivityForResult(intent, EpgGridActivityKt.REQUEST_CODE_GRID);
  }

  @Override
  protected void finishActivity() {
    mPlaybackFragment.releasePlayer();
    super.finishActivity();
  }

  /**
   * After an unlock event the channel plays directly, with no second lock or access check.
   */
  @Subscribe
  public void unlockCurrentChannel(UnlockChannelEvent event) {
    playChannelItem(event.getChannel());
  }

}
