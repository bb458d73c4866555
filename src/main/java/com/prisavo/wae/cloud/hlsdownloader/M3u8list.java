/*
 * Fetches an HLS media playlist through HC, parses it into a target duration, a starting media
 * sequence and numbered segments, and can render it back as playlist text. get reads line by line,
 * numbering each #EXTINF segment from the media sequence and taking its URL from a later non-tag
 * line. append merges another parsed list's segments into this one.
 */
package com.prisavo.wae.cloud.hlsdownloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3u8list {

    public static class M3u8seg {
        long seq;
        float duration;
        String url;
    }

    // without #EXT-X-MEDIA-SEQUENCE the first segment is 0, above M3u8down's appended_seq of -1
    long seq = 0;
    float duration = 0;
    ArrayList<M3u8seg> list = new ArrayList<M3u8seg>();
    /**
     * Compiled on the first getdigits call and reused afterwards.
     */
    static Pattern digitsPattern = null;
    public M3u8list() {

    }

    /**
     * Returns the first run of digits and dots, so "#EXTINF:9.009," gives "9.009"; a line with no
     * digit makes group(1) throw IllegalStateException.
     */
    static String getdigits(String str) {
        if (digitsPattern == null) {
            digitsPattern = Pattern.compile("([\\d\\.]+)");
        }
        Matcher digits = digitsPattern.matcher(str);
        digits.find();
        return digits.group(1);
    }
    public static M3u8list get(String urlStr, int timeout) throws HC.HCException {
        try {
            InputStream istream = HC.connect(urlStr, timeout);
            BufferedReader bf = new BufferedReader(new InputStreamReader(istream));
            M3u8seg last = null;
            int seqofs = 0;
            M3u8list list = new M3u8list();
            String line = bf.readLine();
            while (line != null) {
                if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    list.duration = Float.parseFloat(getdigits(line));
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    list.seq = Long.parseLong(getdigits(line));
                } else if (line.startsWith("#EXTINF:")) {
                    // A segment is stored only when the next #EXTINF starts, so its URL line has
                    // been read by then.
                    if (last != null) {
                        list.list.add(last);
                    }
                    last = new M3u8seg();
                    // seqofs counts segments so far, so with MEDIA-SEQUENCE 100 the third segment
                    // gets 102; this needs the sequence tag before the first #EXTINF.
                    last.seq = list.seq + seqofs++;
                    last.duration = Float.parseFloat(getdigits(line));

                } else if (!line.startsWith("#") && last != null) {
                    last.url = line;
                }
                line = bf.readLine();
            }
            // The final segment has no following #EXTINF, so it is stored here.
            if (last != null) {
                list.list.add(last);
            }
            bf.close();
            istream.close();
            return list;
        } catch (IOException e) {
            e.printStackTrace();
            // Read failures surface as HCException with code -1.
            throw new HC.HCException(-1, "Exception :" + e.getLocalizedMessage());
        }
    }

    public static M3u8list get(String urlStr) throws HC.HCException {
        return get(urlStr, 10);
    }

    /**
     * Returns null instead of throwing when the fetch fails.
     */
    public static M3u8list sget(String urlStr) {
        try {
            return get(urlStr);
        } catch (HC.HCException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("#EXTM3U");
        sb.append("\n");
        sb.append("#EXT-X-VERSION:3");
        sb.append("\n");
        sb.append("#EXT-X-TARGETDURATION:");
        // Truncated, so a target duration of 9.9 is written as 9.
        sb.append((int) this.duration);
        sb.append("\n");
        sb.append("#EXT-X-MEDIA-SEQUENCE:");
        sb.append(this.seq);
        sb.append("\n");
        for (int i = 0; i < this.list.size(); i++) {
            M3u8seg s = this.list.get(i);
            sb.append("#EXTINF:");
            sb.append(s.duration);
            sb.append(",");
            sb.append("\n");
            sb.append(s.url);
            sb.append("\n");
        }
        return sb.toString();
    }

    public M3u8list append(M3u8list l) {
        M3u8seg last = this.list.isEmpty() ? null : this.list.get(this.list.size() - 1);
        for (int i = 0; i < l.list.size(); i++) {
            M3u8seg seg = l.list.get(i);
            if (seg.seq < this.seq) {
                this.list.add(seg);
                last = seg;
                continue;
            }
            // A segment is kept only if numbered past the last held one, so merging 100..102 while
            // holding up to 101 adds only 102.
            if (last == null || seg.seq > last.seq) {
                this.list.add(seg);
                last = seg;
                continue;
            }
        }
        return this;
    }
}
