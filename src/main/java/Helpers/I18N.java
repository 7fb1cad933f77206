package Helpers;

import Converters.ComPortDevice.Enums.Languages;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Texts of the current language from the bundles.strings bundle. Bindings made here follow a
 * language change at once.
 */
public final class I18N {
    private static final String BUNDLE_NAME = "bundles.strings";
    private static final ObjectProperty<Locale> locale = new SimpleObjectProperty<>(new Locale("en", "US"));

    private I18N() {
    }

    public static Locale getLocale() {
        return locale.get();
    }

    public static void setLocale(Locale newLocale) {
        locale.set(newLocale);
        Locale.setDefault(newLocale);
    }

    /**
     * The text of key in the current language, its {0}, {1} ... filled from args, in upper case
     * when upperCase is set. A missing key gives the key itself.
     */
    public static String get(String key, boolean upperCase, Object... args) {
        String text = getText(key, getLocale());
        if (text == null) {
            text = key;
        }
        if (args.length > 0) {
            text = new MessageFormat(text, getLocale()).format(args);
        }
        return upperCase ? text.toUpperCase(getLocale()) : text;
    }

    public static StringBinding createStringBinding(String key, boolean upperCase) {
        return Bindings.createStringBinding(() -> get(key, upperCase), locale);
    }

    /**
     * An item name as the current language shows it: catalogue names are bundle keys, names the
     * user typed are shown as they are.
     */
    public static String getItemName(String name) {
        return getItemName(name, getLocale());
    }

    public static String getItemName(String name, Locale itemLocale) {
        String text = name == null || name.isEmpty() ? null : getText(name, itemLocale);
        return text == null ? name : text;
    }

    /**
     * One name per device language slot: in each listed slot the name in that slot's language,
     * cut to size characters; the other slots stay empty.
     */
    public static String[] getAllNames(String name, List<Integer> languageIndexes, int size) {
        Languages[] languages = Languages.values();
        String[] names = new String[languages.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = "";
            if (languageIndexes.contains(i)) {
                String localName = getItemName(name, languages[i].getLocale());
                names[i] = localName.length() > size ? localName.substring(0, size) : localName;
            }
        }
        return names;
    }

    private static String getText(String key, Locale textLocale) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME, textLocale,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT)).getString(key);
        } catch (MissingResourceException exception) {
            return null;
        }
    }
}
