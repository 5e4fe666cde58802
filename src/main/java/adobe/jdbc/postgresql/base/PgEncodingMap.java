package adobe.jdbc.postgresql.base;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * PostgreSQL encoding names and the Java charsets that read them. Encodings Java cannot read
 * (SQL_ASCII, MULE_INTERNAL, ...) have no entry.
 */
public final class PgEncodingMap
{
    private static final Map<String, String> PG_TO_JAVA = new LinkedHashMap<String, String>();

    static {
        String[] pairs = {
            "UTF8", "UTF-8", "UNICODE", "UTF-8",
            "LATIN1", "ISO-8859-1", "LATIN2", "ISO-8859-2", "LATIN3", "ISO-8859-3", "LATIN4", "ISO-8859-4",
            "LATIN5", "ISO-8859-9", "LATIN7", "ISO-8859-13", "LATIN9", "ISO-8859-15",
            "ISO_8859_5", "ISO-8859-5", "ISO_8859_6", "ISO-8859-6", "ISO_8859_7", "ISO-8859-7",
            "ISO_8859_8", "ISO-8859-8",
            "WIN866", "IBM866", "WIN874", "x-windows-874", "WIN1250", "windows-1250", "WIN1251", "windows-1251",
            "WIN1252", "windows-1252", "WIN1253", "windows-1253", "WIN1254", "windows-1254",
            "WIN1255", "windows-1255", "WIN1256", "windows-1256", "WIN1257", "windows-1257",
            "WIN1258", "windows-1258",
            "KOI8R", "KOI8-R", "KOI8U", "KOI8-U",
            "EUC_JP", "EUC-JP", "EUC_CN", "GB2312", "EUC_KR", "EUC-KR", "EUC_TW", "x-EUC-TW",
            "SJIS", "Shift_JIS", "BIG5", "Big5", "GBK", "GBK", "GB18030", "GB18030",
            "UHC", "x-windows-949", "JOHAB", "x-Johab",
        };
        for (int i = 0; i < pairs.length; i += 2) {
            PG_TO_JAVA.put(pairs[i], pairs[i + 1]);
        }
    }

    private PgEncodingMap()
    {
    }

    /** The Java charset name for a PostgreSQL encoding name, null when there is none. */
    public static String getJavaEncoding(String pgEncoding)
    {
        return pgEncoding == null ? null : PG_TO_JAVA.get(pgEncoding.toUpperCase(Locale.ROOT));
    }

    /** The PostgreSQL encoding name for a Java charset name or alias, null when there is none. */
    public static String getPgEncoding(String javaEncoding)
    {
        if (javaEncoding == null) {
            return null;
        }
        String name = javaEncoding;
        try {
            name = Charset.forName(javaEncoding).name();
        } catch (IllegalArgumentException e) {
            // Not a charset Java knows: compare the name as given.
        }
        for (Map.Entry<String, String> e : PG_TO_JAVA.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) {
                return e.getKey();
            }
        }
        return null;
    }
}
