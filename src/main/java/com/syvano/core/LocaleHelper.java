package com.syvano.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

import java.util.Locale;

import static com.syvano.core.BaseApplication.usesBaseContextFlag;

class LocaleHelper {
    /**
     * API 24 is when Configuration gained a locale list.
     */
    private static final boolean isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    /**
     * Always true, so the updateConfiguration branch below never runs.
     */
    private static final boolean useConfigurationContext = true;

    // Switches the context to the US locale when requested and the current language differs.
    static Context forceUsLocale(Context context, boolean applyLocale) {
        // Without the flag the given context is returned unchanged.
        if (!applyLocale) {
            return context;
        }

        Locale localeToSwitchTo;

        // Android Nougat and later keep a list of locales in the configuration.
        if (isNougatOrLater) {
            // Only the first, highest priority locale of the list is checked.
            localeToSwitchTo = LocaleListCompat.wrap(context.getResources().getConfiguration().getLocales()).get(0);
        } else {
            localeToSwitchTo = context.getResources().getConfiguration().locale;
        }

        // Use the default locale if the configured one is 'system'.
        if (localeToSwitchTo.getLanguage().equals("system")) {
            localeToSwitchTo = Locale.getDefault();
        }

        // See if the language does not match the current language.
        if (!localeToSwitchTo.getLanguage().equals(Locale.US.getLanguage())) {
            // Copied so the context's own configuration is left unchanged.
            Configuration configuration = new Configuration(context.getResources().getConfiguration());

            // Update the locale list on Android Nougat or later, otherwise the single locale.
            if (useConfigurationContext) {
                if (isNougatOrLater) {
                    configuration.setLocales(new LocaleList(Locale.US));
                } else {
                    configuration.locale = Locale.US;
                }

                // Apply the configuration and create a new Context.
                return context.createConfigurationContext(configuration);
            } else {
                configuration.locale = Locale.US;
                context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            }
        }

        // Return the same context if nothing should be changed.
        return context;
    }

    static Context applyLocaleFromSettings(Context context) {
        return forceUsLocale(context, usesBaseContextFlag());
    }
}
