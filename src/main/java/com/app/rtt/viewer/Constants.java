package com.app.rtt.viewer;

/**
 * Interface fields are implicitly public static final. String values are stored keys and table
 * names, so changing a value makes data saved under the old one unreachable.
 */
public interface Constants {
    boolean is_hosting = false;
    /**
     * Request codes for returning screens; they must stay distinct from each other.
     */
    int BACK_SETTINGS = 10001;      // Код необходимости призыва окна Settings.
    int LOGIN_BACK_CODE = 10004;    // Код необходимости призыва окна Login.
    int CALENDAR_BACK_CODE = 10005; // Код необходимости призыва окна Calendar.
    int PARAMSLIST_BACK_CODE = 10006; // Код необходимости призыва окна ParamsListFragment.

    String SELECT_LIMIT = "select_limit";
    /**
     * Newest first; the head must match BuildConfig.VERSION_NAME, "3.3.0".
     */
    String[] versions = {"3.3.0", "3.2.2", "3.2.1", "3.2.0", "3.1.2", "3.1.1", "3.1.0", "3.0.0", "2.9.3", "2.9.2", "2.9.1", "2.9.0", "2.8.1", "2.8.0", "2.7.0",
            "2.6", "2.5", "2.4.1", "2.4", "2.3.1", "2.3", "2.2", "2.1", "2.0", "1.9.9", "1.9.8", "1.9.7", "1.9.6",
            "1.9.5", "1.9.4", "1.9.3", "1.9.2", "1.9.1", "1.9", "1.8", "1.7", "1.6", "1.5", "1.4", "1.3", "1.2", "1.1.2", "1.1.1", "1.1"};

    String SHOW_UPDATE_CHANGES = "show_update_changes";

    /**
     * VIEWER and LOGIN_APPROVED are both 1 but belong to different domains; compare each only
     * within its own group.
     */
    int VIEWER = 1; // Определяет, что мы авторизуемся из ViewerArh
    int LOGIN_APPROVED = 1; // Код логина, который одобрил текущую версию. В этом случае юзер продолжает пользоваться настрйоками
    int LOGIN_NOT_APPROVED = 2; // Код логина, который не одобрил текущую версию. В этом случае мы будем пересохранять настройки, с целью их изменения.
    int LOGIN_NEED_TO_BE_APPROVED = 3; //Код логина, который заносится только в JSON. Означает, что юзера необходимо одобрить

    String CREATE_REPORT_WITHOUT_TEMPLATE = "com.app.rtt.start_form_without_template";

    /**
     * Changing this value would open a different database under a new name.
     */
    String DBNAME = "md_db";
    String DEVICES_LIST = "pref_devices_list";
    String CURRENT_DEVICE = "pref_current_devices";
    String CURRENT_MULTIPLE_DEVICE = "pref_current_multiple_device";
    /**
     * Table names, like the preference keys, must keep their values for existing data to be found.
     */
    String TABLE_DEV_PARAMS = "table_dev_params"; // Название таблицы с настройками устройств
    String TABLE_STAT_OBJECTS = "table_stat_objects"; // Название таблицы со стат. объектами
    String UPDATE_LOCATION = "update_location"; // Назначение интервал, в милисекундах, в течение которых телефон дожен попыть обновить позицию
    String STATOBJS_SHOW_HIDE = "statobjs_show_hide"; // Отображать статические объекты
    String DEVICE_POSITION = "pref_device_position"; // Нужно отрисовывать позицию телефона
    String AUTO_UPDATE_POSITION = "pref_auto_update_position"; // Автоматически обновляем позицию.
    String MULTIPLE_DEVICES_POSITION = "multiple_device_position"; // Мещения нескольких телефонов.
    String TRACK_COLOR = "track_color";     // Цвет пути
    String TRACK_WIDTH = "track_width";
    String TRACK_BBOX = "track_bbox";       // Нужно ли центрировать путь
    String TRACK_TIME_FROM = "track_time_from"; // Параметры отображения пути
    String TRACK_TIME_TO = "track_time_to";
    String TRACK_DATE = "track_date";
    String TRACK_LBS = "track_lbs";
    String TRACK_FILTR = "track_filtr";
    String PARAM_DEV = "param_dev"; // Имя адреса сервера с параметрами
    String PARAM_CODE = "param_code"; // имя кода сервера с параметрами
    String WEB_PARAM_DATE = "web_param_date"; // Поле параметров, получаемых из Interne
    String WEB_PARAM_CODE = "web_param_code"; // Поле параметров, получаемых из Interne
    String WEB_PARAM_NAME = "web_param_name"; // Поле параметров, получаемых из Interne
    String TABLE_PARAMS_WEB = "table_params_web"; // Таблица параметров, полученных из Сети

    String ACCOUNT_INFO = "account_info"; // Информация об аккаунте
    String COUNTRY_LIST = "country_request_list"; // Назначение Узнать, был ли уже получен список стран у сервера
    String SCREEN_ON = "pref_screen_on"; // Флаг "Не гасить экран"
    String HDPI_MAP = "pref_hdpi_map";
    String LOG_MODE = "pref_log_mode";
    String UPDATE_NOTIFICATION = "pref_update_notification";
    String TARIF_TYPE = "tarif_type"; // Назначение тарифа
    String MAP_FOLDER = "pref_map_folder"; // "Папка с картами"
    String MAP_PARAM = "map_param"; // Параметры карт
    String MAP_TYPE = "map_type";   // Тип карты
    String SIGNALLING_ALERT_TYPE = "pref_signalling_alert_type"; // Как нужно оповещать о состоянии связи
    String MAP_PARAM_NIGHT = "map_param_night"; // Параметры карт
    String MAP_TYPE_NIGHT = "map_type_night";   // Тип карты
    String TRACKER_TEXT_COLOR = "tracker_text_color"; // Цвет текста событий
    String TRACKER_TEXT_COLOR_NIGHT = "tracker_text_color_n"; // Цвет текста событий
    String TRACKER_TEXT_SIZE = "tracker_text_size";
    String PATH_COLOR = "path_color";     // Цвет пути
    String PATH_WIDTH = "path_width";     // ширина пути
    String HIDE_BOTTOM_PANEL = "pref_hide_bottom_panel";

    String TABLE_HEADER_PARAMS = "table_header_params"; // Таблица, где хранятся колонки, по которым выводятся устройства

    String CHECKED_ITEMS = "checked_items";             // значения фильтров таблицы.

    String HEADER_TABLE_HEADER = "header_table_header";         // Заголовки для таблицы
    String HEADER_TABLE_VALUES = "header_table_values";         // параметры для таблицы
    String HEADER_ROW_ENABLE = "header_row_enable";             // Показываем роу хедер
    String HEADER_ROW_SHOW_IN_HIDE = "header_row_show_in_hide"; // В каких состояниях показывать роу хдер
    String HEADER_ROW = "header_row";
    String ROTATE_MAP = "rotate_map";

    /**
     * Item codes 1 and 2 distinguish devices from static objects.
     */
    int ITEM_DEVICE = 1;            // code for device item
    int ITEM_STAT_OBJECT = 2;      // code for STATDATA item
    // код отправитляе. используется для различий вызова из карты или из окна заметок.
    int NOTE_EMAIL = 2;
    /**
     * Sender codes; 5 is unused and there is no 1, so the values are not a sequential index.
     */
    int NOTE_SMS = 3;
    int NOTE_JOURNAL = 4;
    int NOTE_VIBER = 6;
    int NOTE_VK = 7;

    /**
     * Sub-events are the parent code times ten plus an index: 3 gives 31 and 32.
     */
    int EVENT_TURN_ON_OFF = 3;
    int EVENT_TURN_ON = 31;
    int EVENT_TURN_OFF = 32;

    /**
     * Likewise 2 gives 21, 22 and 23.
     */
    int EVENT_IN_OUT_ZONE = 2;
    int EVENT_IN_ZONE = 21;
    int EVENT_OUT_ZONE = 22;
    int EVENT_NEAR_ZONE = 23;
    int EVENT_OTHER = 4;
    int EVENT_ENGINE = 5;
    int EVENT_SPEED = 6;
    int EVENT_FUEL = 7; //уровни топлива
    int EVENT_CHARGE = 8; //питание трекера

    /**
     * Events from the app itself start at 100, apart from the tracker events above.
     */
    int EVENT_RTT_START = 100;
    int EVENT_RTT_STOP = 101;
    int EVENT_RTT_CHARGE = 102;
    int EVENT_RTT_ACCELEROMETER = 104;
    int EVENT_RTT_SETTINGS = 107;
    int EVENT_RTT_SCREEN = 110;
    int EVENT_RTT_INTERNET = 112;
    int EVENT_RTT_GPS_TURN = 114;
    int EVENT_RTT_GPS_LOST = 116;
    int EVENT_RTT_SOS = 106;
    int EVENT_RTT_RESTART = 120;
    int EVENT_RTT_CUSTOM = 121;

    // SharedPrefs Параметры statObject'ов
    String STAT_ID = "stat_id";
    /**
     * Keys for static object parameters stored in SharedPreferences.
     */
    String STAT_CODE = "stat_code";
    String STAT_LAT = "stat_lat";
    String STAT_LON = "stat_lon";
    String STAT_NAME = "stat_name";
    String STAT_TYPE = "stat_type";
    String STAT_PIC = "stat_pic";

    // Дополнительные настройки сигнализации.
    String RETURN_TRACK = "pref_return_track"; // Нужно вернуть путь в случае его удлаения
    String RETURN_TIME = "pref_return_time";   // Интевал возвращения пути при его удалнии.
    String BLOCK_SCREEN_TYPE = "pref_block_screen"; //Тип блокировки экрана.
    String APP_FOLDER = "pref_app_folder"; //Папка работы приложения.
    String APP_FOLDER_TREE = "app_folder_tree"; // расшаренная папка для папки work.

    String EXPORT_FOLDER = "pref_export_folder";
    String EXPORT_FOLDER_TREE = "export_folder_tree";
    String HIDE_TIME = "pref_hide_time"; // поле времени, по которому скрываем статичные объекты.

    // Параметры карт.
    String MAP_FOLDER_TREE = "map_folder_tree";
    String MAPSFORGE_FOLDER_TREE = "mapsforge_folder_tree";
    String MAP_MAPSFORGE_FOLDER = "pref_mapsforge_folder"; //Папка для карт мапсфорж.
    String OFFLINE_CAHCE = "pref_offline_map"; // Используем ли мы оффлайн кэш.

    /**
     * NEXT_CODE and SIGNALLING are both 0; they are separate domains.
     */
    int NEXT_CODE = 0;
    int PREVIOUSE_CODE = 1;
    int SIGNALLING = 0;

    // Типы карт
    int MAP_ONLINE = 1;
    /**
     * Map source types, separate from the map ids below.
     */
    int MAP_MAPSFORGE = 2;

    //Имена карт.

    int MAPNIK = 1;
    int Hydda_FULL = 7;
    int OpenStreetMap_DE = 2;
    int OpenStreetMap_HOT = 3;
    int OpenStreetMap_FR = 4;
    int OpenTopoMap = 5;
    int CyclOSM = 6;
    int CartoDB_Voyager = 9;
    int CartoDB_Dark = 10;
    int Stamen_Terrain = 8;
    int ARCGIS_SATELLITE = 11;

    /**
     * Selection mode: one device or several.
     */
    int TYPE_ONE = 0;
    int TYPE_MULTIPLE = 1;

}
