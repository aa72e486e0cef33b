/*
 * Shows a Leanback playback-controls row as a mini EPG overlay: the current program with a seek
 * bar, a card for the next program, and subtitle, audio and display track buttons.
 * onBindRowViewHolder reads the current, next and previous EPG entries and the listeners from the
 * VideoPlayerGlue held by the row, fills the ViewHolder and keeps it in latestViewHolder. The
 * presenter's public methods and track-button helpers act on that holder. The ViewHolder turns
 * D-pad and media keys into a seek session: startSeek opens it, updateProgressInSeek adds
 * 10-second steps into newPos, updateThumbsInSeek fills a five-slot thumbnail strip, and
 * playAtNewPos hands newPos to the PlaybackSeekUi client. Position and duration callbacks from the
 * row move the bar and ask the glue's action listener to switch to the next or previous program.
 */
package com.brivofen.android.ottplayer.leanback.miniepg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import androidx.annotation.ColorInt;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.PlaybackSeekDataProvider;
import androidx.leanback.widget.PlaybackSeekUi;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.RowPresenter;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.brivofen.android.ottplayer.MainActivity;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper;
import com.brivofen.android.ottplayer.leanback.CustomSeekBar;
import com.brivofen.android.ottplayer.leanback.VideoPlayerGlue;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsManager;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.utils.LiveStatusDrawableUtilKt;
import com.brivofen.android.ottplayer.utils.TimeUtil;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class CustomPlaybackRowPresenter extends PlaybackRowPresenter {

    /**
     * Base seek step in seconds. It is also the gap between neighbouring thumbnails and one of the
     * near-live cutoffs passed to shouldStopForwardingAfter.
     */
    private static final int TEN_SECONDS = 10;
    private static final String EMPTY_SPACE = " ";
    /**
     * A jump to live lands this many seconds before the downloaded end. It also shifts each
     * thumbnail's offset by its slot ordinal.
     */
    private static final int THREE_SECONDS = 3;

    /**
     * Controls two things: whether onSelectLevelChanged fades the row by select level, and whether
     * progress-bar focus changes are forwarded to controlsKeyListener.
     */
    private boolean isUsingDefaultSelectEffect = true;
    private float mDefaultSeekIncrement = 0.01f * 1;

    private Presenter mDescriptionPresenter;
    private OnActionClickedListener mOnActionClickedListener;
    private int mProgressColor = 0;
    private boolean mProgressColorSet;
    private OnPlayChangeListener onPlayChangeListener;
    /**
     * The holder most recently bound in onBindRowViewHolder. cancelSeek, togglePlayPause and
     * onViewAppear do nothing while it is null. updateActionButtonText, updateNextEpgReminder and
     * the track-button helpers use it without a check, so they need a bind first.
     */
    private ViewHolder latestViewHolder;
    private MainActivity.OnControlsEventListener controlsKeyListener;

    public static final int WAIT_FOR_RIPPLE_ANIMATION_DELAY = 100;
    private static final int TWENTY_SECONDS = 20;
    /**
     * Delays track-button clicks by WAIT_FOR_RIPPLE_ANIMATION_DELAY ms so the ripple can play
     * before the multilanguage listener runs.
     */
    private Handler handler = new Handler();
    /**
     * One-shot flag shared by every instance. While it is set, the next playAtNewPos clears it and
     * returns without seeking or leaving seek mode.
     */
    public static boolean settingsChanged;
    private OnReminderAddedListener onReminderAddedListener;
    /**
     * Holds only the delayed thumb-icon switch that follows a seek key release. It is cleared on
     * each release and on unbind, which leaves the click delays queued on handler untouched.
     */
    private Handler playIconHandler = new Handler();
    /**
     * Slot count of the thumbnail strip. The hero thumbnail sits in slot 2 and two neighbours sit
     * on each side.
     */
    private static final int THUMBNAILS_NUMBER_SIZE = 5;

    /**
     * Writes m:ss, or h:mm:ss when there is at least one hour, into builder after emptying it. For
     * example, 3,725,000 ms gives 3725 s, 62 min and 1 h; the remainders are 5 s and 2 min, so the
     * text is "1:02:05". 65,000 ms gives "1:05".
     */
    static void formatTime(long timeMs, StringBuilder builder) {
        builder.setLength(0);
        // Negative times, such as an unknown position, are shown as zero and not as a signed
        // value.
        if (timeMs < 0) {
            builder.append("0:00");
        } else {
            long seconds = timeMs / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            // Turns the totals into remainders: seconds within the minute and minutes within the
            // hour.
            seconds -= minutes * 60;
            minutes -= hours * 60;
            if (hours > 0) {
                builder.append(hours).append(':');
                // Minutes are zero-padded only after an hour part. Without hours, nine minutes
                // shows as "9:xx".
                if (minutes < 10) {
                    builder.append('0');
                }
            }
            builder.append(minutes).append(':');
            if (seconds < 10) {
                builder.append('0');
            }
            builder.append(seconds);
        }
    }

    /**
     * The row has no header presenter. The Leanback select effect is turned off, so fading is done
     * only through onSelectLevelChanged.
     */
    public CustomPlaybackRowPresenter() {
        setHeaderPresenter(null);
        setSelectEffectEnabled(false);
    }

    @Override
    protected void onSelectLevelChanged(RowPresenter.ViewHolder holder) {
        // The row's alpha follows its select level, 0 to 1, only while the default select effect
        // flag is on.
        if (isUsingDefaultSelectEffect()) {
            holder.view.setAlpha(holder.getSelectLevel());
        }
    }

    public void cancelSeek() {
        if (latestViewHolder != null) {
            latestViewHolder.cancelSeek();
        }
    }

    public void togglePlayPause() {
        if (latestViewHolder != null) {
            latestViewHolder.togglePlayPause();
        }
    }

    /**
     * Moves focus to the play/pause bar or the channel info block when the overlay appears. It
     * then shows either the full-screen fast-scroll layout or the normal mini EPG, according to
     * MainActivity.fastScrollEnabled.
     */
    public void onViewAppear(boolean playPauseSelected) {
        if (latestViewHolder != null) {
            if (playPauseSelected) {
                latestViewHolder.mProgressBar.requestFocus();
            } else {
                latestViewHolder.channelInfo.requestFocus();
            }
            // Must run on every appearance, because fast-scroll mode may have changed while the
            // overlay was hidden.
            latestViewHolder.changeMainView(MainActivity.fastScrollEnabled);
        }
    }

    public void setOnControlsKeyListener(MainActivity.OnControlsEventListener keyEventsListener) {
        controlsKeyListener = keyEventsListener;
    }

    public void setOnReminderAddedListener(OnReminderAddedListener listener) {
        onReminderAddedListener = listener;
    }

    public interface OnPlayChangeListener {
        void onPlayChange(boolean isPlaying);
    }

    /**
     * Holds the mini EPG views and all seek state for one bound program. Seeking is relative:
     * newPos is the start position mCurrentTimeInMs plus intervalStacking. Progress values are
     * fractions of Integer.MAX_VALUE measured against currentEpgDuration.
     */
    public class ViewHolder extends PlaybackRowPresenter.ViewHolder implements PlaybackSeekUi {

        /**
         * Number of position callbacks to wait after a program switch before seeking in the newly
         * loaded stream.
         */
        static final int UPDATE_ITERATIONS_TO_DELAY = 5;
        /**
         * Seconds allowed between seek holds before the speed-up multiplier falls back to normal.
         */
        private static final int RESET_SEEK_MULTIPLIER_DURATION = 2;
        public static final int PREVIOUS_THUMB_OFFSET_SECCONDS = 10;
        /**
         * Step multipliers for held seek keys. The icons show them as x1, x2 and x3.
         */
        private static final int NORMAL_SEEK_MULTIPLIER = 1;
        private static final int FAST_SEEK_MULTIPLIER = 3;
        private static final int SUPER_FAST_SEEK_MULTIPLIER = 6;
        /**
         * A press of the next or page-down key within the first minute goes to the previous
         * program instead of the current program's start.
         */
        private static final int SIXTY_SECONDS_IN_MILLIS = 60_000;
        /**
         * Margin to the downloaded end of a live program. Inside it, forward seeking is blocked
         * and the current-program card offers to restart instead of going live.
         */
        private static final int THIRTY_SECONDS_IN_MILLIS = 30_000;

        long mSecondaryProgressInMs;
        /**
         * Wall-clock seconds of the last auto-repeated seek key event. Zero means none, and with
         * zero the idle check in the key listener always resets the multiplier.
         */
        private long lastSeekTimeStamp;
        PlaybackSeekUi.Client mSeekClient;
        PlaybackSeekDataProvider mSeekDataProvider;
        final ViewGroup channelInfo;
        private final View hoverTextViewIcon;
        private final TextView hoverTextTextView;
        private final ImageView seekbarActionIv;
        EPG currentEpg;
        /**
         * True when the bound program is live, so its downloaded length grows and seeking forward
         * is limited by the live edge.
         */
        boolean isCurrent;
        boolean isNextLiveEpg;
        final TextView currentEpgInfoTv;
        long currentEpgEndTime;
        /**
         * Scheduled length of the current program in ms. While the program is not live, it is
         * replaced by the duration the player reports. Progress and thumbnail fractions divide by
         * it.
         */
        private long currentEpgDuration;
        /**
         * Length of the previous program in ms, or 0 when there is none. Zero keeps
         * startPreviousEpg from arming onPreviousPushed.
         */
        private long previousEpgDuration;
        /**
         * Duration last reported by the player, meaning how much of the program can be played. -1
         * is replaced by currentEpgDuration during a seek.
         */
        private long currentDownloadedTimeEpg;
        final TextView currentEpgTitleTv;
        final TextView nextEpgTitleTv;
        final TextView nextEpgCategoriesTv;
        final TextView nextEpgDurationTv;
        final TextView currentEpgDateTv;
        final TextView currentEpgChannelNumberTv;
        final TextView currentChannelNameTv;
        final ImageView currentChannelLogoIv;
        final TextView mCurrentTimeTv;
        /**
         * Seek positions from the data provider. drawThumb compares them with newPos in whole
         * seconds, and only the first mPositionsLength entries are used.
         */
        long[] mPositions;
        /**
         * Target position in ms from the program start. playAtNewPos sends it to the seek client.
         * A value of 1 is used for "from the start".
         */
        long newPos;
        /**
         * Count of the mPositions entries that do not exceed mTotalTimeInMs, as found by
         * startSeek. Zero disables thumbnails.
         */
        int mPositionsLength;
        /**
         * True between startSeek and playAtNewPos or cancelSeek. While it is set, player position
         * updates stop moving the bar.
         */
        boolean mInSeek;
        final ViewGroup currentEpgHolder;
        private View backgroundMiniEpg;
        final ViewGroup progressBarHolder;
        final ViewGroup nextEpgHolder;
        private final ImageView nextEpgLabelIv;
        final View nextEpgReminderImageView;

        //actions
        final ImageView subtitleActionImage;
        final ImageView audioActionImage;
        final ImageView displayActionImage;
        final TextView subtitleAction;
        final TextView audioAction;
        final TextView displayAction;

        //progress values
        final TextView progressStartTime;
        final TextView progressEndTime;
        final TextView mTotalTime;
        final CustomSeekBar mProgressBar;
        /**
         * Long.MIN_VALUE marks "not yet known". The first setTotalTime therefore always stores a
         * value, and startSeek refuses to start until a positive total arrives.
         */
        long mTotalTimeInMs = Long.MIN_VALUE;
        long mCurrentTimeInMs = Long.MIN_VALUE;
        final StringBuilder mTempBuilder = new StringBuilder();
        PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
        /**
         * Local play state, toggled by onProgressBarClicked and cleared by each playAtNewPos. It
         * picks the thumb icons and the hover text.
         */
        boolean isPaused = false;
        /**
         * Position index shown in the middle thumbnail slot, or -1 when the strip is empty.
         * updateThumbsInSeek uses it to shift existing bitmaps so it does not reload them.
         */
        int mThumbHeroIndex = -1;

        /**
         * Bridges the row's progress callbacks to this holder. onBindRowViewHolder registers it
         * and onUnbindRowViewHolder removes it.
         */
        final PlaybackControlsRow.OnPlaybackProgressCallback mListener = new PlaybackControlsRow.OnPlaybackProgressCallback() {
            @Override
            public void onCurrentPositionChanged(PlaybackControlsRow row, long currentPosition) {
                setCurrentPosition(currentPosition);
            }

            @Override
            public void onDurationChanged(PlaybackControlsRow row, long duration) {
                // The reported duration is the playable length, which for a live program is less
                // than the scheduled length.
                currentDownloadedTimeEpg = duration;
                // A past program's real stream length replaces its scheduled length. A live
                // program keeps its schedule so the bar shows how far it has aired.
                if (!isCurrent) {
                    currentEpgDuration = duration;
                }
                // A positive duration means the next program has loaded, so forward seeking and
                // another onNext call are allowed again.
                if(duration > 0){
                    onNextPushed = false;
                }
                setTotalTime(duration);
            }

            @Override
            public void onBufferedPositionChanged(PlaybackControlsRow row, long duration) {
                setBufferedPosition(duration);
            }
        };

        /**
         * Set while a switch to the next or previous program is pending. They block repeated
         * switches and stop updateProgressInSeek until the new stream reports.
         */
        private boolean onNextPushed;
        private boolean onPreviousPushed;
        long nextEpgStartTime;
        /**
         * Sum of the signed seek steps in ms since the seek began. It is reset whenever a seek is
         * committed, cancelled or bound.
         */
        long intervalStacking = 0;
        private final long TEN_SECONDS_IN_MILLIS = TimeUnit.SECONDS.toMillis(TEN_SECONDS);
        /**
         * Current step multiplier, one of 1, 3 or 6. It applies only to auto-repeated key events.
         */
        private int seekMultiplier = NORMAL_SEEK_MULTIPLIER;
        VideoPlayerGlue.OnActionClickedListener mActionListener;
        VideoPlayerGlue.OnMultilanguageClickedListener mMultilanguageLister;
        Object mSelectedItem;
        Presenter.ViewHolder mSelectedViewHolder;
        /**
         * Places a loaded bitmap into the strip relative to the current hero. With 5 slots and
         * hero 10, index 8 goes to slot 0 and index 12 to slot 4. Results for indices outside the
         * strip, such as late ones after the hero moved, are dropped.
         */
        PlaybackSeekDataProvider.ResultCallback mThumbResult = new PlaybackSeekDataProvider.ResultCallback() {
            @Override
            public void onThumbnailLoaded(Bitmap bitmap, int index) {
                int thumbIndex = index - (mThumbHeroIndex - (mThumbsBar.getChildCount() / 2));
                if (thumbIndex < 0 || thumbIndex >= mThumbsBar.getChildCount()) {
                    return;
                }
                mThumbsBar.setThumbBitmap(thumbIndex, bitmap);
            }
        };
        /**
         * True when the pending previous-program switch should start that program from 0, not step
         * back from its end.
         */
        boolean fromStart = false;
        private final ViewGroup fastScrollEpgHolder;
        private final TextView fastScrollEpgTitleTv;
        private final TextView fastScrollEpgSubTitle;
        private final TextView fastScrollEpgDateTv;
        private final TextView fastScrollCurrentTimeTv;
        private final TextView fastScrollTotalTime;
        private final TextView fastScrollProgressStartTime;
        private final TextView fastScrollProgressEndTime;
        private final ImageView fastScrollSeekbarActionIv;
        private final CustomSeekBar fastScrollProgressBar;
        /**
         * True when the last down event was an auto-repeat. The release keeps the raised
         * multiplier only in that case.
         */
        private boolean downRepeatedMoreThenOnce;
        CustomThumbsBar mThumbsBar;
        /**
         * Set by onNextEpgClicked(true). setCurrentPosition then seeks to the start once the next
         * program has reported a few positions.
         */
        private boolean isGoToStartAfterOnNextNeeded;
        /**
         * Key code of the previous event seen by the progress bar. A change of key resets the
         * multiplier, and an up release directly after an up press opens the categories.
         */
        private int previousKeyCode;

        /**
         * Finds all views of both layouts, normal and fast scroll, and installs the focus, click
         * and key handling. The seek bars and labels of the two layouts are kept in step by the
         * setSeekbars* and setCurrentTimeToSeekBars helpers.
         */
        public ViewHolder(View rootView, Presenter descriptionPresenter) {
            super(rootView);

            fastScrollProgressBar = view.findViewById(R.id.playback_progress_fast_scroll);
            fastScrollEpgHolder = view.findViewById(R.id.playback_mid_epg_fast_scroll);
            fastScrollEpgTitleTv = view.findViewById(R.id.fast_scroll_program_title);
            fastScrollEpgSubTitle = view.findViewById(R.id.fast_scroll_program_sub_title);
            fastScrollEpgDateTv = view.findViewById(R.id.fast_scroll_program_date);
            fastScrollCurrentTimeTv = view.findViewById(R.id.fast_scroll_current_epg_time);
            fastScrollTotalTime = view.findViewById(R.id.fast_scroll_end_epg_time);
            fastScrollProgressStartTime = view.findViewById(R.id.fast_scroll_progress_start_time);
            fastScrollProgressEndTime = view.findViewById(R.id.fast_scroll_progress_end_time);
            fastScrollSeekbarActionIv = view.findViewById(R.id.fast_scroll_rewind_speed_iv);

            mThumbsBar = view.findViewById(R.id.thumbs_row);

            channelInfo = view.findViewById(R.id.playback_channel_info);

            hoverTextTextView = view.findViewById(R.id.mini_epg_hover_action_text);
            hoverTextViewIcon = view.findViewById(R.id.mini_epg_okay_action_icon);
            mCurrentTimeTv = view.findViewById(R.id.mini_epg_current_epg_time);
            currentEpgDateTv = view.findViewById(R.id.mini_epg_current_program_date);
            nextEpgDurationTv = view.findViewById(R.id.mini_epg_next_program_duration);
            nextEpgTitleTv = view.findViewById(R.id.mini_epg_next_program_title);
            nextEpgCategoriesTv = view.findViewById(R.id.mini_epg_next_program_category);
            nextEpgLabelIv = view.findViewById(R.id.next_epg_label);
            currentEpgTitleTv = view.findViewById(R.id.mini_epg_current_program_title);
            currentEpgInfoTv = view.findViewById(R.id.mini_epg_current_epg_info);
            currentChannelLogoIv = view.findViewById(R.id.mini_epg_channel_logo);
            currentChannelNameTv = view.findViewById(R.id.mini_epg_channel_name);
            seekbarActionIv = view.findViewById(R.id.rewind_speed_iv);

            currentEpgChannelNumberTv = view.findViewById(R.id.mini_epg_channel_number);

            progressStartTime = view.findViewById(R.id.mini_epg_progress_start_time);
            progressEndTime = view.findViewById(R.id.mini_epg_progress_end_time);

            subtitleActionImage = view.findViewById(R.id.mini_epg_subtitle_action_image);
            audioActionImage = view.findViewById(R.id.mini_epg_audio_action_image);
            displayActionImage = view.findViewById(R.id.mini_epg_display_action_image);

            subtitleAction = view.findViewById(R.id.mini_epg_subtitle_action);
            audioAction = view.findViewById(R.id.mini_epg_audio_action);
            displayAction = view.findViewById(R.id.mini_epg_display_action);

            nextEpgHolder = view.findViewById(R.id.playback_next_epg);
            nextEpgReminderImageView = view.findViewById(com.brivofen.android.ottplayer.whitelabel.R.id.reminderImageView);
            nextEpgHolder.setFocusable(true);
            // On the next-program card only media and page keys are handled here. D-pad keys fall
            // through to normal focus navigation.
            nextEpgHolder.setOnKeyListener((v, keyCode, keyEvent) -> {
                if (handleScanCode(keyEvent)) {
                    return true;
                }
                return false;
            });
            // The hover text depends on isCurrent: a reminder offer for a live program, a jump to
            // the next program otherwise.
            nextEpgHolder.setOnFocusChangeListener((view, hasFocus) -> {
                setHoveredTextForNextEpgView(hasFocus);
                changeNextEpgHolderViewsColorsOnFocusChange(hasFocus);
            });

            currentEpgHolder = view.findViewById(R.id.playback_mid_epg);
            currentEpgHolder.setFocusable(true);
            currentEpgHolder.setOnFocusChangeListener((view, hasFocus) -> {
                currentEpgTitleTv.setSelected(hasFocus);
                setHoveredTextForCurrentEpgView(hasFocus);
            });
            currentEpgHolder.setOnClickListener(view -> {
                onCurrentEpgClicked();
            });

            // DPAD_LEFT is consumed so focus cannot leave the current-program card to the left.
            currentEpgHolder.setOnKeyListener((v, keyCode, keyEvent) -> {
                if (handleScanCode(keyEvent)) {
                    return true;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        return true;
                    default:
                        return false;
                }
            });
            backgroundMiniEpg = view.findViewById(R.id.mini_epg_background);

            progressBarHolder = view.findViewById(R.id.playback_progress_holder);
            mTotalTime = view.findViewById(R.id.mini_epg_end_epg_time);
            mProgressBar = view.findViewById(R.id.playback_progress);
            mProgressBar.setOnClickListener(view -> {
                onProgressBarClicked(ViewHolder.this);
            });
            // Turns seek, confirm and navigation keys on the bar into seek-session steps. Down
            // events move newPos, and releases either show thumbnails or commit. The return value
            // tells the framework whether the key was consumed.
            mProgressBar.setOnKeyListener((v, keyCode, keyEvent) -> {
                if (handleScanCode(keyEvent)) {
                    return true;
                }
                int repeatCount = keyEvent.getRepeatCount();
                // Wall-clock seconds, compared with lastSeekTimeStamp to decide whether a new hold
                // continues the previous one.
                long currentTimeInSeconds = System.currentTimeMillis() / 1000;
                // More than 2 seconds since the last repeated seek event, or no such event yet,
                // drops the speed back to x1.
                if (currentTimeInSeconds - lastSeekTimeStamp > RESET_SEEK_MULTIPLIER_DURATION) {
                    lastSeekTimeStamp = 0;
                    seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                }
                // Switching between keys, for example from rewind to forward, always restarts at
                // normal speed.
                if (previousKeyCode != keyCode) {
                    lastSeekTimeStamp = 0;
                    seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                }
                // This runs before previousKeyCode is updated. The release that follows an up
                // press therefore matches and opens the categories, and the release is consumed.
                if (previousKeyCode == keyCode && DPadKeyHelper.INSTANCE.isUpNavigationEvent(keyCode) &&
                        keyEvent.getAction() == KeyEvent.ACTION_UP && controlsKeyListener != null) {
                    controlsKeyListener.openCategories();
                    return true;
                }
                previousKeyCode = keyCode;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // While seeking, OK commits on release. The down event is also consumed so
                        // it does not click the bar and toggle play/pause.
                        if (mInSeek) {
                            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                playAtNewPos();
                            }
                            return true;
                        }
                        return false;
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                        // Back only leaves the bar when no seek is open. During a seek it is
                        // swallowed and the seek stays pending.
                        if (!mInSeek) {
                            return false;
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        return mProgressBar.hasFocus();
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                    case KeyEvent.KEYCODE_MINUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        // Worked example: the first hold starts with lastSeekTimeStamp 0, so the
                        // multiplier stays 1. Repeats after the first record the time. If a second
                        // hold starts within 2 s, its first repeat raises 1 to 3, and a third hold
                        // raises it to 6, which is the top speed.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            if (repeatCount == 1) {
                                if (currentTimeInSeconds - lastSeekTimeStamp <= RESET_SEEK_MULTIPLIER_DURATION) {
                                    seekMultiplier = seekMultiplier == NORMAL_SEEK_MULTIPLIER ? FAST_SEEK_MULTIPLIER : SUPER_FAST_SEEK_MULTIPLIER;
                                }
                                // Thumbnails are hidden while the key auto-repeats and are redrawn
                                // on release by drawThumb.
                                hideThumbsWithAnimation();
                            }
                            if (repeatCount > 1) {
                                lastSeekTimeStamp = currentTimeInSeconds;
                            }
                            downRepeatedMoreThenOnce = repeatCount > 0;
                            // A first press moves exactly 10 s. Repeats move 10 s times
                            // seekMultiplier.
                            onBackward(repeatCount == 0);
                        }
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            // A single tap leaves no speed-up behind for the next hold.
                            if (!downRepeatedMoreThenOnce) {
                                lastSeekTimeStamp = 0;
                                seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                            }
                            drawThumb(false);
                            playIconHandler.removeCallbacksAndMessages(null);
                            // Half a second after the last release the thumb switches to the play
                            // icon. A newer release cancels the earlier pending switch first.
                            playIconHandler.postDelayed(() -> changeProgressThumbOnActionUp(), 500);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_PLUS:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        // Forward is swallowed on a live program once the position is within 30 s
                        // of what has been downloaded.
                        if (isCurrent && mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS >= currentDownloadedTimeEpg) {
                            return true;
                        }
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            if (repeatCount == 1) {
                                if (currentTimeInSeconds - lastSeekTimeStamp <= RESET_SEEK_MULTIPLIER_DURATION) {
                                    seekMultiplier = seekMultiplier == NORMAL_SEEK_MULTIPLIER ? FAST_SEEK_MULTIPLIER : SUPER_FAST_SEEK_MULTIPLIER;
                                }
                                hideThumbsWithAnimation();
                            }
                            if (repeatCount > 1) {
                                lastSeekTimeStamp = currentTimeInSeconds;
                            }
                            downRepeatedMoreThenOnce = repeatCount > 0;
                            onForward(repeatCount == 0);
                        }
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            if (!downRepeatedMoreThenOnce) {
                                lastSeekTimeStamp = 0;
                                seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                            }
                            drawThumb(true);
                            playIconHandler.removeCallbacksAndMessages(null);
                            playIconHandler.postDelayed(() -> changeProgressThumbOnActionUp(), 500);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        // Down is swallowed in fast-scroll mode so focus stays on the bar.
                        return MainActivity.fastScrollEnabled;
                    default:
                        return false;
                }
            });
            // Progress is stored as a fraction of Integer.MAX_VALUE for precision. For example,
            // halfway through a program is about 1,073,741,823.
            mProgressBar.setMax(Integer.MAX_VALUE);
            fastScrollProgressBar.setMax(Integer.MAX_VALUE);

            // Focus changes feed the activity's controls listener, the hover text and the
            // highlighted border of the bar holder.
            mProgressBar.setOnFocusChangeListener(((v, hasFocus) -> {
                if (controlsKeyListener != null && isUsingDefaultSelectEffect()) {
                    controlsKeyListener.requestFocus(hasFocus);
                }
                setHoverTextProgressBar(hasFocus);
                Drawable playbackLayer = hasFocus ? ContextCompat.getDrawable(v.getContext(), R.drawable.background_selected_with_border)
                        : ContextCompat.getDrawable(v.getContext(), R.drawable.background_not_selected_with_border);
                progressBarHolder.setBackground(playbackLayer);
            }));
        }

        /**
         * Called on seek key release. In fast-scroll mode it commits at once. Otherwise it finds
         * the position index for newPos and redraws the thumbnail strip around it. It does nothing
         * outside a seek or without positions.
         */
        void drawThumb(boolean forward) {
            if (MainActivity.fastScrollEnabled) {
                playAtNewPos();
                return;
            }
            if (!mInSeek) {
                return;
            }
            if (mPositionsLength > 0) {
                // If no position equals newPos in seconds, forward falls back to index 0 and
                // backward to the end, and the end is then clamped to the last index.
                int output = forward ? 0 : mPositionsLength;
                int search = (int) (newPos / 1000);
                for (int i = 0; i < mPositionsLength; ++i) {
                    if (mPositions[i] == search) {
                        output = i;
                        break;
                    }
                }
                if (forward) {
                    if (output >= mPositionsLength - 1)
                        output = mPositionsLength - 1;
                } else {
                    if (output <= 0)
                        output = 0;
                }
                // No thumbnails are drawn when the hero would be within 10 s of the current server
                // time, because those frames may not exist yet.
                if (shouldStopForwardingAfter(output, PREVIOUS_THUMB_OFFSET_SECCONDS)) {
                    return;
                }
                updateThumbsInSeek(output, forward);
                showThumbsWithAnimation();
            }
        }

        /**
         * Treats index as a seconds offset from the program start. With start 1000, index 50 and
         * seconds 10, the sum is 1060, so the method returns true once server time reaches 1060.
         */
        private boolean shouldStopForwardingAfter(int index, int seconds) {
            return currentEpg.getStart() + (index + seconds) >= ServerTimeHelper.getCurrentTimeInSecconds();
        }

        /**
         * Centres the five-slot strip on position index output. Bitmaps already shown for indices
         * still inside the new window are moved, and only new indices are requested from the seek
         * data provider. Slots with no index behind them are cleared. It returns at once when the
         * hero does not change.
         */
        void updateThumbsInSeek(int output, boolean forward) {
            if (mThumbHeroIndex == output) {
                return;
            }
            int upper = Math.min(output + 2, mPositionsLength - 1); //check upper border;
            int left = Math.max(output - 2, 0);
            int prevUpper = Math.min(mThumbHeroIndex + 2, mPositionsLength - 1); //check upper border;
            int prevLeft = Math.max(mThumbHeroIndex - 2, 0);
            // first index whose thumbnail still has to be requested
            int firstToLoad;
            // With an empty strip every index from left to upper is loaded, in the direction of
            // travel.
            if (mThumbHeroIndex < 0) {
                firstToLoad = forward ? left : upper;
            } else {
                // Once a hero exists, direction comes from the index movement and not from the
                // caller's argument.
                if (output > mThumbHeroIndex) {
                    forward = true;
                } else {
                    forward = false;
                }
                prevLeft = Math.max(mThumbHeroIndex - 2, 0);
                // Near live, the old window's right edge is pulled in to output or output+1, so
                // indices that were never loaded are not treated as present.
                prevUpper = shouldStopForwardingAfter(mThumbHeroIndex, TWENTY_SECONDS) ? output + 1 :
                        shouldStopForwardingAfter(mThumbHeroIndex, TEN_SECONDS) ? output :
                                Math.min(mThumbHeroIndex + 2, mPositionsLength - 1);
                if (forward) {
                    // When the new hero is close to live, the right edge is trimmed to output-1,
                    // output or output+1 according to the 10 and 20 second cutoffs.
                    if (shouldStopForwardingAfter(output, 30)) {
                        upper = shouldStopForwardingAfter(output, TEN_SECONDS) ? output - 1 :
                                shouldStopForwardingAfter(output, TWENTY_SECONDS) ? output : output + 1;
                    }
                    // Example, hero 10 to 11 with nothing near live: left is 9, prevUpper is 12
                    // and leftNew is 13. Indices 9 to 12 move from slots 1 to 4 into slots 0 to 3,
                    // and only index 13 is loaded. The ascending order keeps a slot from being
                    // overwritten before it is read.
                    int i = left;
                    int leftNew = Math.max(prevUpper + 1, left);
                    while (i <= leftNew - 1) {
                        Bitmap b = mThumbsBar.getThumbBitmap(2 + (i - mThumbHeroIndex));
                        mThumbsBar.setThumbBitmap(2 + (i - output), b);
                        ++i;
                    }
                    firstToLoad = leftNew;
                } else {
                    if (shouldStopForwardingAfter(output, 30)) {
                        upper = shouldStopForwardingAfter(output, TEN_SECONDS) ? output : shouldStopForwardingAfter(output, TWENTY_SECONDS) ? output + 1: upper;
                    } else {
                        upper = Math.min(output + 2, mPositionsLength - 1); //check upper border;
                    }
                    // Example, hero 10 to 9: upper is 11, prevLeft is 8 and iNew is 7. Indices 11
                    // down to 8 move from slots 3 to 0 into slots 4 to 1, and index 7 is loaded
                    // into slot 0. The descending order keeps a slot from being overwritten before
                    // it is read.
                    int i = upper;
                    int iNew = Math.min(prevLeft - 1, upper);
                    while (i >= iNew + 1) {
                        Bitmap b = mThumbsBar.getThumbBitmap(2 + (i - mThumbHeroIndex));
                        mThumbsBar.setThumbBitmap(2 + (i - output), b);
                        --i;
                    }
                    firstToLoad = iNew;
                }
            }

            // The hero is updated before loading so mThumbResult places the arriving bitmaps
            // relative to the new centre.
            mThumbHeroIndex = output;
            long offsetTotalSeconds = 0;
            int offset = 0;
            Long startOfCurrentEpg = currentEpg.getStart();
            if (forward) {
                // For the k-th loaded index the offset works out to left + 10k - 18 seconds. With
                // output 10 and left 8 that gives 0, 10, 20, 30 and 40, so neighbouring slots are
                // 10 seconds apart.
                for (int i = firstToLoad; i <= upper; ++i) {
                    offset++;
                    switch (offset) {
                        case 1:
                            offsetTotalSeconds = (i - TWENTY_SECONDS);
                            break;
                        case 2:
                            offsetTotalSeconds = (i - TEN_SECONDS);
                            break;
                        case 3:
                            // Loading stops at the hero slot when it is within 10 s of live. Later
                            // slots keep their old bitmaps until they are cleared below or
                            // reloaded.
                            if (shouldStopForwardingAfter(output, TEN_SECONDS)) {
                                return;
                            }
                            //current index
                            offsetTotalSeconds = i;
                            break;
                        case 4:
                            offsetTotalSeconds = (i + TEN_SECONDS);
                            break;
                        case 5:
                            offsetTotalSeconds = (i + TWENTY_SECONDS);
                            break;
                    }
                    // Adds the ordinal correction and PREVIOUS_THUMB_OFFSET_SECCONDS. For k=1 and
                    // i=8 this is -12 + 2 + 10 = 0.
                    offsetTotalSeconds = offsetTotalSeconds + (THREE_SECONDS - offset) + PREVIOUS_THUMB_OFFSET_SECCONDS;
                    String thumbUrl = ChannelController.INSTANCE.getThumbWithOffset(currentEpg.getChan_id(), startOfCurrentEpg, offsetTotalSeconds);
                    ((CustomPlaybackSeekDataProvider) mSeekDataProvider).getThumbnail(i, mThumbResult, thumbUrl);
                }
            } else {
                // Mirrors the forward loop from the right edge. With upper 12 the offsets are 40,
                // 30, 20, 10 and 0 for indices 12 down to 8.
                for (int i = firstToLoad; i >= left; --i) {
                    switch (++offset) {
                        case 1:
                            offsetTotalSeconds = (i + TWENTY_SECONDS);
                            break;
                        case 2:
                            offsetTotalSeconds = (i + TEN_SECONDS);
                            break;
                        case 3:
                            //current index
                            offsetTotalSeconds = i;
                            break;
                        case 4:
                            offsetTotalSeconds = (i - TEN_SECONDS);
                            break;
                        case 5:
                            offsetTotalSeconds = (i - TWENTY_SECONDS);
                            break;
                    }
                    offsetTotalSeconds = offsetTotalSeconds - (THREE_SECONDS - offset) + PREVIOUS_THUMB_OFFSET_SECCONDS;
                    String thumbUrl = ChannelController.INSTANCE.getThumbWithOffset(currentEpg.getChan_id(), startOfCurrentEpg, offsetTotalSeconds);
                    ((CustomPlaybackSeekDataProvider) mSeekDataProvider).getThumbnail(i, mThumbResult, thumbUrl);
                }
            }

            // Clears the slots left of index 0 when the window is clamped at the start. For hero 1
            // and left 0, slot 0 is cleared.
            int i = 0;
            while (i < 2 - mThumbHeroIndex + left) {
                mThumbsBar.setThumbBitmap(i, null);
                ++i;
            }
            // Clears the slots past upper. The first such slot is upper - hero + 3, so with upper
            // = hero + 1 slot 4 is cleared, and with upper = hero + 2 nothing is.
            int j = upper + 2;
            while (j - mThumbHeroIndex + 1 < THUMBNAILS_NUMBER_SIZE) {
                mThumbsBar.setThumbBitmap(j - mThumbHeroIndex + 1, null);
                ++j;
            }
        }

        /**
         * Moves newPos one step, clamps it to the playable range and shows the result on both
         * bars. It also switches program when the step reaches either end.
         */
        void updateProgressInSeek(boolean forward, boolean keyDown) {
            // Forward steps are ignored while the next program is loading. All steps are ignored
            // while the previous program is loading.
            if (onNextPushed && forward) {
                return;
            }
            if (onPreviousPushed) {
                return;
            }
            // mCurrentTimeInMs is frozen during a seek, so newPos is the seek start plus the
            // summed steps. For example, 120,000 plus three 10 s forward steps gives 150,000.
            long currentTime = mCurrentTimeInMs;
            long interval = TEN_SECONDS_IN_MILLIS * (keyDown ? 1 : seekMultiplier);
            if (newPos >= currentDownloadedTimeEpg && forward) {
                return;
            }
            intervalStacking += !forward ? -interval : interval;
            newPos = currentTime + intervalStacking;
            mProgressBar.setThumb(mProgressBar.getContext().getDrawable(R.drawable.ic_play_control));
            String pausedMessage = nextEpgHolder.getContext().getString(R.string.progress_bar_play);
            latestViewHolder.mActionListener.onViewHovered(pausedMessage);
            setHoverText(pausedMessage);

            // A duration of -1 from the player would otherwise clamp every position to below zero.
            if (currentDownloadedTimeEpg == -1) {
                currentDownloadedTimeEpg = currentEpgDuration;
            }
            // Past the downloaded end, forward stops exactly at the end, which triggers the next
            // program below, while backward stays 1 s short of it.
            if (newPos > currentDownloadedTimeEpg) {
                newPos = forward ? currentDownloadedTimeEpg : currentDownloadedTimeEpg - 1000;
            } else if (newPos < 0) {
                newPos = 0;
            }
            double newPosPercentOfTotal = newPos / (double) mTotalTimeInMs;
            // For example, newPos 1,800,000 of a 3,600,000 ms program puts both bars at about half
            // of Integer.MAX_VALUE.
            setSeekbarsProgress((int) (((double) newPos / currentEpgDuration) * Integer.MAX_VALUE));
            // The label shows wall-clock time: the program start, stored in seconds, converted to
            // ms plus the offset.
            long updatedCurrentTimeInMillisFromEpgStart = currentEpg.getStart() * 1000 + newPos;
            String timeText = TimeUtil.INSTANCE.formatDateHHmmss(updatedCurrentTimeInMillisFromEpgStart);

            seekbarActionIv.setImageDrawable(getSeekMultiplierDrawable(seekMultiplier, seekbarActionIv.getContext(), forward));
            fastScrollSeekbarActionIv.setImageDrawable(getSeekMultiplierDrawable(seekMultiplier, seekbarActionIv.getContext(), forward));
            setCurrentTimeToSeekBars(timeText);

            // Reaching the playable end while moving forward asks for the next program, starting
            // from its beginning.
            if (newPos / (double) currentDownloadedTimeEpg >= 1 && forward) {
                onNextEpgClicked(true);
            }

            // Reaching 0 jumps into the previous program near its end, because fromStart is false.
            if (newPosPercentOfTotal == 0) {
                startPreviousEpg(false);
            }
        }

        /**
         * Maps multiplier 1, 3 or 6 to the x1, x2 or x3 icon for the given direction. Any other
         * value gets x1.
         */
        private Drawable getSeekMultiplierDrawable(int multiplier, Context context, boolean forward) {
            int drawableId = R.drawable.ic_rewind_left_x1;
            switch (multiplier) {
                case NORMAL_SEEK_MULTIPLIER:
                    drawableId = forward ? R.drawable.ic_rewind_right_x1 : R.drawable.ic_rewind_left_x1;
                    break;
                case FAST_SEEK_MULTIPLIER:
                    drawableId = forward ? R.drawable.ic_rewind_right_x2 : R.drawable.ic_rewind_left_x2;
                    break;
                case SUPER_FAST_SEEK_MULTIPLIER:
                    drawableId = forward ? R.drawable.ic_rewind_right_x3 : R.drawable.ic_rewind_left_x3;
                    break;
                default:
                    drawableId = forward ? R.drawable.ic_rewind_right_x1 : R.drawable.ic_rewind_left_x1;
                    break;
            }
            return ContextCompat.getDrawable(context, drawableId);
        }

        /**
         * Returns false without moving when no seek session can be opened, for example before a
         * positive duration is known.
         */
        boolean onForward(boolean keyDown) {
            if (!startSeek()) {
                return false;
            }
            updateProgressInSeek(true, keyDown);
            return true;
        }

        boolean onBackward(boolean keyDown) {
            if (!startSeek()) {
                return false;
            }
            updateProgressInSeek(false, keyDown);
            return true;
        }

        /**
         * Switches between the fast-scroll layout and the normal mini EPG. The mini EPG background
         * is always set, and the two holders are touched only when their visibility actually
         * changes.
         */
        void changeMainView(boolean fastScrollEnabled) {
            int epgHoldersVisibility = fastScrollEnabled ? View.VISIBLE : View.INVISIBLE;
            int epgViewsVisibility = fastScrollEnabled ? View.INVISIBLE : View.VISIBLE;
            int backgroundMiniEpgVisible = fastScrollEnabled ? View.INVISIBLE : View.VISIBLE;
            backgroundMiniEpg.setVisibility(backgroundMiniEpgVisible);

            if (fastScrollEpgHolder.getVisibility() != epgHoldersVisibility) {
                fastScrollEpgHolder.setVisibility(epgHoldersVisibility);
            }

            if (currentEpgHolder.getVisibility() != epgViewsVisibility) {
                currentEpgHolder.setVisibility(epgViewsVisibility);
                // The progress bar holder is shown and hidden together with the current-program
                // card, and under the same check.
                progressBarHolder.setVisibility(epgViewsVisibility);
            }
        }

        /**
         * The texts of the next-program card turn white while it holds focus.
         */
        private void changeNextEpgHolderViewsColorsOnFocusChange(boolean hasFocus) {
            int textColor = hasFocus ? R.color.white : R.color.mini_epg_next_channel_text;
            int hasFocusNextEpgColor = nextEpgHolder.getContext().getResources().getColor(textColor);
            nextEpgDurationTv.setTextColor(hasFocusNextEpgColor);
            nextEpgTitleTv.setTextColor(hasFocusNextEpgColor);
            nextEpgCategoriesTv.setTextColor(hasFocusNextEpgColor);
        }

        /**
         * Offers "play" when paused and "pause" when playing. An empty text hides the hover hint.
         */
        private void setHoverTextProgressBar(boolean hasFocus) {
            int hoverRes = isPaused ? R.string.progress_bar_play : R.string.progress_bar_pause;
            String hoverText = hasFocus ? nextEpgHolder.getContext().getString(hoverRes) : "";
            if (latestViewHolder != null && latestViewHolder.mActionListener != null) {
                latestViewHolder.mActionListener.onViewHovered(hoverText);
            }
            setHoverText(hoverText);
        }

        private void setHoveredTextForNextEpgView(boolean hasFocus) {
            // A live program's next card offers a reminder. A past program's next card offers to
            // go to it.
            int hoverTextRes = isCurrent ? R.string.next_epg_set_notification : R.string.next_epg_go_to_next;
            String hoverText = hasFocus ? nextEpgHolder.getContext().getString(hoverTextRes) : "";
            if (latestViewHolder.mActionListener != null) {
                latestViewHolder.mActionListener.onViewHovered(hoverText);
            }
            setHoverText(hoverText);
        }

        /**
         * An empty or null text hides both the hint text and its OK icon.
         */
        private void setHoverText(String hoverText) {
            int visibility = !TextUtils.isEmpty(hoverText) ? View.VISIBLE : View.GONE;
            hoverTextTextView.setVisibility(visibility);
            hoverTextViewIcon.setVisibility(visibility);
            hoverTextTextView.setText(hoverText);
        }

        private void setHoveredTextForCurrentEpgView(boolean hasFocus) {
            // Offers "go to live" only when a live program is more than 30 s behind its downloaded
            // end. In every other case it offers a restart, which is the same split
            // onCurrentEpgClicked acts on.
            int hoverTextRes = isCurrent && (mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS < currentDownloadedTimeEpg) ?
                    R.string.current_epg_go_to_live : R.string.current_epg_go_to_start;
            String hoverText = hasFocus ? nextEpgHolder.getContext().getString(hoverTextRes) : "";
            if (latestViewHolder.mActionListener != null) {
                latestViewHolder.mActionListener.onViewHovered(hoverText);
            }
            setHoverText(hoverText);
        }


        /**
         * Handles media and page keys for all three focusable areas. Returns true when the key is
         * consumed, and all of the listed keys are consumed even when no action is taken.
         */
        private boolean handleScanCode(KeyEvent keyEvent) {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_BREAK:
                    // Play/pause acts once per physical press, and it does nothing in fast-scroll
                    // mode.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
                        if (!MainActivity.fastScrollEnabled) {
                            togglePlayPause();
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (!startSeek()) {
                            return true;
                        }
                        // Within the first minute this goes to the start of the previous program.
                        // Later it rewinds to the current program's start, with 1 ms as newPos,
                        // and commits on release.
                        if (mCurrentTimeInMs < SIXTY_SECONDS_IN_MILLIS) {
                            startPreviousEpg(true);
                        } else {
                            setSeekbarsProgress(0);
                            mSeekClient.onSeekPositionChanged(0);
                            newPos = 1;
                        }
                    }
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        playAtNewPos();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_PAGE_UP:
                    // Opens a seek session first, so the commit inside triggerNextEpgOrGoToLive
                    // has a seek client to report to.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (!startSeek()) {
                            return true;
                        }
                        triggerNextEpgOrGoToLive();
                    }
                    return true;
            }
            return false;
        }

        private void setSeekbarsProgress(int progress) {
            mProgressBar.setProgress(progress);
            fastScrollProgressBar.setProgress(progress);
        }

        /**
         * For a past program this moves to the next one. For a live program more than 30 s behind,
         * it jumps to 3 s before the downloaded end. Otherwise it does nothing.
         */
        private void triggerNextEpgOrGoToLive() {
            if (!isCurrent) {
                onNextEpgClicked(true);
            } else if (mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS < currentDownloadedTimeEpg && mCurrentTimeInMs >= 0) {
                setSeekbarsProgress((int) (((double) currentDownloadedTimeEpg / currentEpgDuration) * Integer.MAX_VALUE));
                // For example, 600,000 ms downloaded gives newPos 597,000. A program with 3 s or
                // less downloaded plays from its downloaded end.
                newPos = currentDownloadedTimeEpg > THREE_SECONDS * 1000 ? currentDownloadedTimeEpg - (THREE_SECONDS * 1000) : currentDownloadedTimeEpg;
                playAtNewPos();
            }
        }

        /**
         * On a live program near its edge, or on any past program, this restarts at 1 ms. On a
         * live program that is behind, it jumps to the live edge. Either way it commits at once
         * and refreshes the hover text.
         */
        private void onCurrentEpgClicked() {
            if (isCurrent) {
                if (mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS >= currentDownloadedTimeEpg) {
                    newPos = 1;
                    setSeekbarsProgress(0);
                } else {
                    setSeekbarsProgress((int) (((double) currentDownloadedTimeEpg / currentEpgDuration) * Integer.MAX_VALUE));
                    newPos = currentDownloadedTimeEpg > THREE_SECONDS * 1000 ? currentDownloadedTimeEpg - (THREE_SECONDS * 1000) : currentDownloadedTimeEpg;
                }
            } else {
                newPos = 1;
                setSeekbarsProgress(0);
            }
            playAtNewPos();
            setHoveredTextForCurrentEpgView(true);
        }

        /**
         * Resets the position and asks the action listener for the next program, at most once
         * until a positive duration clears onNextPushed. With goToStart set, setCurrentPosition
         * later seeks to its beginning.
         */
        private void onNextEpgClicked(boolean goToStart) {
            long currentTime = System.currentTimeMillis();
            // A next program that has not started yet cannot be played. nextEpgStartTime is 0 when
            // there is no next program, so that case is never blocked here.
            if (nextEpgStartTime > currentTime) {
               return;
            }
            mCurrentTimeInMs = 0;
            newPos = 0;
            if (goToStart) {
                isGoToStartAfterOnNextNeeded = true;
            }
            if (!onNextPushed) {
                onNextPushed = true;
                if (mActionListener != null) {
                    mActionListener.onNext();
                }
            }
        }

        /**
         * Asks for the previous program and sets mCurrentTimeInMs to where playback should resume
         * there, its end or 0. setCurrentPosition acts on that value once the stream has settled.
         */
        private void startPreviousEpg(boolean goToStart) {
            this.fromStart = goToStart;
            // Without a known previous duration, setCurrentPosition is not asked to reposition.
            if (previousEpgDuration != 0) {
                onPreviousPushed = true;
            }
            if (!goToStart) {
                mCurrentTimeInMs = previousEpgDuration;
            } else {
                mCurrentTimeInMs = 0;
            }
            intervalStacking = 0;
            if (mActionListener != null) {
                mActionListener.onPrevious();
            }
        }

        @Override
        public void setPlaybackSeekUiClient(PlaybackSeekUi.Client client) {
            mSeekClient = client;
        }

        /**
         * Opens a seek session unless one is already open. It needs a seek client and a positive
         * total time. It then takes the data provider's seek positions and counts those up to
         * mTotalTimeInMs.
         */
        boolean startSeek() {
            if (mInSeek) {
                return true;
            }
            boolean canSeek = mTotalTimeInMs > 0;
            if (mSeekClient == null || !canSeek) {
                return false;
            }
            mInSeek = true;
            // A missing provider or missing positions leaves mPositionsLength at 0, so seeking
            // works without thumbnails.
            mSeekDataProvider = mSeekClient.getPlaybackSeekDataProvider();
            mPositions = mSeekDataProvider != null ? mSeekDataProvider.getSeekPositions() : null;
            if (mPositions != null) {
                // binary search thumb in mPositionsLength.

                int ret = Arrays.binarySearch(mPositions, mTotalTimeInMs);
                // Example: positions [0, 10, 20] with a total of 15 give insertion point 2, so the
                // return value is -3 and the length is 2. An exact match at index 1 gives length 2
                // as well.
                if (ret >= 0) {
                    mPositionsLength = ret + 1;
                } else {
                    mPositionsLength = -1 - ret;
                }
            } else {
                mPositionsLength = 0;
            }
            return true;
        }

        void togglePlayPause() {
            onProgressBarClicked(ViewHolder.this);
        }

        /**
         * Returns the presenter for the primary or secondary actions of the bound row, or null
         * when that adapter is absent.
         */
        Presenter getPresenter(boolean primary) {
            ObjectAdapter adapter = primary ? ((PlaybackControlsRow) getRow())
                    .getPrimaryActionsAdapter() : ((PlaybackControlsRow) getRow())
                    .getSecondaryActionsAdapter();
            if (adapter == null) {
                return null;
            }
            PresenterSelector presenterSelector;
            presenterSelector = adapter.getPresenterSelector();
            // For the standard control-button selector the secondary presenter is returned in both
            // cases. Otherwise the presenter for the first item is returned, or for null if the
            // adapter is empty.
            if (presenterSelector instanceof ControlButtonPresenterSelector) {
                return ((ControlButtonPresenterSelector) presenterSelector)
                        .getSecondaryPresenter();
            }
            return adapter.getPresenter(adapter.size() > 0 ? adapter.get(0) : null);
        }

        public final TextView getDurationView() {
            return mTotalTime;
        }

        /**
         * Both layouts show the duration as " / h:mm:ss". For example, 3,600,000 ms gives " /
         * 1:00:00".
         */
        protected void onSetDurationLabel(long totalTimeMs) {
            if (mTotalTime != null) {
                formatTime(totalTimeMs, mTempBuilder);
                mTotalTime.setText(String.format(" / %s", mTempBuilder.toString()));
                fastScrollTotalTime.setText(String.format(" / %s", mTempBuilder.toString()));
            }
        }


        /**
         * Only stores the total. The duration labels are set from currentEpgDuration in
         * onBindRowViewHolder.
         */
        void setTotalTime(long totalTimeMs) {
            if (mTotalTimeInMs != totalTimeMs) {
                mTotalTimeInMs = totalTimeMs;
                formatTime(totalTimeMs, mTempBuilder);
            }
        }

        public final TextView getCurrentPositionView() {
            return mCurrentTimeTv;
        }

        /**
         * Writes the same formatted position to the normal and fast-scroll labels.
         */
        protected void onSetCurrentPositionLabel(long currentTimeMs) {
            if (mCurrentTimeTv != null) {
                formatTime(currentTimeMs, mTempBuilder);
                mCurrentTimeTv.setText(mTempBuilder.toString());
                fastScrollCurrentTimeTv.setText(mTempBuilder.toString());
            }
        }

        private void goToStart() {
            if (!startSeek()) {
                return;
            }
            setSeekbarsProgress(0);
            mSeekClient.onSeekPositionChanged(0);
            playAtNewPos();
        }

        int counter = 0;

        /**
         * Called for each player position update. While a program switch is pending it counts
         * updates and then seeks. Otherwise it updates the label and the bar, and it advances to
         * the next program at the end.
         */
        void setCurrentPosition(long currentPositionInMs) {
            // After a next-program switch, the fifth update seeks to 1 ms. Positions reported
            // before that are ignored.
            if (isGoToStartAfterOnNextNeeded) {
                counter++;
                if (counter >= UPDATE_ITERATIONS_TO_DELAY) {
                    setSeekbarsProgress(0);
                    newPos = 1;
                    mCurrentTimeInMs = 1;
                    playAtNewPos();
                    isGoToStartAfterOnNextNeeded = false;
                    onSetCurrentPositionLabel(0);
                    counter = 0;
                }
                return;
            }
            // After a previous-program switch, the fifth update seeks to mCurrentTimeInMs, which
            // is either the previous program's end or 0.
            if (onPreviousPushed) {
                counter++;
                if (counter == UPDATE_ITERATIONS_TO_DELAY) {
                    onPreviousPushed = false;
                    counter = 0;
                    newPos = mCurrentTimeInMs;
                    // When coming from a backward seek, one 10 s step back from the end is
                    // applied. The later bar click flips isPaused, which playAtNewPos has just
                    // cleared, to true, so the play/pause action is fired once more.
                    if (!fromStart) {
                        onBackward(true);
                    }
                    playAtNewPos();
                    if (!fromStart) {
                        onProgressBarClicked(ViewHolder.this);
                    }
                }
                return;
            }
            // The label keeps moving during a seek, while the bar shows the seek target instead.
            if (currentPositionInMs != mCurrentTimeInMs) {
                onSetCurrentPositionLabel(currentPositionInMs);
            }
            // While seeking, the player's position is not stored, so newPos stays relative to
            // where the seek began.
            if (!mInSeek) {
                mCurrentTimeInMs = currentPositionInMs;
                int progress = 0;
                if (mTotalTimeInMs > 0) {
                    // The bar shows progress through the scheduled program. For example, 1,800,000
                    // ms of 3,600,000 ms is about half of Integer.MAX_VALUE.
                    double currentTimeInEpgProgress = mCurrentTimeInMs / (double) (currentEpgDuration);
                    double currentTimeInTotalProgress = mCurrentTimeInMs / (double) (mTotalTimeInMs);
                    progress = (int) (Integer.MAX_VALUE * currentTimeInEpgProgress);
                    double currentTimeInDurationProgress = mCurrentTimeInMs / (double) (currentDownloadedTimeEpg);
                    // Reaching the end by total time, downloaded length or schedule asks for the
                    // next program. onNextEpgClicked ignores the request while that program has
                    // not started.
                    if (currentTimeInTotalProgress >= 1 || currentTimeInDurationProgress >= 1 || currentTimeInEpgProgress >= 1) {
                        onNextEpgClicked(true);
                    }
                }
                setSeekbarsProgress(progress);
            }
        }

        /**
         * The secondary bar shows the downloaded share of a live program, for example 1,800,000 of
         * 3,600,000 ms as about half. A past program is shown as fully available. The buffered
         * position itself does not affect the bar.
         */
        void setBufferedPosition(long bufferedPositionInMs) {
            mSecondaryProgressInMs = bufferedPositionInMs;
            double durationToTotalDuration = ((double) (currentDownloadedTimeEpg) / currentEpgDuration);
            int exoDurationInPercents = (int) (durationToTotalDuration * Integer.MAX_VALUE);
            if (currentEpg.isCurrent()) {
                setSeekbarsSecondaryProgress(exoDurationInPercents);
            } else {
                setSeekbarsSecondaryProgress(Integer.MAX_VALUE);
            }
        }

        private void setSeekbarsSecondaryProgress(int progress) {
            mProgressBar.setSecondaryProgress(progress);
            fastScrollProgressBar.setSecondaryProgress(progress);
        }

        /**
         * Does nothing. onBindRowViewHolder calls it right after isCurrent is set and before
         * currentEpgDuration is computed.
         */
        protected void setEpgDuration() {
        }

        /**
         * Leaves seek mode without moving playback. The multiplier is reset even when no seek is
         * open.
         */
        void cancelSeek() {
            lastSeekTimeStamp = 0;
            seekMultiplier = NORMAL_SEEK_MULTIPLIER;
            if (!mInSeek) {
                return;
            }
            intervalStacking = 0;
            mInSeek = false;
            setCurrentTimeToSeekBars("");
            hideThumbsAndReset();
            // When paused, the bar returns to the position where the seek began. When playing,
            // only the thumb icons are restored.
            if (isPaused) {
                int percent = (int) ((double) mCurrentTimeInMs / currentEpgDuration * Integer.MAX_VALUE);
                setSeekbarsProgress(percent);
            } else {
                isPaused = false;
                changeProgressThumb();
            }
        }

        private void setCurrentTimeToSeekBars(String currentPositionText) {
            mProgressBar.setCurrentTime(currentPositionText);
            fastScrollProgressBar.setCurrentTime(currentPositionText);
        }

        /**
         * Commits newPos: it ends seek mode, sends the position to the seek client with cancelled
         * set to false, resets the provider and thumbnails, and marks playback as running. It
         * needs a seek client to have been set.
         */
        void playAtNewPos() {
            // A pending settings change consumes this call. Seek mode and the pending newPos stay
            // as they are.
            if (settingsChanged) {
                settingsChanged = false;
                return;
            }
            mInSeek = false;
            intervalStacking = 0;
            setCurrentTimeToSeekBars("");
            mSeekClient.onSeekPositionChanged(newPos);
            mSeekClient.onSeekFinished(false);
            if (mSeekDataProvider != null) {
                mSeekDataProvider.reset();
            }
            hideThumbsAndReset();
            isPaused = false;
            changeProgressThumb();
        }

        /**
         * Setting the hero to -1 makes the next updateThumbsInSeek load a full window. The
         * provider is fetched again on the next startSeek.
         */
        void hideThumbsAndReset() {
            mThumbHeroIndex = -1;
            mThumbsBar.clearThumbBitmaps();
            mSeekDataProvider = null;
            mPositions = null;
            mPositionsLength = 0;
            hideThumbsWithAnimation();
        }

        /**
         * The fade starts only from full opacity, so a fade already running is not restarted.
         */
        private void hideThumbsWithAnimation() {
            if (mThumbsBar.getAlpha() == 1.0f) {
                mThumbsBar.animate().alpha(0.0f).setDuration(200);
            }
        }

        /**
         * The fade-in starts only from fully hidden, after a 100 ms delay.
         */
        private void showThumbsWithAnimation() {
            if (mThumbsBar.getAlpha() == 0.0f) {
                mThumbsBar.animate().alpha(1.0f).setStartDelay(100).setDuration(200);
            }
        }

        /**
         * Picks the play or pause icons for both bars and the action icon from isPaused, then
         * refreshes the hover text for the bar's current focus.
         */
        void changeProgressThumb() {
            int progressIconRes = isPaused ? R.drawable.ic_play_control : R.drawable.pause;
            int seekbarActionRes = isPaused ? R.drawable.ic_play_active : R.drawable.ic_pause_active;
            mProgressBar.setThumb(mProgressBar.getContext().getDrawable(progressIconRes));
            fastScrollProgressBar.setThumb(mProgressBar.getContext().getDrawable(progressIconRes));
            seekbarActionIv.setImageDrawable(mProgressBar.getContext().getDrawable(seekbarActionRes));
            setHoverTextProgressBar(mProgressBar.isFocused());
        }

        /**
         * Runs 500 ms after a seek key release to show that OK will play from the new position. In
         * fast-scroll mode the normal action icon is left alone.
         */
        void changeProgressThumbOnActionUp() {
            mProgressBar.setThumb(mProgressBar.getContext().getDrawable(R.drawable.ic_play_control));
            fastScrollProgressBar.setThumb(mProgressBar.getContext().getDrawable(R.drawable.ic_play_control));
            if (!MainActivity.fastScrollEnabled) {
                seekbarActionIv.setImageDrawable(mProgressBar.getContext().getDrawable(R.drawable.ic_play_active));
            }
            fastScrollSeekbarActionIv.setImageDrawable(mProgressBar.getContext().getDrawable(R.drawable.rewind_drawable));
            String hoverText = mProgressBar.isFocused() ? nextEpgHolder.getContext().getString(R.string.progress_bar_play) : "";
            if (latestViewHolder != null && latestViewHolder.mActionListener != null) {
                latestViewHolder.mActionListener.onViewHovered(hoverText);
                setHoverText(hoverText);
            }

        }

        /**
         * Reports the selected child, or null when none, to the item-selected listener. It does
         * nothing while the row is not selected.
         */
        void dispatchItemSelection() {
            if (!isSelected()) {
                return;
            }
            if (mSelectedViewHolder == null) {
                if (getOnItemViewSelectedListener() != null) {
                    getOnItemViewSelectedListener().onItemSelected(null, null, this, getRow());
                }
            } else {
                if (getOnItemViewSelectedListener() != null) {
                    getOnItemViewSelectedListener().onItemSelected(mSelectedViewHolder, mSelectedItem,
                            this, getRow());
                }
            }
        }

    }

    /**
     * Toggles the local play state and reports a play/pause action to every listener that is set.
     * The play-change listener receives the new isPaused value.
     */
    protected void onProgressBarClicked(ViewHolder vh) {
        if (vh == null) {
            return;
        }
        vh.isPaused = !vh.isPaused;
        vh.changeProgressThumb();
        // A PlayPauseAction is created lazily, once per holder, so the item and action listeners
        // always receive the same action object.
        if (vh.mPlayPauseAction == null) {
            vh.mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(vh.view.getContext());
        }

        if (vh.getOnItemViewClickedListener() != null) {
            vh.getOnItemViewClickedListener().onItemClicked(vh, vh.mPlayPauseAction, vh,
                    vh.getRow());
        }
        if (mOnActionClickedListener != null) {
            mOnActionClickedListener.onActionClicked(vh.mPlayPauseAction);
        }
        if (onPlayChangeListener != null) {
            onPlayChangeListener.onPlayChange(vh.isPaused);
        }
    }

    public void setOnPlayChangeListener(OnPlayChangeListener onPlayChangeListener) {
        this.onPlayChangeListener = onPlayChangeListener;
    }

    public void setDefaultSeekIncrement(float increment) {
        mDefaultSeekIncrement = increment;
    }

    public float getDefaultSeekIncrement() {
        return mDefaultSeekIncrement;
    }

    public void setUsingDefaultSelectEffect(boolean usingDefaultSelectEffect) {
        isUsingDefaultSelectEffect = usingDefaultSelectEffect;
    }

    @Override
    public boolean isUsingDefaultSelectEffect() {
        return isUsingDefaultSelectEffect;
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        // Each row inflates the mini EPG layout. A click on the root makes it fully opaque again,
        // undoing any select-level fade.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_mini_epg_leanback, parent, false);
        v.setOnClickListener(view -> {
            view.setAlpha(1);
        });
        return new ViewHolder(v, mDescriptionPresenter);
    }

    @Override
    public void onReappear(RowPresenter.ViewHolder holder) {
        // Focus goes back to the play/pause bar only if the row still had focus.
        ViewHolder vh = (ViewHolder) holder;
        if (vh.view.hasFocus()) {
            vh.mProgressBar.requestFocus();
        }
    }

    @Override
    protected void onRowViewSelected(RowPresenter.ViewHolder holder, boolean selected) {
        super.onRowViewSelected(holder, selected);
        // Selection is reported only when the row becomes selected, not when it loses selection.
        if (selected) {
            ((ViewHolder) holder).dispatchItemSelection();
        }
    }

    /**
     * Fills the holder for the program the glue is playing, resets its seek state and starts
     * playback: a live program at its live edge, a past one at its start. The holder also becomes
     * latestViewHolder.
     */
    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);
        // This is set before anything else, because updateActionBtns and its helpers work through
        // latestViewHolder and not through vh.
        latestViewHolder = ((ViewHolder) holder);
        final ViewHolder vh = (ViewHolder) holder;
        PlaybackControlsRow row = (PlaybackControlsRow) vh.getRow();
        VideoPlayerGlue playerGlue = (VideoPlayerGlue) ((PlaybackControlsRow) item).getItem();

        EPG currentEpg = playerGlue.getCurrentEpg();
        vh.currentEpg = currentEpg;
        // With no current program only the null EPG is stored. The views, listeners and progress
        // callback are left as they were.
        if (currentEpg == null) {
            return;
        }
        vh.isCurrent = currentEpg.isCurrent();
        vh.setEpgDuration();
        // EPG times are in seconds since the epoch and are converted to ms for formatting.
        long startTimeInMillis = currentEpg.getStart() * 1000;
        String day = TimeUtil.INSTANCE.getDayOfWeek(playerGlue.getContext(), startTimeInMillis);
        String date = TimeUtil.INSTANCE.formatDateddMMyy(startTimeInMillis);
        String startTime = TimeUtil.INSTANCE.formatDateHHmm(startTimeInMillis);
        String endTime = TimeUtil.INSTANCE.formatDateHHmm(currentEpg.getStop() * 1000);
        vh.progressStartTime.setText(startTime);
        vh.fastScrollProgressStartTime.setText(startTime);
        vh.progressEndTime.setText(endTime);
        vh.fastScrollProgressEndTime.setText(endTime);

        String dayAndDate = String.format(playerGlue.getContext().getResources().getString(R.string.day_of_week_and_date), day, date);
        vh.currentEpgDateTv.setText(dayAndDate);
        vh.fastScrollEpgDateTv.setText(dayAndDate);

        String categories = String.format(playerGlue.getContext().getString(R.string.current_program_genre), currentEpg.getMajor_category());
        String title = currentEpg.getTitle();
        // Title and category share one line, with only the title bold. For a title "News" the span
        // covers characters 0 to 4.
        SpannableString spannableString = new SpannableString(title + EMPTY_SPACE + categories);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        vh.currentEpgTitleTv.setText(spannableString);
        //set in full screen epg title

        vh.fastScrollEpgTitleTv.setText(title);

        vh.fastScrollEpgSubTitle.setText(currentEpg.getSubtitle());

        vh.currentEpgInfoTv.setText(currentEpg.getSubtitle());
        int channelNumber = ChannelController.INSTANCE.getChannel().getChannelNumber();
        vh.currentEpgChannelNumberTv.setText(String.valueOf(channelNumber));
        ChannelItem channel = playerGlue.getCurrentChannel();
        // The track labels stay hidden when the glue reports no track availability, because
        // updateActionBtns then returns early.
        vh.subtitleAction.setVisibility(View.INVISIBLE);
        vh.audioAction.setVisibility(View.INVISIBLE);
        vh.displayAction.setVisibility(View.INVISIBLE);
        updateActionBtns(channel, playerGlue.getTrackConstantEnableArray());

        ThumbnailLoadingHelper.INSTANCE.loadCenterLogo(vh.currentChannelLogoIv, channel.getImages());
        vh.currentChannelNameTv.setText(channel.getName());

        // For example, a start of 36,000 and a stop of 39,600 give 3,600,000 ms, shown as " /
        // 1:00:00".
        vh.currentEpgDuration = (currentEpg.getStop() - currentEpg.getStart()) * 1000;
        vh.onSetDurationLabel(vh.currentEpgDuration);
        vh.currentEpgEndTime = (currentEpg.getStop() * 1000);
        EPG nextEpg = playerGlue.getNextEpg();
        initNextEpgFields(vh, nextEpg);
        vh.mActionListener = playerGlue.getmActionListener();
        vh.mMultilanguageLister = playerGlue.getmMultilanguageListener();
        EPG previousEpg = playerGlue.getPreviousEpg();
        initPreviousEpg(vh, previousEpg);
        // The seek state is reset for the new program, and a seek left open on the previous
        // program is closed without moving playback.
        vh.isPaused = false;
        vh.intervalStacking = 0;
        vh.newPos = 0;
        if (vh.mInSeek) {
            vh.cancelSeek();
        }
        // Both paths commit through playAtNewPos, so a seek client must already be set on this
        // holder. A past program starts at newPos 0.
        if (currentEpg.isCurrent()) {
            vh.triggerNextEpgOrGoToLive();
        } else {
            vh.playAtNewPos();
        }
        // The progress callback is attached after all the fields above are filled, so the
        // callbacks that follow use this program's durations.
        row.setOnPlaybackProgressChangedListener(vh.mListener);

        // Refreshes the next card's hover text, because isCurrent may have changed its wording.
        vh.setHoveredTextForNextEpgView(vh.nextEpgHolder.hasFocus());
    }

    /**
     * Shows the three track buttons in their enabled or disabled look and wires their clicks,
     * D-pad limits and focus handling. Without availability data nothing changes.
     */
    private void updateActionBtns(ChannelItem channel, SparseBooleanArray availableTracks) {
        if (availableTracks == null) {
            return;
        }
        boolean isThereAvailableSubtitles = availableTracks.get(C.TRACK_TYPE_TEXT);
        boolean isThereAvailableAudios = availableTracks.get(C.TRACK_TYPE_AUDIO);
        boolean isThereAvailableDisplay = availableTracks.get(C.TRACK_TYPE_VIDEO);
        updateActionView(latestViewHolder.subtitleActionImage, latestViewHolder.subtitleAction, C.TRACK_TYPE_TEXT, isThereAvailableSubtitles);
        updateActionView(latestViewHolder.audioActionImage, latestViewHolder.audioAction, C.TRACK_TYPE_AUDIO, isThereAvailableAudios);
        updateActionView(latestViewHolder.displayActionImage, latestViewHolder.displayAction, C.TRACK_TYPE_VIDEO, isThereAvailableDisplay);
        updateActionBtnsKeyListener(isThereAvailableSubtitles, isThereAvailableAudios);
        updateOnFocusChangeListeners(isThereAvailableSubtitles, isThereAvailableAudios);
    }

    /**
     * Sets the three labels to the tracks the settings manager reports as in use. It needs a bound
     * holder.
     */
    public void updateActionButtonText(SettingsManager settingsManager) {
        latestViewHolder.subtitleAction.setText(settingsManager.getCurrentlyUsedSubs());
        latestViewHolder.displayAction.setText(settingsManager.getCurrentlyUsedVideo());
        latestViewHolder.audioAction.setText(settingsManager.getCurrentlyUsedAudio());
    }

    /**
     * Picks the horizontal focus limits. The listeners treat subtitles as the leftmost button and
     * display as the rightmost, and a disabled button is skipped or isolated.
     */
    private void updateActionBtnsKeyListener(boolean isThereAvailableSubtitles, boolean isThereAvailableAudios) {
        if (isThereAvailableSubtitles && isThereAvailableAudios) {
            onAllTrackEnabled();
        } else if (!isThereAvailableSubtitles && !isThereAvailableAudios) {
            onAudioAndSubtitlesDisabled();
        } else if (isThereAvailableSubtitles) {
            onAudioDisabled();
        } else {
            onSubtitlesDisabled();
        }
    }

    /**
     * With neither subtitles nor audio, only display stays reachable, and it blocks both left and
     * right.
     */
    private void onAudioAndSubtitlesDisabled() {
        latestViewHolder.subtitleActionImage.setOnKeyListener(null);
        latestViewHolder.audioActionImage.setOnKeyListener(null);
        latestViewHolder.displayActionImage.setOnKeyListener(getHorizontalRestrictKeyListener());
    }

    /**
     * With audio missing, left is blocked on subtitles and right jumps straight from subtitles to
     * display. Display blocks right.
     */
    private void onAudioDisabled() {
        latestViewHolder.subtitleActionImage.setOnKeyListener((view, keyCode, keyEvent) -> {
            if (DPadKeyHelper.INSTANCE.isLeftNavigationEvent(keyCode)) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                latestViewHolder.subtitleActionImage.clearFocus();
                latestViewHolder.displayActionImage.requestFocus();
                return true;
            }
            return false;
        });
        latestViewHolder.audioActionImage.setOnKeyListener(null);
        latestViewHolder.displayActionImage.setOnKeyListener(getRestrictToRightKeyListener());
    }

    /**
     * With subtitles missing, audio blocks left and display blocks right.
     */
    private void onSubtitlesDisabled() {
        latestViewHolder.subtitleActionImage.setOnKeyListener(null);
        latestViewHolder.audioActionImage.setOnKeyListener(getRestrictToLeftKeyListener());
        latestViewHolder.displayActionImage.setOnKeyListener(getRestrictToRightKeyListener());
    }

    /**
     * With all tracks present, only the outer edges are blocked: left on subtitles, right on
     * display.
     */
    private void onAllTrackEnabled() {
        latestViewHolder.subtitleActionImage.setOnKeyListener(getRestrictToLeftKeyListener());
        latestViewHolder.audioActionImage.setOnKeyListener(null);
        latestViewHolder.displayActionImage.setOnKeyListener(getRestrictToRightKeyListener());
    }

    /**
     * Consumes left moves, including the shift-left key, so focus cannot leave past this button.
     * Other keys keep their normal handling.
     */
    private View.OnKeyListener getRestrictToLeftKeyListener() {
        return (view, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
                return true;
            }
            return false;
        };
    }

    private View.OnKeyListener getRestrictToRightKeyListener() {
        return (view, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return true;
            }
            return false;
        };
    }

    /**
     * Consumes both left and right moves as the left/right helper defines them.
     */
    private View.OnKeyListener getHorizontalRestrictKeyListener() {
        return (view, keyCode, keyEvent) -> {
            if (DPadKeyHelper.INSTANCE.isLeftNavigationEvent(keyCode) || DPadKeyHelper.INSTANCE.isRightNavigationEvent(keyCode)) {
                return true;
            }
            return false;
        };
    }

    /**
     * Each button shows its hover hint and a ripple background while focused and clears the other
     * two backgrounds. A subtitle or audio button whose track is missing passes focus on to the
     * next available button. The availability flags are captured at bind time.
     */
    private void updateOnFocusChangeListeners(boolean isThereAvailableSubtitles, boolean isThereAvailableAudios) {
        latestViewHolder.subtitleActionImage.setOnFocusChangeListener((view, hasFocus) -> {
            String hoverText = hasFocus ? latestViewHolder.subtitleActionImage.getContext().getString(R.string.subtitles_action_focused) : "";
            latestViewHolder.mActionListener.onViewHovered(hoverText);
            latestViewHolder.setHoverText(hoverText);
            if (hasFocus) {
                latestViewHolder.subtitleActionImage.setBackground(view.getContext().getDrawable(R.drawable.ripple_effect_circle));
                latestViewHolder.audioActionImage.setBackground(null);
                latestViewHolder.displayActionImage.setBackground(null);
                // Focus passes to audio when it exists, otherwise to display.
                if (!isThereAvailableSubtitles) {
                    latestViewHolder.subtitleActionImage.clearFocus();
                    if (!isThereAvailableAudios) {
                        latestViewHolder.displayActionImage.requestFocus();
                    } else {
                        latestViewHolder.audioActionImage.requestFocus();
                    }
                }
            } else {
                latestViewHolder.subtitleActionImage.setBackground(null);
            }
        });
        latestViewHolder.audioActionImage.setOnFocusChangeListener((view, hasFocus) -> {
            String hoverText = hasFocus ? latestViewHolder.subtitleActionImage.getContext().getString(R.string.audio_action_focused) : "";
            latestViewHolder.mActionListener.onViewHovered(hoverText);
            latestViewHolder.setHoverText(hoverText);
            if (hasFocus) {
                latestViewHolder.audioActionImage.setBackground(view.getContext().getDrawable(R.drawable.ripple_effect_circle));
                latestViewHolder.subtitleActionImage.setBackground(null);
                latestViewHolder.displayActionImage.setBackground(null);
                if (!isThereAvailableAudios) {
                    latestViewHolder.audioActionImage.clearFocus();
                    if (!isThereAvailableSubtitles) {
                        latestViewHolder.displayActionImage.requestFocus();
                    } else {
                        latestViewHolder.subtitleActionImage.requestFocus();
                    }
                }
            } else {
                latestViewHolder.audioActionImage.setBackground(null);
            }
        });
        // Display has no redirect, because it is the fallback target of the other two.
        latestViewHolder.displayActionImage.setOnFocusChangeListener((view, hasFocus) -> {
            String hoverText = hasFocus ? latestViewHolder.subtitleActionImage.getContext().getString(R.string.resolution_action_focused) : "";
            latestViewHolder.mActionListener.onViewHovered(hoverText);
            latestViewHolder.setHoverText(hoverText);
            if (hasFocus) {
                latestViewHolder.displayActionImage.setBackground(view.getContext().getDrawable(R.drawable.ripple_effect_circle));
                latestViewHolder.subtitleActionImage.setBackground(null);
                latestViewHolder.audioActionImage.setBackground(null);
            } else {
                latestViewHolder.displayActionImage.setBackground(null);
            }
        });
    }

    /**
     * Always shows the button and its label, with the icon and background for the enabled state.
     * Only enabled buttons get a click listener; a disabled one has its listener removed.
     */
    private void updateActionView(ImageView imageView, TextView textView, int type, boolean isEnabled) {
        Context context = imageView.getContext();
        textView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(ContextCompat.getDrawable(context, getActionImage(type, isEnabled)));
        textView.setBackground(ContextCompat.getDrawable(context, isEnabled ? R.drawable.mini_epg_actions_background : R.drawable.mini_epg_actions_background_unactive));
        View.OnClickListener listener = null;
        if (isEnabled) {
            listener = view -> {
                if (latestViewHolder.mMultilanguageLister != null) {
                    // The click is passed on after the ripple delay, with the track type telling
                    // the multilanguage listener which selector to open.
                    handler.postDelayed(() -> {
                        latestViewHolder.mMultilanguageLister.onActionViewClicked(type);
                    }, WAIT_FOR_RIPPLE_ANIMATION_DELAY);
                }
            };

        }
        imageView.setOnClickListener(listener);
    }

    /**
     * Video and any other track type use the display icons.
     */
    private int getActionImage(int type, boolean isEnabled) {
        switch (type) {
            case C.TRACK_TYPE_TEXT:
                return isEnabled ? R.drawable.icon_sub : R.drawable.icon_sub_unactive;
            case C.TRACK_TYPE_AUDIO:
                return isEnabled ? R.drawable.icon_audio : R.drawable.icon_audio_unactive;
            default:
                return isEnabled ? R.drawable.icon_display : R.drawable.icon_display_unactive;
        }
    }

    /**
     * Converts the previous program's seconds to ms. For example, 36,000 to 39,600 gives
     * 3,600,000. It stays 0 when there is no previous program.
     */
    private void initPreviousEpg(ViewHolder vh, EPG previousEpg) {
        vh.previousEpgDuration = 0;
        if (previousEpg != null) {
            Long start = previousEpg.getStart();
            Long stop = previousEpg.getStop();
            vh.previousEpgDuration = stop - start;
            vh.previousEpgDuration = vh.previousEpgDuration * 1000;
        }
    }

    /**
     * Fills the next-program card: its time range, title, category, reminder marker and live
     * status. It also records its start for onNextEpgClicked. Without a next program the card is
     * emptied.
     */
    private void initNextEpgFields(ViewHolder vh, EPG nextEpg) {
        if (nextEpg != null) {
            long startLong = nextEpg.getStart();
            startLong = startLong * 1000;
            long endLong = nextEpg.getStop();
            endLong = endLong * 1000;
            String start = TimeUtil.INSTANCE.formatDateHHmm(startLong);
            String end = TimeUtil.INSTANCE.formatDateHHmm(endLong);

            vh.nextEpgDurationTv.setText(start + " - " + end);
            int reminderVisibility = nextEpg.isHasReminder() ? View.VISIBLE : View.GONE;
            vh.nextEpgReminderImageView.setVisibility(reminderVisibility);
            // On a past program the card jumps to the next one without rewinding it to the start.
            // On a live program it toggles a reminder for the next program.
            vh.nextEpgHolder.setOnClickListener(view -> {
                if (!vh.isCurrent) {
                    vh.onNextEpgClicked(false);
                } else {
                    // The reminder callbacks keep the marker, the EPG flag and the presenter's
                    // listener in step. They return Unit.INSTANCE because they are Kotlin function
                    // types.
                    ReminderHelper.INSTANCE.handleReminderClick(nextEpg, (FragmentActivity) view.getContext(), () -> {
                        vh.nextEpgReminderImageView.setVisibility(View.VISIBLE);
                        nextEpg.setHasReminder(true);
                        if (onReminderAddedListener != null) {
                            onReminderAddedListener.onReminderAdded(nextEpg);
                        }
                        return Unit.INSTANCE;
                    }, () -> {
                        vh.nextEpgReminderImageView.setVisibility(View.GONE);
                        nextEpg.setHasReminder(false);
                        if (onReminderAddedListener != null) {
                            onReminderAddedListener.onReminderRemoved(nextEpg);
                        }
                        return Unit.INSTANCE;
                    });
                }
            });
            vh.nextEpgTitleTv.setText(nextEpg.getTitle());
            vh.nextEpgCategoriesTv.setText(nextEpg.getMajor_category());
            // Stored in ms so onNextEpgClicked can compare it with System.currentTimeMillis().
            vh.nextEpgStartTime = nextEpg.getStart() * 1000;
            vh.isNextLiveEpg = nextEpg.isCurrent();
            Drawable liveStatusDrawable = LiveStatusDrawableUtilKt.getLiveStatusDrawable(nextEpg, vh.nextEpgLabelIv.getContext(), false);
            vh.nextEpgLabelIv.setImageDrawable(liveStatusDrawable);
        } else {
            // A start of 0 never blocks onNextEpgClicked, and the next program counts as live.
            vh.nextEpgDurationTv.setText("");
            vh.nextEpgTitleTv.setText("");
            vh.nextEpgCategoriesTv.setText("");
            vh.nextEpgStartTime = 0;
            vh.isNextLiveEpg = true;
        }
    }

    /**
     * Shows or hides the reminder marker from the given EPG's flag and relayouts the card for the
     * new size.
     */
    public void updateNextEpgReminder(EPG nextEpgData) {
        int visibility = nextEpgData.isHasReminder() ? View.VISIBLE : View.GONE;
        latestViewHolder.nextEpgReminderImageView.setVisibility(visibility);
        latestViewHolder.nextEpgHolder.requestLayout();
    }

    /**
     * The progress callback is detached and pending thumb-icon updates are cancelled before the
     * base class unbinds, so neither reaches a holder that is no longer bound.
     */
    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
        ViewHolder vh = (ViewHolder) holder;
        PlaybackControlsRow playbackControlsRow = (PlaybackControlsRow) vh.getRow();
        playbackControlsRow.setOnPlaybackProgressChangedListener(null);
        playIconHandler.removeCallbacksAndMessages(null);
        super.onUnbindRowViewHolder(holder);
    }

    public void setDescriptionPresenter(Presenter descriptionPresenter) {
        mDescriptionPresenter = descriptionPresenter;
    }

    public void setOnActionClickedListener(OnActionClickedListener listener) {
        mOnActionClickedListener = listener;
    }

    public OnActionClickedListener getOnActionClickedListener() {
        return mOnActionClickedListener;
    }

    public void setProgressColor(@ColorInt int color) {
        mProgressColor = color;
        mProgressColorSet = true;
    }

    @ColorInt
    public int getProgressColor() {
        return mProgressColor;
    }

    private int getDefaultProgressColor(Context context) {
        TypedValue typedValue = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(R.attr.playbackProgressPrimaryColor,
                typedValue, true);

        return found ? context.getResources().getColor(typedValue.resourceId)
                : context.getResources().getColor(R.color.lb_playback_progress_color_no_theme);
    }

    public interface OnReminderAddedListener {
        void onReminderAdded(EPG epg);

        void onReminderRemoved(EPG epg);
    }

    /**
     * Updates the start and end labels of both bars from the given program's times in seconds. It
     * does nothing for a null program or before the first bind.
     */
    public void updateSeekbarStartEndTime(EPG currentChannelEpg) {
        if (currentChannelEpg != null) {
            long startTimeInMillis = currentChannelEpg.getStart() * 1000;

            String startTime = TimeUtil.INSTANCE.formatDateHHmm(startTimeInMillis);
            String endTime = TimeUtil.INSTANCE.formatDateHHmm(currentChannelEpg.getStop() * 1000);

            if (latestViewHolder != null && latestViewHolder.progressStartTime != null) {
                latestViewHolder.progressStartTime.setText(startTime);
                latestViewHolder.fastScrollProgressStartTime.setText(startTime);
                latestViewHolder.progressEndTime.setText(endTime);
                latestViewHolder.fastScrollProgressEndTime.setText(endTime);
            }
        }
    }

}
