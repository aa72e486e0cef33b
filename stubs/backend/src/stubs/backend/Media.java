// Stand-in for the app's REST backend: not the real service rebuilt, a small working replacement.
// This part makes the media: for a channel and a begin/end window an HLS multivariant playlist
// (three resolutions, audio and subtitle languages) and its media playlists, tiny MPEG-TS segments
// (a program table and nothing to decode), empty WebVTT segments, and one placeholder PNG that
// serves for thumbnails and logos.
package stubs.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

final class Media {
    static final int SEGMENT_SECONDS = 6;
    /** Marks the segments of an audio rendition: "<start>-audio.ts". */
    static final String AUDIO_SEGMENT = "-audio";
    /** Longest playlist served: four hours of segments. */
    private static final int MAX_SEGMENTS = 4 * 3600 / SEGMENT_SECONDS;

    private static byte[] png;

    /** A 320x180 solid-colour PNG, made once. */
    static synchronized byte[] png() {
        if (png == null) {
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x2E, 0x3B, 0x4E));
            g.fillRect(0, 0, 320, 180);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            png = out.toByteArray();
        }
        return png;
    }

    /**
     * The multivariant playlist: one variant per resolution, with the audio and subtitle languages
     * as renditions ("und", "zxx" and "auto" are no tracks); each URI keeps the request's query.
     */
    static String multivariant(String query, List<String> resolutions, List<String> audio, List<String> subtitles) {
        String q = query == null ? "" : "?" + query;
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-INDEPENDENT-SEGMENTS\n");
        boolean first = true;
        for (String language : audio) {
            if (isTrack(language)) {
                m3u8.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",NAME=\"").append(language)
                        .append("\",LANGUAGE=\"").append(language).append("\",DEFAULT=").append(first ? "YES" : "NO")
                        .append(",AUTOSELECT=YES,CHANNELS=\"2\",URI=\"audio_").append(language).append(".m3u8").append(q).append("\"\n");
                first = false;
            }
        }
        for (String language : subtitles) {
            if (isTrack(language)) {
                m3u8.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"").append(language)
                        .append("\",LANGUAGE=\"").append(language).append("\",DEFAULT=NO,AUTOSELECT=YES,URI=\"subs_")
                        .append(language).append(".m3u8").append(q).append("\"\n");
            }
        }
        for (String resolution : resolutions) {
            if (resolution.contains("x")) {
                String[] size = resolution.split("x");
                m3u8.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(Integer.parseInt(size[0]) * Integer.parseInt(size[1]) * 3)
                        .append(",RESOLUTION=").append(resolution)
                        .append(",CODECS=\"avc1.640028,mp4a.40.2\",AUDIO=\"audio\",SUBTITLES=\"subs\"\n")
                        .append(resolution).append(".m3u8").append(q).append('\n');
            }
        }
        return m3u8.toString();
    }

    /** Whether a language of the config lists is a track: "und", "zxx" and "auto" are none. */
    private static boolean isTrack(String language) {
        return language.length() == 3 && !language.equals("und") && !language.equals("zxx");
    }

    /** An empty WebVTT segment: subtitles with no cue. */
    static byte[] subtitleSegment() {
        return "WEBVTT\n\n".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A media playlist of segments named "<start><extension>" (relative to it). With end in the
     * past it is a finished VOD list from begin to end; otherwise it runs from begin (or near the
     * live edge when begin is missing or too recent) up to now, at most MAX_SEGMENTS long, and has
     * no end tag.
     */
    static String playlist(Long begin, Long end, long now, String extension) {
        long liveEdge = Math.floorDiv(now, SEGMENT_SECONDS) * SEGMENT_SECONDS;
        boolean finished = end != null && end <= now;
        long last = finished ? end : liveEdge;
        long first = begin == null ? last - 3 * SEGMENT_SECONDS
                : Math.floorDiv(begin, SEGMENT_SECONDS) * SEGMENT_SECONDS;
        if (!finished && first > liveEdge - 3 * SEGMENT_SECONDS) {
            first = liveEdge - 3 * SEGMENT_SECONDS;
        }
        if (!finished && last - first > (long) MAX_SEGMENTS * SEGMENT_SECONDS) {
            first = last - (long) MAX_SEGMENTS * SEGMENT_SECONDS; // a live list slides with the edge
        }
        if (finished && first >= last) {
            first = Math.floorDiv(last - 1, SEGMENT_SECONDS) * SEGMENT_SECONDS;
        }
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n")
                .append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n')
                .append("#EXT-X-MEDIA-SEQUENCE:").append(first / SEGMENT_SECONDS).append('\n');
        if (finished) {
            m3u8.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        }
        int count = 0;
        for (long t = first; t < last && count < MAX_SEGMENTS; t += SEGMENT_SECONDS, count++) {
            long duration = Math.min(SEGMENT_SECONDS, last - t);
            m3u8.append("#EXTINF:").append(duration).append(".000,\n").append(t).append(extension).append('\n');
        }
        if (finished) {
            m3u8.append("#EXT-X-ENDLIST\n");
        }
        return m3u8.toString();
    }

    /** One MPEG-TS segment: a PAT, a PMT with one H.264 (or, for audio, AAC) stream, and null packets. */
    static byte[] segment(boolean audio) {
        byte[] ts = new byte[188 * 4];
        // PAT on PID 0: program 1 -> PMT PID 0x100
        packet(ts, 0, 0x0000, new byte[]{0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                0x00, 0x01, (byte) 0xE1, 0x00});
        // PMT on PID 0x100: PCR PID 0x101, stream type 0x1B (H.264) or 0x0F (AAC) on PID 0x101
        packet(ts, 188, 0x0100, new byte[]{0x02, (byte) 0xB0, 0x12, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                (byte) 0xE1, 0x01, (byte) 0xF0, 0x00, audio ? (byte) 0x0F : 0x1B, (byte) 0xE1, 0x01, (byte) 0xF0, 0x00});
        for (int offset = 376; offset < ts.length; offset += 188) {
            ts[offset] = 0x47;
            ts[offset + 1] = 0x1F;
            ts[offset + 2] = (byte) 0xFF;
            ts[offset + 3] = 0x10;
            Arrays.fill(ts, offset + 4, offset + 188, (byte) 0xFF);
        }
        return ts;
    }

    /** Writes a PSI packet: header, pointer field, the section, its CRC-32, then 0xFF stuffing. */
    private static void packet(byte[] ts, int offset, int pid, byte[] section) {
        Arrays.fill(ts, offset, offset + 188, (byte) 0xFF);
        ts[offset] = 0x47;
        ts[offset + 1] = (byte) (0x40 | (pid >> 8));
        ts[offset + 2] = (byte) pid;
        ts[offset + 3] = 0x10;
        ts[offset + 4] = 0x00;
        System.arraycopy(section, 0, ts, offset + 5, section.length);
        int crc = crc32(section);
        int at = offset + 5 + section.length;
        ts[at] = (byte) (crc >>> 24);
        ts[at + 1] = (byte) (crc >>> 16);
        ts[at + 2] = (byte) (crc >>> 8);
        ts[at + 3] = (byte) crc;
    }

    /** CRC-32/MPEG-2 as PSI sections carry it. */
    private static int crc32(byte[] data) {
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }
}
