package Converters.ComPortDevice.Enums;

import java.util.Locale;

/**
 * Language slots of the device files: every name field holds one name per slot, in this order.
 */
public enum Languages {
    English("en"),
    Russian("ru"),
    German("de"),
    French("fr");

    private final String languageCode;

    Languages(String languageCode) {
        this.languageCode = languageCode;
    }

    public Locale getLocale() {
        return new Locale(languageCode);
    }

    /**
     * Slot of the locale's language; a language the device has no slot for uses English.
     */
    public static int getLanguageIndex(Locale locale) {
        for (Languages language : values()) {
            if (language.languageCode.equals(locale.getLanguage())) return language.ordinal();
        }
        return English.ordinal();
    }
}
