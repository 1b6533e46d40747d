// Stand-in for the maker's string helpers (not commons-lang's): join and data-size text.
package com.ralvavan.utils;

import java.util.Locale;

public class StringUtils {

    public static String join(Object[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0)
                sb.append(sep);
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /** 512 gives "512 B", 1536 gives "1.5 KB"; then MB and GB. */
    public static String getSmallTextForDataSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        String[] units = { "KB", "MB", "GB" };
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
