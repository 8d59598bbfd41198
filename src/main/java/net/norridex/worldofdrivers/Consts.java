/*
 * Shared constants implemented as an interface, so that classes such as CountLoader can name them
 * without qualification. They fall into intent-extra and preference keys (strings), server API
 * method names (strings) and integer codes. The integer codes are placed in Message.what for the
 * activity's Handler, or stand for selection choices and a first-start marker. The Handler codes
 * MSG_TEXT, TOAST, EDIT_MSG, DELETE_MSG, MAP_OBJECT and CITY_IS_EMPTY each hold a different value,
 * so a receiver can tell them apart by what alone.
 */
package net.norridex.worldofdrivers;

public interface Consts {

    public static final String API_STRING_HTTP = "http://drivers.example/parking/api.php";
    public static final String CHANGE = "_change";
    public static final String EXT_CITY = "_city";
    public static final String EXT_LAT = "_lat";
    public static final String EXT_LNG = "_lng";
    public static final String EXT_OBJ = "_obj";
    public static final String EXT_BYADDRESS = "_by_address";
    public static final String ID_INFO = "_info";
    public static final String PREFS_MAP_TYPE = "prefs_map_type_new";

    // API Methods

    public static final String OBJECTS_GET = "getObjectsNew";
    /**
     * The Narod variants pair with the plain count and object methods, giving a second set of
     * requests for the same kinds of data.
     */
    public static final String OBJECTS_GET_NAROD = "getObjectsNarod";
    public static final String COUNTS_GET = "getCountsNew";
    public static final String COUNTS_GET_NAROD = "getCountsNarod";
    public static final String CITIES_GET = "getCitiesNew";
    public static final String OBJECTS_GET_BY_COORDS = "getObjectsByCoords";
    public static final String OBJECT_ADD_ADDRESS = "addParkingByAddress";
    public static final String OBJECT_ADD_COORDS = "addParkingByCoords";
    public static final String COMMENT_ADD = "addCommentNew";
    public static final String COMMENT_UPD = "updateCommentNew";
    public static final String COMMENTS_GET = "getCommentsNew";
    public static final String COMMENT_DEL = "deleteCommentNew";
    public static final String COMMENT_ID = "_comment_id";
    public static final String COMMENT_WHAT = "_comment_what";
    public static final String COMMENT_SIGN = "_comment_sign";
    public static final String COMMENT_RATING = "_comment_rating";
    public static final String NAME = "_name";
    /**
     * Handler what codes start at 100 so they stay apart from the small selection and param values
     * further down. MSG_TEXT messages carry their display text in Message.obj.
     */
    public static final int MSG_TEXT = 100;
    public static final int TOAST = 101;
    public static final int EDIT_MSG = 102;
    public static final int DELETE_MSG = 103;
    /**
     * FIRST_START is -1, below the selection codes 0 and 1, so it cannot be confused with either
     * choice.
     */
    public static final int FIRST_START = -1;
    public static final int SELECT_CITY = 0;
    public static final int SELECT_RADIUS = 1;
    public static final String PREFS_MAP_TRAFFIC = "prefs_map_traffic";
    public static final String PREFS_MAP_CITY = "prefs_map_city";
    public static final String PREFS_RATING = "prefs_rating";
    public static final String PREFS_LAYER_SERVICE = "prefs_layer_service";
    public static final String PREFS_LAYER_PARK = "prefs_layer_park";
    public static final String PREFS_LAYER_FUEL = "prefs_layer_fuel";
    public static final String PREFS_LAYER_WASH = "prefs_layer_wash";
    public static final String PREFS_LAYER_TIRE = "prefs_layer_tire";
    public static final String PREFS_LAYER_FOLK = "prefs_layer_folk";
    public static final String PREFS_RADIUS = "prefs_radius";
    public static final String TODO = "todo";
    public static final String PREFS_LAYER_PARKING = "prefs_layer_parking";

    // Handlers
    public static final int MAP_OBJECT = 1;

    // params
    public static final int CITY_IS_EMPTY = 2;
    public static final String PREF_IS_CITY = "pref_is_city";
}
