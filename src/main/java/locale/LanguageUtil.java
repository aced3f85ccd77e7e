package locale;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the language the app's resources are read in.
 */
public class LanguageUtil {

    /**
     * languageTag is a BCP 47 tag such as "zh" or "en-US". The locale becomes the default and is
     * set on the activity's and the application's resources.
     */
    public static void applyLanguage(String languageTag, Activity activity) {
        Locale locale = Locale.forLanguageTag(languageTag);
        Locale.setDefault(locale);
        if (activity == null) {
            return;
        }
        updateResources(activity.getResources(), locale);
        updateResources(activity.getApplicationContext().getResources(), locale);
    }

    private static void updateResources(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
