package app.zendato;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int ic_launcher_background = 0x7f050038;

        public static int zendato_bg_dark = 0x7f050055;

        public static int zendato_bg_light = 0x7f050056;

        public static int zendato_green = 0x7f050057;

        public static int zendato_lightblue = 0x7f050058;

        public static int zendato_surface_dark = 0x7f050059;

        public static int widget_accent = 0x7f050062;

        public static int widget_background = 0x7f050063;

        public static int widget_divider = 0x7f050064;

        public static int widget_running = 0x7f050065;

        public static int widget_selected = 0x7f050066;

        public static int widget_text = 0x7f050067;

        public static int widget_text_secondary = 0x7f050068;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 0x7f070064;

        public static int ic_launcher_foreground = 0x7f070065;

        public static int ic_widget_check_on = 0x7f070066;

        public static int ic_widget_checkin_alcohol = 0x7f070067;

        public static int ic_widget_checkin_dreams = 0x7f070068;

        public static int ic_widget_checkin_food_amount_1 = 0x7f070069;

        public static int ic_widget_checkin_food_amount_2 = 0x7f07006a;

        public static int ic_widget_checkin_food_amount_3 = 0x7f07006b;

        public static int ic_widget_checkin_food_amount_4 = 0x7f07006c;

        public static int ic_widget_checkin_food_amount_5 = 0x7f07006d;

        public static int ic_widget_checkin_food_quality = 0x7f07006e;

        public static int ic_widget_checkin_menstruation_1 = 0x7f07006f;

        public static int ic_widget_checkin_menstruation_2 = 0x7f070070;

        public static int ic_widget_checkin_menstruation_3 = 0x7f070071;

        public static int ic_widget_checkin_menstruation_4 = 0x7f070072;

        public static int ic_widget_checkin_menstruation_5 = 0x7f070073;

        public static int ic_widget_checkin_mood_1 = 0x7f070074;

        public static int ic_widget_checkin_mood_2 = 0x7f070075;

        public static int ic_widget_checkin_mood_3 = 0x7f070076;

        public static int ic_widget_checkin_mood_4 = 0x7f070077;

        public static int ic_widget_checkin_mood_5 = 0x7f070078;

        public static int ic_widget_checkin_sleep = 0x7f070079;

        public static int ic_widget_checkin_smoking = 0x7f07007a;

        public static int ic_widget_checkin_social_life = 0x7f07007b;

        public static int ic_widget_checkin_sport_bike = 0x7f07007c;

        public static int ic_widget_checkin_sport_dumbbell = 0x7f07007d;

        public static int ic_widget_checkin_sport_footprints = 0x7f07007e;

        public static int ic_widget_checkin_sport_mountain = 0x7f07007f;

        public static int ic_widget_checkin_sport_waves_ladder = 0x7f070080;

        public static int ic_widget_checkin_sport_yoga = 0x7f070081;

        public static int ic_widget_checkin_water_1 = 0x7f070082;

        public static int ic_widget_checkin_water_2 = 0x7f070083;

        public static int ic_widget_checkin_water_3 = 0x7f070084;

        public static int ic_widget_checkin_water_4 = 0x7f070085;

        public static int ic_widget_checkin_water_5 = 0x7f070086;

        public static int ic_widget_checkin_work = 0x7f070087;

        public static int ic_widget_event = 0x7f070088;

        public static int ic_widget_play = 0x7f070089;

        public static int ic_widget_stop = 0x7f07008a;

        public static int ic_widget_timer = 0x7f07008b;

        public static int ic_widget_todo = 0x7f07008c;

        public static int splash = 0x7f07009b;

        public static int widget_background = 0x7f07009f;

        public static int widget_check_button = 0x7f0700a0;

        public static int widget_check_in_option_selected = 0x7f0700a1;

        public static int widget_check_in_preview = 0x7f0700a2;

        public static int widget_color_dot = 0x7f0700a3;

        public static int widget_placeholder_bar = 0x7f0700a4;

        public static int widget_preview = 0x7f0700a5;

        public static int widget_running_background = 0x7f0700a6;

        public static int widget_time_tracking_preview = 0x7f0700a7;
    }

    public static final class id {

        private id() {
        }

        public static int widget_header = 0x7f0800c3;

        public static int widget_list = 0x7f0800c4;

        public static int widget_message = 0x7f0800c5;

        public static int widget_option_1 = 0x7f0800c6;

        public static int widget_option_2 = 0x7f0800c7;

        public static int widget_option_3 = 0x7f0800c8;

        public static int widget_option_4 = 0x7f0800c9;

        public static int widget_option_5 = 0x7f0800ca;

        public static int widget_option_6 = 0x7f0800cb;

        public static int widget_root = 0x7f0800cc;

        public static int widget_row = 0x7f0800cd;

        public static int widget_row_button = 0x7f0800ce;

        public static int widget_row_check = 0x7f0800cf;

        public static int widget_row_dot = 0x7f0800d0;

        public static int widget_row_elapsed = 0x7f0800d1;

        public static int widget_row_icon = 0x7f0800d2;

        public static int widget_row_subtitle = 0x7f0800d3;

        public static int widget_row_time = 0x7f0800d4;

        public static int widget_row_title = 0x7f0800d5;

        public static int widget_running = 0x7f0800d6;

        public static int widget_running_button = 0x7f0800d7;

        public static int widget_running_dot = 0x7f0800d8;

        public static int widget_running_elapsed = 0x7f0800d9;

        public static int widget_running_subtitle = 0x7f0800da;

        public static int widget_running_title = 0x7f0800db;

        public static int widget_section_title = 0x7f0800dc;

        public static int widget_title = 0x7f0800dd;

        public static int widget_updated = 0x7f0800de;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 0x7f0b001c;

        public static int widget_check_in = 0x7f0b002f;

        public static int widget_check_in_preview = 0x7f0b0030;

        public static int widget_check_in_row = 0x7f0b0031;

        public static int widget_time_tracking = 0x7f0b0032;

        public static int widget_time_tracking_preview = 0x7f0b0033;

        public static int widget_time_tracking_row = 0x7f0b0034;

        public static int widget_time_tracking_section = 0x7f0b0035;

        public static int widget_your_day = 0x7f0b0036;

        public static int widget_your_day_preview = 0x7f0b0037;

        public static int widget_your_day_row = 0x7f0b0038;

        public static int widget_your_day_section = 0x7f0b0039;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_foreground = 0x7f0c0001;

        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f0d001c;

        public static int custom_url_scheme = 0x7f0d0024;

        public static int package_name = 0x7f0d0026;

        public static int title_activity_main = 0x7f0d0029;

        public static int widget_action_check = 0x7f0d002a;

        public static int widget_action_failed = 0x7f0d002b;

        public static int widget_action_start = 0x7f0d002c;

        public static int widget_action_stop = 0x7f0d002d;

        public static int widget_check_in_description = 0x7f0d002e;

        public static int widget_check_in_name = 0x7f0d002f;

        public static int widget_check_in_option = 0x7f0d0030;

        public static int widget_check_in_option_selected = 0x7f0d0031;

        public static int widget_load_failed = 0x7f0d0032;

        public static int widget_loading = 0x7f0d0033;

        public static int widget_not_supported = 0x7f0d0034;

        public static int widget_outdated_at = 0x7f0d0035;

        public static int widget_signed_out = 0x7f0d0036;

        public static int widget_time_tracking_description = 0x7f0d0037;

        public static int widget_time_tracking_failed = 0x7f0d0038;

        public static int widget_time_tracking_name = 0x7f0d0039;

        public static int widget_unsupported_server = 0x7f0d003a;

        public static int widget_update_app = 0x7f0d003b;

        public static int widget_updated_at = 0x7f0d003c;

        public static int widget_your_day_description = 0x7f0d003d;

        public static int widget_your_day_name = 0x7f0d003e;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 0x7f0e0005;

        public static int AppTheme_NoActionBar = 0x7f0e0006;

        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 0x7f100000;

        public static int check_in_widget_info = 0x7f100001;

        public static int config = 0x7f100002;

        public static int data_extraction_rules = 0x7f100003;

        public static int file_paths = 0x7f100004;

        public static int time_tracking_widget_info = 0x7f100005;

        public static int your_day_widget_info = 0x7f100006;
    }
}
