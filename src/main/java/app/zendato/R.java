package app.zendato;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034168;

        public static int zendato_bg_dark = 2131034197;

        public static int zendato_bg_light = 2131034198;

        public static int zendato_green = 2131034199;

        public static int zendato_lightblue = 2131034200;

        public static int zendato_surface_dark = 2131034201;

        public static int widget_accent = 2131034210;

        public static int widget_background = 2131034211;

        public static int widget_divider = 2131034212;

        public static int widget_running = 2131034213;

        public static int widget_selected = 2131034214;

        public static int widget_text = 2131034215;

        public static int widget_text_secondary = 2131034216;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165284;

        public static int ic_launcher_foreground = 2131165285;

        public static int ic_notification = 2131165286;

        public static int ic_widget_check_on = 2131165287;

        public static int ic_widget_checkin_alcohol = 2131165288;

        public static int ic_widget_checkin_dreams = 2131165289;

        public static int ic_widget_checkin_food_amount_1 = 2131165290;

        public static int ic_widget_checkin_food_amount_2 = 2131165291;

        public static int ic_widget_checkin_food_amount_3 = 2131165292;

        public static int ic_widget_checkin_food_amount_4 = 2131165293;

        public static int ic_widget_checkin_food_amount_5 = 2131165294;

        public static int ic_widget_checkin_food_quality = 2131165295;

        public static int ic_widget_checkin_level = 2131165296;

        public static int ic_widget_checkin_menstruation_1 = 2131165297;

        public static int ic_widget_checkin_menstruation_2 = 2131165298;

        public static int ic_widget_checkin_menstruation_3 = 2131165299;

        public static int ic_widget_checkin_menstruation_4 = 2131165300;

        public static int ic_widget_checkin_menstruation_5 = 2131165301;

        public static int ic_widget_checkin_mood_1 = 2131165302;

        public static int ic_widget_checkin_mood_2 = 2131165303;

        public static int ic_widget_checkin_mood_3 = 2131165304;

        public static int ic_widget_checkin_mood_4 = 2131165305;

        public static int ic_widget_checkin_mood_5 = 2131165306;

        public static int ic_widget_checkin_sleep = 2131165307;

        public static int ic_widget_checkin_smoking = 2131165308;

        public static int ic_widget_checkin_social_life = 2131165309;

        public static int ic_widget_checkin_sport_bike = 2131165310;

        public static int ic_widget_checkin_sport_dumbbell = 2131165311;

        public static int ic_widget_checkin_sport_footprints = 2131165312;

        public static int ic_widget_checkin_sport_mountain = 2131165313;

        public static int ic_widget_checkin_sport_waves_ladder = 2131165314;

        public static int ic_widget_checkin_sport_yoga = 2131165315;

        public static int ic_widget_checkin_water_1 = 2131165316;

        public static int ic_widget_checkin_water_2 = 2131165317;

        public static int ic_widget_checkin_water_3 = 2131165318;

        public static int ic_widget_checkin_water_4 = 2131165319;

        public static int ic_widget_checkin_water_5 = 2131165320;

        public static int ic_widget_checkin_work = 2131165321;

        public static int ic_widget_event = 2131165322;

        public static int ic_widget_minus = 2131165323;

        public static int ic_widget_play = 2131165324;

        public static int ic_widget_plus = 2131165325;

        public static int ic_widget_stop = 2131165326;

        public static int ic_widget_timer = 2131165327;

        public static int ic_widget_todo = 2131165328;

        public static int splash = 2131165343;

        public static int widget_background = 2131165347;

        public static int widget_check_button = 2131165348;

        public static int widget_check_in_option_selected = 2131165349;

        public static int widget_check_in_preview = 2131165350;

        public static int widget_color_dot = 2131165351;

        public static int widget_placeholder_bar = 2131165352;

        public static int widget_preview = 2131165353;

        public static int widget_running_background = 2131165354;

        public static int widget_time_tracking_preview = 2131165355;
    }

    public static final class id {
        private id() {}

        public static int widget_counter_minus = 2131230915;

        public static int widget_counter_plus = 2131230916;

        public static int widget_counter_value = 2131230917;

        public static int widget_header = 2131230918;

        public static int widget_list = 2131230919;

        public static int widget_log_row = 2131230920;

        public static int widget_message = 2131230921;

        public static int widget_option_1 = 2131230922;

        public static int widget_option_2 = 2131230923;

        public static int widget_option_3 = 2131230924;

        public static int widget_option_4 = 2131230925;

        public static int widget_option_5 = 2131230926;

        public static int widget_option_6 = 2131230927;

        public static int widget_root = 2131230928;

        public static int widget_row = 2131230929;

        public static int widget_row_button = 2131230930;

        public static int widget_row_check = 2131230931;

        public static int widget_row_dot = 2131230932;

        public static int widget_row_elapsed = 2131230933;

        public static int widget_row_icon = 2131230934;

        public static int widget_row_subtitle = 2131230935;

        public static int widget_row_time = 2131230936;

        public static int widget_row_title = 2131230937;

        public static int widget_running = 2131230938;

        public static int widget_running_button = 2131230939;

        public static int widget_running_dot = 2131230940;

        public static int widget_running_elapsed = 2131230941;

        public static int widget_running_subtitle = 2131230942;

        public static int widget_running_title = 2131230943;

        public static int widget_section_title = 2131230944;

        public static int widget_title = 2131230945;

        public static int widget_toggle = 2131230946;

        public static int widget_updated = 2131230947;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;

        public static int widget_check_in = 2131427375;

        public static int widget_check_in_counter_row = 2131427376;

        public static int widget_check_in_preview = 2131427377;

        public static int widget_check_in_row = 2131427378;

        public static int widget_check_in_toggle_row = 2131427379;

        public static int widget_time_tracking = 2131427380;

        public static int widget_time_tracking_preview = 2131427381;

        public static int widget_time_tracking_row = 2131427382;

        public static int widget_time_tracking_section = 2131427383;

        public static int widget_your_day = 2131427384;

        public static int widget_your_day_preview = 2131427385;

        public static int widget_your_day_row = 2131427386;

        public static int widget_your_day_section = 2131427387;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_foreground = 2131492865;

        public static int ic_launcher_round = 2131492866;
    }

    public static final class plurals {
        private plurals() {}

        public static int push_more = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;

        public static int custom_url_scheme = 2131623972;

        public static int package_name = 2131623974;

        public static int push_channel_name = 2131623975;

        public static int title_activity_main = 2131623978;

        public static int widget_action_check = 2131623979;

        public static int widget_action_failed = 2131623980;

        public static int widget_action_start = 2131623981;

        public static int widget_action_stop = 2131623982;

        public static int widget_check_in_count_less = 2131623983;

        public static int widget_check_in_count_more = 2131623984;

        public static int widget_check_in_description = 2131623985;

        public static int widget_check_in_name = 2131623986;

        public static int widget_check_in_option = 2131623987;

        public static int widget_check_in_option_selected = 2131623988;

        public static int widget_check_in_yes = 2131623989;

        public static int widget_check_in_yes_selected = 2131623990;

        public static int widget_load_failed = 2131623991;

        public static int widget_loading = 2131623992;

        public static int widget_not_supported = 2131623993;

        public static int widget_outdated_at = 2131623994;

        public static int widget_signed_out = 2131623995;

        public static int widget_time_tracking_description = 2131623996;

        public static int widget_time_tracking_failed = 2131623997;

        public static int widget_time_tracking_name = 2131623998;

        public static int widget_unsupported_server = 2131623999;

        public static int widget_update_app = 2131624000;

        public static int widget_updated_at = 2131624001;

        public static int widget_your_day_description = 2131624002;

        public static int widget_your_day_name = 2131624003;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;

        public static int AppTheme_NoActionBar = 2131689478;

        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131820544;

        public static int check_in_widget_info = 2131820545;

        public static int config = 2131820546;

        public static int data_extraction_rules = 2131820547;

        public static int file_paths = 2131820548;

        public static int time_tracking_widget_info = 2131820549;

        public static int your_day_widget_info = 2131820550;
    }
}
