/*
 * Plays a channel's programme guide (EPG) entries as HLS streams inside a leanback playback
 * fragment, with an overlay that holds the playback controls row, a clock, and a row of programme
 * cards. playChannel, playEpgFromChannel and restartPlayer each read a channel's entries from the
 * database, rebuild the shared Playlist and pick mVideo. They build the ExoPlayer and its glue
 * through initializePlayer when none exists, add the rows adapter on that first build, and then
 * pass the chosen entry to play, which builds a live or VOD URL and prepares an HLS source whose
 * requests carry a bearer token. The player is released in onStop and rebuilt in onResume, and
 * source errors reload the last channel at the saved position. Reflection reaches two private
 * fields of PlaybackSupportFragment to restyle the control row fade and to select cards in the
 * rows. Track choices flow through TrackSelectionHelper back into the glue and the labels of the
 * settings action.
 */
package com.brivofen.android.ottplayer.leanback;

import android.animation.AnimatorInflater;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ItemAlignmentFacet;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;
import com.brivofen.android.ottplayer.EventLogger;
import com.brivofen.android.ottplayer.LogAccelerateInterpolator;
import com.brivofen.android.ottplayer.LogDecelerateInterpolator;
import com.brivofen.android.ottplayer.MainActivity;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.IDBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.helper.FormatterHelper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView;
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenter;
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenterKt;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.DefaultSettingsChangedEvent;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsManager;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPauseView;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackRowPresenter;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackSeekDataProvider;
import com.brivofen.android.ottplayer.leanback.miniepg.VideoFragmentGlueHostCustom;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.EPGItem;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.utils.LogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;

/**
 * Hosts the player view, the clock overlay and the pause logo over the base leanback rows; all
 * playback state lives in the fields below and is touched from lifecycle callbacks, player
 * callbacks and handler posts.
 */
public class PlaybackFragment extends PlaybackSupportFragment {

    /**
     * Called by TrackSelectionHelper once the user picks a track; notifyServer decides whether
     * updateCurrentChannel also pushes the settings to the server, and updatedChannel replaces
     * currentChannel.
     */
    public static interface OnTrackSelectedListener {
        void onTrackUpdated(boolean notifyServer, ChannelItem updatedChannel);
    }

    /**
     * Header name and value prefix joined in createDataSourceFactory, giving "Authorization:
     * Bearer <access token>" on every media request.
     */
    public static final String AUTHORIZATION = "Authorization";
    public static final String BEARER = "Bearer ";
    /**
     * The two values of mState; they tell setSurfaceHolderCallback whether a late callback must be
     * sent surfaceCreated at once.
     */
    static final int SURFACE_NOT_CREATED = 0;
    static final int SURFACE_CREATED = 1;
    /**
     * Returned by getTrackGroupCode when the player has no renderer of the asked type;
     * showChannelChooser stops on it.
     */
    private static final int NO_TRACKS_INCLUDED = -1;
    /**
     * Factor applied by loadAnimator to each inflated animator's duration; at 1 the durations from
     * the resources stay as they are.
     */
    private static final int ANIMATION_MULTIPLIER = 1;
    public static final String ELEMENTAL_FLAVOR = "elementalFlavor";
    /**
     * Both progress bar delays are 8000 ms, so onViewCreated sets an 8 second initial delay
     * whichever branch it takes.
     */
    public static final int PROGRESS_BAR_INITIAL_DELAY_TELEKABEL = 8000;
    public static final int PROGRESS_BAR_INITIAL_DELAY_ELEMENTAL = 8000;
    /**
     * Delay in ms between showing the overlay and selecting the playing programme's card.
     */
    public static final int DELAY_MILIS_TO_SCROLL_CHANNEL = 150;
    /**
     * Index of the programme card row in the rows adapter; initializeRelatedVideosRow adds the
     * controls row first at index 0 and this row second.
     */
    public static final int ROW_POSITION_OF_CHANNELS = 1;
    /**
     * Compared with the clock holder's alpha in showClock, so only a clock that is fully faded out
     * is animated back in.
     */
    public static final double ALPHA_INVISIBLE = 0.0;
    /**
     * 86400 seconds; addEpgToPlaylist drops entries that start further than this past the server's
     * current time.
     */
    private static final long TWENTY_FOUR_HOURS = TimeUnit.HOURS.toSeconds(24);


    /**
     * Delay in ms between a card click and the start of playback.
     */
    public static final int WAIT_FOR_RIPPLE_ANIMATION_DELAY = 100;
    /**
     * Passed to LeanbackPlayerAdapter as its update period in ms.
     */
    public static final int UPDATE_DELAY = 16;

    /**
     * Outside listener that the inner surface callback forwards to; it may be set before or after
     * the surface exists.
     */
    SurfaceHolder.Callback mMediaPlaybackCallback;
    PlayerView simpleExoPlayerView;
    SurfaceView mVideoSurface;
    /**
     * Written only by the inner surface callback and by onDestroyView, so it mirrors whether
     * mVideoSurface currently has a surface.
     */
    int mState = SURFACE_NOT_CREATED;
    private Handler mainHandler;
    private SimpleExoPlayer mPlayer;
    private DefaultBandwidthMeter bandwidthMeter;
    TrackSelectionHelper trackSelectionHelper;
    private DefaultTrackSelector mTrackSelector;
    private Player.Listener mEventListener;
    private LeanbackPlayerAdapter mPlayerAdapter;
    private VideoPlayerGlue mPlayerGlue;
    private PlaylistActionListener mPlaylistActionListener;
    private MultilanguageListener mMultilanguageListener;
    private EventLogger eventLogger;
    private Playlist mPlaylist;
    private boolean isChooserFragmentOn = false;
    /**
     * Player position in ms saved when a source error arrives; restartLastPlayedChannel seeks back
     * to it after reloading.
     */
    private long lastLoadedPlayerPosition;
    private ArrayObjectAdapter epgListCursorAdapter;
    private TextView miniEpgActionText;
    private EpgCardPresenter cardPresenter;
    private CustomPauseView playLogo;
    private CustomPlaybackRowPresenter playbackRowPresenter;
    /**
     * Last percent given to changeItemAlignmentOffsetPercentForPlaybackRow;
     * isInFullPercentVisibility compares it with the full controls constant.
     */
    int currentRowPresenterPercentVisibility;
    /**
     * Filled through reflection by scrollToCurrentPlayingChannel, so it stays null until the
     * overlay has been shown once.
     */
    private RowsSupportFragment rowFragment;
    private ValueAnimator timeAndDateInAnimator;
    private ValueAnimator timeAndDateOutAnimator;
    private TextView currentTimeTv;
    private TextView currentDateTv;
    private ChannelItem currentChannel;
    private Handler scrollToCurrentChannelHandler;
    private Handler timeHandler;
    private TimeInterpolator mLogDecelerateInterpolator = new LogDecelerateInterpolator(100, 0);
    private TimeInterpolator mLogAccelerateInterpolator = new LogAccelerateInterpolator(100, 0);
    private ViewGroup currentTimeAndDateHolder;
    /**
     * Programme being played or chosen; playChannel and playEpgFromChannel set it to null until
     * the database answers, and it stays null when no entry matches.
     */
    @Nullable
    private EPG mVideo;
    private MainActivity.OnControlsEventListener controlsKeyListener;
    /**
     * Start time in seconds asked for by playEpgFromChannel; initGetEpgForChannel matches entries
     * against it by exact equality.
     */
    private long epgStartTime;
    private ViewGroup categoriesEntryContainer;

    /**
     * Rebuilds the playlist from a REST result and plays the programme that covers the device
     * clock, building the player, rows and glue afresh like initRestartPlayer. failure does
     * nothing, so the old playlist and player stay as they were.
     */
    ARestService.WrapperCallback<List<EPGItem>> restartPlayerEpgCallback = new ARestService.WrapperCallback<List<EPGItem>>() {
        @Override
        public void success(List<EPGItem> epgItems) {
            mPlaylist.clear();
            mPlaylist.setCurrentPosition(0);
            // Walking from the last index adds entries in the reverse of the order the list holds
            // them, each passing the 24-hour horizon in addEpgToPlaylist.
            for (int i = epgItems.size() - 1; i >= 0; i--) {
                EPG currEpg = epgItems.get(i).epg;
                addEpgToPlaylist(currEpg);
            }

            for (EPG currEpg : mPlaylist.getPlaylist()) {
                // Device clock in seconds; an entry is chosen when start <= now < stop, and when
                // several match, the last one in playlist order wins.
                long currentTimeInSecconds = System.currentTimeMillis() / 1000;

                if (currEpg.getStart() <= currentTimeInSecconds && currEpg.getStop() > currentTimeInSecconds) {
                    mVideo = currEpg; //currently playing epg
                }
            }

            // initializePlayer returns early without an activity and leaves the glue null, which
            // the check below catches before any rows are built.
            initializePlayer();

            if (mPlayerGlue == null) {
                return;
            }

            ArrayObjectAdapter rowsAdapter = initializeRelatedVideosRow();
            setAdapter(rowsAdapter);
            initGlue(mVideo);
            setSelectedPosition(0);

            play(mVideo);
            // Playback restarts with the overlay hidden, so the user sees only the video.
            hideControlsOverlay(true);
        }

        @Override
        public void failure(Call call, Throwable t) {
        }
    };

    /**
     * Replaces the base fade-out listener before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate runs first because the reflective lookup below reads an animator field of
        // the base class.
        super.onCreate(savedInstanceState);

        mPlaylist = new Playlist();

        // Null when the base field cannot be reached, in which case the base fade-out keeps its
        // own interpolator and listener.
        ValueAnimator valueAnimator = findRowFadeOutAnimator();
        // Created here in onCreate, so it posts to the thread that created the fragment; onStop
        // removes its pending scrolls.
        scrollToCurrentChannelHandler = new Handler();
        if (valueAnimator != null) {
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            setNewUpdateListenerToValueAnimator(valueAnimator);
        }
        // The clock animators are built once per fragment and reused by every show and hide.
        initTimeAndDateAnimator();
    }

    /**
     * Stops the title scrolling of the programme cards; does nothing before the card row has been
     * built.
     */
    public void clearCardPresenterCallbacks() {
        if (cardPresenter != null) {
            cardPresenter.clearTitleScrollingCallback();
        }
    }

    /**
     * Swaps the base fade-out listener for one that moves only the controls row at adapter
     * position 0. Alpha is only ever lowered, so a row already more transparent stays so, and the
     * row slides down by translateY times (1 - fraction). Example: with fraction 0.25 and a 40 px
     * major offset, translationY is 30 px.
     */
    private void setNewUpdateListenerToValueAnimator(ValueAnimator valueAnimator) {
        valueAnimator.removeAllUpdateListeners();
        valueAnimator.addUpdateListener(animation -> {
            if (rowFragment == null || rowFragment.getVerticalGridView() == null) { //PlaybackSupportFragment may not be initialized yet
                return;
            }
            VerticalGridView verticalGridView = rowFragment.getVerticalGridView();
            // Only the controls row is faded; the card row below is left to the base fragment.
            RecyclerView.ViewHolder viewHolder = verticalGridView.findViewHolderForAdapterPosition(0);
            if (viewHolder == null) {
                return;
            }

            int majorTranslateY = getResources()
                    .getDimensionPixelSize(R.dimen.lb_playback_major_fade_translate_y);
            int minorTranslateY = getResources()
                    .getDimensionPixelSize(R.dimen.lb_playback_minor_fade_translate_y);

            final View view = viewHolder.itemView;

            if (view != null) {
                float fraction = (Float) animation.getAnimatedValue();
                // Alpha never rises here; at fraction 0.6 a row already at 0.4 keeps 0.4.
                if (view.getAlpha() > fraction) {
                    view.setAlpha(fraction);
                }
                // The large offset applies while the grid's selection is on the controls row at
                // position 0, the small one while another row is selected.
                int translateY = verticalGridView.getSelectedPosition() != 0 ? minorTranslateY : majorTranslateY;
                view.setTranslationY(translateY * (1 - fraction));
            }
        });
    }

    /**
     * Undoes a started first animation by reversing it, and otherwise plays the second. Outside
     * auto-hide, end() right after jumps to the final value, so the change looks instant. Example:
     * hideClock passes the in-animator first, so a clock that is still fading in is reversed, and
     * one already shown gets the out-animator.
     */
    void reverseFirstOrStartSecond(ValueAnimator first, ValueAnimator second, boolean fromAutoHide) {

        // isStarted is true only while an animator runs or waits on its start delay, so a finished
        // first animator leads to the second branch.
        if (first.isStarted()) {
            first.reverse();
            if (!fromAutoHide) {
                first.end();
            }
        } else {

            second.start();

            if (!fromAutoHide) {
                second.end();
            }
        }
    }

    private void initTimeAndDateAnimator() {

        // Both animators share this listener, so the alpha and the offset follow the same animated
        // value: at 1 the clock is opaque and translateDy px down, at 0 it is hidden and back at
        // rest.
        int translateDy = this.getResources().getDimensionPixelSize(R.dimen.mini_epg_time_and_date_translate_dy_small);

        ValueAnimator.AnimatorUpdateListener updateListener = animation -> {
            if (currentTimeAndDateHolder != null) {
                float fraction = (float) animation.getAnimatedValue();
                currentTimeAndDateHolder.setAlpha(fraction);
                currentTimeAndDateHolder.setTranslationY(translateDy * fraction);
            }
        };

        // Fade in decelerates and fade out accelerates, through the log interpolators built with
        // the field initialisers.
        timeAndDateInAnimator = loadAnimator(this.getActivity(), R.animator.lb_playback_controls_fade_in);
        timeAndDateInAnimator.addUpdateListener(updateListener);
        timeAndDateInAnimator.setInterpolator(mLogDecelerateInterpolator);

        timeAndDateOutAnimator = loadAnimator(this.getActivity(), R.animator.lb_playback_controls_fade_out);
        timeAndDateOutAnimator.addUpdateListener(updateListener);
        timeAndDateOutAnimator.setInterpolator(mLogAccelerateInterpolator);
    }

    private ValueAnimator loadAnimator(Context context, int resId) {
        ValueAnimator animator = (ValueAnimator) AnimatorInflater.loadAnimator(context, resId);
        // With the factor at 1 this leaves the resource duration unchanged; a larger factor would
        // stretch every clock animation alike.
        animator.setDuration(ANIMATION_MULTIPLIER * animator.getDuration());
        return animator;
    }

    /**
     * Removes every queued tick, so the clock stops updating until restartTimeAndDateTimer posts a
     * new one.
     */
    private void releaseTimeAndDateTimer() {
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Clears any pending tick before posting a new one, so only one update loop ever runs.
     */
    private void restartTimeAndDateTimer() {

        // Does nothing before initTimeAndDateView has created the handler.
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
            timeHandler.sendEmptyMessage(TimeHandler.MSG_UPDATE_TIME);
        }
    }

    /**
     * Static and holding only weak references, so queued messages keep neither the fragment nor
     * the text views alive.
     */
    private static class TimeHandler extends Handler {
        final static int TIME_AND_DATE_UPDATE_INTERVAL = 1000;

        final static int MSG_UPDATE_TIME = 1;
        WeakReference<TextView> currentTimeTextView;
        WeakReference<TextView> currentDateTv;

        TimeHandler(TextView currentTimeTv, TextView currentDateTv) {
            currentTimeTextView = new WeakReference<>(currentTimeTv);
            this.currentDateTv = new WeakReference<>(currentDateTv);

        }

        @Override
        public void handleMessage(Message msg) {

            // Each tick updates both views and queues the next tick 1000 ms later; the loop runs
            // until someone removes the handler's messages.
            if (msg.what == MSG_UPDATE_TIME) {
                changeTime(currentTimeTextView.get(), currentDateTv.get());

                sendEmptyMessageDelayed(MSG_UPDATE_TIME, TIME_AND_DATE_UPDATE_INTERVAL);

            }
        }

        private void changeTime(TextView currentTimeTv, TextView currrentDateTv) {
            // Once either view has been collected the tick skips the update, but handleMessage
            // still queues the next one.
            if (currentTimeTv == null || currrentDateTv == null) {
                return;
            }

            currentTimeTv.setText(FormatterHelper.formatTime(ServerTimeHelper.getCurrentTime()));
            currrentDateTv.setText(FormatterHelper.formatDateDayOfWeek(ServerTimeHelper.getCurrentTime()).toUpperCase());
        }
    }

    /**
     * Inflates the clock overlay, puts it just above the player view, sets the date at once and
     * starts the tick loop. It also finds the action label and the categories entry that other
     * methods show and hide.
     */
    private void initTimeAndDateView(ViewGroup root) {

        currentTimeAndDateHolder = (ViewGroup) LayoutInflater.from(getContext(this)).inflate(R.layout
                .playback_fragment_date_time, root, false);

        // onCreateView has already placed the player view at index 0, so index 1 puts the clock
        // over the video and under the base controls.
        root.addView(currentTimeAndDateHolder, 1);

        currentTimeTv = currentTimeAndDateHolder.findViewById(com.brivofen.android.ottplayer.whitelabel.R.id.channelListTime);
        currentDateTv = currentTimeAndDateHolder.findViewById(com.brivofen.android.ottplayer.whitelabel.R.id.channelsListDate);
        // The date is shown at once, and the time waits for the first tick, which is sent right
        // after.
        currentDateTv.setText(FormatterHelper.formatDateDayOfWeek(ServerTimeHelper.getCurrentTime()).toUpperCase());

        // The cast needs the time view to sit directly in a ConstraintLayout in this layout.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) currentTimeTv.getLayoutParams();
        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.mini_epg_time_and_date_margin_start), 0, 0, 0);
        currentTimeTv.setLayoutParams(lp);

        timeHandler = new TimeHandler(currentTimeTv, currentDateTv);
        // The first tick goes out now, and onStart restarts the loop after any stop.
        timeHandler.sendEmptyMessage(TimeHandler.MSG_UPDATE_TIME);

        miniEpgActionText = currentTimeAndDateHolder.findViewById(R.id.mini_epg_holder_action);
        categoriesEntryContainer = currentTimeAndDateHolder.findViewById(R.id.container_categories_entry);
    }

    /**
     * Added last, so the pause view draws above the player, the clock and the base controls.
     */
    private void initPauseView(ViewGroup root) {
        playLogo = new CustomPauseView(root.getContext());
        root.addView(playLogo);
    }


    /**
     * Returns the host activity, which is null while the fragment is detached.
     */
    public Context getContext(Fragment fragment) {
        return fragment.getActivity();
    }

    public boolean isChooserFragmentOn() {
        return isChooserFragmentOn;
    }

    public void setChooserFragmentOn(boolean isChooserFragmentOn) {
        this.isChooserFragmentOn = isChooserFragmentOn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class builds the controls hierarchy; a null root means there is nothing to
        // attach the player or overlays to.
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (root == null) {
            return null;
        }

        simpleExoPlayerView = (PlayerView) LayoutInflater.from(getContext(this))
                .inflate(R.layout.view_lb_video_surface, root, false);
        // The cast needs the player view's video surface to be a SurfaceView.
        mVideoSurface = (SurfaceView) simpleExoPlayerView.getVideoSurfaceView();
        // Index 0 places the video under every view the base class added.
        root.addView(simpleExoPlayerView, 0);


        initTimeAndDateView(root);

        initPauseView(root);

        // Keeps mState in step with the real surface and forwards each event to the outside
        // callback when one is set.
        mVideoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mMediaPlaybackCallback != null)
                    mMediaPlaybackCallback.surfaceCreated(holder);
                mState = SURFACE_CREATED;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (mMediaPlaybackCallback != null)
                    mMediaPlaybackCallback.surfaceChanged(holder, format, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mMediaPlaybackCallback != null)
                    mMediaPlaybackCallback.surfaceDestroyed(holder);
                mState = SURFACE_NOT_CREATED;
            }

        });

        // onViewCreated later switches the background to BG_NONE.
        setBackgroundType(BG_DARK);
        return root;
    }

    /**
     * Replays surfaceCreated to a callback that arrives after the surface exists, so late
     * listeners still get the holder; passing null just drops the current listener.
     */
    public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        mMediaPlaybackCallback = callback;
        if (mMediaPlaybackCallback != null) {
            if (mState == SURFACE_CREATED) {
                mMediaPlaybackCallback.surfaceCreated(mVideoSurface.getHolder());
            }
        }
    }

    /**
     * Fits the surface inside the view with the video's aspect ratio, filling the height when the
     * view is wider and the width otherwise, with integer division. Example: 1920x1080 view,
     * 640x480 video: 1920*480 > 1080*640, so height 1080 and width 640*1080/480 = 1440. A 1280x720
     * video takes the other branch: width 1920, height 720*1920/1280 = 1080.
     */
    @Override
    protected void onVideoSizeChanged(int videoWidth, int videoHeight) {

        if (getView() == null)
            return;

        int width = getView().getWidth();
        int height = getView().getHeight();
        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        if (width * videoHeight > height * videoWidth) {
            lp.height = height;
            lp.width = videoWidth * height / videoHeight;
        } else {
            lp.width = width;
            lp.height = videoHeight * width / videoWidth;
        }
        mVideoSurface.setLayoutParams(lp);
    }

    public SurfaceView getSurfaceView() {
        return mVideoSurface;
    }

    @Override
    public void onDestroyView() {
        // The surface is dropped with the view, and mState goes back to not created so
        // setSurfaceHolderCallback does not replay to a missing surface.
        mVideoSurface = null;
        mState = SURFACE_NOT_CREATED;
        super.onDestroyView();
    }

    /**
     * Reads the base class's private control row fade-out animator; a missing or inaccessible
     * field gives null after printing the stack trace.
     */
    private ValueAnimator findRowFadeOutAnimator() {
        ValueAnimator valueAnimator = null;
        try {
            Field mControlRowFadeOutAnimatorField = PlaybackSupportFragment.class
                    .getDeclaredField("mControlRowFadeOutAnimator");
            mControlRowFadeOutAnimatorField.setAccessible(true);

            valueAnimator = (ValueAnimator) mControlRowFadeOutAnimatorField.get(this);
            return valueAnimator;

        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return valueAnimator;
    }

    @Override
    public void onViewCreated(@NonNull View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Overrides the BG_DARK set in onCreateView once the view exists.
        setBackgroundType(BG_NONE);

        if ("mediahubFlavor".equals(ELEMENTAL_FLAVOR)) {
            getProgressBarManager().setInitialDelay(PROGRESS_BAR_INITIAL_DELAY_ELEMENTAL);
        } else {
            getProgressBarManager().setInitialDelay(PROGRESS_BAR_INITIAL_DELAY_TELEKABEL);
        }
    }

    /**
     * Keeps every past entry and any entry starting at most 24 hours past server now. Example:
     * with server now at 1000, a start of 87400 is kept and a start of 87401 is dropped.
     */
    private void addEpgToPlaylist(EPG currEpg) {
        if (currEpg.getStart() <= ServerTimeHelper.getCurrentTimeInSecconds() + TWENTY_FOUR_HOURS) {
            mPlaylist.add(currEpg);
        }
    }

    /**
     * Switches to a channel: records the channel and its id for later URL building, clears mVideo,
     * and asks the database for the channel's entries with the current server time;
     * initPlayedChannel then does the rest. A null channel is ignored.
     */
    public void playChannel(ChannelItem channelItem) {

        if (channelItem == null) {
            return;
        }

        currentChannel = channelItem;
        // Clearing mVideo keeps a programme of the previous channel from being played when no
        // entry of the new channel is current.
        mVideo = null;

        ChannelController.INSTANCE.setVodToLoadChannelID(channelItem.getId());

        IDBManager dbManager = DBManager.Companion.getInstance(getContext());
        long currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds();
        dbManager.getSortedEpgsDesc(channelItem.getId(), currentTimeInSecconds, dbEntries -> {
            List<EPG> allEpgs = DbModelMapperKt.mapEpgDbModel(dbEntries);
            initPlayedChannel(allEpgs);
            return Unit.INSTANCE;
        });
    }

    private void initPlayedChannel(List<EPG> allEpgs) {
        mPlaylist.clear();
        mPlaylist.setCurrentPosition(0);
        // Walks the database result from its last index, reversing its order, and skips null
        // entries.
        for (int i = allEpgs.size() - 1; i >= 0; i--) {
            EPG currEpg = allEpgs.get(i);

            if (currEpg != null) {

                // When more than one entry reports isCurrent, the last one met is kept.
                if (currEpg.isCurrent()) {
                    mVideo = currEpg; //currently playing epg
                }

                addEpgToPlaylist(currEpg);
            }
        }

        // The first run builds the player, glue and rows together; later runs keep them and only
        // swap the cards in row 1.
        if (mPlayer == null) {
            initializePlayer();
            // Without an activity initializePlayer builds no glue, and nothing can play.
            if (mPlayerGlue == null) {
                return;
            }
            ArrayObjectAdapter rowsAdapter = initializeRelatedVideosRow();
            setAdapter(rowsAdapter);

        } else {
            // Assumes the rows adapter holds the card ListRow at index 1, as
            // initializeRelatedVideosRow builds it.
            ArrayObjectAdapter epgListaAdapter = (ArrayObjectAdapter) ((ListRow) getAdapter().get(1)).getAdapter();
            epgListaAdapter.clear();
            epgListaAdapter.addAll(0, mPlaylist.getPlaylist());
        }

        // The cast needs the host activity to be MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).startShowControlsRunnable();
        }

        // initGlue runs before play so the playlist position and the glue's current, next and
        // previous entries match mVideo; play itself returns when mVideo is null or in the future.
        initGlue(mVideo);
        setSelectedPosition(0);

        play(mVideo);
    }


    /**
     * Plays a chosen programme of a channel the controller knows. It first makes that channel the
     * controller's selection and stores it in the settings, then loads its entries from the
     * database for initGetEpgForChannel.
     */
    public void playEpgFromChannel(ChannelItem channelItem, final long epgStartTime) {

        if (channelItem == null || ChannelController.INSTANCE.getChannelItemByID(channelItem.getId()) == null) {
            return;

        } else {

            this.epgStartTime = epgStartTime;
            currentChannel = channelItem;
            mVideo = null;

            //change selected channel with the one from the epg list
            int channelIndex = ChannelController.INSTANCE.getChannelItemByID(channelItem.getId()).getChannelNumber() - 1;
            ChannelController.INSTANCE.setCurrentSelectedChannelIndex(channelIndex);

            ChannelItem currItem = ChannelController.INSTANCE.getChannelByIndex(channelIndex);
            // An index with no channel stops here, after the selection index has already been
            // changed.
            if (currItem == null) {
                return;
            }

            ChannelController.INSTANCE.setChannel(currItem);
            SettingsHelper.setSelectedChannel(currItem.getId());

            ChannelController.INSTANCE.setVodToLoadChannelID(channelItem.getId());


            IDBManager dbManager = DBManager.Companion.getInstance(getContext());
            long currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds();
            dbManager.getSortedEpgsDesc(channelItem.getId(), currentTimeInSecconds, dbEntries -> {
                List<EPG> allEpgs = DbModelMapperKt.mapEpgDbModel(dbEntries);
                initGetEpgForChannel(allEpgs);
                return Unit.INSTANCE;
            });


        }
    }

    /**
     * Rebuilds the playlist and picks the entry whose start equals epgStartTime, falling back to
     * the entry that is current. When neither exists, mVideo stays null: the rows still refresh
     * but nothing plays.
     */
    private void initGetEpgForChannel(List<EPG> allEpgs) {
        mPlaylist.clear();
        mPlaylist.setCurrentPosition(0);
        EPG activeEpg = null;
        for (int i = allEpgs.size() - 1; i >= 0; i--) {
            EPG currEpg = allEpgs.get(i);

            if (currEpg != null) {
                // Exact match in seconds; when several entries share that start, the last one
                // walked wins.
                if (currEpg.getStart() == epgStartTime) {
                    mVideo = currEpg; // the selected new video
                }
                addEpgToPlaylist(currEpg);
                if (currEpg.isCurrent()) {
                    activeEpg = currEpg;
                }


            }
        }

        if (mVideo == null) {
            mVideo = activeEpg; // current active epg
        }

        if (mPlayer == null) {
            initializePlayer();
            if (mPlayerGlue == null) {
                return;
            }
            ArrayObjectAdapter rowsAdapter = initializeRelatedVideosRow();
            setAdapter(rowsAdapter);

        } else {
            ArrayObjectAdapter epgListaAdapter = (ArrayObjectAdapter) ((ListRow) getAdapter().get(1)).getAdapter();
            epgListaAdapter.clear();
            epgListaAdapter.addAll(0, mPlaylist.getPlaylist());


        }

        if (getActivity() != null) {
            ((MainActivity) getActivity()).startShowControlsRunnable();
        }

        initGlue(mVideo);
        setSelectedPosition(0);

        // A current programme goes through play(EPG), which builds a live URL from its start; a
        // past one gets the VOD window from start to stop and plays without the seek to 0.
        if (mVideo != null) {
            String urlToPlay;
            if (mVideo.isCurrent()) {
                play(mVideo);
            } else {
                urlToPlay = ChannelController.INSTANCE.getVODForID(ChannelController.INSTANCE
                        .getVodToLoadChannelID(), mVideo.getStart(), mVideo.getStop());
                play(mVideo, urlToPlay, false);
            }

        }
    }

    /**
     * Selects the playing programme's card in row 1. The rows fragment is fetched again each time
     * so later calls see the live instance, and its grid padding is cleared before the selection.
     */
    private void scrollToCurrentPlayingChannel() {

        rowFragment = findRowFragmentWithReflection();
        if ((rowFragment == null) || (mVideo == null)) {
            return;
        }

        View rowFragmentView = rowFragment.getView();
        if (rowFragmentView != null) {
            rowFragment.getVerticalGridView().setPadding(0, 0, 0, 0);
        }

        int position = 0;

        // No break, so when mVideo appears more than once the last index is used; when it is
        // absent the first card, index 0, is selected.
        for (int i = 0; i < mPlaylist.size(); i++) {
            if (mPlaylist.getPlaylist().get(i).equals(mVideo)) {
                position = i;
            }
        }

        scrollChannelToPosition(position);

    }

    /**
     * Selects the card at indexToScroll in the card row without smooth scrolling and marks its
     * view as selected once the row is reached.
     */
    private void scrollChannelToPosition(int indexToScroll) {

        Presenter.ViewHolderTask itemSelectedTask = new Presenter.ViewHolderTask() {
            @Override
            public void run(Presenter.ViewHolder holder) {
                holder.view.setSelected(true);
            }
        };

        ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(indexToScroll);
        task.setSmoothScroll(false);
        task.setItemTask(itemSelectedTask);

        setSelectedPosition(ROW_POSITION_OF_CHANNELS, task);
    }

    /**
     * Wraps a presenter task in a grid task that runs on the next frame of the row's item view,
     * handing it that row's presenter view holder. It needs rowFragment to be set, which
     * scrollToCurrentPlayingChannel ensures before calling.
     */
    private void setSelectedPosition(int position, final Presenter.ViewHolderTask task) {
        if (rowFragment.getVerticalGridView() == null) {
            return;
        }

        androidx.leanback.widget.ViewHolderTask rowTask;
        if (task == null) {
            rowTask = null;
        } else {
            rowTask = new androidx.leanback.widget.ViewHolderTask() {
                @Override
                public void run(final RecyclerView.ViewHolder rvh) {
                    rvh.itemView.post(() -> {
                        RowPresenter.ViewHolder rowViewHolder = getRowViewHolder((ItemBridgeAdapter.ViewHolder) rvh);
                        task.run(rowViewHolder);
                    });
                }
            };
        }
        setSelectedPosition(position, rowTask);
    }

    /**
     * Maps a grid view holder to the RowPresenter view holder its bridge adapter wraps; null in
     * gives null out.
     */
    private RowPresenter.ViewHolder getRowViewHolder(ItemBridgeAdapter.ViewHolder rvh) {
        if (rvh == null) {
            return null;
        }
        RowPresenter rowPresenter = (RowPresenter) rvh.getPresenter();
        return rowPresenter.getRowViewHolder(rvh.getViewHolder());
    }

    /**
     * Runs the task on the row at that layout position only when the row is laid out; otherwise
     * nothing happens. This overload does not move the grid's selection, unlike the base
     * setSelectedPosition(int) used elsewhere in this class.
     */
    private void setSelectedPosition(int position, androidx.leanback.widget.ViewHolderTask task) {
        if (task != null) {
            RecyclerView.ViewHolder rowViewHolder = rowFragment.getVerticalGridView().findViewHolderForLayoutPosition(position);
            if (rowViewHolder != null) {
                task.run(rowViewHolder);
            }
        }
    }

    /**
     * Reads the base class's private rows fragment; a missing or inaccessible field gives null
     * after printing the stack trace.
     */
    private RowsSupportFragment findRowFragmentWithReflection() {
        RowsSupportFragment rowsSupportFragment = null;
        try {
            Field fragmentField = PlaybackSupportFragment.class.getDeclaredField("mRowsSupportFragment");
            fragmentField.setAccessible(true);
            rowsSupportFragment = (RowsSupportFragment) fragmentField.get(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return rowsSupportFragment;
    }

    /**
     * Shows the overlay: returns at once when it is already visible, and otherwise readies the
     * playback row, shows the clock, refreshes the cards, queues the card selection, sets the row
     * alignment, restarts the clock ticks and asks for focus before the base show runs. The manual
     * trace is stopped on both exits.
     */
    @AddTrace(name = "MiniEPG")
    public void showControlsOverlay(boolean runAnimation, int currentPercentVisibility) {

        Trace mPerforamnceTrace = FirebasePerformance.startTrace("MiniEPG");
        if (isControlsOverlayVisible()) {
            mPerforamnceTrace.stop();
            return;
        }
        if (playbackRowPresenter != null) {
            playbackRowPresenter.onViewAppear(true);
            playbackRowPresenter.updateSeekbarStartEndTime(mVideo);
        }

        toggleClock(3);

        updateMoreVidiosRow();
        // The card selection runs 150 ms later, after the base show below has begun; onStop
        // removes it if it is still queued.
        scrollToCurrentChannelHandler.postDelayed(this::scrollToCurrentPlayingChannel, DELAY_MILIS_TO_SCROLL_CHANNEL);
        changeItemAlignmentOffsetPercentForPlaybackRow(currentPercentVisibility);
        restartTimeAndDateTimer();

        if (playbackRowPresenter != null) {
            playbackRowPresenter.setUsingDefaultSelectEffect(true);
        }

        if (controlsKeyListener != null) {
            controlsKeyListener.requestFocus(true);
        }

        super.showControlsOverlay(runAnimation);

        mPerforamnceTrace.stop();
    }

    // 0 hides the clock, 3 shows it, 2 shows it only when the clock is always on
    public void toggleClock(int controlEvent) {
        // Any other value, 1 included, matches no case and does nothing.
        switch (controlEvent) {
            case 0:
                hideClock();
                break;

            case 3:
                showClock();
                break;
            case 2:
                if (ChannelController.INSTANCE.getIsClockAlwaysOn()) {
                    showClock();
                }
                break;
        }
    }

    private void hideClock() {
        reverseFirstOrStartSecond(timeAndDateInAnimator, timeAndDateOutAnimator, false);
    }

    private void showClock() {
        // Exact comparison with 0, so a clock caught mid-fade keeps its current animation.
        if (currentTimeAndDateHolder.getAlpha() == ALPHA_INVISIBLE) {
            reverseFirstOrStartSecond(timeAndDateOutAnimator, timeAndDateInAnimator, false);
        }
        // Showing the clock always hides the categories entry.
        setCategoriesEntryVisibility(false);
    }

    /**
     * Shows the overlay at full visibility first, then tells the playback row whether it should
     * take focus.
     */
    public void changeMiniEpgFocus(boolean value) {
        showControlsOverlay(true, MainActivity.FULL_CONTROLS_PRESENTER_PERCENT);
        if (playbackRowPresenter != null) {
            playbackRowPresenter.onViewAppear(value);
        }
    }

    /**
     * Same as the overload above but with a caller-chosen visibility percent for the playback row.
     */
    public void changeMiniEpgFocus(boolean value, int currentPercentVisibility) {
        showControlsOverlay(true, currentPercentVisibility);
        if (playbackRowPresenter != null) {
            playbackRowPresenter.onViewAppear(value);
        }
    }

    //overridden to disable the auto hide
    @Override
    public void tickle() {
        // do nothing
    }

    /**
     * Ignored along with tickle, so the base class never hides the overlay by itself; only
     * hideControlsOverlay does.
     */
    @Override
    public void setControlsOverlayAutoHideEnabled(boolean enabled) {
        // do nothing
    }

    /**
     * Acts only while the overlay is visible. Without always-on clock mode it hides the clock and
     * stops the tick loop; with it the clock stays and only the categories entry is hidden. The
     * grid is then put back on the controls row.
     */
    @Override
    public void hideControlsOverlay(boolean runAnimation) {

        if (isControlsOverlayVisible()) {

            if (!ChannelController.INSTANCE.getIsClockAlwaysOn()) {
                toggleClock(0);
                releaseTimeAndDateTimer();
            } else {
                setCategoriesEntryVisibility(false);
            }

            if (playbackRowPresenter != null) {
                playbackRowPresenter.setUsingDefaultSelectEffect(false);
            }

            super.hideControlsOverlay(runAnimation);
            setSelectedPosition(0);
        }
    }

    @Override
    public void onStart() {
        // super.onStart runs first so the base fragment is started before the handlers and the
        // subscription are set up.
        super.onStart();
        // initializePlayer and item clicks depend on these two objects.
        mainHandler = new Handler();
        eventLogger = new EventLogger();
        // Restarts the clock loop that onStop stopped; before the view exists there is no handler
        // and nothing happens.
        restartTimeAndDateTimer();

        // Registered here and unregistered in onStop, so each start is matched by one stop;
        // EventBus refuses a second registration of the same subscriber.
        EventBus.getDefault().register(this);
    }

    /**
     * Rebuilds the stream URL for the channel at the controller's selected index, not for
     * currentChannel. A current programme gets a live URL from its start; a past one gets the VOD
     * window from start to stop. The seek to the saved position comes after playUri, with withSeek
     * false, so playUri's seekTo(0) cannot overwrite it. Does nothing once onStop has released the
     * player; onResume rebuilds it.
     */
    private void restartLastPlayedChannel() {
        if (mPlayer == null) {
            return;
        }
        if (getVideo() != null) {

            long mCurrentPlayerPosition = lastLoadedPlayerPosition;
            int channelIndex = ChannelController.INSTANCE.getCurrentSelectedChannelIndex();
            String mCurrentChannelID = ChannelController.INSTANCE.getChannelByIndex(channelIndex)
                    .getChannelInfo().getId();
            String uriString = this.mVideo.isCurrent() ? ChannelController.INSTANCE.liveChannelForID(mCurrentChannelID,
                    getVideo().getStart())
                    : ChannelController.INSTANCE.getVODForID(mCurrentChannelID,
                    getVideo().getStart(), getVideo().getStop());

            playUri(uriString, false);
            mPlayer.seekTo(mCurrentPlayerPosition);

        } else {
            // With no programme selected, the controller's current channel is played from scratch.
            playChannel(ChannelController.INSTANCE.getCurrentChannel());
        }
    }

    @Override
    public void onStop() {

        // The player is released here, and onResume rebuilds it because mPlayer is null again.
        // EventBus was registered in onStart.
        super.onStop();
        // The player is released after super.onStop, and onResume rebuilds it because mPlayer is
        // null again.
        releasePlayer();

        releaseTimeAndDateTimer();
        // Drops any queued card selection so it cannot touch the rows after the stop.
        scrollToCurrentChannelHandler.removeCallbacksAndMessages(null);

        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onResume() {

        super.onResume();
        // mPlayer is null after onStop or before the first play; restartPlayer needs a channel and
        // a programme, so a fragment that never played stays idle.
        if (mPlayer == null) {
            restartPlayer();
        }
    }

    /**
     * Reloads entries by mVideo's channel id rather than by currentChannel's id; both must be set
     * for anything to happen.
     */
    private void restartPlayer() {

        if ((currentChannel == null) || (mVideo == null)) {
            return;
        }

        IDBManager dbManager = DBManager.Companion.getInstance(getContext());
        long currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds();
        dbManager.getSortedEpgsDesc(mVideo.getChan_id(), currentTimeInSecconds, dbEntries -> {
            List<EPG> allEpgs = DbModelMapperKt.mapEpgDbModel(dbEntries);
            initRestartPlayer(allEpgs);
            return Unit.INSTANCE;
        });
    }

    /**
     * Does the same as the REST callback above but with database entries: rebuild the playlist,
     * pick the entry covering the device clock, then build player, rows and glue and play with the
     * overlay hidden.
     */
    private void initRestartPlayer(List<EPG> allEpgs) {
        long currentTimeInSecconds;
        mPlaylist.clear();
        mPlaylist.setCurrentPosition(0);
        for (int i = allEpgs.size() - 1; i >= 0; i--) {
            addEpgToPlaylist(allEpgs.get(i));
        }

        for (EPG currEpg : mPlaylist.getPlaylist()) {
            currentTimeInSecconds = System.currentTimeMillis() / 1000;

            if (currEpg.getStart() <= currentTimeInSecconds && currEpg.getStop() > currentTimeInSecconds) {
                mVideo = currEpg; //currently playing epg
            }
        }

        initializePlayer();

        if (mPlayerGlue == null) {
            return;
        }

        ArrayObjectAdapter rowsAdapter = initializeRelatedVideosRow();
        setAdapter(rowsAdapter);
        initGlue(mVideo);
        setSelectedPosition(0);

        play(mVideo);
        hideControlsOverlay(true);
    }

    /**
     * Builds the playback chain in order: bandwidth meter, adaptive track selection factory, track
     * selector, helper, ExoPlayer with extension renderers off, event listener and logger,
     * leanback adapter, then the glue hosted by this fragment. It does nothing without an
     * activity, and the logger it attaches is the one created in onStart.
     */
    public void initializePlayer() {
        if (getActivity() == null) {
            return;
        }

        bandwidthMeter = new DefaultBandwidthMeter.Builder(getActivity()).build();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        mTrackSelector =
                new DefaultTrackSelector(getActivity(), videoTrackSelectionFactory);

        trackSelectionHelper = new TrackSelectionHelper(mTrackSelector, videoTrackSelectionFactory);
        // The listener built here clears the chooser flag, stores the picked channel and refreshes
        // the labels after each track pick.
        trackSelectionHelper.setOnTrackSelectedListener(getOnTrackSelectedListener());

        mPlayer = new SimpleExoPlayer.Builder(getActivity(), new DefaultRenderersFactory(getActivity())
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF))
                .setTrackSelector(mTrackSelector).setBandwidthMeter(bandwidthMeter).build();

        initEventListener();
        mPlayer.addListener(mEventListener);
        mPlayer.addAnalyticsListener(eventLogger);
        mPlayerAdapter = new LeanbackPlayerAdapter(getActivity(), mPlayer, UPDATE_DELAY);

        // Binds the new player to the view made in onCreateView, so this must run after the view
        // exists.
        simpleExoPlayerView.setPlayer(mPlayer);
        // The player view's own controller is turned off; the leanback glue draws the controls.
        simpleExoPlayerView.setUseController(false);
        // Colour int 0 is fully transparent, so no shutter colour covers the space before the
        // first frame.
        simpleExoPlayerView.setShutterBackgroundColor(0);

        mPlaylistActionListener = new PlaylistActionListener(mPlaylist);
        mMultilanguageListener = new MultilanguageListener();
        mPlayerGlue = new VideoPlayerGlue(getActivity(), mPlayerAdapter, mPlaylistActionListener,
                mMultilanguageListener);
        VideoFragmentGlueHostCustom videoFragmentGlueHost = new VideoFragmentGlueHostCustom(this);
        mPlayerGlue.setHost(videoFragmentGlueHost);
        // Playback starts as soon as a prepared source is ready.
        mPlayerGlue.playWhenPrepared();
    }

    private void initEventListener() {
        mEventListener = new Player.Listener() {

            // Channel for which track selections were last applied; reapplying only when the
            // helper's channel changes means repeated track events for the same channel do
            // nothing. Example: the first event finds null and applies; the next one with the same
            // channel skips.
            private ChannelItem channel;

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
            }

            @Override
            public void onTracksChanged(Tracks tracks) {

                // Selections follow the channel the helper holds, which playUri sets before each
                // playback.
                ChannelItem trackSelectionChannel = trackSelectionHelper.getChannel();
                if ((channel == null) || (!channel.equals(trackSelectionChannel))) {
                    channel = trackSelectionChannel;
                    updateTrackSelections();
                }
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // Once the player is ready and the current channel is not locked, the activity is
                // told to switch its main view; this needs currentChannel set and a MainActivity
                // host.
                if (playbackState == Player.STATE_READY) {
                    if (!currentChannel.isLocked()) {
                        ((MainActivity) getActivity()).changeMainView(false);
                    }
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // An ExoPlayer reports its errors as ExoPlaybackException.
                ExoPlaybackException e = (ExoPlaybackException) error;
                // Only source errors are handled; the position is saved first so
                // restartLastPlayedChannel can return to it.
                if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                    lastLoadedPlayerPosition = mPlayer.getCurrentPosition();
                    final IOException cause = e.getSourceException();


                    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        HttpDataSource.InvalidResponseCodeException invalidResponseCodeException = (HttpDataSource.InvalidResponseCodeException) cause;

                        // An HTTP 400 triggers a token check, and the channel is reloaded
                        // whichever way the check ends.
                        if (invalidResponseCodeException.responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {

                            // While paused or being removed, neither a token check nor a reload
                            // happens, and the return below skips the plain reload too.
                            if (isResumed() && !isRemoving()) {
                                MHApi.getInstance().checkForValidToken(new ARestService.WrapperCallback<Void>() {

                                    @Override
                                    public void success(Void response) {
                                        restartLastPlayedChannel();
                                    }

                                    @Override
                                    public void failure(Call call, Throwable t) {
                                        restartLastPlayedChannel();
                                    }
                                }, true, false);
                            }
                            return;
                        }
                    }

                    // Any other source error, HTTP or not, reloads the channel at once.
                    restartLastPlayedChannel();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }
        };
    }

    /**
     * Removes the listener before release so no callback arrives for a dead player, then clears
     * every object tied to that player. The playlist, rows adapter and bandwidth meter are kept,
     * so the next initializePlayer can reuse the playlist.
     */
    public void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.removeListener(mEventListener);
            mEventListener = null;
            mPlayer.release();
            mPlayer = null;
            mTrackSelector = null;
            trackSelectionHelper = null;
            mPlayerGlue = null;
            mPlayerAdapter = null;
            mPlaylistActionListener = null;
            mMultilanguageListener = null;
        }
    }

    /**
     * The parameter shadows the field. It moves the playlist to the given entry, gives the glue
     * the current channel and the current, next and previous entries, hands the playlist to the
     * card presenter and refreshes the cards. The card presenter exists because every path builds
     * the rows right after the glue.
     */
    private void initGlue(EPG mVideo) {

        if ((mPlayerGlue == null) || (mVideo == null)) {
            return;
        }

        mPlaylist.setCurrentPosition(mPlaylist.findCurrentPosition(mVideo));

        mPlayerGlue.setCurrentEpg(mVideo);

        mPlayerGlue.setCurrentChannel(currentChannel);
        mPlayerGlue.setNextEpg(mPlaylist.getNext());
        mPlayerGlue.setPreviousEpg(mPlaylist.getPrevious());
        mPlayerGlue.notifyDataHasChanged();

        cardPresenter.setPlaylist(mPlaylist);

        updateMoreVidiosRow();

    }

    /**
     * Rebinds every card for the current playlist without replacing the data, so reminder flags
     * and the playing marker redraw; it needs the card row at index 1.
     */
    private void updateMoreVidiosRow() {
        if ((getAdapter() == null) || (getAdapter().size() == 0)) {
            return;
        }
        ArrayObjectAdapter rowAdapter = (ArrayObjectAdapter) ((ListRow) getAdapter().get(1)).getAdapter();
        rowAdapter.notifyItemRangeChanged(0, mPlaylist.getPlaylist().size());

    }

    /**
     * Strictly greater: a programme starting exactly now counts as started. Example: with now at
     * 1000, start 1000 plays and start 1001 is treated as future.
     */
    private boolean isFutureEpg(EPG currEpg) {
        Long epgStart = currEpg.getStart();
        long currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds();

        //if this is a future epg, do nothing
        if (epgStart > currentTimeInSecconds) {
            LogUtils.LOGD("inFuture so return");
            return true;
        }

        return false;
    }

    /**
     * Plays an entry live from its start: builds the live URL from the entry's own channel id,
     * prepares it, gives the glue a seek provider spanning the entry, then plays without seeking
     * to 0. Null, future entries or a missing glue stop it.
     */
    private void play(EPG currEpg) {

        if (currEpg == null) {
            return;
        }
        Long epgStart = currEpg.getStart();

        if (isFutureEpg(currEpg)) {
            LogUtils.LOGD("inFuture so return");
            return;
        }

        if (mPlayerGlue == null) {
            LogUtils.LOGD("inFuture so return");
            return;
        }

        this.mVideo = currEpg;

        //Live - starts a new stream - playback goes to the current point.
        String url = ChannelController.INSTANCE.liveChannelForID(currEpg.getChan_id(), epgStart);
        prepareMediaForPlaying(Uri.parse(url));

        // Duration in seconds from the guide times; a programme from 3600 to 7200 gives 3600.
        long duration = currEpg.getStop() - epgStart;
        mPlayerGlue.setSeekProvider(new CustomPlaybackSeekDataProvider(getActivity(), url,
                1, duration));

        playUri(url, false);
    }

    /**
     * Plays a caller-built URL for an entry and, unlike play(EPG), syncs the glue and playlist to
     * that entry first; withSeek true starts the stream from position 0.
     */
    private void play(EPG currEpg, String uriString, boolean withSeek) {

        if (currEpg == null || isFutureEpg(currEpg)) {
            return;
        }

        if (mPlayerGlue == null) {
            return;
        }

        this.mVideo = currEpg;
        initGlue(mVideo);

        long duration = currEpg.getStop() - currEpg.getStart();
        mPlayerGlue.setSeekProvider(new CustomPlaybackSeekDataProvider(getActivity(), uriString,
                1, duration));

        playUri(uriString, withSeek);
    }

    /**
     * Prepares the URL, tells the helper which channel is playing, optionally seeks to 0 and lets
     * the glue start playback. It needs the player, helper and glue, which callers check through
     * mPlayerGlue; the activity then hides the overlay after its short delay.
     */
    private void playUri(String uriString, boolean withSeek) {

        LogUtils.LOGD("uriString " + uriString);
        prepareMediaForPlaying(Uri.parse(uriString));
        trackSelectionHelper.setCurrentChannel(currentChannel);

        // Card clicks and previous/next pass true, so they start from the beginning of the stream
        // window; restarts after errors pass false and seek afterwards.
        if (withSeek) {
            mPlayer.seekTo(0);
        }
        mPlayerGlue.playWhenPrepared();

        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideMiniEpgWithDelay(MainActivity.TIME_SHORT_HIDE_MINI_EPG_FAST_SCROLL);
        }
    }

    /**
     * Every call builds a new data source chain, so the access token is read again for each
     * prepare; prepare with a new source replaces the current one.
     */
    private void prepareMediaForPlaying(Uri mediaSourceUri) {
        Util.getUserAgent(getActivity(), "VideoPlayerGlue");
        DefaultDataSourceFactory dataSourceFactory =
                createDataSourceFactory(bandwidthMeter);


        HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(mediaSourceUri));

        mPlayer.prepare(hlsMediaSource);
    }

    /**
     * The HTTP factory sends the user agent and reports transfers to the bandwidth meter for
     * adaptive selection. Every request carries the Authorization header with the current access
     * token. DefaultDataSourceFactory wraps it so non-HTTP URIs are also handled.
     */
    private DefaultDataSourceFactory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {


        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(
                getActivity(), "MediaHub")).setTransferListener(bandwidthMeter);

        String authHeader = BEARER + AuthenticationManager.getInstance().getLoginData().getAccessToken();
        httpDataSourceFactory.setDefaultRequestProperties(Collections.singletonMap(AUTHORIZATION, authHeader));

        return new DefaultDataSourceFactory(getActivity(), null, httpDataSourceFactory);
    }


    /**
     * True only when the last percent set equals the full controls constant.
     */
    public boolean isInFullPercentVisibility() {
        return currentRowPresenterPercentVisibility == MainActivity.FULL_CONTROLS_PRESENTER_PERCENT;
    }

    /**
     * Stores the percent even without a presenter, then changes the first alignment definition of
     * the playback row's facet, which getItemAlignmentFacet starts at 100, and asks the rows view
     * to lay out again.
     */
    public void changeItemAlignmentOffsetPercentForPlaybackRow(int currentRowPresenterPercentVisibility) {

        this.currentRowPresenterPercentVisibility = currentRowPresenterPercentVisibility;

        if (playbackRowPresenter == null) {
            return;
        }

        ((ItemAlignmentFacet) playbackRowPresenter.getFacet(ItemAlignmentFacet.class)).getAlignmentDefs()[0]
                .setItemAlignmentOffsetPercent(currentRowPresenterPercentVisibility);

        if (rowFragment != null) {
            View fragmentView = rowFragment.getView();
            if (fragmentView != null) {
                fragmentView.requestLayout();
            }
        }
    }

    /**
     * Builds the two-row adapter, controls row at index 0 and card row at index 1, with a selector
     * that maps each row class to its presenter, and installs the card click listener. It needs
     * the glue, so it always runs after initializePlayer.
     */
    private ArrayObjectAdapter initializeRelatedVideosRow() {

        ClassPresenterSelector ps = new ClassPresenterSelector();

        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(ps);
        initPlaybackRowPresenter(ps);
        rowsAdapter.add(mPlayerGlue.getControlsRow());

        ListRow listaRow = createRelatedVideosListRow(ps);
        rowsAdapter.add(listaRow);

        setOnItemViewClickedListener(new ItemViewClickedListener());

        return rowsAdapter;
    }

    /**
     * Takes the glue's playback row presenter, wires key and reminder listeners when a key
     * listener was set, installs the alignment facet, registers the presenter for the controls row
     * class and makes it the base fragment's playback row.
     */
    private void initPlaybackRowPresenter(ClassPresenterSelector ps) {
        playbackRowPresenter = (CustomPlaybackRowPresenter) mPlayerGlue.getPlaybackRowPresenter();

        if (playbackRowPresenter != null && controlsKeyListener != null) {
            playbackRowPresenter.setOnControlsKeyListener(controlsKeyListener);
            playbackRowPresenter.setOnReminderAddedListener(
                    new CustomPlaybackRowPresenter.OnReminderAddedListener() {
                        @Override
                        public void onReminderAdded(EPG epg) {
                            handleReminderChange(epg, true);
                        }

                        @Override
                        public void onReminderRemoved(EPG epg) {
                            handleReminderChange(epg, false);
                        }

                        @NonNull
                        private void handleReminderChange(EPG epg, Boolean hasReminder) {
                            // Finds the card by equals and sets its reminder flag, then redraws
                            // just that one card.
                            int currentIndex = epgListCursorAdapter.indexOf(epg);
                            ((EPG) epgListCursorAdapter.get(currentIndex)).setHasReminder(hasReminder);
                            epgListCursorAdapter.notifyItemRangeChanged(currentIndex, 1);
                        }
                    });
        }
        ItemAlignmentFacet itemAlignmentFacet = getItemAlignmentFacet();
        playbackRowPresenter.setFacet(ItemAlignmentFacet.class, itemAlignmentFacet);
        playbackRowPresenter.setSelectEffectEnabled(false);
        ps.addClassPresenter(mPlayerGlue.getControlsRow().getClass(), playbackRowPresenter);

        setPlaybackRowPresenter(playbackRowPresenter);
        setPlaybackRow(mPlayerGlue.getControlsRow());


        // While playing, the logo shows its pause animation; while paused, its play animation.
        playbackRowPresenter.setOnPlayChangeListener(new CustomPlaybackRowPresenter.OnPlayChangeListener() {
            @Override
            public void onPlayChange(boolean isPlaying) {
                if (isPlaying) {
                    playLogo.showPauseAnimation();
                } else {
                    playLogo.showPlayAnimation();
                }
            }
        });
    }

    /**
     * One alignment definition: the pixel offset from resources at 100 percent, which
     * changeItemAlignmentOffsetPercentForPlaybackRow later changes.
     */
    @NonNull
    private ItemAlignmentFacet getItemAlignmentFacet() {
        ItemAlignmentFacet itemAlignmentFacet = new ItemAlignmentFacet();
        ItemAlignmentFacet.ItemAlignmentDef def = new ItemAlignmentFacet.ItemAlignmentDef();
        def.setItemAlignmentOffset(getResources().getDimensionPixelSize(R.dimen
                .playback_channels_offset));
        def.setItemAlignmentOffsetPercent(100);
        itemAlignmentFacet.setAlignmentDefs(new ItemAlignmentFacet.ItemAlignmentDef[]{def});
        return itemAlignmentFacet;
    }

    @NonNull
    private ListRow createRelatedVideosListRow(ClassPresenterSelector ps) {
        // Large zoom on the focused card and no dimming of unfocused ones.
        ListRowPresenter lrp = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_LARGE,
                false/* useFocusDimmer*/);
        lrp.setHeaderPresenter(new RowHeaderPresenter() {
            @Override
            protected void onSelectLevelChanged(RowHeaderPresenter.ViewHolder holder) {
                // The header's alpha follows selection: level 0 gives 0.5, level 1 gives 1.0,
                // halfway gives 0.75.
                holder.view.findViewById(R.id.row_header)
                        .setAlpha(0.5f + 0.5f * holder.getSelectLevel());
            }
        });

        ps.addClassPresenter(ListRow.class, lrp);

        HeaderItem headerItem = new HeaderItem(0, getString(R.string.channels_header));
        // Without a programme the card presenter gets an empty channel id and start 0.
        String channelId = "";

        if (mVideo != null) {
            channelId = mVideo.getChan_id();
        }

        long startEpg = 0;
        if (mVideo != null) {
            startEpg = mVideo.getStart();
        }
        cardPresenter = new EpgCardPresenter(EpgCardPresenterKt.TYPE_MINI_EPG, requireContext(), channelId, startEpg);
        // Closing a card hides the overlay through the activity when the host is MainActivity.
        cardPresenter.setCloseListener(() -> {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).hideControlsOverlay(true);
            }

        });

        epgListCursorAdapter = new ArrayObjectAdapter(cardPresenter);

        // Fills the adapter from the playlist as it is now; later channel changes replace the
        // adapter's contents in initPlayedChannel and initGetEpgForChannel.
        epgListCursorAdapter.addAll(0, mPlaylist.getPlaylist());


        return new ListRow(headerItem, epgListCursorAdapter);
    }

    /**
     * Back cancels any seek in progress on the playback row.
     */
    public void onBackPressed() {

        if (playbackRowPresenter != null) {
            playbackRowPresenter.cancelSeek();
        }
    }

    /**
     * Passes play/pause to the playback row, which reports the change back to the pause logo.
     */
    public void togglePlayPause() {

        if (playbackRowPresenter != null) {
            playbackRowPresenter.togglePlayPause();
        }
    }

    public void setOnControlsKeyListener(MainActivity.OnControlsEventListener onControlsKeyListener) {
        this.controlsKeyListener = onControlsKeyListener;
    }

    /**
     * Needs initTimeAndDateView to have run; hidden uses GONE, so the entry takes no space.
     */
    public void setCategoriesEntryVisibility(boolean isVisible) {
        categoriesEntryContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Nullable
    public EPG getVideo() {
        return mVideo;
    }

    /**
     * Opens the track chooser for a C track type when the player has a renderer of that type,
     * marks the chooser as open and hides the overlay; the track listener clears the flag again.
     */
    public void showChannelChooser(int trackType) {

        int trackGroupCode = getTrackGroupCode(trackType);

        if (trackGroupCode == NO_TRACKS_INCLUDED) {
            return;
        }

        trackSelectionHelper.showChooserFragment(getActivity(), trackGroupCode, trackType);
        isChooserFragmentOn = true;
        hideControlsOverlay(true);
    }

    /**
     * After a pick, the chooser flag is cleared, the channel with its new tracks becomes current
     * and is saved, and the action labels are rebuilt from the renderer indices.
     */
    private OnTrackSelectedListener getOnTrackSelectedListener() {
        return (notifyServer, updatedChannel) -> {
            isChooserFragmentOn = false;
            currentChannel = updatedChannel;
            updateCurrentChannel(notifyServer);
            updateActionButtonLabel(getTrackGroupCode(C.TRACK_TYPE_TEXT),
                    getTrackGroupCode(C.TRACK_TYPE_AUDIO),
                    getTrackGroupCode(C.TRACK_TYPE_VIDEO));
        };
    }

    /**
     * Saves the channel to the database, refreshes the glue's channel, and also saves settings on
     * the server when notifyServer is true.
     */
    private void updateCurrentChannel(boolean notifyServer) {

        ChannelDbModel channelDbModel = DbModelMapperKt.mapChannelModel(currentChannel);
        DBManager.Companion.getInstance(getActivity()).updateChannel(channelDbModel);

        mPlayerGlue.setCurrentChannel(currentChannel);
        mPlayerGlue.notifyDataHasChanged();

        if (notifyServer) {
            SettingsHelper.saveSettingsOnServer();
        }
    }

    /**
     * Returns the index of the first renderer whose type matches. Example: renderers of types
     * video, audio, text give index 2 for text; no match gives -1. It needs a live player.
     */
    private int getTrackGroupCode(int trackTypeCode) {

        int trackGroupCode = NO_TRACKS_INCLUDED;
        for (int i = 0; i < mPlayer.getRendererCount(); i++) {
            if (mPlayer.getRendererType(i) == trackTypeCode) {
                trackGroupCode = i;
                break;
            }
        }
        return trackGroupCode;
    }

    /**
     * EventBus delivers this while the fragment is registered between onStart and onStop; it
     * reapplies track choices and raises the presenter's static settingsChanged flag.
     */
    @Subscribe
    public void onDefaultSettingsChanged(DefaultSettingsChangedEvent event) {
        updateTrackSelections();
        CustomPlaybackRowPresenter.settingsChanged = true;
    }

    /**
     * Recomputes the renderer index for each track type, lets the helper apply the selections,
     * gives the glue the matching enable flags and refreshes the action labels.
     */
    public void updateTrackSelections() {

        int textTypeTrackCode = getTrackGroupCode(C.TRACK_TYPE_TEXT);
        int audioTypeTrackCode = getTrackGroupCode(C.TRACK_TYPE_AUDIO);
        int videoTypeTrackCode = getTrackGroupCode(C.TRACK_TYPE_VIDEO);

        trackSelectionHelper.updateTrackSelections(textTypeTrackCode, audioTypeTrackCode, videoTypeTrackCode);

        mPlayerGlue.setTrackConstantEnableArray(trackSelectionHelper.getTrackConstantEnableArray(textTypeTrackCode, audioTypeTrackCode, videoTypeTrackCode));
        mPlayerGlue.notifyDataHasChanged();
        updateActionButtonLabel(textTypeTrackCode, audioTypeTrackCode, videoTypeTrackCode);
    }

    /**
     * Builds the labels from the subtitle, audio and resolution names of the playing tracks; after
     * releasePlayer the helper is null and nothing changes.
     */
    private void updateActionButtonLabel(int textTypeTrackCode, int audioTypeTrackCode, int videoTypeTrackCode) {
        if (trackSelectionHelper == null) {
            return;
        }
        String subTitle = trackSelectionHelper.getCurrentPlayingSubName(textTypeTrackCode);
        String audio = trackSelectionHelper.getCurrentPlayingAudioName(audioTypeTrackCode);
        String resolution = trackSelectionHelper.getCurrentPlayingResolution(videoTypeTrackCode);

        SettingsManager settingsManager = new SettingsManager(audio, resolution, subTitle);
        playbackRowPresenter.updateActionButtonText(settingsManager);
    }

    /**
     * Handles card clicks: non-EPG items are ignored, future programmes toggle a reminder, and
     * past or live ones start playing after a short delay.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, final Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (!(item instanceof EPG)) {
                return;
            }
            final EPG currEpg = (EPG) item;
            Long epgStop = currEpg.getStop();
            long currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds();

            // For a future programme the reminder callbacks update the entry, its card and the
            // glue's next entry; the code below still runs, but play stops on future entries.
            if (currEpg.getStart() > currentTimeInSecconds) { //future epg
                EpgCardView currEpgcardView = (EpgCardView) itemViewHolder.view;
                ReminderHelper.INSTANCE.handleReminderClick(currEpg, getActivity(), () -> {
                    currEpg.setHasReminder(true);
                    currEpgcardView.setReminderViewVisibility(View.VISIBLE);
                    // The flag is also set on the glue's next programme when that is the clicked one.
                    if (mPlayerGlue.getNextEpg().equals(currEpg)) {
                        mPlayerGlue.getNextEpg().setHasReminder(true);
                    }
                    if (mPlayerGlue.getCurrentEpg().isCurrent()) {
                        playbackRowPresenter.updateNextEpgReminder(mPlayerGlue.getNextEpg());
                    }
                    return Unit.INSTANCE;
                }, () -> {
                    currEpg.setHasReminder(false);
                    currEpgcardView.setReminderViewVisibility(View.GONE);
                    if (mPlayerGlue.getNextEpg().equals(currEpg)) {
                        mPlayerGlue.getNextEpg().setHasReminder(false);
                    }
                    if (mPlayerGlue.getCurrentEpg().isCurrent()) {
                        playbackRowPresenter.updateNextEpgReminder(
                                mPlayerGlue.getNextEpg());
                    }
                    return Unit.INSTANCE;
                });

            }


            String urlToPlay;
            // A programme that has not ended plays live from its start; an ended one plays its VOD
            // window from start to stop.
            if (epgStop > currentTimeInSecconds) {
                //Live - starts a new stream - playback goes to the current point.
                urlToPlay = ChannelController.INSTANCE.liveChannelForID(ChannelController.INSTANCE.getVodToLoadChannelID(), currEpg.getStart());
            } else {
                //VOD
                urlToPlay = ChannelController.INSTANCE.getVODForID(ChannelController.INSTANCE.getVodToLoadChannelID(), currEpg.getStart(), epgStop);
            }

            // Playback starts 100 ms later on the handler created in onStart.
            mainHandler.postDelayed(() -> {
                play(currEpg, urlToPlay, true);
            }, WAIT_FOR_RIPPLE_ANIMATION_DELAY);

        }

    }

    /**
     * Forwards a settings action click to showChannelChooser with its track type.
     */
    class MultilanguageListener implements VideoPlayerGlue.OnMultilanguageClickedListener {

        @Override
        public void onActionViewClicked(int trackType) {
            showChannelChooser(trackType);
        }

    }

    /**
     * Steps through the same Playlist object the fragment holds and plays the new entry from the
     * start of its stream, live when it has not ended and as VOD otherwise.
     */
    class PlaylistActionListener
            implements VideoPlayerGlue.OnActionClickedListener {

        private Playlist mPlaylist;

        PlaylistActionListener(Playlist playlist) {
            mPlaylist = playlist;

        }

        @Override
        public void onPrevious() {

            // previous returns null at the start of the playlist, in which case nothing plays.
            EPG currEpg = mPlaylist.previous();

            if (currEpg != null) {
                String url;
                Long epgStop = currEpg.getStop();
                long currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds();

                boolean isCurrentlyPlaying = epgStop > currentTimeInSecconds;

                if (isCurrentlyPlaying) {
                    url = ChannelController.INSTANCE.liveChannelForID(ChannelController.INSTANCE.getVodToLoadChannelID(), currEpg.getStart());
                } else {
                    url = ChannelController.INSTANCE.getVODForID(ChannelController.INSTANCE.getVodToLoadChannelID(), currEpg.getStart(), epgStop);
                }

                play(currEpg, url, true);
            }

        }

        @Override
        public void onNext() {

            if (ELEMENTAL_FLAVOR.equals("mediahubFlavor")) {
                if (PlaybackFragment.this.getActivity() instanceof MainActivity) {
                    ((MainActivity) PlaybackFragment.this.getActivity()).startShowControlsRunnable();
                }
            }
            // Null at the end of the playlist, where nothing plays.
            EPG currEpg = mPlaylist.next();
            if (currEpg == null) {
                return;
            }
            String url;
            Long epgStop = currEpg.getStop();
            long currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds();

            boolean isCurrentlyPlaying = epgStop > currentTimeInSecconds;

            if (isCurrentlyPlaying) {
                url = ChannelController.INSTANCE.liveChannelForID(ChannelController.INSTANCE.getVodToLoadChannelID(), currEpg.getStart());
            } else {
                url = ChannelController.INSTANCE.getVODForID(ChannelController.INSTANCE.getVodToLoadChannelID(), currEpg.getStart(), epgStop);
            }
            play(currEpg, url, true);

        }

        /**
         * Sets the hover text on the action label, which this handler leaves hidden.
         */
        @Override
        public void onViewHovered(String viewVisibilityText) {
            boolean showText = !TextUtils.isEmpty(viewVisibilityText);
            miniEpgActionText.setVisibility(View.GONE);
            miniEpgActionText.setText(viewVisibilityText);
        }
    }

}
