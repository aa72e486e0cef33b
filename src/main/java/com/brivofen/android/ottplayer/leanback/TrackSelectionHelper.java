/*
 * Chooses and applies per-channel audio, subtitle and video track overrides on an ExoPlayer
 * DefaultTrackSelector, and builds the leanback chooser lists that let the user change them.
 * updateTrackSelections refreshes the mapped track info and, for the current channel, takes a
 * wanted value for each type from the channel or from the global default settings, matches it
 * against the renderer's tracks, and writes renderer-disabled flags and selection overrides.
 * showChooserFragment needs that mapped info. It snapshots one renderer's groups, disabled flag
 * and override into fields and lists the tracks as Items. On a click it stores the choice in the
 * channel and re-applies the selector parameters. The override and isAutoAdaptiveOn fields are
 * shared by both paths.
 */
package com.brivofen.android.ottplayer.leanback;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.base.BaseApplication;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackRowPresenter;
import com.brivofen.android.ottplayer.model.ChannelItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Helper class for track selection.
 */
public final class TrackSelectionHelper {

    public static final String AUTO_TRACK_SELECTION = "auto";
    /**
     * ISO 639-2 code for an undetermined language; the default settings use it to mean no default
     * is set.
     */
    public static final String UNDETERMINED_TRACK_SELECTION = "und";
    /**
     * ISO 639-2 code for no linguistic content; stored in the channel when subtitles or a track
     * type are switched off.
     */
    public static final String DISABLED_TRACK_SELECTION = "zxx";
    /**
     * Bundle key under which the chooser fragment receives its list of Items.
     */
    public static final String ITEMS_LIST = "list";
    /**
     * Pseudo group and track index carried by the Off item, so a click on it can be told apart
     * from a real track.
     */
    public static final int DISABLE_INDEX = -1;
    /**
     * Pseudo group and track index carried by the Auto item of the video chooser.
     */
    public static final int AUTO_ADAPTATION_INDEX = -2;

    /**
     * Marks that getSelectionOverride has not picked a track yet.
     */
    private static final int TRACK_INDEX_NOT_FOUND = -1;
    /**
     * Returned by getCurrentPlayingSubName when no subtitle track matches the wanted language.
     */
    private static final String SUBTITLES_OFF = "off";


    /**
     * When null, trackGroupsAdaptive is all false, so no group is treated as adaptive.
     */
    private final ExoTrackSelection.Factory adaptiveTrackSelectionFactory;
    private final DefaultTrackSelector selector;
    /**
     * Label of the last adaptive video selection, such as "AUTO (720p)". It is empty until
     * setAdaptiveSelectionOverride finds a supported track, and getUpdateSelection stores it in
     * the channel when Auto is clicked.
     */
    public String autoResolution = "";


    /**
     * Working override for the renderer shown in the chooser. It is copied from the selector when
     * the chooser opens, changed by handleOnNewTrackSelected and written back after each click.
     */
    private DefaultTrackSelector.SelectionOverride override;
    /**
     * Set by updateTrackSelections; every method that reads track groups or support flags depends
     * on it, so none of them may run before the first update.
     */
    private MappingTrackSelector.MappedTrackInfo trackInfo;
    /**
     * Groups of the renderer last opened in the chooser; the group indices in Items refer to this
     * array.
     */
    private TrackGroupArray trackGroups;
    /**
     * One flag per entry of trackGroups. A flag is true when a factory exists, the renderer
     * supports adaptation for that group, and the group has more than one track.
     */
    private boolean[] trackGroupsAdaptive;

    private ChannelItem channel;
    private PlaybackFragment.OnTrackSelectedListener onTrackSelectedListener;


    /**
     * Renderer-disabled flag for the chooser's renderer. It is read from the selector on opening
     * and written back after a click.
     */
    private boolean isDisabled;
    private int rendererIndex;
    /**
     * True while video runs on the adaptive override built from all supported tracks of one group.
     * It decides whether the Auto item or a single resolution shows as selected, and it makes a
     * later single-track pick start a fresh override.
     */
    private boolean isAutoAdaptiveOn = false;

    /**
     * @param selector                  The track selector.
     * @param adaptiveTrackSelectionFactory A factory for creating adaptive track selections, or null
     *                                  if no adaptive track selections should be shown.
     */
    TrackSelectionHelper(
            DefaultTrackSelector selector, ExoTrackSelection.Factory adaptiveTrackSelectionFactory) {
        // Only the selector and the factory are set here. The channel, the listener and the mapped
        // track info are supplied later through setters and updateTrackSelections.
        this.selector = selector;
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public ChannelItem getChannel() {
        return channel;
    }

    /**
     * Sets the channel whose track settings are read and updated.
     */
    void setCurrentChannel(ChannelItem currentChannel) {
        // The channel is read and written in place, so chosen values and the user-changed flags
        // end up on this object.
        this.channel = currentChannel;
    }

    /**
     * Checks which renderers offer more than one selectable track.
     *
     * @return {@link SparseBooleanArray} which indicates which renderers should have the appropriate
     * track selection buttons enabled.
     */
    SparseBooleanArray getTrackConstantEnableArray(int subTitleRendererIndex,
                                                   int audioRendererIndex,
                                                   int videoRendererIndex) {
        // Keys are the track type constants, not renderer indices, so callers look up by type
        // while the renderer index comes from the arguments.
        SparseBooleanArray trackConstantEnableArray = new SparseBooleanArray();
        trackConstantEnableArray.put(C.TRACK_TYPE_TEXT, isTrackGroupEnabled(C.TRACK_TYPE_TEXT, subTitleRendererIndex));
        trackConstantEnableArray.put(C.TRACK_TYPE_AUDIO, isTrackGroupEnabled(C.TRACK_TYPE_AUDIO, audioRendererIndex));
        trackConstantEnableArray.put(C.TRACK_TYPE_VIDEO, isTrackGroupEnabled(C.TRACK_TYPE_VIDEO, videoRendererIndex));
        return trackConstantEnableArray;
    }

    /**
     * Counts the tracks the renderer fully handles, skipping CEA-608 text tracks and video tracks
     * whose width is zero or unknown, and reports whether there is more than one choice. For
     * example, one supported audio track gives 1, so false. One supported subtitle track gives 1
     * plus the Off choice, so 2 and true. No subtitle track stays at 0 and gives false.
     */
    private boolean isTrackGroupEnabled(int type, int rendererIndex) {
        int supportedTracks = 0;
        // Needs trackInfo from updateTrackSelections. The renderer index must be valid for that
        // mapping.
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                Format trackFormat = group.getFormat(trackIndex);

                boolean isClosedCaption = (type == C.TRACK_TYPE_TEXT
                        && trackFormat.sampleMimeType.equalsIgnoreCase(
                        MimeTypes.APPLICATION_CEA608));

                // closed caption tracks and video tracks without a width are not counted
                boolean disableVideoTracks = (type == C.TRACK_TYPE_VIDEO && trackFormat.width <= 0);

                if (isClosedCaption || disableVideoTracks) {
                    continue;
                }

                int trackSupportType = trackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex);
                boolean isSupported = trackSupportType == RendererCapabilities.FORMAT_HANDLED;
                if (isSupported) {
                    supportedTracks++;
                }

            }

        }
        // subtitles also have the "off" choice
        if (supportedTracks > 0 && type == C.TRACK_TYPE_TEXT) {
            supportedTracks = supportedTracks + 1;
        }

        // More than one option is needed, because a chooser with a single entry has nothing to
        // change.
        if (supportedTracks > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method should be called when track selection should be updated.
     */
    void updateTrackSelections(int subTitleRendererIndex,
                               int audioRendererIndex,
                               int videoRendererIndex) {

        // Without a channel there are no wanted values to read, so the selector is left as it is.
        if (channel == null) {
            return;
        }
        // Refreshed on each call so that the three override steps below and later chooser calls
        // see the tracks of the current media.
        trackInfo = selector.getCurrentMappedTrackInfo();

        // Each step reads the channel's wanted value and writes its own renderer's parameters, so
        // the three calls do not depend on each other's results.
        setSubTitleOverride(subTitleRendererIndex);
        setAudioOverride(audioRendererIndex);
        setVideoOverride(videoRendererIndex);

        if (onTrackSelectedListener != null) {
            // The false argument marks an update that came from applying stored settings, unlike
            // the chooser click, which passes true.
            onTrackSelectedListener.onTrackUpdated(false, channel);
        }

    }

    /**
     * Applies the wanted video value. An undetermined value gives an adaptive override over the
     * supported tracks of one group. Any other value is turned into a width string and matched
     * against track widths. The renderer is always enabled first.
     */
    private void setVideoOverride(int rendererIndex) {

        TrackGroupArray videoTrackGroups = trackInfo.getTrackGroups(rendererIndex);
        String resolution = getPriorityVideo();
        boolean undeterminedVideo = DemoUtil.checkIfVideoIsUndetermined(resolution);
        selector.setParameters(selector.buildUponParameters().setRendererDisabled(rendererIndex, false));

        //if video is undetermined we should use all video tracks
        if (undeterminedVideo) {
            // The old override is dropped first, so setAdaptiveSelectionOverride starts from null
            // and rebuilds the list of adaptive tracks.
            selector.setParameters(selector.buildUponParameters().clearSelectionOverride(rendererIndex, videoTrackGroups));
            isAutoAdaptiveOn = true;
            DefaultTrackSelector.SelectionOverride adaptiveOverride =
                    setAdaptiveSelectionOverride(videoTrackGroups, null, rendererIndex);
            if (adaptiveOverride != null) {
                selector.setParameters(selector.buildUponParameters().setSelectionOverride(rendererIndex, videoTrackGroups, adaptiveOverride));
            }
            return;
        }

        //if video is different than und we should select appropriate video track
        String selectedResolution
                = DemoUtil.getWidthStringFromResolution(resolution, null, false);
        // When the resolution yields no width string, allTracks is true and the first supported
        // track is taken. Otherwise the track whose width label equals the string is taken, with
        // the first track as fallback.
        DefaultTrackSelector.SelectionOverride selectionOverride = getSelectionOverride(selectedResolution == null,
                rendererIndex,
                videoTrackGroups,
                selectedResolution,
                C.TRACK_TYPE_VIDEO);

        // A null result leaves any earlier override, and isAutoAdaptiveOn, as they were.
        if (selectionOverride != null) {
            isAutoAdaptiveOn = false;
            selector.setParameters(selector.buildUponParameters().setSelectionOverride(rendererIndex, videoTrackGroups, selectionOverride));
        }
    }

    /**
     * Picks the global default video unless the user changed this channel's video or the default
     * is "und". For example, a default of "1280x720" with an unchanged channel gives "1280x720",
     * while a user-set channel value wins over it.
     */
    private String getPriorityVideo() {
        String resolution = channel.getResolution();
        boolean hasDefaultSettingsForVideo = false;

        if (ChannelController.INSTANCE.getDefaultSettings() == null) {
            return resolution;
        } else {
            hasDefaultSettingsForVideo =
                    !ChannelController.INSTANCE.getDefaultSettings().getVideo().equals("und");
        }

        // A null default settings object already returned above, so getDefaultSettings is not null
        // here.
        return !channel.getVideoIsChanedByUser() && hasDefaultSettingsForVideo
                ? ChannelController.INSTANCE.getDefaultSettings().getVideo()
                : resolution;
    }

    /**
     * Audio marked undetermined takes the first supported track. Otherwise it looks for the track
     * whose language or id equals the wanted name.
     */
    private void setAudioOverride(int rendererIndex) {

        TrackGroupArray audioTrackGroups = trackInfo.getTrackGroups(rendererIndex);
        // The name is the matched track's language, or another track's language, or "AUTO", so a
        // wanted language that no track has still ends in a usable match or in the first-track
        // fallback.
        String audioName = getCurrentPlayingAudioName(rendererIndex);
        boolean audioUndetermined
                = DemoUtil.checkIfAudioIsUndetermined(channel);

        DefaultTrackSelector.SelectionOverride selectionOverride = getSelectionOverride(
                audioUndetermined,
                rendererIndex,
                audioTrackGroups,
                audioName,
                C.TRACK_TYPE_AUDIO);

        // Audio is turned off only when no override could be built, that is when the renderer has
        // no track group.
        selector.setParameters(selector.buildUponParameters().setRendererDisabled(rendererIndex, selectionOverride == null));

        if (selectionOverride != null) {
            selector.setParameters(selector.buildUponParameters().setSelectionOverride(rendererIndex, audioTrackGroups, selectionOverride));
        } else {
            selector.setParameters(selector.buildUponParameters().clearSelectionOverride(rendererIndex, audioTrackGroups));
        }

    }

    /**
     * A channel without an audio value counts as "zxx". The global default wins when it is set to
     * something other than "und" and the user has not changed this channel's audio.
     */
    private String getPriorityAudio() {
        String trackLanguage = channel != null ? channel.getAudio() : null;
        if(trackLanguage == null) {
            trackLanguage = DISABLED_TRACK_SELECTION;
        }

        boolean hasDefaultSettingsForAudio = false;
        if (ChannelController.INSTANCE.getDefaultSettings() != null) {
            hasDefaultSettingsForAudio =
                    !ChannelController.INSTANCE.getDefaultSettings().getAudio().equals("und");
        }


        return !channel.getAudioIsChangedByUser() && hasDefaultSettingsForAudio
                ? ChannelController.INSTANCE.getDefaultSettings().getAudio()
                : trackLanguage;
    }

    /**
     * Subtitles that are undetermined or turned off disable the renderer and clear its override.
     * The channel is then set to "zxx", so the next update takes the same path.
     */
    private void setSubTitleOverride(int rendererIndex) {

        TrackGroupArray subTitleTrackGroups = trackInfo.getTrackGroups(rendererIndex);

        boolean subsAreUndetermined = DemoUtil.checkIfSubtitlesAreUndetermined(channel);

        if (subsAreUndetermined || DemoUtil.checkIfSubtitlesAreTurnedOff(channel)) {
            selector.setParameters(selector.buildUponParameters().setRendererDisabled(rendererIndex, true));
            selector.setParameters(selector.buildUponParameters().clearSelectionOverride(rendererIndex, subTitleTrackGroups));
            channel.setSubtitles(DISABLED_TRACK_SELECTION);
            return;
        }

        // For subtitles only a language match, or the first-track fallback, can build the
        // override, because allTracks is false here.
        String subsName = getPrioritySubs();
        DefaultTrackSelector.SelectionOverride selectionOverride = getSelectionOverride(false,
                rendererIndex,
                subTitleTrackGroups,
                subsName,
                C.TRACK_TYPE_TEXT);

        // On null the renderer keeps its previous disabled flag and override.
        if (selectionOverride != null) {
            selector.setParameters(selector.buildUponParameters().setRendererDisabled(rendererIndex, false));
            selector.setParameters(selector.buildUponParameters().setSelectionOverride(rendererIndex, subTitleTrackGroups, selectionOverride));
        }
    }

    private String getPrioritySubs() {
        String trackLanguage = channel.getSubtitles();
        boolean hasDefaultSettingsForSubtitles = ChannelController.INSTANCE.getDefaultSettings() != null
                && !ChannelController.INSTANCE.getDefaultSettings().getSubtitles().equals("und");

        return !channel.getAreSubtitlesChangedByUser() && hasDefaultSettingsForSubtitles
                ? ChannelController.INSTANCE.getDefaultSettings().getSubtitles()
                : trackLanguage;
    }

    /**
     * Returns the override for one track, or null. With allTracks set, the first supported track
     * is taken, skipping CEA-608 text tracks. Otherwise the first supported track whose label
     * equals the normalized wanted value is taken. Once a track is found, the inner loop condition
     * stops every later iteration, so the earliest match in group order wins.
     */
    @Nullable
    private DefaultTrackSelector.SelectionOverride getSelectionOverride(boolean allTracks,
                                                                        int rendererIndex,
                                                                        TrackGroupArray tracks,
                                                                        String language,
                                                                        int type) {

        // Starts at 0 so that the fallback and a match in the first group need no separate
        // handling.
        int groupIndex = 0;
        int trackIndex = TRACK_INDEX_NOT_FOUND;

        for (int i = 0; i < tracks.length; i++) {
            TrackGroup group = tracks.get(i);
            for (int j = 0; j < group.length && trackIndex == TRACK_INDEX_NOT_FOUND; j++) {

                String sampleMimeType = group.getFormat(j).sampleMimeType;
                // CEA-608 text tracks are never chosen, matching the chooser, which also leaves
                // them out.
                if (type == C.TRACK_TYPE_TEXT && sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608)) {

                    continue;
                }

                boolean isSupported = trackInfo.getTrackSupport(rendererIndex, i, j)
                        == RendererCapabilities.FORMAT_HANDLED;
                if (isSupported && allTracks) {
                    groupIndex = i;
                    trackIndex = j;
                    continue;
                }

                String name = getFormatLabel(type, group.getFormat(j));

                // A track without a label (for audio and text: neither language nor id) cannot
                // match, so it is skipped.
                if (name == null) {
                    continue;
                }

                // Video labels are the width as text, so for video the caller must pass a width
                // string such as "1280", not "1280x720". Tracks carry normalized language codes
                // ("de"), the settings ISO 639-2 ones ("deu"), so the wanted code is normalized.
                if (isSupported && !TextUtils.isEmpty(name) && Util.normalizeLanguageCode(language).equals(name)) {
                    groupIndex = i;
                    trackIndex = j;
                }

            }
        }

        // nothing matched: fall back to the first track
        if (trackIndex == TRACK_INDEX_NOT_FOUND && tracks.length > 0) {
            // The fallback is the first track of the first group, whether or not its format is
            // supported.
            Format f = tracks.get(0).getFormat(0);
            // A CEA-608 first text track gives null instead of a closed-caption selection, so
            // subtitles keep their current state.
            if (type == C.TRACK_TYPE_TEXT &&
                    f.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608)) {
                return null;
            } else {
                groupIndex = 0;
                trackIndex = 0;
            }
        }

        // Without any track group there is nothing to select.
        if (trackIndex == TRACK_INDEX_NOT_FOUND) {
            return null;
        }

        return new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
    }


    /**
     * Records a chooser pick on the channel and marks that type as user-changed, so later priority
     * lookups prefer it over the global defaults. Other track types are ignored.
     */
    private void setUpdateSelection(int type, String value) {
        switch (type) {
            case C.TRACK_TYPE_TEXT:
                channel.setAreSubtitlesChangedByUser(true);
                channel.setSubtitles(value);
                break;
            case C.TRACK_TYPE_AUDIO:
                channel.setAudioIsChangedByUser(true);
                channel.setAudio(value);
                break;
            case C.TRACK_TYPE_VIDEO:
                channel.setVideoIsChanedByUser(true);
                channel.setResolution(value);
                break;
        }
    }

    @Nullable
    private String getFormatLabel(int type, Format format) {
        String label = null;
        switch (type) {
            case C.TRACK_TYPE_VIDEO:
                int width = format.width;
                label = String.valueOf(width);
                break;
            case C.TRACK_TYPE_AUDIO:
            case C.TRACK_TYPE_TEXT:
                label = format.language != null ? format.language : format.id;
                break;
        }

        return label;
    }

    /**
     * Creates and shows a track selection chooser fragment.
     */
    void showChooserFragment(FragmentActivity activity, int rendererIndex, final int trackType) {
        // Without mapped track info there are no groups to list, so nothing is shown.
        if (trackInfo == null) {
            return;
        }

        // This state is kept in fields because the click handler below and the item builders read
        // it after this method returns.
        this.rendererIndex = rendererIndex;
        trackGroups = trackInfo.getTrackGroups(rendererIndex);

        trackGroupsAdaptive = new boolean[trackGroups.length];
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            // Adaptive support is checked without mixed MIME types, and a group with one track
            // never counts as adaptive.
            trackGroupsAdaptive[groupIndex] = adaptiveTrackSelectionFactory != null
                    && trackInfo.getAdaptiveSupport(rendererIndex, groupIndex, false)
                    != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED
                    && trackGroups.get(groupIndex).length > 1;
        }

        // Snapshot of the selector's current state for this renderer. The click handler edits
        // these copies and then writes them back.
        isDisabled = selector.getParameters().getRendererDisabled(rendererIndex);
        override = selector.getParameters().getSelectionOverride(rendererIndex, trackGroups);

        // Building the items can change override and isDisabled, and for video it can apply an
        // adaptive override to the selector straight away.
        final ArrayList<Item> items = getItems(activity, trackType);
        ChannelSettingsChooserFragment selectedTrackFragment = new ChannelSettingsChooserFragment();
        selectedTrackFragment.setType(trackType);

        // Runs for each chosen item. The channel value is recorded before the override changes, so
        // getUpdateSelection still sees the group layout the item was built from.
        selectedTrackFragment.setiGuidedActionsClicked(item -> {

            //set current language as user selected and settings has changed
            if (onTrackSelectedListener != null) {
                // The channel is updated only when a listener is set. Without one, the selector
                // still changes below but nothing is saved on the channel.
                this.setUpdateSelection(trackType, getUpdateSelection(trackGroups,
                        trackType,
                        item.getGroupIndex(),
                        item.getTrackIndex()));
                CustomPlaybackRowPresenter.settingsChanged = true;
                onTrackSelectedListener.onTrackUpdated(true, this.channel);
            }

            // Turns the clicked item into new values of override and isDisabled. The next lines
            // then push both to the selector.
            handleOnNewTrackSelected(trackType, rendererIndex, item);
            selector.setParameters(selector.buildUponParameters().setRendererDisabled(rendererIndex, isDisabled));

            if (override != null) {
                selector.setParameters(selector.buildUponParameters().setSelectionOverride(
                        rendererIndex, trackGroups, override));
            } else {
                // Clears every override of this renderer, not just the one for the current groups.
                selector.setParameters(selector.buildUponParameters().clearSelectionOverrides(rendererIndex));
            }
        });
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(ITEMS_LIST, items);
        selectedTrackFragment.setArguments(bundle);
        GuidedStepSupportFragment.add(activity.getSupportFragmentManager(), selectedTrackFragment);

    }

    /**
     * Builds the value stored on the channel for a pick. Off gives "zxx". Auto gives
     * autoResolution, such as "AUTO (720p)", or "auto" while that is empty. Text and audio give
     * the language, else the id. Video gives width by height, such as "1280x720".
     */
    private String getUpdateSelection(TrackGroupArray trackGroups, int trackType, int groupIndex,
                                      int trackIndex) {

        if (groupIndex == DISABLE_INDEX) {
            return DISABLED_TRACK_SELECTION;
        }

        if (groupIndex == AUTO_ADAPTATION_INDEX) {
            return !autoResolution.isEmpty() ? autoResolution : AUTO_TRACK_SELECTION;
        }

        String selection = null;
        Format f = trackGroups.get(groupIndex).getFormat(trackIndex);

        switch (trackType) {
            case C.TRACK_TYPE_TEXT:
            case C.TRACK_TYPE_AUDIO:
                selection = f.language != null ? f.language : f.id;
                break;
            case C.TRACK_TYPE_VIDEO:
                selection = String.format(Locale.US, "%dx%d", f.width, f.height);
                break;
            default:
                selection = null;
                break;
        }

        return selection;
    }

    /**
     * Updates override and isDisabled for the clicked item. Auto rebuilds the adaptive override
     * from scratch, Off disables the renderer with no override, and a track pick enables the
     * renderer and points the override at that track.
     */
    private void handleOnNewTrackSelected(int type, int rendererIndex, Item item) {

        int groupIndex = item.getGroupIndex();
        int trackIndex = item.getTrackIndex();

        switch (groupIndex) {
            case AUTO_ADAPTATION_INDEX:
                isDisabled = false;
                isAutoAdaptiveOn = true;

                // Cleared first so the helper below builds a new adaptive list instead of adding
                // to the old override.
                override = null;

                override = setAdaptiveSelectionOverride(trackGroups, override, rendererIndex);

                break;
            case DISABLE_INDEX:
                override = null;
                isDisabled = true;
                break;
            default: {
                isDisabled = false;
                // Leaving Auto for a fixed resolution drops the adaptive override, so the pick
                // below replaces it with a single track.
                if (isAutoAdaptiveOn && type == C.TRACK_TYPE_VIDEO) {
                    override = null;
                    isAutoAdaptiveOn = false;
                }

                // A pick in another group, or with no current override, always starts a new
                // single-track override.
                if (override == null || override.groupIndex != groupIndex) {
                    override = new DefaultTrackSelector.SelectionOverride(groupIndex,
                            trackIndex);
                } else {
                    // For the same group, an adaptive group replaces the chosen track and a
                    // non-adaptive one gets the chosen track alone.
                    boolean isAdaptive = trackGroupsAdaptive[groupIndex];
                    if (isAdaptive) {
                        // For example, an override of group 0 with tracks {2}, when track 3 is
                        // picked, becomes {3}.
                        int[] tracks = getTracksReplacing(override, trackIndex);
                        override = updateOverride(override, groupIndex, tracks);

                    } else {
                        override = new DefaultTrackSelector.SelectionOverride(groupIndex,
                                trackIndex);

                    }

                }
            }
            break;
        }
    }

    /**
     * Lists the renderer's supported tracks in group and track order, leaving out CEA-608 text.
     * Video gets Auto at the head and text gets Off at the head; audio gets neither.
     */
    private ArrayList<Item> getItems(FragmentActivity activity, int trackType) {
        ArrayList<Item> trackNames = new ArrayList<>();
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                addAutoItem(activity, trackNames);
                break;
            case C.TRACK_TYPE_TEXT:
                addOffItem(activity, trackNames);
                break;
        }

        // Counts only the items added, so unknown-language names are numbered 1, 2, 3 without
        // gaps.
        int index = 0;
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                Format trackFormat = group.getFormat(trackIndex);
                boolean isNotClosedCaption = (trackType != C.TRACK_TYPE_TEXT ||
                        !trackFormat.sampleMimeType.equalsIgnoreCase(
                                MimeTypes.APPLICATION_CEA608));

                int trackSupportType = trackInfo.getTrackSupport(rendererIndex, groupIndex,
                        trackIndex);

                boolean isSupported = trackSupportType == RendererCapabilities.FORMAT_HANDLED;
                if (isNotClosedCaption && isSupported) {
                    Item item = getCreatedItem(trackType, groupIndex, trackIndex, trackFormat, index);
                    if (item != null) {
                        trackNames.add(item);
                        index++;
                    }
                }
            }
        }
        return trackNames;
    }

    /**
     * With no override yet, builds the adaptive one and applies it to the selector right away, so
     * opening the video chooser with no override already turns on adaptive playback.
     */
    private void addAutoItem(FragmentActivity activity, ArrayList<Item> trackNames) {
        if (override == null) {

            override = setAdaptiveSelectionOverride(trackGroups, override, rendererIndex);
            selector.setParameters(selector.buildUponParameters().setRendererDisabled(rendererIndex, isDisabled));

            if (override != null) {
                isAutoAdaptiveOn = true;
                selector.setParameters(selector.buildUponParameters().setSelectionOverride(rendererIndex, trackGroups, override));
            } else {
                selector.setParameters(selector.buildUponParameters().clearSelectionOverrides(rendererIndex));
            }
        }

        // Auto shows as selected when nothing is fixed or when the adaptive mode is on.
        boolean isSelected = override == null || isAutoAdaptiveOn;

        trackNames.add(0, new Item(
                activity.getResources().getString(R.string.track_selection_auto), isSelected, AUTO_ADAPTATION_INDEX,
                AUTO_ADAPTATION_INDEX));
    }

    private DefaultTrackSelector.SelectionOverride setAdaptiveSelectionOverride(
            TrackGroupArray trackGroups,
            DefaultTrackSelector.SelectionOverride override, int rendererIndex) {
        // The first supported track creates the override and sets the channel resolution. For
        // example, a height of 720 gives "AUTO (720p)", also kept in autoResolution. Later
        // supported tracks of the same group are appended.
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                int trackSupportType = trackInfo.getTrackSupport(rendererIndex, groupIndex,
                        trackIndex);
                boolean isSupported = trackSupportType == RendererCapabilities.FORMAT_HANDLED;
                // Only the first group with a supported track is collected. Supported tracks in
                // other groups are skipped because their group index differs from the override's.
                if (isSupported) {

                    if (override == null) {
                        Format firstFormat = trackGroups.get(groupIndex).getFormat(trackIndex);
                        channel.setResolution(
                                AUTO_TRACK_SELECTION.toUpperCase()
                                        + " (" + firstFormat.height + "p)");
                        autoResolution = channel.getResolution();
                        override = new DefaultTrackSelector.SelectionOverride(groupIndex,
                                trackIndex);
                    } else if (override.groupIndex == groupIndex) {
                        // For example, an override of group 0 with {0} that meets supported track
                        // 2 becomes {0, 2}.
                        int[] tracks = getTracksAdding(override, trackIndex);
                        override = updateOverride(override, groupIndex, tracks);
                    }
                }
            }
        }

        return override;
    }

    /**
     * Off is selected when there is no override. Building this item also sets isDisabled to true;
     * a later click on a real track sets it back to false.
     */
    private void addOffItem(FragmentActivity activity, ArrayList<Item> trackNames) {
        boolean isSelected = override == null;
        isDisabled = true;
        trackNames
                .add(0, new Item(activity.getResources().getString(R.string.track_selection_off),
                        isSelected, DISABLE_INDEX,
                        DISABLE_INDEX));
    }

    @Nullable
    private Item getCreatedItem(int trackType,
                                int groupIndex,
                                int trackIndex,
                                Format format, int index) {
        String name = null;
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                int w = format.width;
                int h = format.height;
                name = String.format(Locale.US, "%dx%d", w, h);
                break;
            case C.TRACK_TYPE_AUDIO:
            case C.TRACK_TYPE_TEXT:
                if (format.language == null) {
                    int formatRes = trackType == C.TRACK_TYPE_TEXT
                            ? R.string.subtitle_track_unknown_lang_item_name
                            : R.string.audio_track_unknown_lang_item_name;

                    name = String.format(BaseApplication.getAppContext().getResources()
                            .getString(formatRes), index + 1);
                    break;
                }
                name = format.language;
                break;
        }


        // Tracks in an adaptive group do not show as selected while Auto is on, so only the Auto
        // item is marked. Otherwise a track is selected when the override's group matches and the
        // override contains this track.
        boolean isSelected = !(trackGroupsAdaptive[groupIndex] && isAutoAdaptiveOn)
                && override != null && override.groupIndex == groupIndex
                && override.containsTrack(trackIndex);

        return !TextUtils.isEmpty(name) ? new Item(name, isSelected, groupIndex,
                trackIndex) : null;
    }

    private DefaultTrackSelector.SelectionOverride updateOverride(
            DefaultTrackSelector.SelectionOverride override, int groupIndex, int[] tracks) {
        // One track gets a fixed selection; the selector makes two or more adaptive.
        return new DefaultTrackSelector.SelectionOverride(groupIndex,
                tracks);
    }

    /**
     * Returns the language of the first track in any group equal to the normalized wanted
     * subtitle, for example "deu" normalized to "de". Returns "off" when none matches.
     */
    public String getCurrentPlayingSubName(int subTitleRendererIndex) {
        TrackGroupArray subsTrackGroups = trackInfo.getTrackGroups(subTitleRendererIndex);

        // Needs a non-null channel, since getPrioritySubs reads it.
        String currentSub = getPrioritySubs();
        for (int i = 0; i < subsTrackGroups.length; i++) {
            TrackGroup group = subsTrackGroups.get(i);
            for (int j = 0; j < group.length; j++) {
                Format currentFormat = group.getFormat(j);
                if (Util.normalizeLanguageCode(currentSub).equals(currentFormat.language)) {
                    return currentFormat.language;
                }
            }

        }
        return SUBTITLES_OFF;
    }

    /**
     * Returns the language of the first track matching the normalized wanted audio. Otherwise it
     * returns the first non-null language seen, and "AUTO" when no track has one. For example,
     * wanted "fra" with tracks "en" and "de" gives "en".
     */
    public String getCurrentPlayingAudioName(int audioRendererIndex) {
        TrackGroupArray audioTrackGroups = trackInfo.getTrackGroups(audioRendererIndex);
        String autoName = AUTO_TRACK_SELECTION.toUpperCase();

        String currentAudio = getPriorityAudio();

        boolean assignAdditionalLanguage = true;
        for (int i = 0; i < audioTrackGroups.length; i++) {
            TrackGroup group = audioTrackGroups.get(i);
            for (int j = 0; j < group.length; j++) {
                Format currentFormat = group.getFormat(j);
                if (Util.normalizeLanguageCode(currentAudio).equals(currentFormat.language)) {
                    return currentFormat.language;
                }

                if (currentFormat.language != null && assignAdditionalLanguage) {
                    autoName = currentFormat.language;
                    assignAdditionalLanguage = false;
                }

            }
        }

        return autoName;
    }

    /**
     * Matches the wanted value, in width by height form, against each track and returns the height
     * with "p". For example, "1280x720" gives "720p". Without a match, the channel's stored
     * resolution is returned, such as "AUTO (720p)".
     */
    public String getCurrentPlayingResolution(int videoRendererIndex) {
        TrackGroupArray videoTrackGroups = trackInfo.getTrackGroups(videoRendererIndex);

        String currentRes = getPriorityVideo();
        for (int i = 0; i < videoTrackGroups.length; i++) {
            TrackGroup group = videoTrackGroups.get(i);
            for (int j = 0; j < group.length; j++) {
                Format currentFormat = group.getFormat(j);
                String name = String.format(Locale.US, "%dx%d", currentFormat.width,
                        currentFormat.height);
                if (currentRes.equals(name)) {
                    return currentFormat.height + "p";
                }
            }
        }

        return channel.getResolution();
    }


    /**
     * Returns a new array one longer than the override's tracks, with the added track last. The
     * override's own array is not changed.
     */
    private static int[] getTracksAdding(DefaultTrackSelector.SelectionOverride override, int addedTrack) {
        int[] tracks = override.tracks;
        tracks = Arrays.copyOf(tracks, tracks.length + 1);
        tracks[tracks.length - 1] = addedTrack;
        return tracks;
    }

    private static int[] getTracksReplacing(DefaultTrackSelector.SelectionOverride override, int replaceTrack) {

        // With one track it is overwritten in a copy, so the override itself (also held by the
        // selector's parameters) stays unchanged. With two or more, the tracks come back unchanged.
        int tracks[] = override.tracks.clone();
        if (tracks.length == 0) {
            tracks = getTracksAdding(override, replaceTrack);
        } else if (tracks.length == 1) {
            tracks[0] = replaceTrack;
        }

        return tracks;
    }

    /**
     * Expects removedTrack to appear exactly once in the override's tracks. The others are kept in
     * order; for example, {0, 2, 3} without 2 gives {0, 3}.
     */
    private static int[] getTracksRemoving(DefaultTrackSelector.SelectionOverride override, int removedTrack) {
        int[] remainingTracks = new int[override.length - 1];
        int currentIndex = 0;
        for (int i = 0; i < remainingTracks.length + 1; i++) {
            int currentTrack = override.tracks[i];
            if (currentTrack != removedTrack) {
                remainingTracks[currentIndex] = currentTrack;
                currentIndex++;
            }
        }

        return remainingTracks;
    }

    void setOnTrackSelectedListener(PlaybackFragment.OnTrackSelectedListener onTrackSelectedListener) {
        // The listener receives the channel after each update: false for applied settings, true
        // for a user pick. It also gates whether chooser picks are saved on the channel.
        this.onTrackSelectedListener = onTrackSelectedListener;
    }

}
