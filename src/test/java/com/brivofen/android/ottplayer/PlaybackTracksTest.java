/*
 * Gives Robolectric's codec list an H.264 and an AAC decoder so the player can select tracks, then
 * checks choices made through the mini guide's buttons and through the settings screen. Choices go
 * through choose(), which opens a GuidedStep chooser and picks an item by its title. Results are
 * read back from the player's current Tracks by selected() and selectedVideoTracks(). Saved
 * choices are checked by reading the user's device settings back from the server with the app's
 * own access token.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.KeyEvent;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.GlobalSettingsActivity;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Audio, subtitle and resolution choice on the playing channel, and the defaults from settings. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTracksTest extends PlaybackScreen {

  /** The decoders of a TV: H.264 video and AAC audio. */
  @Before
  public void decoders() {
    // ExoPlayer checks each variant's profile, level and size against these capabilities; the
    // 1920x1080 format leaves room for the 1080p variant chosen later.
    CodecProfileLevel avc = new CodecProfileLevel();
    avc.profile = CodecProfileLevel.AVCProfileHigh;
    avc.level = CodecProfileLevel.AVCLevel51;
    addDecoder("c2.android.avc.decoder", MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080),
        new CodecProfileLevel[] {avc}, new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
    // The audio decoder needs no color formats, hence the empty array.
    CodecProfileLevel aac = new CodecProfileLevel();
    aac.profile = CodecProfileLevel.AACObjectLC;
    addDecoder("c2.android.aac.decoder", MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 48000, 2),
        new CodecProfileLevel[] {aac}, new int[0]);
    // MediaCodecUtil caches decoder lookups, so the cache is cleared to make the codecs just added
    // visible.
    MediaCodecUtil.clearDecoderInfoCache();
  }

  /**
   * Registers a decoder, not an encoder, in the shadow codec list, with one capability set built
   * from the format, profile levels and color formats.
   */
  private static void addDecoder(String name, MediaFormat format, CodecProfileLevel[] levels, int[] colors) {
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
            .setProfileLevels(levels).setColorFormats(colors).build()).build());
  }

  @Test
  public void theChosenSubtitlesAudioAndResolutionPlayAndAreSavedForTheChannel() throws Exception {
    signIn("demo", "demo1234", "101");
    // The choosers need the stream's tracks, so this waits until the player reports some.
    host.waitFor("the tracks", () -> !player().getCurrentTracks().isEmpty());
    mark();

    // Subtitles, audio and resolution are chosen in turn by the titles their choosers show.
    choose(R.id.mini_epg_subtitle_action_image, "German");
    choose(R.id.mini_epg_audio_action_image, "French");
    choose(R.id.mini_epg_display_action_image, "720p");

    // The player's selection is polled until all three match; video compares as width x height, so
    // 720p must read 1280x720.
    host.waitFor("the chosen tracks", () -> "de".equals(selected(C.TRACK_TYPE_TEXT))
        && "fr".equals(selected(C.TRACK_TYPE_AUDIO)) && "1280x720".equals(selected(C.TRACK_TYPE_VIDEO)));
    // savedChannel waits for the POST of device settings before reading them back, so these checks
    // see what the server stored.
    JsonObject saved = savedChannel("101");
    assertEquals("de", saved.get("subtitles").getAsString());
    assertEquals("fr", saved.get("audio").getAsString());
    assertEquals("1280x720", saved.get("resolution").getAsString());
    // Each of the three choices must also be flagged as made by the user.
    assertTrue(saved.get("areSubtitlesChangedByUser").getAsBoolean() && saved.get("audioIsChangedByUser").getAsBoolean()
        && saved.get("resolutionIsChangedByUser").getAsBoolean());

    // Another fixed resolution replaces the chosen one.
    choose(R.id.mini_epg_display_action_image, "1080p");
    // selected() reports the first selected video track, so this holds once 1920x1080 is the one
    // in play.
    host.waitFor("the other resolution", () -> "1920x1080".equals(selected(C.TRACK_TYPE_VIDEO)));
  }

  @Test
  public void aDefaultAudioLanguageChosenInTheSettingsPlays() {
    signIn("demo", "demo1234", "101");
    host.waitFor("the tracks", () -> !player().getCurrentTracks().isEmpty());
    // English plays before the setting changes, so the later switch to German is a real change.
    host.waitFor("English audio", () -> "en".equals(selected(C.TRACK_TYPE_AUDIO)));
    mark();

    // The settings card of the default audio language opens this screen.
    GlobalSettingsActivity settings = host.launch(GlobalSettingsActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), GlobalSettingsActivity.class).putExtra("card_id", 6));
    // The GuidedStep fragment is added after launch, so the wait lasts until the activity's
    // fragment manager holds one.
    host.waitFor("the languages", () -> GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(settings.getSupportFragmentManager()) != null);
    GuidedStepSupportFragment chooser = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(settings.getSupportFragmentManager());
    // The item is selected by position and then confirmed with a center key on the settings
    // activity, as a remote would.
    chooser.setSelectedActionPosition(indexOf(chooser, "German"));
    // Advancing lets the selection settle on the looper, and the real pause keeps this key's time
    // apart from earlier ones.
    advance(50);
    realPause(400);
    settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    // The settings screen closes after the choice, leaving main on top.
    host.waitFor("the settings closed", () -> host.top().get() == main);

    // The choice must have been sent to the server as a POST to the user's record.
    assertTrue(served().contains("POST /api/users/me"));
    host.waitFor("German audio", () -> "de".equals(selected(C.TRACK_TYPE_AUDIO)));
  }

  @Test
  public void automaticResolutionStaysAdaptiveWhenTheChannelComesBack() {
    signIn("demo", "demo1234", "101");
    // With automatic resolution all three video variants stay selected together.
    host.waitFor("all resolutions in play", () -> selectedVideoTracks() == 3);

    mark();
    // Zapping to 121 and back reloads 101, and its saved setting must still leave all three
    // variants in play.
    press(KeyEvent.KEYCODE_DPAD_DOWN);
    awaitPlaylist("121");
    settle();
    mark();
    press(KeyEvent.KEYCODE_DPAD_UP);
    awaitPlaylist("101");

    host.waitFor("all resolutions in play again", () -> selectedVideoTracks() == 3);
  }

  /** Opens the mini guide, clicks one of its track buttons and the item of the chooser that opens. */
  private void choose(int button, String item) {
    // OK opens the mini guide, and its track button is then clicked directly.
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    main.findViewById(button).performClick();
    // Running the looper lets the chooser fragment be added before it is looked up.
    advance(200);
    GuidedStepSupportFragment chooser =
        GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(main.getSupportFragmentManager());
    // The item is found by its title, so a missing title fails in indexOf instead of picking a
    // wrong position.
    chooser.setSelectedActionPosition(indexOf(chooser, item));
    advance(50);
    // A second OK confirms the selected item, and the final advance lets the choice reach the
    // player.
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    advance(200);
  }

  /**
   * Searches the actions in the chooser's own order and returns the first whose title matches
   * exactly.
   */
  private static int indexOf(GuidedStepSupportFragment chooser, String item) {
    List<GuidedAction> actions = chooser.getActions();
    for (int i = 0; i < actions.size(); i++) {
      if (actions.get(i).getTitle().toString().equals(item)) {
        return i;
      }
    }
    throw new AssertionError("no " + item + " to choose");
  }

  /** The language (or WxH) of the track the player plays of that type, or null. */
  private String selected(int type) {
    // Scans every group but returns at the first selected track of the type, so with several
    // selected, as in adaptive video, only one is reported.
    for (Tracks.Group group : player().getCurrentTracks().getGroups()) {
      for (int i = 0; i < group.length; i++) {
        if (group.getType() == type && group.isTrackSelected(i)) {
          // Video gives a size such as 1280x720; audio and text give the format's language tag,
          // such as de.
          return type == C.TRACK_TYPE_VIDEO ? group.getTrackFormat(i).width + "x" + group.getTrackFormat(i).height
              : group.getTrackFormat(i).language;
        }
      }
    }
    return null;
  }

  /**
   * Counts every selected video track across all groups, which is 3 when all three variants are in
   * play.
   */
  private int selectedVideoTracks() {
    int count = 0;
    for (Tracks.Group group : player().getCurrentTracks().getGroups()) {
      for (int i = 0; i < group.length; i++) {
        if (group.getType() == C.TRACK_TYPE_VIDEO && group.isTrackSelected(i)) {
          count++;
        }
      }
    }
    return count;
  }

  /** The channel's entry in the device settings the backend keeps for the user. */
  private JsonObject savedChannel(String channelId) throws Exception {
    // The POST must have been served first; a short real pause follows before the settings are
    // read back.
    host.waitFor("the settings saved", () -> served().contains("POST /api/users/me/device_settings"));
    realPause(300);
    // The GET carries the app's current access token, and the reply's data object holds
    // DeviceSettingsItemList.
    JsonObject settings = new JsonParser().parse(host.call("GET", "users/me/device_settings",
        AuthenticationManager.getInstance().getLoginData().getAccessToken(), null)).getAsJsonObject().getAsJsonObject("data");
    // Each list item is an object whose values may be channel entries; the first whose id equals
    // the channel is returned, under whatever key it sits.
    for (JsonElement item : settings.getAsJsonArray("DeviceSettingsItemList")) {
      for (String key : item.getAsJsonObject().keySet()) {
        JsonElement value = item.getAsJsonObject().get(key);
        if (value.isJsonObject() && value.getAsJsonObject().has("id")
            && value.getAsJsonObject().get("id").getAsString().equals(channelId)) {
          return value.getAsJsonObject();
        }
      }
    }
    // Reaching here means no item held an entry for the channel.
    throw new AssertionError("no saved settings of channel " + channelId);
  }
}
