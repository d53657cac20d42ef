/*
 * Converts between strings and gzip bytes, using UTF-8 inside the gzip stream. isGzipped checks
 * the two-byte gzip header, so that decompressToString can return bytes without that header as
 * plain text.
 */
package biz.lanverel.openimagegallery.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils
{
    public static String decompressToString(byte[] bytes) throws IOException
    {
        if (bytes == null || bytes.length == 0) return "";
        // Bytes without the gzip header are decoded with the platform default charset, not UTF-8.
        if (!isGzipped(bytes)) return new String(bytes);
        InputStream inputStream = new ByteArrayInputStream(bytes);
        GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
        Reader inputStreamReader = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));
        StringBuilder stringBuilder = new StringBuilder();
        int charsRead;
        char[] buf = new char[1024];
        while ((charsRead = inputStreamReader.read(buf)) != -1) {
            stringBuilder.append(buf, 0, charsRead);
        }
        inputStreamReader.close();
        return stringBuilder.toString();
    }

    public static byte[] compress(String string) throws IOException
    {
        // Null or empty input gives null, not an empty gzip stream.
        if (string == null || string.length() == 0) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(string.getBytes("UTF-8"));
        // Closing writes the gzip trailer, so the bytes must be taken out only after this call.
        gzip.close();
        return out.toByteArray();
    }

    public static boolean isGzipped(byte[] compressed)
    {
        // The gzip header stores GZIP_MAGIC low byte first, so byte 0 is compared with its low
        // byte and byte 1 with its high byte.
        return compressed.length > 1 && (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }

}
