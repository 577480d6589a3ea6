/*
 * Joins the given strings, in order, into one string through a single StringBuilder; a null part
 * appears as the text null.
 */
package app.common.text.util;

public final class LogTextBuilder {

    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts)
            builder.append(part);
        return builder.toString();
    }
}
