/*
 * Gives each thread its own locale through localeHolder, falling back to the JVM default locale
 * when that thread has stored none.
 */
package app.archive;

import java.util.Locale;

public class LocaleContext {

    public static ThreadLocal localeHolder = new ThreadLocal();

    public static Locale getLocale() {
        Locale ret = (Locale)localeHolder.get();
        if (ret == null) {
            ret = Locale.getDefault();
        }
        return ret;
    }
}
