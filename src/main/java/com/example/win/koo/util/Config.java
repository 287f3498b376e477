/*
 * Holds the app's shared constants in one place: local storage folders, preference and cookie
 * keys, server endpoint URLs, web page URLs, activity request and result codes, numeric status and
 * error codes, web page action names and a fixed HTML snippet. All values are static final
 * constants built from literals or other constants, so Java inlines them into every class that
 * reads them. Changing a value therefore needs those classes rebuilt too.
 */
package com.example.win.koo.util;

/**
 * Only static constants and no instance members, so the class is never used as an object.
 */
public class Config
{
    //comm content
    public static final String DATA_PATH = "/indaa/";
    /**
     * Both folders hang off DATA_PATH, so this evaluates to "/indaa/Tmp/" and the next line to
     * "/indaa/Cache/"; renaming DATA_PATH moves both.
     */
    public static final String DATA_TMP_PATH = DATA_PATH + "Tmp/";
    public static final String DATA_CACHE_PATH = DATA_PATH + "Cache/";
    /**
     * These are key names rather than values, so changing one makes data stored under the old key
     * unreachable.
     */
    public static final String USER_NAME_KEY =       "user_name";
    public static final String SAVE_DATA =           "save_data";
    public static final String BASE_URL =            "https://www.bookapp.example/client";
    /**
     * The same host without the "/client" segment.
     */
    public static final String BASE_URL2 =           "https://www.bookapp.example";
    public static final String REGISTER_PATH =       BASE_URL + "/register.html";
    public static final String LOGIN_PATH =          BASE_URL + "/login.html";
    public static final String WECHAT_LOGIN_PATH =   BASE_URL + "/wechat_login.html";
    public static final String UPDATE_VERSION_PATH = BASE_URL + "/upgrade.html";
    public static final String LOGOUT_PATH =         BASE_URL + "/logout.html";
    public static final String BOOK_SHELF_PATH =     BASE_URL + "/bookshelf.html";
    public static final String AUDIO_BOOKS_PATH =    BASE_URL + "/audioshelf.html";
    public static final String AUDIO_BOOK_CHAPTER_PATH =    BASE_URL + "/audiochapter.html";
    public static final String AUDIO_BOOK_CHAPTER_DOWNLAOD_PATH =    BASE_URL + "/audiodownload.html";
    public static final String BOOK_DOWNLOAD_PATH =  BASE_URL + "/bookdownload.html";
    public static final String ADD_GROUP_PATH =      BASE_URL + "/usercategoryadd.html";
    public static final String DELETE_GROUP_PATH =   BASE_URL + "/usercategorydelete.html";
    public static final String MOVE_GROUP_PATH =     BASE_URL + "/usercategorymovebook.html";
    public static final String UPDATE_GROUP_PATH =   BASE_URL + "/usercategorymodify.html";
    public static final String BOOK_MARKET_PATH =    BASE_URL + "/shop.html";
    /**
     * Cookie name, kept apart from the URL constants above it.
     */
    public static final String COMM_COOKIE_KEY =    "token";
    public static final String DEVICE_TYPE_PAD =    "AndroidPad";
    public static final String DEVICE_TYPE_PHONE =    "AndroidPhone";
    /**
     * The pairs are distinct within each group: 1001/1002 here, 1/2 and 3/4 for group and move,
     * and 1004 to 1007 for result-only codes.
     */
    public static final int REQUEST_CODE = 1001;
    public static final int RESULT_CODE = 1002;
    public static final int REQUEST_CODE_FOR_GROUP = 1;
    public static final int RESULT_CODE_FOR_GROUP = 2;
    public static final int REQUEST_CODE_FOR_MOVE = 3;
    public static final int RESULT_CODE_FOR_MOVE = 4;
    public static final int RESULT_CODE_FOR_SURE = 1004;
    public static final int RESULT_CODE_FOR_REVIEW = 1005;
    public static final int RESULT_CODE_FOR_EXIT_CUT = 1006;
    public static final int RESULT_CODE_FOR_EXIT_SHARE = 1007;
    /**
     * 1010 here equals E_BOOK further down, so a bare 1010 only has meaning next to the constant
     * it is compared against.
     */
    public static final int REQUEST_CODE_FOR_AUDIO_BOOK = 1010;
    public static final int RESULT_CODE_FOR_AUDIO_BOOK = 1011;

    //webview path
    public static final String WEBVIEW_BOOKSTORE_URL = "https://www.bookapp.example/client/store/index.html";
    /**
     * Unlike the *_PATH constants, these full URLs are written out in full, so changing BASE_URL
     * or BASE_URL2 leaves them untouched.
     */
    public static final String WEBVIEW_BOOKCOMMENT_URL = "https://www.bookapp.example/client/note/index.html";
    public static final String WEBVIEW_BOOKLIBRARY_URL = "https://www.bookapp.example/client/library/index.html";
    public static final String WEBVIEW_USERHOME_URL = "https://www.bookapp.example/client/home/index.html";
    public static final String WEBVIEW_CATEGORY_URL = "https://www.bookapp.example/client/store/category.html";
    public static final String WEBVIEW_TOPIC_URL = "https://www.bookapp.example/client/store/topic.html";
    public static final String SHOP_CART = "https://www.bookapp.example/product/shopcart/cart.html";
    public static final String SEARCH_WEBVIEW_URL = "https://www.bookapp.example/client/store/productlist/search.html";

    //http status code
    public static final int INFO_VALID_DEVICE_LIST =              401;
    /**
     * Kept as plain ints, these codes are compared against numbers rather than taken from an enum,
     * so duplicate values would not be caught at compile time.
     */
    public static final int INFO_USER_BOOKSHELF_SUCCESS =         403;
    public static final int INFO_USER_CATEGORY_ADD_SUCCESS =      430;
    public static final int INFO_USER_CATEGORY_DELETE_SUCCESS =   432;
    public static final int INFO_USER_CATEGORY_MOVE_BOOK_SUCCESS =434;
    public static final int INFO_USER_CATEGORY_MODIFY_SUCCESS =436;
    public static final int INFO_USER_CATEGORY_MODIFY_FAIL = 437;
    public static final int INFO_AUDIO_BOOK_CHAPTER_LIST_SUCCESS = 438;
    /**
     * Two separate codes for the two upgrade kinds: 422 for mandatory and 423 for optional.
     */
    public static final int UPDATE_VERSION_STATUS_CODE_MANDATORY_UPGRADE = 422;
    public static final int UPDATE_VERSION_STATUS_CODE_OPTIONAL_UPGRADE = 423;


    //data type
    public static final int BOOK_DATA_TYPE_COVER = 1;
    /**
     * Derived from the cover value, so it is 2; moving BOOK_DATA_TYPE_COVER shifts it as well.
     */
    public static final int BOOK_DATA_TYPE_CHAPTER = BOOK_DATA_TYPE_COVER + 1;
    public static final int E_BOOK = 1010;
    /**
     * E_BOOK + 1, giving 1011.
     */
    public static final int AUDIO_BOOK = E_BOOK + 1;

    //webview action
    public static final String ACTION_PREFIX = "clientjs://";
    public static final String ACTION_OPEN_WINDOW = "openWindow";
    public static final String ACTION_RECHARGE = "openPay";
    public static final String ACTION_OPEN_PAY_WINDOW = "openAlipay";
    public static final String ACTION_SHARE = "share";

    //HTTP Get Request错误编码
    public static final int ERROR_DEVICEID_INVALID =      101;
    /**
     * Error codes are not in numeric order; 107 sits lower in the list, so check all of them for a
     * clash before adding one.
     */
    public static final int ERROR_USERNAME_LENGTH_INVALID =  102;
    public static final int ERROR_PASSWORD_LENGTH_INVALID =  103;
    public static final int ERROR_USERID_INVALID =           108;
    public static final int ERROR_APP_ID_INVALID =           234;
    public static final int ERROR_USERNAME_EXIST =            236;
    public static final int ERROR_VERSION_INVALID =          107;//版本号不符合要求
    public static final int ERROR_SIGNATURE_INVALID =        235;
    public static final int ERROR_USERID_DEVICEID_NVALID =   205;//deviceid与用户id不兼容

    //定义的处理信息
    public static final int INFO_NEWDEVICE_REGISTER_SUCCESS =      301;
    public static final int INFO_DEVICE_ALREADY_REGISTER =         302;
    public static final int INFO_OLDDEVICE_REGISTER_SUCCESS =      303;
    public static final int INFO_DEVICE_LOGOUT_SUCCESS =           304;
    public static final int INFO_BOOK_DOWNLOAD_SUCESS =            305;
    public static final int INFO_REGISTER_SUCCESS =                306;
    public static final int INFO_REGISTER_FAIL =                   307;

    /**
     * A complete HTML document whose only content is an empty black font element.
     */
    public static final String CUSTOM_HTML = "<html><body><font color='black'></font></body></html>";

}
