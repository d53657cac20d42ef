/*
 * Helpers for moving data between streams, readers and strings, for URL encoding and decoding, and
 * for parsing HTML text. copy delegates to copyLong for bytes, and readString delegates to
 * copyChars for characters; both loop over a buffer of 4096 units until the source reports end of
 * input. The URL helpers log an unsupported charset and return their input unchanged.
 */
package biz.lanverel.openimagegallery.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class StreamUtils {

    static final String TAG = "f";

    public static int copy(InputStream from, OutputStream to) throws IOException {
        long total = copyLong(from, to);
        // A total above Integer.MAX_VALUE is reported as -1, though all the bytes have still been
        // copied.
        return total > Integer.MAX_VALUE ? -1 : (int) total;
    }

    public static InputStream stringToStream(String str, String enc) throws UnsupportedEncodingException {
        // A null encoding falls back to the platform default charset.
        byte[] byteArray = enc != null ? str.getBytes(enc) : str.getBytes();
        return new ByteArrayInputStream(byteArray);
    }

    public static String readString(InputStream in) {
        Charset charset = Charset.defaultCharset();
        return readString(in, charset);
    }

    public static String readString(InputStream in, Charset charset) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
        StringWriter writer = new StringWriter();
        // copyChars closes the reader, and with it the stream passed in, and also closes the
        // writer.
        copyChars(reader, writer);
        return writer.toString();
    }

    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");

        } catch (UnsupportedEncodingException e) {
            Crashlytics.log("urlEncode: " + e.getMessage());
            Crashlytics.logException(e);
            return str;
        }
    }

    public static void copyChars(Reader reader, Writer writer) {
        try {
            char[] buffer = new char[0x1000];
            int charsRead;

            while ((charsRead = reader.read(buffer)) >= 0)
                writer.write(buffer, 0, charsRead);

            // Both are closed only on success; an IOException is logged and rethrown unchecked
            // without closing them.
            reader.close();
            writer.close();

        } catch (IOException e) {
            Crashlytics.logException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Neither stream is closed here; the caller owns both.
     */
    public static long copyLong(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[0x1000];
        long total = 0;
        int r;
        while (true) {
            r = from.read(buffer);
            if (-1 == r) break;
            to.write(buffer, 0, r);
            // Counted in a long, so a stream longer than Integer.MAX_VALUE bytes is tallied
            // without overflow.
            total += r;
        }

        return total;
    }

    public static String urlDecode(String str) {
        try {
            return URLDecoder.decode(str, "utf-8");

        } catch (UnsupportedEncodingException e) {
            Crashlytics.log("urlEncode: " + e.getMessage());
            Crashlytics.logException(e);
            return str;
        }
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
            // we are using this flag to give a consistent behaviour
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            // On API levels below 24 only the one-argument form exists.
            return Html.fromHtml(html);
        }
    }

}
