/*
 * Static helpers for the player that map a DRM scheme name to its UUID and build readable track
 * names from ExoPlayer Format fields. They also judge whether a channel's saved audio or subtitle
 * language counts as undetermined or off, and pull the width and height out of a resolution
 * string. Track names are assembled from small builders that return an empty string for a missing
 * field, and joinWithSeparator drops those empty parts. The resolution parsers take a lastSaved
 * value that is returned unchanged whenever the input cannot be split.
 */
package com.brivofen.android.ottplayer.leanback;

import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.util.MimeTypes;
import com.brivofen.android.ottplayer.model.ChannelItem;

import java.util.Locale;
import java.util.UUID;

public final class DemoUtil {


    /**
     * Returns a {@link UUID} corresponding to the given {@code drmScheme}.
     *
     * @param drmScheme The DRM scheme to retrieve the UUID for.
     * @throws UnsupportedDrmException If the DRM scheme is unsupported or cannot be retrieved.
     */
    public static UUID getDrmUuid(String drmScheme) throws UnsupportedDrmException {
        // Locale.US keeps lower-casing independent of the device locale; drmScheme must not be
        // null.
        switch (drmScheme.toLowerCase(Locale.US)) {
            case "widevine":
                return C.WIDEVINE_UUID;
            case "playready":
                return C.PLAYREADY_UUID;
            case "clearkey":
                return C.CLEARKEY_UUID;
            default:
                try {
                    // Any other value must be a UUID string, and a parse failure becomes
                    // UnsupportedDrmException.
                    return UUID.fromString(drmScheme);
                } catch (RuntimeException e) {
                    throw new UnsupportedDrmException(1);
                }
        }
    }

    /**
     * Default constructor denying instantiation.
     */
    private DemoUtil() {
    }


    /**
     * Builds a track name for display.
     *
     * @param format {@link Format} of the track.
     * @return A generated name specific to the track.
     */
    public static String buildTrackName(Format format) {
        String trackName;
        // Example for video: height 720, bitrate 2500000, id "1" and video/avc give "720p,
        // 2.50Mbit, id:1, video/avc".
        if (MimeTypes.isVideo(format.sampleMimeType)) {
            trackName = joinWithSeparator(joinWithSeparator(joinWithSeparator(
                    buildResolutionString(format), buildBitrateString(format)), buildTrackIdString(format)), buildSampleMimeTypeString(format));

        } else if (MimeTypes.isAudio(format.sampleMimeType)) {
            // Audio puts the language and channel details first, e.g. "en, 2ch, 48000Hz, 0.13Mbit,
            // id:2, audio/mp4a-latm" for a 128000 bit/s stereo track.
            trackName = joinWithSeparator(joinWithSeparator(joinWithSeparator(joinWithSeparator(
                    buildLanguageString(format), buildAudioPropertyString(format)), buildBitrateString(format)), buildTrackIdString(format)),
                    buildSampleMimeTypeString(format));
        } else {
            trackName = joinWithSeparator(joinWithSeparator(joinWithSeparator(
                    buildLanguageString(format), buildBitrateString(format)), buildTrackIdString(format)),
                    buildSampleMimeTypeString(format));
        }

        // When every part is empty, the result is "unknown".
        return (trackName.length() == 0) ? "unknown" : trackName;
    }

    public static String buildResolutionString(Format format) {
        return format.height == Format.NO_VALUE ? "" : format.height + "p";
    }

    /**
     * Appends "p" to the width, so 1280 gives "1280p".
     */
    public static String buildResolutionStringWithWidth(Format format) {
        return format.width == Format.NO_VALUE ? "" : format.width + "p";
    }

    public static String buildResolutionStringWithHeight(Format format) {
        return format.height == Format.NO_VALUE ? "" : format.height + "p";
    }

    private static String buildAudioPropertyString(Format format) {
        // Needs both values: 2 channels at 48000 give "2ch, 48000Hz", and if either is missing the
        // result is "".
        return (format.channelCount == Format.NO_VALUE || format.sampleRate == Format.NO_VALUE) ? ""
                : format.channelCount + "ch, " + format.sampleRate + "Hz";
    }


    public static String buildLanguageString(Format format) {
        // Null, empty and "und" all map to "", so that part is left out of the track name.
        return !(TextUtils.isEmpty(format.language) || "und".equals(format.language))
                ? format.language : "";
    }

    /**
     * Returns true for null, empty or "und". Otherwise the value goes through
     * LanguageFormatterUtil.toIso639Part2T and then Locale.Builder.setLanguage, which accepts any
     * well-formed code of 2 to 8 letters, not only known languages. The result is true only when
     * that check throws and the raw value also does not match digits, a slash and 1 to 4 digits,
     * such as "2/1".
     */
    public static boolean checkIfSubtitlesAreUndetermined(ChannelItem channelItem) {
        String languageString = channelItem.getSubtitles();
        if (TextUtils.isEmpty(languageString) || languageString.equals("und")) {
            return true;
        }
        String languageLowerCase = LanguageFormatterUtil.toIso639Part2T(languageString);
        boolean validatedByList;
        try {
            new Locale.Builder().setLanguage(languageLowerCase).build(); //Will throw exception if not valid language code
            validatedByList = true;
        }
        catch (Exception e) { //Catch not adding to logs!
            validatedByList = false;
        }

        return !validatedByList && !languageString.matches("\\d+/\\d{1,4}");
    }

    /**
     * Returns true only for exactly "zxx".
     */
    public static boolean checkIfSubtitlesAreTurnedOff(ChannelItem channelItem) {
        String languageString = channelItem.getSubtitles();
        if (TextUtils.isEmpty(languageString) || !languageString.equals("zxx")) {
            return false;
        }
        return true;
    }

    /**
     * Applies the same rules as checkIfSubtitlesAreUndetermined to the saved audio language.
     */
    public static boolean checkIfAudioIsUndetermined(ChannelItem channelItem) {
        String languageString = channelItem.getAudio();
        if (TextUtils.isEmpty(languageString) || languageString.equals("und")) {
            return true;
        }
        String languageLowerCase = LanguageFormatterUtil.toIso639Part2T(languageString);
        boolean validatedByList;
        try {
            new Locale.Builder().setLanguage(languageLowerCase).build(); //Will throw exception if not valid language code
            validatedByList = true;
        }
        catch (Exception e) { //Catch not adding to logs!
            validatedByList = false;
        }

        return !validatedByList && !languageString.matches("\\d+/\\d{1,4}");
    }

    public static boolean checkIfVideoIsUndetermined(String resolution) {
        // resolution must not be null. Auto is also stored upper-case, as "AUTO (720p)".
        return resolution.toLowerCase(Locale.ROOT).startsWith("auto") || resolution.equals("zxx");
    }

    /**
     * Keeps the digits before the first non-digit, so "1280x720" gives "1280", or "1280p" with
     * addP. An all-digit input such as "720", or one starting with a non-digit, returns lastSaved,
     * and null returns null even if lastSaved is set.
     */
    public static String getWidthStringFromResolution(String resolution, String lastSaved, boolean addP) {
        StringBuilder result = new StringBuilder();
        if (resolution == null) {
            return null;
        }
        for (Character c : resolution.toCharArray()) {
            if(Character.isDigit(c)) {
                result.append(c);
            } else {
                break;
            }
        }
        if (result.length() > 0 && result.length() < resolution.length()) {
            if(addP) {
                result.append("p");
            }
            lastSaved = result.toString();
        }
        return lastSaved;
    }

    /**
     * Keeps everything after the first non-digit, provided at least one digit came before it, so
     * "1280x720" gives "720". The suffix is taken as is: "1280xHD" gives "HD". The inputs "720",
     * "1280x" and "x720" return lastSaved, and null returns null.
     */
    public static String getHeightStringFromResolution(String resolution, String lastSaved, boolean addP) {
        StringBuilder result = new StringBuilder();
        if (resolution == null) {
            return null;
        }
        boolean foundNumber = false;
        for (Character c : resolution.toCharArray()) {
            if(!Character.isDigit(c)) {
                result.append(resolution.substring(resolution.indexOf(c) + 1, resolution.length()));
                break;
            } else {
                foundNumber = true;
            }
        }
        if (result.length() > 0 && result.length() < resolution.length() && foundNumber) {
            if(addP) {
                result.append("p");
            }
            lastSaved = result.toString();
        }
        return lastSaved;
    }

    private static String buildBitrateString(Format format) {
        // Divides bits per second by 1,000,000 and prints two decimals with a dot under Locale.US,
        // so 2500000 gives "2.50Mbit".
        return format.bitrate == Format.NO_VALUE ? ""
                : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
    }

    private static String joinWithSeparator(String first, String second) {
        // Empty sides are dropped so no stray ", " appears: ("", "id:1") gives "id:1".
        return first.length() == 0 ? second : (second.length() == 0 ? first : first + ", " + second);
    }

    public static String buildTrackIdString(Format format) {
        return format.id == null ? "" : ("id:" + format.id);
    }

    public static String buildSampleMimeTypeString(Format format) {
        return format.sampleMimeType == null ? "" : (format.sampleMimeType);
    }

}
