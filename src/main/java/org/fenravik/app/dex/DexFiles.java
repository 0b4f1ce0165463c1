package org.fenravik.app.dex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class DexFiles {
    /** Parses a positive decimal amount in human units with at most
     *  decimals fraction digits and returns it as an integer string in
     *  the token's base unit. Returns null for a malformed value, a
     *  fraction that is too long or an amount that is zero.
     *
     *  <p> Pure string handling, no floating point: the fraction is
     *  padded with zeros to the full decimals width and appended to the
     *  integer part. */
    public static String parseUnits(String human, int decimals) {
        if (human == null)
            return null;
        // Up to 30 integer and 30 fraction digits; a sign, exponent or bare "." does not match.
        // Leading and trailing blanks are trimmed first.
        Matcher matcher = Pattern.compile("\\A([0-9]{1,30})(\\.([0-9]{1,30}))?\\z")
                .matcher(human.trim());
        if (!matcher.matches())
            return null;
        String frac = matcher.group(3) == null ? "" : matcher.group(3);
        // Extra fraction digits are refused rather than rounded: "0.1234567" with 6 decimals gives
        // null.
        if (frac.length() > decimals)
            return null;
        StringBuilder units = new StringBuilder(matcher.group(1));
        units.append(frac);
        // Example: "1.5" with 6 decimals becomes "1" + "5" + "00000" = "1500000".
        for (int k = frac.length(); k < decimals; k++)
            units.append('0');
        // Strip leading zeros (the integer part could be all zeros, as
        // long as the fraction brings the value above zero).
        int i = 0;
        // Stops one short of the end, so an all-zero string keeps a single "0" for the zero check
        // below.
        while (i < units.length() - 1 && units.charAt(i) == '0')
            i++;
        String result = units.substring(i);
        if (result.equals("0"))
            return null;
        return result;
    }

    public static String toHex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] hex = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            // The mask drops the sign extension of a negative byte: byte 0xff gives b = -1, and
            // both nibbles give 'f'.
            hex[2 * i] = digits[(b >> 4) & 0xf];
            hex[2 * i + 1] = digits[b & 0xf];
        }
        return new String(hex);
    }

    /** Creates the directory and restricts it to the owner. Returns
     *  true when the owner permissions could be set. */
    public static boolean prepareDir(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs())
            return false;
        // Clears access for everyone first; the owner-only calls below then grant it back just to
        // the owner.
        dir.setReadable(false, false);
        dir.setWritable(false, false);
        dir.setExecutable(false, false);
        return dir.setReadable(true, true) && dir.setWritable(true, true)
                && dir.setExecutable(true, true);
    }

    /** Reads a file completely; null when the file is missing, larger
     *  than max or unreadable. */
    public static byte[] readBytes(File f, int max) {
        // The size check comes before allocating, so max bounds the buffer, and the int cast is
        // safe.
        if (!f.isFile() || f.length() > max)
            return null;
        try {
            InputStream is = new FileInputStream(f);
            try {
                byte[] buf = new byte[(int) f.length()];
                int got = 0;
                while (got < buf.length) {
                    int r = is.read(buf, got, buf.length - got);
                    if (r < 0)
                        break;
                    got += r;
                }
                // A file that shrank during the read gives null rather than a short array.
                return got == buf.length ? buf : null;
            } finally {
                is.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject readJson(File f, int max) {
        byte[] bytes = readBytes(f, max);
        if (bytes == null)
            return null;
        try {
            // Any parse failure, including a top-level JSON array, gives null.
            return new JSONObject(new String(bytes, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Up to the first 4096 bytes of a file; null when the file is
     *  missing, empty or unreadable. */
    public static byte[] readHead(File f) {
        try {
            try (InputStream is = new FileInputStream(f)) {
                byte[] buf = new byte[4096];
                int got = is.read(buf);
                return got <= 0
                        ? null : Arrays.copyOf(buf, got);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] fromHex(String hex) {
        // Odd length or any non-hex character gives null; both letter cases are accepted.
        if (hex == null || (hex.length() & 1) != 0)
            return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                return null;
            out[i] = (byte) (hi * 16 + lo);
        }
        return out;
    }

    /** Formats an unsigned integer amount string with the decimals
     *  scale to a decimal string without trailing fraction zeros
     *  ("18446744073709551615", 18 -> "18.446744073709551615"). */
    public static String formatUnits(String units, int dec) {
        // Null or empty means zero, so formatUnits(null, 6) returns "0".
        String digits = units == null || units.isEmpty() ? "0" : units;
        StringBuilder padded = new StringBuilder(digits);
        // Pads to at least dec + 1 digits so the whole part is never empty: ("5", 3) becomes
        // "0005", then "0.005".
        while (padded.length() <= dec)
            padded.insert(0, '0');
        String whole = padded.substring(0, padded.length() - dec);
        String frac = padded.substring(padded.length() - dec);
        int end = frac.length();
        // A zero fraction is dropped entirely: ("1000", 3) gives "1".
        while (end > 0 && frac.charAt(end - 1) == '0')
            end--;
        frac = frac.substring(0, end);
        return frac.isEmpty() ? whole : whole + "." + frac;
    }

    /** Writes a UTF-8 text file atomically (temp file + rename). */
    public static boolean writeText(File f, String text) {
        try {
            // A null text is caught and reported as false.
            return writeAtomic(f, text.getBytes("UTF-8"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Writes a file atomically (temp file + rename). */
    public static boolean writeAtomic(File f, byte[] bytes) {
        // The temp file sits in the target's directory, so the rename stays on one file system; a
        // second writer of the same file shares this temp name.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(bytes);
            // Synced before the rename so the new name never points at unwritten data.
            os.getFD().sync();
        } catch (Exception e) {
            tmp.delete();
            return false;
        }
        tmp.setReadable(false, false);
        tmp.setReadable(true, true);
        tmp.setWritable(false, false);
        tmp.setWritable(true, true);
        // On any failure the temp file is removed and the target keeps its old content.
        if (!tmp.renameTo(f)) {
            tmp.delete();
            return false;
        }
        return true;
    }
}
