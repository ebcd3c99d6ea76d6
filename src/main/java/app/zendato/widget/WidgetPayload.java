/*
 * Turns the "data" object of a widget response into an immutable header and a flat list of Items,
 * checking every field as it is read. parse rejects a payload whose kind does not match or whose
 * schema is newer, then keeps only the sections allowed for the kind. addSection parses rows
 * through parseRow and adds a header item only when at least one row survives. parseRow reads
 * text, icon, route and at most one action grammar through helpers that return null or NO_COLOR
 * for anything malformed. The isValid checks are shared with WidgetApi.postAction, and findAction
 * finds an actionable row by type, key and id.
 */
package app.zendato.widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The widget payload (one envelope serves every widget kind): a header and sections of typed
 * rows. Unknown section keys, icons, colors, and actions are dropped, and rows referencing an
 * unknown action are kept but render as plain data rows. Route keys are not validated.
 * A schema_version above {@link #SCHEMA_VERSION} is rejected outright.
 */
final class WidgetPayload {
    /** Newest layout/grammar version this renderer understands. */
    static final int SCHEMA_VERSION = 1;

    /**
     * Values of "action.type"; parseRow recognises only these five.
     */
    static final String ACTION_CHECK = "check";
    static final String ACTION_BUTTON = "button";
    static final String ACTION_TOGGLE = "toggle";
    static final String ACTION_COUNTER = "counter";
    static final String ACTION_SCALE = "scale";
    /** Returned by color parsing when no valid #RRGGBB is given. */
    static final int NO_COLOR = 0;
    /**
     * At most six valid scale options are kept per row; invalid entries do not count toward the
     * limit.
     */
    static final int MAX_OPTIONS = 6;

    /**
     * Trimmed text longer than this is cut to its first 500 UTF-16 chars.
     */
    private static final int MAX_TEXT_LENGTH = 500;
    private static final String LUCIDE_PREFIX = "lucide:";
    /**
     * Per-section cap on accepted rows; a section header comes on top, so populated sections
     * can hold up to {@code 1 + MAX_ROWS_PER_SECTION} items. Rows past the cap are dropped.
     */
    private static final int MAX_ROWS_PER_SECTION = 64;
    /**
     * Built-in row icons; any other non-lucide icon string leaves the row without an icon.
     */
    private static final Set<String> ICONS = new HashSet<>(Arrays.asList("event", "todo", "timer"));
    /**
     * A button action must carry one of these icons, or the row stays non-actionable.
     */
    private static final Set<String> BUTTON_ICONS = new HashSet<>(Arrays.asList("play", "stop"));
    /** Icon keys an option may draw; everything else keeps that option out. */
    static final Set<String> OPTION_ICONS = new HashSet<>(Arrays.asList(
            "mood_1", "mood_2", "mood_3", "mood_4", "mood_5",
            "sport_dumbbell", "sport_bike", "sport_mountain", "sport_footprints",
            "sport_waves_ladder", "sport_yoga",
            "sleep", "dreams", "food_quality", "food_amount", "water", "work", "menstruation",
            "alcohol", "smoking", "social_life", "level"));

    /**
     * title and emptyLabel come from "labels" and may be null.
     */
    final String title;
    final String emptyLabel;
    final List<Item> items;
    final long refreshAt;

    private WidgetPayload(String title, String emptyLabel, List<Item> items, long refreshAt) {
        this.title = title;
        this.emptyLabel = emptyLabel;
        this.items = items;
        this.refreshAt = refreshAt;
    }

    /**
     * Must start with a lowercase letter, followed by lowercase letters, digits, '_', '.' or '-',
     * up to 64 chars in all; "habit.water" passes, while "Water" and "1x" fail.
     */
    static boolean isValidActionKey(String key) {
        return key != null && key.length() <= MAX_ACTION_KEY_LENGTH && ACTION_KEY.matcher(key).matches();
    }

    /**
     * 1 to 64 letters, digits, '_' or '-'; the same check guards the row-id path segment in
     * WidgetApi.postAction.
     */
    static boolean isValidRowId(String id) {
        return id != null && ROW_ID.matcher(id).matches();
    }

    /**
     * Looks up an action-capable row by action type, action key and row id, or null when the
     * payload no longer contains it.
     */
    Item findAction(String actionType, String actionKey, String rowId) {
        // Header items have a null actionType, and parseRow always sets actionKey and id together
        // with actionType, so the first clause also guards the other two comparisons; the first
        // match in list order wins.
        for (Item item : items) {
            if (item.actionType != null && item.actionType.equals(actionType)
                    && item.actionKey.equals(actionKey) && item.id.equals(rowId)) {
                return item;
            }
        }
        return null;
    }

    /** True when a parseable payload carries a layout newer than this renderer understands. */
    static boolean isNewerSchema(JSONObject root) {
        // A missing or unparseable schema_version falls back to SCHEMA_VERSION and passes; 2 > 1
        // counts as newer.
        return root.optInt("schema_version", SCHEMA_VERSION) > SCHEMA_VERSION;
    }

    /**
     * Parses {@code data} for a widget opened as {@code expectedKind}; sections not valid for that
     * kind are dropped. Returns null when the root is null, the top-level kind does not match the
     * requested widget, or the schema is newer than this renderer understands.
     */
    static WidgetPayload parse(JSONObject root, WidgetKind expectedKind) {
        // expectedKind must be non-null; a missing "kind" reads as "" and never matches an id.
        if (root == null
                || !expectedKind.id.equals(root.optString("kind"))
                || isNewerSchema(root)) {
            return null;
        }
        JSONObject labels = root.optJSONObject("labels");
        String title = labels != null ? text(labels, "title") : null;
        String emptyLabel = labels != null ? text(labels, "empty") : null;

        ArrayList<Item> items = new ArrayList<>();
        JSONArray sections = root.optJSONArray("sections");
        if (sections != null) {
            // Sections keep payload order; entries that are not objects, and keys outside the
            // kind's set, are skipped.
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section == null || !expectedKind.sectionKeys.contains(section.optString("key"))) {
                    continue;
                }
                addSection(items, section);
            }
        }
        return new WidgetPayload(title, emptyLabel, Collections.unmodifiableList(items),
                IsoTime.parse(root.optString("refresh_at", null)));
    }

    /**
     * Appends a header item and up to 64 parsed rows, or nothing when "rows" is absent or every
     * row is rejected.
     */
    private static void addSection(List<Item> items, JSONObject section) {
        JSONArray rows = section.optJSONArray("rows");
        if (rows == null) {
            return;
        }
        // Sections are all-or-nothing: an empty one renders nothing, header included.
        String sectionKey = section.optString("key");
        List<Item> accepted = new ArrayList<>();
        // The cap counts accepted rows only, so rejected rows use no slot; with 70 valid rows the
        // loop stops at 64 and the other 6 are dropped.
        for (int i = 0; i < rows.length() && accepted.size() < MAX_ROWS_PER_SECTION; i++) {
            Item item = parseRow(rows.optJSONObject(i), sectionKey);
            if (item != null) {
                accepted.add(item);
            }
        }
        if (accepted.isEmpty()) {
            return;
        }
        String title = text(section, "title");
        // A section without a usable title still adds its rows, just without a header item.
        if (title != null) {
            // Header items carry at = -1, NO_COLOR, no route and no action; only title and section
            // are meaningful.
            items.add(new Item(true, title, null, null, null, false, -1, NO_COLOR,
                    null, null, null, null, null, false, null, null,
                    Collections.emptyList(), sectionKey, null));
        }
        items.addAll(accepted);
    }

    /**
     * Returns null only for a non-object or a row without a non-blank title; any other bad field
     * just leaves that field empty.
     */
    private static Item parseRow(JSONObject object, String sectionKey) {
        if (object == null) {
            return null;
        }
        String title = text(object, "title");
        if (title == null) {
            return null;
        }
        // A "lucide:" reference is resolved separately from the built-in icons.
        String lucideIcon = lucideName(object.optString("icon", null));
        // A valid lucide reference suppresses the built-in icon; an invalid "lucide:" value cannot
        // match ICONS either, so that row gets no icon.
        String icon = lucideIcon != null
                ? null
                : ICONS.contains(object.optString("icon", null)) ? object.optString("icon") : null;
        String routeKey = null;
        String routeId = null;
        JSONObject route = object.optJSONObject("route");
        if (route != null) {
            // Route values are only trimmed and length-capped, never checked against known routes.
            routeKey = text(route, "key");
            routeId = text(route, "id");
        }
        String actionId = null;
        String actionType = null;
        String actionKey = null;
        boolean actionChecked = false;
        String actionIcon = null;
        Integer actionValue = null;
        List<Option> options = Collections.emptyList();
        JSONObject action = object.optJSONObject("action");
        String rowId = text(object, "id");
        // Actions need a valid row id; without one the action is ignored and the row renders as
        // plain data.
        if (action != null && isValidRowId(rowId)) {
            String type = text(action, "type");
            String key = text(action, "key");
            if (ACTION_CHECK.equals(type) && isValidActionKey(key)) {
                actionType = type;
                actionKey = key;
                // checked defaults to false when absent.
                actionChecked = action.optBoolean("checked", false);
                actionId = rowId;
            } else if (ACTION_BUTTON.equals(type) && isValidActionKey(key)
                    && BUTTON_ICONS.contains(text(action, "icon"))) {
                actionType = type;
                actionKey = key;
                actionIcon = text(action, "icon");
                actionId = rowId;
            } else if (ACTION_TOGGLE.equals(type) && isValidActionKey(key)) {
                actionType = type;
                actionKey = key;
                // A toggle value stays null when it is absent or not an integer in int range.
                actionValue = integer(action.opt("value"));
                actionId = rowId;
            } else if (ACTION_COUNTER.equals(type) && isValidActionKey(key)) {
                actionType = type;
                actionKey = key;
                Integer value = integer(action.opt("value"));
                // A counter falls back to 0, so counter rows always carry a value.
                actionValue = value != null ? value : 0;
                actionId = rowId;
            } else if (ACTION_SCALE.equals(type) && isValidActionKey(key)) {
                List<Option> parsed = options(action.optJSONArray("options"));
                // A scale with no valid options is not made actionable at all.
                if (!parsed.isEmpty()) {
                    actionType = type;
                    actionKey = key;
                    actionValue = integer(action.opt("value"));
                    options = parsed;
                    actionId = rowId;
                }
            }
            // Unknown action type or incompatible grammar: the row keeps rendering as data,
            // without an action id, so the renderer cannot make it actionable.
        }
        // live counts only when its text is exactly "elapsed"; an invalid color becomes NO_COLOR.
        return new Item(false, title, text(object, "subtitle"), text(object, "time_label"),
                icon, "elapsed".equals(text(object, "live")),
                IsoTime.parse(text(object, "at")), color(text(object, "color")),
                routeKey, routeId, actionId, actionType, actionKey, actionChecked,
                actionIcon, actionValue, options, sectionKey, lucideIcon);
    }

    /**
     * "lucide:arrow-up" gives "arrow-up"; "lucide:" alone, uppercase letters or more than 64 chars
     * give null.
     */
    private static String lucideName(String value) {
        if (value == null || !value.startsWith(LUCIDE_PREFIX)) {
            return null;
        }
        String name = value.substring(LUCIDE_PREFIX.length());
        return LUCIDE_NAME.matcher(name).matches() ? name : null;
    }

    private static final Pattern LUCIDE_NAME = Pattern.compile("[a-z0-9-]{1,64}");

    /**
     * An option needs an int value, an OPTION_ICONS key and a valid color; an entry that fails any
     * of these is skipped.
     */
    private static List<Option> options(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        List<Option> result = new ArrayList<>();
        for (int i = 0; i < array.length() && result.size() < MAX_OPTIONS; i++) {
            JSONObject option = array.optJSONObject(i);
            if (option == null) {
                continue;
            }
            Integer value = integer(option.opt("value"));
            String icon = text(option, "icon");
            int color = color(text(option, "color"));
            if (value == null || !OPTION_ICONS.contains(icon) || color == NO_COLOR) {
                continue;
            }
            result.add(new Option(value, icon, color));
        }
        return Collections.unmodifiableList(result);
    }

    /** An Integer, or a Long within int range; null otherwise. */
    private static Integer integer(Object value) {
        // Doubles such as 3.0 and numeric strings are rejected, since only Integer and Long pass.
        if (value instanceof Integer) {
            return (Integer) value;
        }
        // 3000000000L exceeds Integer.MAX_VALUE (2147483647) and gives null rather than a wrapped
        // int.
        if (value instanceof Long && ((Long) value) >= Integer.MIN_VALUE
                && ((Long) value) <= Integer.MAX_VALUE) {
            return ((Long) value).intValue();
        }
        return null;
    }

    private static final Pattern COLOR = Pattern.compile("#[0-9A-Fa-f]{6}");
    /**
     * The pattern has no length bound; isValidActionKey adds the 64-char limit.
     */
    private static final Pattern ACTION_KEY = Pattern.compile("[a-z][a-z0-9_.-]*");
    private static final Pattern ROW_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    private static final int MAX_ACTION_KEY_LENGTH = 64;

    /** Returns the color with a full alpha channel, or {@link #NO_COLOR} when invalid. */
    private static int color(String value) {
        if (value == null || !COLOR.matcher(value).matches()) {
            return NO_COLOR;
        }
        // "#1A2B3C" parses to 0x1A2B3C and becomes 0xFF1A2B3C; the forced alpha means a valid
        // color can never equal NO_COLOR.
        return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
    }

    /**
     * Numbers, booleans, JSON null and blank strings all give null, so callers treat null as
     * absent.
     */
    private static String text(JSONObject object, String key) {
        Object value = object.opt(key);
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.length() > MAX_TEXT_LENGTH) {
            text = text.substring(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    /**
     * One entry of the flat list, either a section header or a data row; which action fields are
     * set depends on actionType.
     */
    static final class Item {
        /** True for a section header row (rendered from its title). */
        final boolean isHeader;
        /** Key of the section the row belongs to. */
        final String section;
        final String title;
        final String subtitle;
        final String timeLabel;
        final String icon;
        final boolean liveElapsed;
        /**
         * -1 on header items; otherwise the value IsoTime.parse returned for "at".
         */
        final long at;
        /**
         * An opaque ARGB color, or NO_COLOR.
         */
        final int color;
        final String routeKey;
        final String routeId;
        /** Stable row id; present only on action-capable rows. */
        final String id;
        /** {@link #ACTION_CHECK}, {@link #ACTION_BUTTON}, {@link #ACTION_TOGGLE}, {@link #ACTION_COUNTER}, or {@link #ACTION_SCALE}. */
        final String actionType;
        final String actionKey;
        final boolean actionChecked;
        /** The fixed icon key a {@link #ACTION_BUTTON} draws; null for every other grammar. */
        final String actionIcon;
        /** The row's current {@link #ACTION_TOGGLE}/{@link #ACTION_COUNTER}/{@link #ACTION_SCALE} value; null else. */
        final Integer actionValue;
        /** The allowed {@link #ACTION_SCALE} buttons, in display order; empty otherwise. */
        final List<Option> options;
        /** The validated Lucide glyph name for this row, or null. */
        final String lucideIcon;

        /** Whether a {@link #ACTION_SCALE} row offers a button for the given value. */
        boolean hasOption(int value) {
            // A linear scan over at most MAX_OPTIONS entries; always false for non-scale rows,
            // whose options list is empty.
            for (Option option : options) {
                if (option.value == value) {
                    return true;
                }
            }
            return false;
        }

        Item(boolean isHeader, String title, String subtitle,
                String timeLabel, String icon, boolean liveElapsed, long at, int color,
                String routeKey, String routeId, String id,
                String actionType, String actionKey, boolean actionChecked,
                String actionIcon, Integer actionValue, List<Option> options,
                String section, String lucideIcon) {
            this.isHeader = isHeader;
            this.title = title;
            this.subtitle = subtitle;
            this.timeLabel = timeLabel;
            this.icon = icon;
            this.liveElapsed = liveElapsed;
            this.at = at;
            this.color = color;
            this.routeKey = routeKey;
            this.routeId = routeId;
            this.id = id;
            this.actionType = actionType;
            this.actionKey = actionKey;
            this.actionChecked = actionChecked;
            this.actionIcon = actionIcon;
            this.actionValue = actionValue;
            this.options = options;
            this.section = section;
            this.lucideIcon = lucideIcon;
        }
    }

    /** One scale button: the value sent and the icon/color rendering it. */
    static final class Option {
        final int value;
        final String icon;
        /**
         * Always opaque ARGB and never NO_COLOR, because options() drops entries without a valid
         * color.
         */
        final int color;

        Option(int value, String icon, int color) {
            this.value = value;
            this.icon = icon;
            this.color = color;
        }
    }
}
