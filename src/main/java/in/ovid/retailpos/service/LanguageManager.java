/*
 * Translates the text of a JavaFX interface into the language the user picks, and flips scene
 * roots to right-to-left for the "ar" code. A single shared instance keeps the chosen language
 * name, saves it in user preferences and exposes the matching Locale as a read-only property.
 * translateText looks up the whole string, first in a built-in map used only for
 * HINDI_LANGUAGE_NAME and then in per-language maps read from the /i18n/Interface.tsv resource.
 * installWindowListeners hooks new windows and their scenes so their roots get registered.
 * registerNode and translateNode walk a node tree, remember each untranslated string in the
 * owner's properties map and keep a listener that retranslates later changes. setLanguage then
 * redoes orientation and text for every node still held in a weakly keyed registry.
 */
package in.ovid.retailpos.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The private constructor runs once, for INSTANCE, and getInstance hands out that object.
 * Translation state for each control is kept in the properties maps of the nodes, tabs, menu items
 * and columns it touches, so every method that reads that state must use the same keys.
 */
public final class LanguageManager {

    /**
     * translateText returns its input unchanged for this name, and it is the value used when no
     * language has been saved in preferences.
     */
    public static final String DEFAULT_LANGUAGE = "English";
    /**
     * Equals the key that LANGUAGE_CODES maps to "hi". When it is the current language,
     * translateText checks HINDI_TRANSLATIONS before the table loaded from the resource file.
     */
    public static final String HINDI_LANGUAGE_NAME = "\u0939\u093f\u0928\u094d\u0926\u0940";

    /**
     * Preferences key under which setLanguage stores the chosen language name; the value is read
     * back when the instance is created.
     */
    private static final String PREF_LANGUAGE_KEY = "language";
    /**
     * Prefix of the property-map key that holds the untranslated text of a property, such as
     * "ovid.language.source.text" or "ovid.language.source.prompt". bindText always retranslates
     * from this stored value, not from what is currently shown.
     */
    private static final String SOURCE_KEY_PREFIX = "ovid.language.source.";
    /**
     * Prefix of the marker key recording that bindText has already attached its change listener to
     * a given property, so later passes over the same owner add no second listener.
     */
    private static final String LISTENER_KEY_PREFIX = "ovid.language.listener.";
    /**
     * Matches text that ends in two or more whitespace characters followed by one of the two
     * marker characters. The lazy first group takes the shortest prefix, so the whole whitespace
     * run goes into group 2 and is kept as it is; only group 1 is translated.
     */
    private static final Pattern SUFFIX_PATTERN = Pattern.compile(
            "^(.*?)(\\s{2,}[\u25B8\u25BE])$");
    /**
     * Node-property key under which applyOrientation saves a root's orientation before forcing
     * right-to-left, so the orientation can be restored when another language is chosen.
     */
    private static final String ORIGINAL_ORIENTATION_KEY = "ovid.language.originalOrientation";
    /**
     * Flag put in an owner's properties map while bindText writes a translated value. It tells the
     * change listener to ignore that write instead of treating it as new source text.
     */
    private static final String UPDATING_KEY = "ovid.language.updating";
    /**
     * User preference node for this class's package. It must be initialized before INSTANCE,
     * because the instance's field initializer reads the saved language from it.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(LanguageManager.class);
    /**
     * Static fields initialize in textual order, so these maps exist before INSTANCE is built
     * below. The constructor and the locale field both call getLocale, which reads LANGUAGE_CODES.
     */
    private static final Map<String, String> LANGUAGE_CODES = buildLanguageCodes();
    private static final Map<String, String> HINDI_TRANSLATIONS = buildHindiTranslations();
    /**
     * Loaded at class initialization. If the resource cannot be parsed, the IllegalStateException
     * from loadTranslations surfaces as an ExceptionInInitializerError and the class cannot be
     * used.
     */
    private static final Map<String, Map<String, String>> TRANSLATIONS = loadTranslations();
    /**
     * Declared after every map it depends on. Moving it above them would run the constructor while
     * LANGUAGE_CODES is still null.
     */
    private static final LanguageManager INSTANCE = new LanguageManager();

    /**
     * Display name of the active language. It is volatile, so a read on any thread sees the latest
     * write from setLanguage. The saved preference is taken as it is and may hold a name that is
     * not a key of LANGUAGE_CODES; getLocale then falls back to "en".
     */
    private volatile String currentLanguage = prefs.get(PREF_LANGUAGE_KEY, DEFAULT_LANGUAGE);
    /**
     * Initialized after currentLanguage because getLocale reads it. Field initializers run in
     * declaration order, before the constructor body.
     */
    private final ReadOnlyObjectWrapper<Locale> locale =
            new ReadOnlyObjectWrapper<>(getLocale());
    /**
     * Set by the first installWindowListeners call, so the window-list listener is added at most
     * once.
     */
    private boolean listenersInstalled;

    /**
     * Maps each selectable display name to its language code. Insertion order becomes the order
     * that getLanguages returns, with English first.
     */
    private static Map<String, String> buildLanguageCodes() {
        Map<String, String> languages = new LinkedHashMap<>();
        languages.put("English", "en");
        languages.put("\u0939\u093f\u0928\u094d\u0926\u0940", "hi");
        languages.put("\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41", "te");
        languages.put("\u0ba4\u0bae\u0bbf\u0bb4\u0bcd", "ta");
        languages.put("\u0d2e\u0d32\u0d2f\u0d3e\u0d33\u0d02", "ml");
        languages.put("\u0c95\u0ca8\u0ccd\u0ca8\u0ca1", "kn");
        languages.put("\u092e\u0930\u093e\u0920\u0940", "mr");
        languages.put("\u0a2a\u0a70\u0a1c\u0a3e\u0a2c\u0a40", "pa");
        // Its code "ar" is the only one for which applyOrientation switches scene roots to
        // right-to-left.
        languages.put("\u0627\u0644\u0639\u0631\u0628\u064A\u0629", "ar");
        languages.put("Espa\u00F1ol", "es");
        languages.put("Fran\u00E7ais", "fr");
        languages.put("Deutsch", "de");
        languages.put("\u0420\u0443\u0441\u0441\u043A\u0438\u0439", "ru");
        // The unmodifiable view keeps the LinkedHashMap's order and blocks changes through this
        // reference.
        return Collections.unmodifiableMap(languages);
    }

    /**
     * Reads a tab-separated table whose first row names the columns. Column 0 holds the source
     * text as the interface shows it, and each later header is a language code that must equal
     * Locale.getLanguage() for a code in LANGUAGE_CODES, or translateText never finds it. Returns
     * one map per language, from lowercased source text to translated text. Example: headers
     * "key", "es" and "fr" with a row of "Save", some text and an empty cell give the "es" map the
     * key "save" and leave the "fr" map without it.
     */
    private static Map<String, Map<String, String>> loadTranslations() {
        // try-with-resources closes both the stream and the reader, whether loading succeeds or
        // fails. The file is decoded as UTF-8 whatever the platform charset is.
        try (var input = LanguageManager.class.getResourceAsStream("/i18n/Interface.tsv");
             var reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // The first line is taken as the header row, and its column count is the number every
            // data row must match.
            String[] headers = reader.readLine().split("\t");
            Map<String, Map<String, String>> loaded = new HashMap<>();
            // Column 0 is the lookup key, so one empty map is created for each header from index 1
            // on.
            for (int column = 1; column < headers.length; column++) {
                loaded.put(headers[column], new HashMap<>());
            }
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped, so the file may contain spacer lines.
                if (line.isBlank()) {
                    continue;
                }
                // The limit of -1 keeps trailing empty fields. A row whose last cells are empty
                // still has the full column count and passes the check below.
                String[] values = line.split("\t", -1);
                // A row with too few or too many cells stops the whole load; the message names the
                // row by its first cell.
                if (values.length != headers.length) {
                    throw new IOException("Incorrect translation column count for " + values[0]);
                }
                for (int column = 1; column < headers.length; column++) {
                    // An empty cell adds no entry, so translateText returns the original text for
                    // that language.
                    if (!values[column].isEmpty()) {
                        // Keys are lowercased with Locale.ROOT, the same way translateText
                        // lowercases its lookup, so matching ignores case and does not depend on
                        // the default locale. A later row with the same key replaces an earlier
                        // one.
                        loaded.get(headers[column]).put(values[0].toLowerCase(Locale.ROOT), values[column]);
                    }
                }
            }
            return loaded;
        } catch (IOException e) {
            // Wrapped in an unchecked exception because the caller is a static initializer, which
            // cannot declare checked exceptions.
            throw new IllegalStateException("Could not load interface translations", e);
        }
    }

    /**
     * Built-in phrases used only when the current language is HINDI_LANGUAGE_NAME. Lookups are
     * exact and case-sensitive on the stripped text, so a phrase matches only when it is the whole
     * string; that is why variants that differ in case or punctuation are stored separately. When
     * a key is put more than once, the last put decides the value that is kept.
     */
    private static Map<String, String> buildHindiTranslations() {
        Map<String, String> translations = new LinkedHashMap<>();
        translations.put("Dashboard", "\u0921\u0948\u0936\u092C\u094B\u0930\u094D\u0921");
        translations.put("Billing", "\u092C\u093F\u0932\u093F\u0902\u0917");
        translations.put("Purchase", "\u0916\u0930\u0940\u0926");
        translations.put("Purchases", "\u0916\u0930\u0940\u0926");
        translations.put("Sales", "\u092C\u093F\u0915\u094D\u0930\u0940");
        translations.put("Return", "\u0935\u093E\u092A\u0938\u0940");
        translations.put("Returns", "\u0935\u093E\u092A\u0938\u0940");
        translations.put("Inventory", "\u0907\u0928\u094D\u0935\u0947\u0902\u091F\u0930\u0940");
        translations.put("Products", "\u0909\u0924\u094D\u092A\u093E\u0926");
        translations.put("Product", "\u0909\u0924\u094D\u092A\u093E\u0926");
        translations.put("Customers", "\u0917\u094D\u0930\u093E\u0939\u0915");
        translations.put("Customer", "\u0917\u094D\u0930\u093E\u0939\u0915");
        translations.put("Suppliers", "\u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E");
        translations.put("Supplier", "\u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E");
        translations.put("Reports", "\u0930\u093F\u092A\u094B\u0930\u094D\u091F");
        translations.put("Report", "\u0930\u093F\u092A\u094B\u0930\u094D\u091F");
        translations.put("Settings", "\u0938\u0947\u091F\u093F\u0902\u0917\u094D\u0938");
        translations.put("Masters", "\u092E\u093E\u0938\u094D\u091F\u0930 \u0921\u0947\u091F\u093E");
        translations.put("Help", "\u0938\u0939\u093E\u092F\u0924\u093E");
        translations.put("Training", "\u092A\u094D\u0930\u0936\u093F\u0915\u094D\u0937\u0923");
        translations.put("Username", "\u0909\u092A\u092F\u094B\u0917\u0915\u0930\u094D\u0924\u093E \u0928\u093E\u092E");
        translations.put("Password", "\u092A\u093E\u0938\u0935\u0930\u094D\u0921");
        // Both casings are present because this map, unlike the resource table, is not lowercased.
        translations.put("LOGIN", "\u0932\u0949\u0917\u093F\u0928");
        translations.put("Login", "\u0932\u0949\u0917\u093F\u0928");
        translations.put("Sign", "\u0938\u093E\u0907\u0928");
        // A single-word entry like this one matches only a text made of that word alone;
        // translateText never splits a string into words.
        translations.put("to", "\u0915\u0947 \u0932\u093F\u090F");
        translations.put("continue", "\u091C\u093E\u0930\u0940 \u0930\u0916\u0947\u0902");
        translations.put("Search", "\u0916\u094B\u091C\u0947\u0902");
        translations.put("Save", "\u0938\u0939\u0947\u091C\u0947\u0902");
        translations.put("Cancel", "\u0930\u0926\u094D\u0926 \u0915\u0930\u0947\u0902");
        translations.put("Reset", "\u0930\u0940\u0938\u0947\u091F");
        translations.put("Disable", "\u0928\u093F\u0937\u094D\u0915\u094D\u0930\u093F\u092F \u0915\u0930\u0947\u0902");
        translations.put("Edit", "\u0938\u0902\u092A\u093E\u0926\u093F\u0924 \u0915\u0930\u0947\u0902");
        translations.put("Delete", "\u0939\u091F\u093E\u090F\u0902");
        translations.put("Add", "\u091C\u094B\u0921\u093C\u0947\u0902");
        translations.put("New", "\u0928\u092F\u093E");
        translations.put("Create", "\u092C\u0928\u093E\u090F\u0902");
        translations.put("Update", "\u0905\u092A\u0921\u0947\u091F \u0915\u0930\u0947\u0902");
        translations.put("Close", "\u092C\u0902\u0926 \u0915\u0930\u0947\u0902");
        translations.put("Clear", "\u0938\u093E\u092B\u093C \u0915\u0930\u0947\u0902");
        translations.put("Refresh", "\u0930\u0940\u092B\u093C\u094D\u0930\u0947\u0936 \u0915\u0930\u0947\u0902");
        translations.put("Print", "\u092A\u094D\u0930\u093F\u0902\u091F \u0915\u0930\u0947\u0902");
        // Two entries cover the typographic and the plain apostrophe, because the match is on
        // exact characters.
        translations.put("Today\u2019s", "\u0906\u091C \u0915\u0940");
        translations.put("Today's", "\u0906\u091C \u0915\u0940");
        translations.put("Today's Bills", "\u0906\u091C \u0915\u0947 \u092C\u093F\u0932");
        translations.put("Held", "\u0930\u0916\u0947 \u0917\u090F");
        translations.put("Bills", "\u092C\u093F\u0932");
        translations.put("Bill", "\u092C\u093F\u0932");
        translations.put("Name", "\u0928\u093E\u092E");
        translations.put("Phone", "\u092B\u093C\u094B\u0928");
        translations.put("Email", "\u0908\u092E\u0947\u0932");
        translations.put("Address", "\u092A\u0924\u093E");
        translations.put("Price", "\u092E\u0942\u0932\u094D\u092F");
        translations.put("Quantity", "\u092E\u093E\u0924\u094D\u0930\u093E");
        translations.put("Status", "\u0938\u094D\u0925\u093F\u0924\u093F");
        translations.put("Active", "\u0938\u0915\u094D\u0930\u093F\u092F");
        translations.put("Inactive", "\u0928\u093F\u0937\u094D\u0915\u094D\u0930\u093F\u092F");
        translations.put("Date", "\u0924\u093E\u0930\u0940\u0916");
        translations.put("Amount", "\u0930\u093E\u0936\u093F");
        translations.put("Total", "\u0915\u0941\u0932");
        translations.put("Tax", "\u0915\u0930");
        translations.put("Payment", "\u092D\u0941\u0917\u0924\u093E\u0928");
        translations.put("Method", "\u0935\u093F\u0927\u093F");
        translations.put("Category", "\u0936\u094D\u0930\u0947\u0923\u0940");
        translations.put("Brand", "\u092C\u094D\u0930\u093E\u0902\u0921");
        translations.put("Unit", "\u0907\u0915\u093E\u0908");
        translations.put("Code", "\u0915\u094B\u0921");
        translations.put("Description", "\u0935\u093F\u0935\u0930\u0923");
        translations.put("Select", "\u091A\u0941\u0928\u0947\u0902");
        translations.put("All", "\u0938\u092D\u0940");
        translations.put("Details", "\u0935\u093F\u0935\u0930\u0923");
        translations.put("Business", "\u0935\u094D\u092F\u0935\u0938\u093E\u092F");
        translations.put("User", "\u0909\u092A\u092F\u094B\u0917\u0915\u0930\u094D\u0924\u093E");
        translations.put("Administrator", "\u0935\u094D\u092F\u0935\u0938\u094D\u0925\u093E\u092A\u0915");
        translations.put("Role", "\u092D\u0942\u092E\u093F\u0915\u093E");
        translations.put("Required", "\u0906\u0935\u0936\u094D\u092F\u0915");
        translations.put("Enter", "\u0926\u0930\u094D\u091C \u0915\u0930\u0947\u0902");
        translations.put("Found", "\u092E\u093F\u0932\u0947");
        translations.put("records", "\u0930\u093F\u0915\u0949\u0930\u094D\u0921");
        translations.put("record", "\u0930\u093F\u0915\u0949\u0930\u094D\u0921");
        translations.put("No", "\u0915\u094B\u0908");
        translations.put("found", "\u0928\u0939\u0940\u0902 \u092E\u093F\u0932\u093E");
        translations.put("Try", "\u092B\u093F\u0930 \u0938\u0947");
        translations.put("again", "\u0915\u094B\u0936\u093F\u0936 \u0915\u0930\u0947\u0902");
        translations.put("Loading", "\u0932\u094B\u0921 \u0939\u094B \u0930\u0939\u093E \u0939\u0948");
        translations.put("Browse", "\u092C\u094D\u0930\u093E\u0909\u091C\u093C \u0915\u0930\u0947\u0902");
        translations.put("Online", "\u0911\u0928\u0932\u093E\u0907\u0928");
        translations.put("Social", "\u0938\u094B\u0936\u0932");
        translations.put("Operations", "\u0915\u093E\u0930\u094D\u092F");
        translations.put("Daily", "\u0926\u0948\u0928\u093F\u0915");
        translations.put("New Purchase", "\u0928\u0908 \u0916\u0930\u0940\u0926");
        translations.put("Sales Return", "\u092C\u093F\u0915\u094D\u0930\u0940 \u0935\u093E\u092A\u0938\u0940");
        translations.put("Expense", "\u0916\u0930\u094D\u091A");
        translations.put("Expenses", "\u0916\u0930\u094D\u091A");
        translations.put("Cash", "\u0928\u0915\u0926");
        translations.put("Bank", "\u092C\u0948\u0902\u0915");
        translations.put("Stock", "\u0938\u094D\u091F\u0949\u0915");
        translations.put("Location", "\u0938\u094D\u0925\u093E\u0928");
        translations.put("Warehouse", "\u0917\u094B\u0926\u093E\u092E");
        translations.put("Variant", "\u0935\u0947\u0930\u093F\u090F\u0902\u091F");
        translations.put("Attribute", "\u0935\u093F\u0936\u0947\u0937\u0924\u093E");
        translations.put("Table", "\u091F\u0947\u092C\u0932");
        translations.put("Kitchen", "\u0930\u0938\u094B\u0908");
        translations.put("Restaurant", "\u0930\u0947\u0938\u094D\u0924\u0930\u093E\u0902");
        translations.put("Online / Social Sales", "\u0911\u0928\u0932\u093E\u0907\u0928 / \u0938\u094B\u0936\u0932 \u092C\u093F\u0915\u094D\u0930\u0940");
        translations.put("New Customer", "\u0928\u092F\u093E \u0917\u094D\u0930\u093E\u0939\u0915");
        translations.put("New Supplier", "\u0928\u092F\u093E \u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E");
        translations.put("Purchase Return", "\u0916\u0930\u0940\u0926 \u0935\u093E\u092A\u0938\u0940");
        translations.put("Held Bills", "\u0930\u0916\u0947 \u0917\u090F \u092C\u093F\u0932");
        translations.put("Quick", "\u0924\u094D\u0935\u0930\u093F\u0924");
        translations.put("Open", "\u0916\u094B\u0932\u0947\u0902");
        translations.put("View", "\u0926\u0947\u0916\u0947\u0902");
        translations.put("Manage", "\u092A\u094D\u0930\u092C\u0902\u0927\u093F\u0924 \u0915\u0930\u0947\u0902");
        translations.put("Configuration", "\u0915\u0949\u0928\u094D\u092B\u093C\u093F\u0917\u0930\u0947\u0936\u0928");
        translations.put("Sequence", "\u0915\u094D\u0930\u092E");
        translations.put("Number", "\u0938\u0902\u0916\u094D\u092F\u093E");
        translations.put("Printer", "\u092A\u094D\u0930\u093F\u0902\u091F\u0930");
        translations.put("Profile", "\u092A\u094D\u0930\u094B\u092B\u093C\u093E\u0907\u0932");
        translations.put("Language", "\u092D\u093E\u0937\u093E");
        translations.put("Choose language", "\u092D\u093E\u0937\u093E \u091A\u0941\u0928\u0947\u0902");
        translations.put("Sign in to continue", "\u091C\u093E\u0930\u0940 \u0930\u0916\u0928\u0947 \u0915\u0947 \u0932\u093F\u090F \u0938\u093E\u0907\u0928 \u0907\u0928 \u0915\u0930\u0947\u0902");
        translations.put("Simple POS for Small Businesses", "\u091B\u094B\u091F\u0947 \u0935\u094D\u092F\u0935\u0938\u093E\u092F\u094B\u0902 \u0915\u0947 \u0932\u093F\u090F \u0938\u0930\u0932 POS");
        translations.put("Enter username", "\u0909\u092A\u092F\u094B\u0917\u0915\u0930\u094D\u0924\u093E \u0928\u093E\u092E \u0926\u0930\u094D\u091C \u0915\u0930\u0947\u0902");
        translations.put("Enter password", "\u092A\u093E\u0938\u0935\u0930\u094D\u0921 \u0926\u0930\u094D\u091C \u0915\u0930\u0947\u0902");
        translations.put("Username is required.", "\u0909\u092A\u092F\u094B\u0917\u0915\u0930\u094D\u0924\u093E \u0928\u093E\u092E \u0906\u0935\u0936\u094D\u092F\u0915 \u0939\u0948\u0964");
        translations.put("Password is required.", "\u092A\u093E\u0938\u0935\u0930\u094D\u0921 \u0906\u0935\u0936\u094D\u092F\u0915 \u0939\u0948\u0964");
        translations.put("Unable to login.", "\u0932\u0949\u0917\u093F\u0928 \u0928\u0939\u0940\u0902 \u0939\u094B \u0938\u0915\u093E\u0964");
        translations.put("Unable to open the main screen.", "\u092E\u0941\u0916\u094D\u092F \u0938\u094D\u0915\u094D\u0930\u0940\u0928 \u0928\u0939\u0940\u0902 \u0916\u0941\u0932 \u0938\u0915\u0940\u0964");
        translations.put("No records found", "\u0915\u094B\u0908 \u0930\u093F\u0915\u0949\u0930\u094D\u0921 \u0928\u0939\u0940\u0902 \u092E\u093F\u0932\u093E");
        translations.put("No records to display.", "\u0926\u093F\u0916\u093E\u0928\u0947 \u0915\u0947 \u0932\u093F\u090F \u0915\u094B\u0908 \u0930\u093F\u0915\u0949\u0930\u094D\u0921 \u0928\u0939\u0940\u0902 \u0939\u0948\u0964");
        translations.put("About", "\u0915\u0947 \u092C\u093E\u0930\u0947 \u092E\u0947\u0902");
        translations.put("Adjustment", "\u0938\u092E\u093E\u092F\u094B\u091C\u0928");
        translations.put("Application", "\u0910\u092A");
        translations.put("Attributes", "\u0935\u093F\u0936\u0947\u0937\u0924\u093E\u090F\u0902");
        translations.put("Barcode", "\u092C\u093E\u0930\u0915\u094B\u0921");
        translations.put("Cancelled", "\u0930\u0926\u094D\u0926");
        translations.put("Categories", "\u0936\u094D\u0930\u0947\u0923\u093F\u092F\u093E\u0902");
        translations.put("Channel", "\u091A\u0948\u0928\u0932");
        translations.put("Channels", "\u091A\u0948\u0928\u0932");
        translations.put("Choose", "\u091A\u0941\u0928\u0947\u0902");
        translations.put("Closing", "\u092C\u0902\u0926 \u0915\u0930\u0928\u093E");
        translations.put("Collections", "\u0935\u0938\u0942\u0932\u0940");
        translations.put("Company", "\u0915\u0902\u092A\u0928\u0940");
        translations.put("Contact", "\u0938\u0902\u092A\u0930\u094D\u0915");
        translations.put("Count", "\u0917\u093F\u0928\u0924\u0940");
        translations.put("Current", "\u0935\u0930\u094D\u0924\u092E\u093E\u0928");
        translations.put("Damaged", "\u0915\u094D\u0937\u0924\u093F\u0917\u094D\u0930\u0938\u094D\u0924");
        translations.put("Day", "\u0926\u093F\u0928");
        translations.put("Define", "\u092A\u0930\u093F\u092D\u093E\u0937\u093F\u0924 \u0915\u0930\u0947\u0902");
        translations.put("Deliveries", "\u0921\u093F\u0932\u0940\u0935\u0930\u0940");
        translations.put("Delivery", "\u0921\u093F\u0932\u0940\u0935\u0930\u0940");
        translations.put("Detail", "\u0935\u093F\u0935\u0930\u0923");
        translations.put("Discount", "\u091B\u0942\u091F");
        translations.put("Discounts", "\u091B\u0942\u091F");
        translations.put("Document", "\u0926\u0938\u094D\u0924\u093E\u0935\u0947\u091C\u093C");
        translations.put("Expiry", "\u0938\u092E\u093E\u092A\u094D\u0924\u093F");
        translations.put("Export", "\u0928\u093F\u0930\u094D\u092F\u093E\u0924");
        translations.put("From", "\u0938\u0947");
        translations.put("GST", "GST");
        translations.put("Grocery", "\u0915\u093F\u0930\u093E\u0928\u093E");
        translations.put("Groups", "\u0938\u092E\u0942\u0939");
        translations.put("Hold", "\u0930\u094B\u0915\u0947\u0902");
        translations.put("Information", "\u091C\u093E\u0928\u0915\u093E\u0930\u0940");
        translations.put("Ledger", "\u0932\u0947\u091C\u0930");
        translations.put("Locations", "\u0938\u094D\u0925\u093E\u0928");
        translations.put("Logout", "\u0932\u0949\u0917\u0906\u0909\u091F");
        translations.put("Lost", "\u0916\u094B\u092F\u093E \u0939\u0941\u0906");
        translations.put("Low", "\u0915\u092E");
        translations.put("Loyalty", "\u0932\u0949\u092F\u0932\u094D\u091F\u0940");
        translations.put("Maintain", "\u092C\u0928\u093E\u090F \u0930\u0916\u0947\u0902");
        translations.put("Methods", "\u0924\u0930\u0940\u0915\u0947");
        translations.put("Movement", "\u0906\u0935\u093E\u091C\u093E\u0939\u0940");
        translations.put("Navigate", "\u091C\u093E\u090F\u0902");
        translations.put("Offer", "\u0911\u092B\u093C\u0930");
        translations.put("Offers", "\u0911\u092B\u093C\u0930");
        translations.put("Operating", "\u0938\u0902\u091A\u093E\u0932\u0928");
        translations.put("Order", "\u0911\u0930\u094D\u0921\u0930");
        translations.put("Orders", "\u0911\u0930\u094D\u0921\u0930");
        translations.put("Organize", "\u0935\u094D\u092F\u0935\u0938\u094D\u0925\u093F\u0924 \u0915\u0930\u0947\u0902");
        translations.put("Overview", "\u0905\u0935\u0932\u094B\u0915\u0928");
        translations.put("Parent", "\u092E\u0941\u0916\u094D\u092F");
        translations.put("Payables", "\u0926\u0947\u092F \u0930\u093E\u0936\u093F");
        translations.put("Payments", "\u092D\u0941\u0917\u0924\u093E\u0928");
        translations.put("Pending", "\u0932\u0902\u092C\u093F\u0924");
        translations.put("Performance", "\u092A\u094D\u0930\u0926\u0930\u094D\u0936\u0928");
        translations.put("Pieces", "\u091F\u0941\u0915\u0921\u093C\u0947");
        translations.put("Prefix", "\u0909\u092A\u0938\u0930\u094D\u0917");
        translations.put("Profitability", "\u0932\u093E\u092D\u092A\u094D\u0930\u0926\u0924\u093E");
        translations.put("Qty", "\u092E\u093E\u0924\u094D\u0930\u093E");
        translations.put("Reasons", "\u0915\u093E\u0930\u0923");
        translations.put("Receivables", "\u092A\u094D\u0930\u093E\u092A\u094D\u092F \u0930\u093E\u0936\u093F");
        translations.put("Rules", "\u0928\u093F\u092F\u092E");
        translations.put("Scan", "\u0938\u094D\u0915\u0948\u0928 \u0915\u0930\u0947\u0902");
        translations.put("Sequences", "\u0915\u094D\u0930\u092E");
        translations.put("Shop", "\u0926\u0941\u0915\u093E\u0928");
        translations.put("Size", "\u0906\u0915\u093E\u0930");
        translations.put("SKU", "SKU");
        translations.put("Snacks", "\u0928\u093E\u0936\u094D\u0924\u093E");
        translations.put("Subtotal", "\u0909\u092A-\u092F\u094B\u0917");
        translations.put("Summary", "\u0938\u093E\u0930\u093E\u0902\u0936");
        translations.put("System", "\u0938\u093F\u0938\u094D\u091F\u092E");
        translations.put("Tables", "\u091F\u0947\u092C\u0932");
        translations.put("Type", "\u092A\u094D\u0930\u0915\u093E\u0930");
        translations.put("Types", "\u092A\u094D\u0930\u0915\u093E\u0930");
        translations.put("Units", "\u0907\u0915\u093E\u0907\u092F\u093E\u0902");
        translations.put("Use", "\u0909\u092A\u092F\u094B\u0917 \u0915\u0930\u0947\u0902");
        translations.put("Valuation", "\u092E\u0942\u0932\u094D\u092F\u093E\u0902\u0915\u0928");
        translations.put("Value", "\u092E\u093E\u0928");
        translations.put("Vendor", "\u0935\u093F\u0915\u094D\u0930\u0947\u0924\u093E");
        translations.put("Vendors", "\u0935\u093F\u0915\u094D\u0930\u0947\u0924\u093E");
        translations.put("Version", "\u0938\u0902\u0938\u094D\u0915\u0930\u0923");
        translations.put("Void", "\u0930\u0926\u094D\u0926 \u0915\u0930\u0947\u0902");
        translations.put("Website", "\u0935\u0947\u092C\u0938\u093E\u0907\u091F");
        translations.put("Your", "\u0906\u092A\u0915\u093E");
        translations.put("and", "\u0914\u0930");
        translations.put("And", "\u0914\u0930");
        translations.put("the", "\u092F\u0939");
        translations.put("The", "\u092F\u0939");
        translations.put("for", "\u0915\u0947 \u0932\u093F\u090F");
        translations.put("For", "\u0915\u0947 \u0932\u093F\u090F");
        translations.put("with", "\u0915\u0947 \u0938\u093E\u0925");
        translations.put("With", "\u0915\u0947 \u0938\u093E\u0925");
        translations.put("or", "\u092F\u093E");
        translations.put("Or", "\u092F\u093E");
        translations.put("is", "\u0939\u0948");
        translations.put("are", "\u0939\u0948\u0902");
        translations.put("in", "\u092E\u0947\u0902");
        translations.put("In", "\u092E\u0947\u0902");
        translations.put("of", "\u0915\u093E");
        translations.put("Of", "\u0915\u093E");
        translations.put("on", "\u092A\u0930");
        translations.put("On", "\u092A\u0930");
        translations.put("by", "\u0926\u094D\u0935\u093E\u0930\u093E");
        translations.put("By", "\u0926\u094D\u0935\u093E\u0930\u093E");
        translations.put("Simple", "\u0938\u0930\u0932");
        translations.put("Small", "\u091B\u094B\u091F\u0947");
        translations.put("Businesses", "\u0935\u094D\u092F\u0935\u0938\u093E\u092F\u094B\u0902");
        translations.put("Build", "\u092C\u0928\u093E\u090F\u0902");
        translations.put("Brands", "\u092C\u094D\u0930\u093E\u0902\u0921");
        translations.put("Brand", "\u092C\u094D\u0930\u093E\u0902\u0921");
        translations.put("Cashier", "\u0915\u0948\u0936\u093F\u092F\u0930");
        translations.put("Colour", "\u0930\u0902\u0917");
        translations.put("Brands", "\u092C\u094D\u0930\u093E\u0902\u0921");
        translations.put("Need", "\u091C\u093C\u0930\u0942\u0930\u0924");
        translations.put("Leave", "\u091B\u094B\u0921\u093C\u0947\u0902");
        translations.put("My", "\u092E\u0947\u0930\u0940");
        translations.put("Our", "\u0939\u092E\u093E\u0930\u093E");
        translations.put("Us", "\u0939\u092E\u0947\u0902");
        translations.put("How", "\u0915\u0948\u0938\u0947");
        translations.put("Info", "\u091C\u093E\u0928\u0915\u093E\u0930\u0940");
        translations.put("Examples", "\u0909\u0926\u093E\u0939\u0930\u0923");
        translations.put("Example", "\u0909\u0926\u093E\u0939\u0930\u0923");
        translations.put("Build", "\u092C\u0928\u093E\u090F\u0902");
        translations.put("Development", "\u0935\u093F\u0915\u093E\u0938");
        translations.put("Application", "\u0910\u092A");
        translations.put("Applications", "\u0910\u092A\u094D\u0938");
        translations.put("System", "\u0938\u093F\u0938\u094D\u091F\u092E");
        translations.put("Support", "\u0938\u0939\u093E\u092F\u0924\u093E");
        translations.put("Software", "\u0938\u0949\u092B\u093C\u094D\u091F\u0935\u0947\u092F\u0930");
        translations.put("Solutions", "\u0938\u092E\u093E\u0927\u093E\u0928");
        translations.put("Screen", "\u0938\u094D\u0915\u094D\u0930\u0940\u0928");
        translations.put("Screens", "\u0938\u094D\u0915\u094D\u0930\u0940\u0928");
        translations.put("Data", "\u0921\u0947\u091F\u093E");
        translations.put("Database", "\u0921\u0947\u091F\u093E\u092C\u0947\u0938");
        translations.put("Code", "\u0915\u094B\u0921");
        translations.put("Codes", "\u0915\u094B\u0921");
        translations.put("Information", "\u091C\u093E\u0928\u0915\u093E\u0930\u0940");
        translations.put("Details", "\u0935\u093F\u0935\u0930\u0923");
        translations.put("Description", "\u0935\u093F\u0935\u0930\u0923");
        translations.put("Contact", "\u0938\u0902\u092A\u0930\u094D\u0915");
        translations.put("Support", "\u0938\u0939\u093E\u092F\u0924\u093E");
        translations.put("Grid", "\u0917\u094D\u0930\u093F\u0921");
        translations.put("Tree", "\u091F\u094D\u0930\u0940");
        translations.put("Hierarchy", "\u092A\u0926\u093E\u0928\u0941\u0915\u094D\u0930\u092E");
        translations.put("Month", "\u092E\u0939\u0940\u0928\u093E");
        translations.put("Day", "\u0926\u093F\u0928");
        translations.put("Counters", "\u0915\u093E\u0909\u0902\u091F\u0930");
        translations.put("Counters", "\u0915\u093E\u0909\u0902\u091F\u0930");
        translations.put("Order", "\u0911\u0930\u094D\u0921\u0930");
        translations.put("Orders", "\u0911\u0930\u094D\u0921\u0930");
        translations.put("Rates", "\u0926\u0930\u0947\u0902");
        translations.put("Rate", "\u0926\u0930");
        translations.put("Percentage", "\u092A\u094D\u0930\u0924\u093F\u0936\u0924");
        translations.put("Decimals", "\u0926\u0936\u092E\u0932\u0935");
        translations.put("Unique", "\u0905\u0926\u094D\u0935\u093F\u0924\u0940\u092F");
        translations.put("Current", "\u0935\u0930\u094D\u0924\u092E\u093E\u0928");
        translations.put("Available", "\u0909\u092A\u0932\u092C\u094D\u0927");
        translations.put("Allowed", "\u0905\u0928\u0941\u092E\u0924");
        translations.put("Different", "\u0905\u0932\u0917");
        translations.put("Other", "\u0905\u0928\u094D\u092F");
        translations.put("Each", "\u092A\u094D\u0930\u0924\u094D\u092F\u0947\u0915");
        translations.put("Their", "\u0909\u0928\u0915\u093E");
        translations.put("When", "\u091C\u092C");
        translations.put("Then", "\u0924\u092C");
        translations.put("Into", "\u092E\u0947\u0902");
        translations.put("Through", "\u0915\u0947 \u092E\u093E\u0927\u094D\u092F\u092E \u0938\u0947");
        translations.put("Per", "\u092A\u094D\u0930\u0924\u093F");
        translations.put("Off", "\u092C\u0902\u0926");
        translations.put("Top", "\u090A\u092A\u0930");
        translations.put("Out", "\u092C\u093E\u0939\u0930");
        translations.put("By", "\u0926\u094D\u0935\u093E\u0930\u093E");
        translations.put("From", "\u0938\u0947");
        translations.put("Allowed", "\u0905\u0928\u0941\u092E\u0924");
        translations.put("Please", "\u0915\u0943\u092A\u092F\u093E");
        translations.put("Reserved", "\u0906\u0930\u0915\u094D\u0937\u093F\u0924");
        translations.put("Restart", "\u092B\u093F\u0930 \u0936\u0941\u0930\u0942 \u0915\u0930\u0947\u0902");
        translations.put("Retail", "\u0916\u0941\u0926\u0930\u093E");
        translations.put("Service", "\u0938\u0947\u0935\u093E");
        translations.put("Version", "\u0938\u0902\u0938\u094D\u0915\u0930\u0923");
        translations.put("Type", "\u092A\u094D\u0930\u0915\u093E\u0930");
        translations.put("Types", "\u092A\u094D\u0930\u0915\u093E\u0930");
        translations.put("Manufacturer", "\u0928\u093F\u0930\u094D\u092E\u093E\u0924\u093E");
        translations.put("Manufacturers", "\u0928\u093F\u0930\u094D\u092E\u093E\u0924\u093E");
        translations.put("Vendor", "\u0935\u093F\u0915\u094D\u0930\u0947\u0924\u093E");
        translations.put("Vendors", "\u0935\u093F\u0915\u094D\u0930\u0947\u0924\u093E");
        translations.put("Supplier", "\u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E");
        translations.put("Suppliers", "\u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E");
        translations.put("Hospital", "\u0905\u0938\u094D\u092A\u0924\u093E\u0932");
        translations.put("School", "\u0938\u094D\u0915\u0942\u0932");
        translations.put("Organization", "\u0938\u0902\u0938\u094D\u0925\u093E");
        translations.put("Organizations", "\u0938\u0902\u0938\u094D\u0925\u093E\u090F\u0902");
        translations.put("Enquiries", "\u092A\u0942\u091B\u0924\u093E\u091B");
        translations.put("Assistance", "\u0938\u0939\u093E\u092F\u0924\u093E");
        translations.put("Configured", "\u0915\u0949\u0928\u094D\u092B\u093C\u093F\u0917\u0930 \u0915\u093F\u092F\u093E \u0917\u092F\u093E");
        translations.put("Label", "\u0932\u0947\u092C\u0932");
        translations.put("Labels", "\u0932\u0947\u092C\u0932");
        translations.put("Row", "\u092A\u0902\u0915\u094D\u0924\u093F");
        translations.put("Horizontally", "\u0915\u094D\u0937\u0948\u0924\u093F\u091C \u0930\u0942\u092A \u0938\u0947");
        translations.put("Scroll", "\u0938\u094D\u0915\u094D\u0930\u0949\u0932 \u0915\u0930\u0947\u0902");
        translations.put("Empty", "\u0916\u093E\u0932\u0940");
        translations.put("Reserved", "\u0906\u0930\u0915\u094D\u0937\u093F\u0924");
        translations.put("a", "");
        translations.put("an", "");
        translations.put("A", "");
        translations.put("An", "");
        translations.put("as", "\u0915\u0947 \u0930\u0942\u092A \u092E\u0947\u0902");
        translations.put("As", "\u0915\u0947 \u0930\u0942\u092A \u092E\u0947\u0902");
        translations.put("this", "\u092F\u0939");
        translations.put("This", "\u092F\u0939");
        translations.put("your", "\u0906\u092A\u0915\u093E");
        translations.put("Your", "\u0906\u092A\u0915\u093E");
        translations.put("their", "\u0909\u0928\u0915\u093E");
        translations.put("Its", "\u0907\u0938\u0915\u093E");
        translations.put("its", "\u0907\u0938\u0915\u093E");
        translations.put("was", "\u0925\u093E");
        translations.put("be", "\u0939\u094B\u0928\u093E");
        translations.put("can", "\u0938\u0915\u0924\u093E \u0939\u0948");
        translations.put("will", "\u0939\u094B\u0917\u093E");
        translations.put("should", "\u091A\u093E\u0939\u093F\u090F");
        translations.put("from", "\u0938\u0947");
        translations.put("with", "\u0915\u0947 \u0938\u093E\u0925");
        translations.put("to", "\u0915\u0947 \u0932\u093F\u090F");
        translations.put("and", "\u0914\u0930");
        translations.put("actor", "\u0915\u093E\u0930\u0915");
        translations.put("allowed", "\u0905\u0928\u0941\u092E\u0924");
        translations.put("attribute", "\u0935\u093F\u0936\u0947\u0937\u0924\u093E");
        translations.put("barcode", "\u092C\u093E\u0930\u0915\u094B\u0921");
        translations.put("billing", "\u092C\u093F\u0932\u093F\u0902\u0917");
        translations.put("brand", "\u092C\u094D\u0930\u093E\u0902\u0921");
        translations.put("business", "\u0935\u094D\u092F\u0935\u0938\u093E\u092F");
        translations.put("category", "\u0936\u094D\u0930\u0947\u0923\u0940");
        translations.put("clear", "\u0938\u093E\u092B\u093C \u0915\u0930\u0947\u0902");
        translations.put("company", "\u0915\u0902\u092A\u0928\u0940");
        translations.put("contact", "\u0938\u0902\u092A\u0930\u094D\u0915");
        translations.put("counter", "\u0915\u093E\u0909\u0902\u091F\u0930");
        translations.put("customer", "\u0917\u094D\u0930\u093E\u0939\u0915");
        translations.put("day", "\u0926\u093F\u0928");
        translations.put("description", "\u0935\u093F\u0935\u0930\u0923");
        translations.put("details", "\u0935\u093F\u0935\u0930\u0923");
        translations.put("different", "\u0905\u0932\u0917");
        translations.put("efficient", "\u0915\u0941\u0936\u0932");
        translations.put("empty", "\u0916\u093E\u0932\u0940");
        translations.put("enter", "\u0926\u0930\u094D\u091C \u0915\u0930\u0947\u0902");
        translations.put("example", "\u0909\u0926\u093E\u0939\u0930\u0923");
        translations.put("financial", "\u0935\u093F\u0924\u094D\u0924\u0940\u092F");
        translations.put("focused", "\u0915\u0947\u0902\u0926\u094D\u0930\u093F\u0924");
        translations.put("grid", "\u0917\u094D\u0930\u093F\u0921");
        translations.put("hierarchy", "\u092A\u0926\u093E\u0928\u0941\u0915\u094D\u0930\u092E");
        translations.put("include", "\u0936\u093E\u092E\u093F\u0932 \u0915\u0930\u0947\u0902");
        translations.put("information", "\u091C\u093E\u0928\u0915\u093E\u0930\u0940");
        translations.put("inventory", "\u0907\u0928\u094D\u0935\u0947\u0902\u091F\u0930\u0940");
        translations.put("label", "\u0932\u0947\u092C\u0932");
        translations.put("language", "\u092D\u093E\u0937\u093E");
        translations.put("level", "\u0938\u094D\u0924\u0930");
        translations.put("local", "\u0938\u094D\u0925\u093E\u0928\u0940\u092F");
        translations.put("location", "\u0938\u094D\u0925\u093E\u0928");
        translations.put("manage", "\u092A\u094D\u0930\u092C\u0902\u0927\u093F\u0924 \u0915\u0930\u0947\u0902");
        translations.put("management", "\u092A\u094D\u0930\u092C\u0902\u0927\u0928");
        translations.put("manufacturer", "\u0928\u093F\u0930\u094D\u092E\u093E\u0924\u093E");
        translations.put("month", "\u092E\u0939\u0940\u0928\u093E");
        translations.put("name", "\u0928\u093E\u092E");
        translations.put("number", "\u0938\u0902\u0916\u094D\u092F\u093E");
        translations.put("option", "\u0935\u093F\u0915\u0932\u094D\u092A");
        translations.put("options", "\u0935\u093F\u0915\u0932\u094D\u092A");
        translations.put("other", "\u0905\u0928\u094D\u092F");
        translations.put("payment", "\u092D\u0941\u0917\u0924\u093E\u0928");
        translations.put("per", "\u092A\u094D\u0930\u0924\u093F");
        translations.put("percentage", "\u092A\u094D\u0930\u0924\u093F\u0936\u0924");
        translations.put("please", "\u0915\u0943\u092A\u092F\u093E");
        translations.put("price", "\u092E\u0942\u0932\u094D\u092F");
        translations.put("product", "\u0909\u0924\u094D\u092A\u093E\u0926");
        translations.put("purchasing", "\u0916\u0930\u0940\u0926\u093E\u0930\u0940");
        translations.put("rate", "\u0926\u0930");
        translations.put("record", "\u0930\u093F\u0915\u0949\u0930\u094D\u0921");
        translations.put("reserved", "\u0906\u0930\u0915\u094D\u0937\u093F\u0924");
        translations.put("restart", "\u092B\u093F\u0930 \u0936\u0941\u0930\u0942 \u0915\u0930\u0947\u0902");
        translations.put("retail", "\u0916\u0941\u0926\u0930\u093E");
        translations.put("rights", "\u0905\u0927\u093F\u0915\u093E\u0930");
        translations.put("row", "\u092A\u0902\u0915\u094D\u0924\u093F");
        translations.put("sales", "\u092C\u093F\u0915\u094D\u0930\u0940");
        translations.put("screen", "\u0938\u094D\u0915\u094D\u0930\u0940\u0928");
        translations.put("scroll", "\u0938\u094D\u0915\u094D\u0930\u0949\u0932 \u0915\u0930\u0947\u0902");
        translations.put("selling", "\u092C\u093F\u0915\u094D\u0930\u0940");
        translations.put("sequence", "\u0915\u094D\u0930\u092E");
        translations.put("service", "\u0938\u0947\u0935\u093E");
        translations.put("short", "\u091B\u094B\u091F\u093E");
        translations.put("simple", "\u0938\u0930\u0932");
        translations.put("size", "\u0906\u0915\u093E\u0930");
        translations.put("software", "\u0938\u0949\u092B\u093C\u094D\u091F\u0935\u0947\u092F\u0930");
        translations.put("solution", "\u0938\u092E\u093E\u0927\u093E\u0928");
        translations.put("stock", "\u0938\u094D\u091F\u0949\u0915");
        translations.put("store", "\u0926\u0941\u0915\u093E\u0928");
        translations.put("such", "\u091C\u0948\u0938\u0947");
        translations.put("supplier", "\u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E");
        translations.put("tax", "\u0915\u0930");
        translations.put("team", "\u091F\u0940\u092E");
        translations.put("technology", "\u0924\u0915\u0928\u0940\u0915");
        translations.put("through", "\u0915\u0947 \u092E\u093E\u0927\u094D\u092F\u092E \u0938\u0947");
        translations.put("top", "\u090A\u092A\u0930");
        translations.put("tree", "\u091F\u094D\u0930\u0940");
        translations.put("type", "\u092A\u094D\u0930\u0915\u093E\u0930");
        translations.put("unique", "\u0905\u0926\u094D\u0935\u093F\u0924\u0940\u092F");
        translations.put("unit", "\u0907\u0915\u093E\u0908");
        translations.put("use", "\u0909\u092A\u092F\u094B\u0917 \u0915\u0930\u0947\u0902");
        translations.put("username", "\u0909\u092A\u092F\u094B\u0917\u0915\u0930\u094D\u0924\u093E \u0928\u093E\u092E");
        translations.put("value", "\u092E\u093E\u0928");
        translations.put("values", "\u092E\u093E\u0928");
        translations.put("when", "\u091C\u092C");
        translations.put("wise", "\u0905\u0928\u0941\u0938\u093E\u0930");
        translations.put("building", "\u092C\u0928\u093E\u0928\u093E");
        translations.put("demonstrations", "\u092A\u094D\u0930\u0926\u0930\u094D\u0936\u0928");
        translations.put("designed", "\u092C\u0928\u093E\u092F\u093E \u0917\u092F\u093E");
        translations.put("desktop", "\u0921\u0947\u0938\u094D\u0915\u091F\u0949\u092A");
        translations.put("digital", "\u0921\u093F\u091C\u093F\u091F\u0932");
        translations.put("directly", "\u0938\u0940\u0927\u0947");
        translations.put("flag", "\u0938\u0902\u0915\u0947\u0924");
        translations.put("flags", "\u0938\u0902\u0915\u0947\u0924");
        translations.put("identifier", "\u092A\u0939\u091A\u093E\u0928\u0915\u0930\u094D\u0924\u093E");
        translations.put("identifiers", "\u092A\u0939\u091A\u093E\u0928\u0915\u0930\u094D\u0924\u093E");
        translations.put("implementation", "\u0915\u093E\u0930\u094D\u092F\u093E\u0928\u094D\u0935\u092F\u0928");
        translations.put("industry", "\u0909\u0926\u094D\u092F\u094B\u0917");
        translations.put("industries", "\u0909\u0926\u094D\u092F\u094B\u0917");
        translations.put("keyword", "\u0916\u094B\u091C \u0936\u092C\u094D\u0926");
        translations.put("level", "\u0938\u094D\u0924\u0930");
        translations.put("levels", "\u0938\u094D\u0924\u0930");
        translations.put("lifetime", "\u0905\u0935\u0927\u093F");
        translations.put("needed", "\u091C\u093C\u0930\u0942\u0930\u0940");
        translations.put("prefix", "\u0909\u092A\u0938\u0930\u094D\u0917");
        translations.put("prefixes", "\u0909\u092A\u0938\u0930\u094D\u0917");
        translations.put("practical", "\u0935\u094D\u092F\u093E\u0935\u0939\u093E\u0930\u093F\u0915");
        translations.put("prices", "\u092E\u0942\u0932\u094D\u092F");
        translations.put("size", "\u0906\u0915\u093E\u0930");
        translations.put("sizes", "\u0906\u0915\u093E\u0930");
        translations.put("taxes", "\u0915\u0930");
        translations.put("tyre", "\u091F\u093E\u092F\u0930");
        translations.put("one", "\u090F\u0915");
        translations.put("content", "\u0938\u093E\u092E\u0917\u094D\u0930\u0940");
        translations.put("Caps Lock is on", "\u0915\u0948\u092A\u094D\u0938 \u0932\u0949\u0915 \u091A\u093E\u0932\u0942 \u0939\u0948");
        translations.put("New Purchase", "\u0928\u0908 \u0916\u0930\u0940\u0926");
        translations.put("Enter the supplier invoice and products received. Stock is added when you save the purchase.",
                "\u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E \u0915\u093E \u092C\u093F\u0932 \u0914\u0930 \u092A\u094D\u0930\u093E\u092A\u094D\u0924 \u0909\u0924\u094D\u092A\u093E\u0926 \u0926\u0930\u094D\u091C \u0915\u0930\u0947\u0902\u0964 \u0916\u0930\u0940\u0926 \u0938\u0939\u0947\u091C\u0928\u0947 \u092A\u0930 \u0938\u094D\u091F\u0949\u0915 \u091C\u0941\u0921\u093C \u091C\u093E\u090F\u0917\u093E\u0964");
        translations.put("Supplier Invoice No.", "\u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E \u092C\u093F\u0932 \u0938\u0902\u0916\u094D\u092F\u093E");
        translations.put("Purchase Date", "\u0916\u0930\u0940\u0926 \u0915\u0940 \u0924\u093E\u0930\u0940\u0916");
        translations.put("Invoice Date", "\u092C\u093F\u0932 \u0915\u0940 \u0924\u093E\u0930\u0940\u0916");
        translations.put("Stock Location", "\u0938\u094D\u091F\u0949\u0915 \u0938\u094D\u0925\u093E\u0928");
        translations.put("Select supplier", "\u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E \u091A\u0941\u0928\u0947\u0902");
        translations.put("Select location", "\u0938\u094D\u0925\u093E\u0928 \u091A\u0941\u0928\u0947\u0902");
        translations.put("Select product", "\u0909\u0924\u094D\u092A\u093E\u0926 \u091A\u0941\u0928\u0947\u0902");
        translations.put("Unit Cost", "\u0907\u0915\u093E\u0908 \u0932\u093E\u0917\u0924");
        translations.put("Unit cost", "\u0907\u0915\u093E\u0908 \u0932\u093E\u0917\u0924");
        translations.put("Optional", "\u0935\u0948\u0915\u0932\u094D\u092A\u093F\u0915");
        translations.put("Optional notes", "\u0935\u0948\u0915\u0932\u094D\u092A\u093F\u0915 \u091F\u093F\u092A\u094D\u092A\u0923\u0940");
        translations.put("Other Charges", "\u0905\u0928\u094D\u092F \u0936\u0941\u0932\u094D\u0915");
        translations.put("Line Total", "\u092A\u0902\u0915\u094D\u0924\u093F \u0915\u0941\u0932");
        translations.put("Add Product", "\u0909\u0924\u094D\u092A\u093E\u0926 \u091C\u094B\u0921\u093C\u0947\u0902");
        translations.put("Remove", "\u0939\u091F\u093E\u090F\u0902");
        translations.put("Save Purchase & Receive Stock", "\u0916\u0930\u0940\u0926 \u0938\u0939\u0947\u091C\u0947\u0902 \u0914\u0930 \u0938\u094D\u091F\u0949\u0915 \u092A\u094D\u0930\u093E\u092A\u094D\u0924 \u0915\u0930\u0947\u0902");
        translations.put("Purchase received", "\u0916\u0930\u0940\u0926 \u092A\u094D\u0930\u093E\u092A\u094D\u0924 \u0939\u0941\u0908");
        // The %s placeholder is part of both key and value, so only the unformatted template
        // string matches. A text that already has a value inserted is not found here.
        translations.put("Purchase %s was saved and the received stock was added to inventory.",
                "\u0916\u0930\u0940\u0926 %s \u0938\u0939\u0947\u091C\u0940 \u0917\u0908 \u0914\u0930 \u092A\u094D\u0930\u093E\u092A\u094D\u0924 \u0938\u094D\u091F\u0949\u0915 \u0907\u0928\u094D\u0935\u0947\u0902\u091F\u0930\u0940 \u092E\u0947\u0902 \u091C\u094B\u0921\u093C \u0926\u093F\u092F\u093E \u0917\u092F\u093E\u0964");
        translations.put("No suppliers", "\u0915\u094B\u0908 \u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E \u0928\u0939\u0940\u0902");
        translations.put("Add an active supplier before recording a purchase.",
                "\u0916\u0930\u0940\u0926 \u0926\u0930\u094D\u091C \u0915\u0930\u0928\u0947 \u0938\u0947 \u092A\u0939\u0932\u0947 \u090F\u0915 \u0938\u0915\u094D\u0930\u093F\u092F \u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E \u091C\u094B\u0921\u093C\u0947\u0902\u0964");
        translations.put("No purchasable products", "\u0916\u0930\u0940\u0926\u0928\u0947 \u092F\u094B\u0917\u094D\u092F \u0909\u0924\u094D\u092A\u093E\u0926 \u0928\u0939\u0940\u0902 \u0939\u0948\u0902");
        translations.put("Add an active purchasable product before recording a purchase.",
                "\u0916\u0930\u0940\u0926 \u0926\u0930\u094D\u091C \u0915\u0930\u0928\u0947 \u0938\u0947 \u092A\u0939\u0932\u0947 \u090F\u0915 \u0938\u0915\u094D\u0930\u093F\u092F \u0916\u0930\u0940\u0926\u0928\u0947 \u092F\u094B\u0917\u094D\u092F \u0909\u0924\u094D\u092A\u093E\u0926 \u091C\u094B\u0921\u093C\u0947\u0902\u0964");
        translations.put("Select a stock location before receiving inventory products.",
                "\u0907\u0928\u094D\u0935\u0947\u0902\u091F\u0930\u0940 \u0909\u0924\u094D\u092A\u093E\u0926 \u092A\u094D\u0930\u093E\u092A\u094D\u0924 \u0915\u0930\u0928\u0947 \u0938\u0947 \u092A\u0939\u0932\u0947 \u0938\u094D\u091F\u0949\u0915 \u0938\u094D\u0925\u093E\u0928 \u091A\u0941\u0928\u0947\u0902\u0964");
        translations.put("Select a supplier.", "\u0906\u092A\u0942\u0930\u094D\u0924\u093F\u0915\u0930\u094D\u0924\u093E \u091A\u0941\u0928\u0947\u0902\u0964");
        translations.put("Select the purchase date.", "\u0916\u0930\u0940\u0926 \u0915\u0940 \u0924\u093E\u0930\u0940\u0916 \u091A\u0941\u0928\u0947\u0902\u0964");
        translations.put("Add at least one product.", "\u0915\u092E \u0938\u0947 \u0915\u092E \u090F\u0915 \u0909\u0924\u094D\u092A\u093E\u0926 \u091C\u094B\u0921\u093C\u0947\u0902\u0964");
        translations.put("Quantity must be greater than zero.", "\u092E\u093E\u0924\u094D\u0930\u093E \u0936\u0942\u0928\u094D\u092F \u0938\u0947 \u0905\u0927\u093F\u0915 \u0939\u094B\u0928\u0940 \u091A\u093E\u0939\u093F\u090F\u0964");
        translations.put("Unit cost cannot be negative.", "\u0907\u0915\u093E\u0908 \u0932\u093E\u0917\u0924 \u090B\u0923\u093E\u0924\u094D\u092E\u0915 \u0928\u0939\u0940\u0902 \u0939\u094B \u0938\u0915\u0924\u0940\u0964");
        translations.put("Other charges cannot be negative.", "\u0905\u0928\u094D\u092F \u0936\u0941\u0932\u094D\u0915 \u090B\u0923\u093E\u0924\u094D\u092E\u0915 \u0928\u0939\u0940\u0902 \u0939\u094B \u0938\u0915\u0924\u0947\u0964");
        // This put replaces the value given to the same key earlier in the method, so the map
        // holds this later value.
        translations.put("was", "\u0915\u094B");
        translations.put("saved", "\u0938\u0939\u0947\u091C\u0940 \u0917\u0908");
        translations.put("received", "\u092A\u094D\u0930\u093E\u092A\u094D\u0924");
        translations.put("added", "\u091C\u094B\u0921\u093C\u093E \u0917\u092F\u093E");
        translations.put("Customer", "\u0917\u094D\u0930\u093E\u0939\u0915");
        translations.put("Payment Method", "\u092D\u0941\u0917\u0924\u093E\u0928 \u0935\u093F\u0927\u093F");
        translations.put("Stock Location", "\u0938\u094D\u091F\u0949\u0915 \u0938\u094D\u0925\u093E\u0928");
        translations.put("Walk-in customer", "\u0938\u093E\u092E\u093E\u0928\u094D\u092F \u0917\u094D\u0930\u093E\u0939\u0915");
        translations.put("Select payment", "\u092D\u0941\u0917\u0924\u093E\u0928 \u091A\u0941\u0928\u0947\u0902");
        translations.put("Type product name, SKU or barcode...", "\u0909\u0924\u094D\u092A\u093E\u0926 \u0915\u093E \u0928\u093E\u092E, SKU \u092F\u093E \u092C\u093E\u0930\u0915\u094B\u0921 \u0932\u093F\u0916\u0947\u0902...");
        translations.put("Choose a suggestion or scan a barcode and press Enter",
                "\u0938\u0941\u091D\u093E\u0935 \u091A\u0941\u0928\u0947\u0902 \u092F\u093E \u092C\u093E\u0930\u0915\u094B\u0921 \u0938\u094D\u0915\u0948\u0928 \u0915\u0930\u0915\u0947 Enter \u0926\u092C\u093E\u090F\u0902");
        translations.put("Remove Selected", "\u091A\u0941\u0928\u0940 \u0939\u0941\u0908 \u092A\u0902\u0915\u094D\u0924\u093F \u0939\u091F\u093E\u090F\u0902");
        translations.put("Clear Bill", "\u092C\u093F\u0932 \u0938\u093E\u092B\u093C \u0915\u0930\u0947\u0902");
        translations.put("F9 Complete Sale", "F9 \u092C\u093F\u0915\u094D\u0930\u0940 \u092A\u0942\u0930\u0940 \u0915\u0930\u0947\u0902");
        translations.put("F12 New Bill", "F12 \u0928\u092F\u093E \u092C\u093F\u0932");
        translations.put("No matching products", "\u0915\u094B\u0908 \u092E\u0947\u0932 \u0916\u093E\u0924\u093E \u0909\u0924\u094D\u092A\u093E\u0926 \u0928\u0939\u0940\u0902 \u092E\u093F\u0932\u093E");
        translations.put("Product not found", "\u0909\u0924\u094D\u092A\u093E\u0926 \u0928\u0939\u0940\u0902 \u092E\u093F\u0932\u093E");
        translations.put("No sellable product matches that name, SKU or barcode.",
                "\u0907\u0938 \u0928\u093E\u092E, SKU \u092F\u093E \u092C\u093E\u0930\u0915\u094B\u0921 \u0938\u0947 \u0915\u094B\u0908 \u092C\u093F\u0915\u094D\u0930\u0940 \u092F\u094B\u0917\u094D\u092F \u0909\u0924\u094D\u092A\u093E\u0926 \u0928\u0939\u0940\u0902 \u092E\u093F\u0932\u093E\u0964");
        translations.put("Sale completed", "\u092C\u093F\u0915\u094D\u0930\u0940 \u092A\u0942\u0930\u0940 \u0939\u0941\u0908");
        translations.put("Unable to complete sale", "\u092C\u093F\u0915\u094D\u0930\u0940 \u092A\u0942\u0930\u0940 \u0928\u0939\u0940\u0902 \u0939\u094B \u0938\u0915\u0940");
        translations.put("No payment methods", "\u092D\u0941\u0917\u0924\u093E\u0928 \u0915\u0947 \u0924\u0930\u0940\u0915\u0947 \u0909\u092A\u0932\u092C\u094D\u0927 \u0928\u0939\u0940\u0902 \u0939\u0948\u0902");
        translations.put("Add an active payment method before completing sales.",
                "\u092C\u093F\u0915\u094D\u0930\u0940 \u092A\u0942\u0930\u0940 \u0915\u0930\u0928\u0947 \u0938\u0947 \u092A\u0939\u0932\u0947 \u092D\u0941\u0917\u0924\u093E\u0928 \u0915\u093E \u0938\u0915\u094D\u0930\u093F\u092F \u0924\u0930\u0940\u0915\u093E \u091C\u094B\u0921\u093C\u0947\u0902\u0964");
        translations.put("Remove all products from this bill?",
                "\u0915\u094D\u092F\u093E \u0907\u0938 \u092C\u093F\u0932 \u0938\u0947 \u0938\u092D\u0940 \u0909\u0924\u094D\u092A\u093E\u0926 \u0939\u091F\u093E\u0928\u0947 \u0939\u0948\u0902?");
        translations.put("This bill has products that have not been completed. Open a new bill anyway?",
                "\u0907\u0938 \u092C\u093F\u0932 \u092E\u0947\u0902 \u092C\u093F\u0915\u094D\u0930\u0940 \u092A\u0942\u0930\u0940 \u0928\u0939\u0940\u0902 \u0939\u0941\u0908 \u0939\u0948\u0964 \u0915\u094D\u092F\u093E \u092B\u093F\u0930 \u092D\u0940 \u0928\u092F\u093E \u092C\u093F\u0932 \u0916\u094B\u0932\u0928\u093E \u0939\u0948?");
        translations.put("Set up an active stock location before selling inventory products.",
                "\u0907\u0928\u094D\u0935\u0947\u0902\u091F\u0930\u0940 \u0909\u0924\u094D\u092A\u093E\u0926 \u092C\u0947\u091A\u0928\u0947 \u0938\u0947 \u092A\u0939\u0932\u0947 \u090F\u0915 \u0938\u0915\u094D\u0930\u093F\u092F \u0938\u094D\u091F\u0949\u0915 \u0938\u094D\u0925\u093E\u0928 \u0938\u0947\u091F \u0915\u0930\u0947\u0902\u0964");
        translations.put("The bill total must be greater than zero.",
                "\u092C\u093F\u0932 \u0915\u0940 \u0915\u0941\u0932 \u0930\u093E\u0936\u093F \u0936\u0942\u0928\u094D\u092F \u0938\u0947 \u0905\u0927\u093F\u0915 \u0939\u094B\u0928\u0940 \u091A\u093E\u0939\u093F\u090F\u0964");
        // Map.copyOf returns an immutable map. The LinkedHashMap's entry order is not kept, which
        // is harmless because the map is only used for lookups.
        return Map.copyOf(translations);
    }

    /**
     * Private, so INSTANCE is the single instance. It sets the default DISPLAY locale to match the
     * saved language as soon as the class is first used.
     */
    private LanguageManager() {
        applyDisplayLocale();
    }

    /**
     * The first call triggers class initialization, which loads both translation tables and reads
     * the saved language.
     */
    public static LanguageManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the display name, not the code; getLocale gives the code.
     */
    public String getLanguage() {
        return currentLanguage;
    }

    /**
     * Unmodifiable snapshot of the display names in LANGUAGE_CODES order; setLanguage accepts only
     * names from this list.
     */
    public List<String> getLanguages() {
        return List.copyOf(LANGUAGE_CODES.keySet());
    }

    /**
     * Ignores null, unknown names and the language already active, so a repeated selection does no
     * work and fires no locale change. Otherwise the order matters: the preference is saved, the
     * default display locale is updated before locale listeners run, and then every registered
     * node has its orientation and text redone.
     */
    public void setLanguage(String language) {
        if (language == null || !getLanguages().contains(language) || language.equals(currentLanguage)) {
            return;
        }
        currentLanguage = language;
        // Saved before any interface work, so the choice is persisted even if a later step throws.
        prefs.put(PREF_LANGUAGE_KEY, language);
        applyDisplayLocale();
        // Listeners of localeProperty run here, after the default display locale has already been
        // updated, but before registered nodes are retranslated.
        locale.set(getLocale());
        // Iterates a copy, so nodes added to the weak registry while the trees are retranslated do
        // not disturb the loop. Nodes that have already been collected are no longer in the set
        // and are skipped.
        for (Node node : List.copyOf(NodeRegistry.nodes)) {
            applyOrientation(node);
        }
    }

    /**
     * Changes a JVM-wide default, so code that formats with the DISPLAY category default follows
     * the chosen language.
     */
    private void applyDisplayLocale() {
        // Keep the default display locale aligned with the chosen UI language.
        Locale.setDefault(Locale.Category.DISPLAY, getLocale());
    }

    /**
     * Builds the Locale from the code for the current name; a name missing from LANGUAGE_CODES
     * gives "en". Example: the name mapped to "te" gives a Locale whose getLanguage() is "te", and
     * translateText uses that code to pick the resource column.
     */
    public Locale getLocale() {
        return Locale.forLanguageTag(LANGUAGE_CODES.getOrDefault(currentLanguage, "en"));
    }

    /**
     * Read-only view, so callers can observe locale changes while only setLanguage changes the
     * value.
     */
    public ReadOnlyObjectProperty<Locale> localeProperty() {
        return locale.getReadOnlyProperty();
    }

    /**
     * Adds, once, a listener to JavaFX's global window list. For each window added after this
     * call, a Stage title is translated and a scene listener is attached. Windows already open
     * when this runs are never in an added sublist, so they are not handled here.
     */
    public void installWindowListeners() {
        if (listenersInstalled) {
            return;
        }
        listenersInstalled = true;
        Window.getWindows().addListener((ListChangeListener.Change<? extends Window> change) -> {
            // A change can hold several sub-changes, and next() must be called to reach each one
            // before getAddedSubList is read.
            while (change.next()) {
                for (Window window : change.getAddedSubList()) {
                    if (window instanceof Stage stage) {
                        // The title is translated once, at this moment, and is not bound, so a
                        // title set later is shown as given. A null title passes through
                        // unchanged.
                        stage.setTitle(translate(stage.getTitle()));
                    }
                    // putIfAbsent returns null only the first time, so a window that is removed
                    // and added again does not get a second scene listener.
                    if (window.getProperties().putIfAbsent("ovid.language.listener.scene", true) == null) {
                        // Follows scene replacement on the window. The current scene is handled
                        // directly on the next line, because this listener fires only on later
                        // changes.
                        window.sceneProperty().addListener((observable, oldScene, newScene) -> observeScene(newScene));
                        observeScene(window.getScene());
                    }
                }
            }
        });
    }

    /**
     * Registers the scene's current root and any root set later. A null scene, as passed when a
     * window's scene is cleared, is ignored.
     */
    private void observeScene(Scene scene) {
        if (scene == null) {
            return;
        }
        registerNode(scene.getRoot());
        // Root replacement reaches registerNode through this listener, so a swapped-in root gets
        // its orientation and text applied at once.
        scene.rootProperty().addListener((observable, oldRoot, newRoot) -> registerNode(newRoot));
    }

    /**
     * Entry point for any node tree: the node is kept for later language changes and is oriented
     * and translated right away. Null is ignored.
     */
    public void registerNode(Node node) {
        if (node == null) {
            return;
        }
        // The registry holds nodes weakly, so registering does not keep a discarded screen alive.
        // A node registered twice is stored once, since Node keeps Object's identity equality.
        NodeRegistry.nodes.add(node);
        applyOrientation(node);
    }

    /**
     * Only a scene's root has its orientation changed; the text pass follows for any node.
     * Switching to "ar" saves the old orientation once and sets RIGHT_TO_LEFT, and switching to
     * any other code restores and removes the saved value. Example: a root with INHERIT becomes
     * RIGHT_TO_LEFT for "ar" and INHERIT again for "en"; moving between two codes other than "ar"
     * finds no saved value and leaves orientation alone.
     */
    private void applyOrientation(Node node) {
        if (node.getScene() != null && node.getScene().getRoot() == node) {
            if ("ar".equals(getLocale().getLanguage())) {
                // putIfAbsent keeps the first saved orientation, so a second pass while "ar" is
                // active does not overwrite it with RIGHT_TO_LEFT.
                node.getProperties().putIfAbsent(ORIGINAL_ORIENTATION_KEY, node.getNodeOrientation());
                node.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            } else if (node.getProperties().remove(ORIGINAL_ORIENTATION_KEY) instanceof NodeOrientation original) {
                node.setNodeOrientation(original);
            }
        }
        // Runs for every node passed in, whether or not it is a root.
        translateNode(node);
    }

    /**
     * Returns the text for the current language, or the input itself when no translation exists.
     * Null, blank text and any text under DEFAULT_LANGUAGE come back as given. Lookup is on the
     * whole stripped string, never on single words, and the result keeps the input's leading and
     * trailing whitespace.
     */
    public String translateText(String text) {
        if (text == null || text.isBlank() || DEFAULT_LANGUAGE.equals(currentLanguage)) {
            return text;
        }

        // Example: "Help" followed by three spaces and a marker character splits into "Help" and
        // the spaces plus the marker. The recursive call translates "Help", and the suffix is
        // appended unchanged.
        Matcher suffix = SUFFIX_PATTERN.matcher(text);
        if (suffix.matches()) {
            return translateText(suffix.group(1)) + suffix.group(2);
        }

        // strip uses Character.isWhitespace, the same test replaceTrimmed uses, so the lookup key
        // and the replaced span cover the same characters.
        String exactText = text.strip();

        // The built-in map is tried first and is case-sensitive. On a miss the code falls through
        // to the resource table for "hi".
        if (HINDI_LANGUAGE_NAME.equals(currentLanguage)) {
            String hindi = HINDI_TRANSLATIONS.get(exactText);
            if (hindi != null) {
                return replaceTrimmed(text, hindi);
            }
        }

        // The language code picks the column loaded from the resource. A code with no column gets
        // an empty map, so the text comes back unchanged.
        String language = getLocale().getLanguage();
        Map<String, String> phrases = TRANSLATIONS.getOrDefault(language, Map.of());
        // Lowercased with Locale.ROOT to match how loadTranslations built the keys.
        String phrase = phrases.get(exactText.toLowerCase(Locale.ROOT));
        return phrase == null ? text : replaceTrimmed(text, phrase);
    }

    /**
     * Static shortcut to translateText on the shared instance, for callers that hold no instance.
     */
    public static String translate(String text) {
        return getInstance().translateText(text);
    }

    // Translates each line on its own, keeping a trailing ": " separator.
    static String translateMultiline(String text) {
        // split with a limit of -1 keeps trailing empty lines, so the line count and any final
        // newline are preserved. Empty lines pass through translate unchanged because they are
        // blank. Example: "Name: ", a newline and "Phone" become the translation of "Name" plus ":
        // ", a newline, then the translation of "Phone".
        return Arrays.stream(text.split("\n", -1))
                .map(line -> line.endsWith(": ")
                        ? translate(line.substring(0, line.length() - 2)) + ": "
                        : translate(line))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Walks a node and what it shows, binding each text property so it follows the current
     * language. The instanceof checks are independent, not else-if, so a node that is several
     * kinds at once gets every matching treatment. Setting the node property
     * "ovid.language.literal" to Boolean.TRUE excludes that node and everything under it. Children
     * added to a plain Parent later are not visited by this pass; they are reached when the node
     * is passed here again, as setLanguage does for registered nodes.
     */
    public void translateNode(Node node) {
        if (node == null || Boolean.TRUE.equals(node.getProperties().get("ovid.language.literal"))) {
            return;
        }

        // Labeled covers buttons, labels, check boxes and similar controls. Its graphic is walked
        // too, because it may hold text of its own.
        if (node instanceof Labeled labeled) {
            bindText(node, "text", labeled.textProperty());
            if (labeled.getGraphic() != null) {
                translateNode(labeled.getGraphic());
            }
        }
        // Only the prompt is bound; text the user types is never translated.
        if (node instanceof TextInputControl control) {
            bindText(node, "prompt", control.promptTextProperty());
        }
        // ComboBox, DatePicker and ColorPicker all get their prompt property from ComboBoxBase.
        if (node instanceof ComboBoxBase<?> comboBox) {
            bindText(node, "prompt", comboBox.promptTextProperty());
        }
        // Menu items are not nodes, so they are reached through their owners: here, and for menu
        // bars and context menus below.
        if (node instanceof MenuButton menuButton) {
            menuButton.getItems().forEach(this::translateMenuItem);
        }
        if (node instanceof MenuBar menuBar) {
            menuBar.getMenus().forEach(this::translateMenuItem);
        }
        // Handles a context menu's items for any control. Items added to it later are not seen
        // until the next pass.
        if (node instanceof Control control && control.getContextMenu() != null) {
            control.getContextMenu().getItems().forEach(this::translateMenuItem);
        }
        if (node instanceof Text text) {
            bindText(node, "text", text.textProperty());
        }
        // A table without a placeholder gets a Label with fixed English text, so the empty-table
        // message is translated like any other label. This sets the table's placeholder the first
        // time the table is visited.
        if (node instanceof TableView<?> table) {
            if (table.getPlaceholder() == null) {
                table.setPlaceholder(new Label("No content in table"));
            }
            translateNode(table.getPlaceholder());

            // Columns present now are bound here; the listener added once below binds columns
            // added later.
            table.getColumns().forEach(this::translateColumn);
            // The marker in the table's properties means the columns listener is added only on the
            // first visit.
            if (table.getProperties().putIfAbsent("ovid.language.listener.columns", true) == null) {
                table.getColumns().addListener((ListChangeListener.Change<? extends TableColumn<?, ?>> change) -> {
                    while (change.next()) {
                        change.getAddedSubList().forEach(this::translateColumn);
                    }
                });
            }
        }
        // Tabs are handled like columns: current ones now, later ones through a listener added
        // once per tab pane.
        if (node instanceof TabPane tabPane) {
            tabPane.getTabs().forEach(this::translateTab);
            if (tabPane.getProperties().putIfAbsent("ovid.language.listener.tabs", true) == null) {
                tabPane.getTabs().addListener((ListChangeListener.Change<? extends Tab> change) -> {
                    while (change.next()) {
                        change.getAddedSubList().forEach(this::translateTab);
                    }
                });
            }
        }
        // The tooltip text is stored in the control's properties under the key "tooltip", so it
        // does not clash with the control's own "text" entry. A tooltip set after this pass is not
        // bound until the next one.
        if (node instanceof Control control) {
            Tooltip tooltip = control.getTooltip();
            if (tooltip != null) {
                bindText(node, "tooltip", tooltip.textProperty());
            }
        }

        // TitledPane and ScrollPane are Controls, so the generic child walk below skips them and
        // their content is walked here. A null TitledPane content is caught by the null check at
        // the top.
        if (node instanceof TitledPane titledPane) {
            translateNode(titledPane.getContent());
        }
        // Accordion panes are TitledPanes, and each one in turn walks its content.
        if (node instanceof Accordion accordion) {
            accordion.getPanes().forEach(this::translateNode);
        }
        if (node instanceof ScrollPane scrollPane && scrollPane.getContent() != null) {
            translateNode(scrollPane.getContent());
        }
        // Controls are excluded so the walk does not enter the internal nodes of their skins. The
        // content of the container controls handled above is reached through their own branches.
        if (node instanceof Parent parent && !(node instanceof Control)) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                translateNode(child);
            }
        }
    }

    /**
     * Binds the tab header text and walks the tab content. A tab with no content passes null,
     * which translateNode ignores.
     */
    private void translateTab(Tab tab) {
        bindText(tab, "text", tab.textProperty());
        translateNode(tab.getContent());
    }

    /**
     * Recurses into submenus, so nested menu items at every depth are bound. A menu item's graphic
     * is not walked.
     */
    private void translateMenuItem(MenuItem item) {
        bindText(item, "text", item.textProperty());
        if (item instanceof Menu menu) {
            menu.getItems().forEach(this::translateMenuItem);
        }
    }

    /**
     * Binds nested columns recursively, so grouped headers are translated at every level.
     */
    private void translateColumn(TableColumn<?, ?> column) {
        bindText(column, "text", column.textProperty());
        for (TableColumn<?, ?> child : column.getColumns()) {
            translateColumn(child);
        }
    }

    /**
     * Keeps the property showing the translation of its source text. On the first visit the
     * current value is stored as the source and a listener is added; after that the stored source
     * is translated, not the displayed text, so a language switch never translates text that is
     * already translated. Example: a label first seen with "Save" keeps "Save" as its source;
     * under HINDI_LANGUAGE_NAME it shows the built-in value, and under DEFAULT_LANGUAGE
     * translateText returns "Save" again.
     */
    private void bindText(Object owner, String key, StringProperty property) {
        // Bound properties are left untouched.
        if (property.isBound()) {
            // Setting a bound property throws, so such text is shown exactly as its binding
            // supplies it.
            return;
        }
        // All state for this property lives in the owner's map. Every key of that owner shares the
        // map, including the single UPDATING_KEY flag.
        Map<Object, Object> properties = propertiesOf(owner);
        String sourceKey = SOURCE_KEY_PREFIX + key;
        String listenerKey = LISTENER_KEY_PREFIX + key;
        // Only the first visit records the source; later visits must not overwrite it with the
        // translated text now on display.
        if (!properties.containsKey(sourceKey)) {
            properties.put(sourceKey, property.get());
        }
        // The listener marker keeps exactly one listener per owner and key across repeated passes.
        if (!properties.containsKey(listenerKey)) {
            property.addListener((observable, oldValue, newValue) -> {
                // Writes made by this method set UPDATING_KEY first. Such a change is the
                // translation itself and must not replace the stored source, or the next language
                // switch would look up translated text.
                if (Boolean.TRUE.equals(properties.get(UPDATING_KEY))) {
                    return;
                }
                // Any other change is new source text from application code, so it is stored and
                // then translated in place. Example: when code sets "Cancel" while the built-in
                // map is active, the listener stores "Cancel" and at once replaces the display
                // with its translation.
                properties.put(sourceKey, newValue);
                String translated = translateText(newValue);
                // When the text has no translation, the value is left as set and no second write
                // happens.
                if (!Objects.equals(newValue, translated)) {
                    // The flag surrounds the set, so the nested change notification returns early
                    // instead of recursing into this listener.
                    properties.put(UPDATING_KEY, true);
                    property.set(translated);
                    properties.remove(UPDATING_KEY);
                }
            });
            // Recorded after the listener is attached, so a later pass sees the marker and skips
            // this block.
            properties.put(listenerKey, true);
        }
        // Translates the stored source for the current language. This is the step that updates
        // existing text when setLanguage reruns the walk.
        String translated = translateText((String) properties.get(sourceKey));
        // Skips the write when the display already matches, which also avoids needless change
        // events.
        if (!Objects.equals(property.get(), translated)) {
            properties.put(UPDATING_KEY, true);
            property.set(translated);
            properties.remove(UPDATING_KEY);
        }
    }

    /**
     * Returns the properties map for each supported owner type. These four are the types that
     * bindText's callers pass.
     */
    private Map<Object, Object> propertiesOf(Object owner) {
        if (owner instanceof Node node) {
            return node.getProperties();
        }
        if (owner instanceof MenuItem item) {
            return item.getProperties();
        }
        if (owner instanceof Tab tab) {
            return tab.getProperties();
        }
        if (owner instanceof TableColumn<?, ?> column) {
            return column.getProperties();
        }
        // Any other owner type is reported at once instead of being silently skipped.
        throw new IllegalArgumentException("Unsupported text owner: " + owner.getClass().getName());
    }

    /**
     * Replaces the text between its leading and trailing whitespace and keeps that whitespace as
     * it was. Example: two spaces, "Save", a space and a newline give start 2 and end 6, so the
     * result is the two spaces, the replacement, then the space and the newline. translateText
     * never passes blank text, so the middle span is never empty.
     */
    private static String replaceTrimmed(String text, String replacement) {
        int start = 0;
        int end = text.length();
        // Scans forward past leading whitespace; the start < end bound stops at the end of an
        // all-whitespace string.
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        // Scans back past trailing whitespace and never crosses start.
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, start) + replacement + text.substring(end);
    }

    /**
     * Keeps the registry in a nested class, so the set is created when registerNode or setLanguage
     * first uses it.
     */
    private static final class NodeRegistry {

        /**
         * Backed by a WeakHashMap, so a node drops out of the set once nothing else references it.
         */
        private static final Set<Node> nodes = Collections.newSetFromMap(new WeakHashMap<>());
    }
}
