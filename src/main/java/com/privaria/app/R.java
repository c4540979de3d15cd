package com.privaria.app;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int bg = 2131034145;
        public static int brand = 2131034146;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int widget_radius = 2131099768;
        public static int widget_radius_inner = 2131099769;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int frame_aurora = 2131165276;
        public static int frame_crystal = 2131165277;
        public static int frame_dawn = 2131165278;
        public static int frame_desert = 2131165279;
        public static int frame_galaxy = 2131165280;
        public static int frame_gold = 2131165281;
        public static int frame_lantern = 2131165282;
        public static int frame_night = 2131165283;
        public static int frame_ocean = 2131165284;
        public static int frame_pattern = 2131165285;
        public static int frame_pearl = 2131165286;
        public static int frame_rose = 2131165287;
        public static int frame_royal = 2131165288;
        public static int frame_zellige = 2131165289;
        public static int ic_launcher_background = 2131165296;
        public static int ic_launcher_foreground = 2131165297;
        public static int ic_launcher_monochrome = 2131165298;
        public static int ic_n_pause = 2131165299;
        public static int ic_n_play = 2131165300;
        public static int ic_n_stop = 2131165301;
        public static int ic_stat_zikr = 2131165302;
        public static int ms_account_balance = 2131165303;
        public static int ms_add = 2131165304;
        public static int ms_adjust = 2131165305;
        public static int ms_alarm = 2131165306;
        public static int ms_auto_awesome = 2131165307;
        public static int ms_auto_stories = 2131165308;
        public static int ms_balance = 2131165309;
        public static int ms_bar_chart = 2131165310;
        public static int ms_bed = 2131165311;
        public static int ms_bedtime = 2131165312;
        public static int ms_block = 2131165313;
        public static int ms_book = 2131165314;
        public static int ms_bookmark = 2131165315;
        public static int ms_calendar_month = 2131165316;
        public static int ms_calendar_view_month = 2131165317;
        public static int ms_campaign = 2131165318;
        public static int ms_celebration = 2131165319;
        public static int ms_check_circle = 2131165320;
        public static int ms_checklist = 2131165321;
        public static int ms_circle = 2131165322;
        public static int ms_dark_mode = 2131165323;
        public static int ms_date_range = 2131165324;
        public static int ms_deployed_code = 2131165325;
        public static int ms_download = 2131165326;
        public static int ms_eco = 2131165327;
        public static int ms_edit = 2131165328;
        public static int ms_edit_note = 2131165329;
        public static int ms_event_note = 2131165330;
        public static int ms_explore = 2131165331;
        public static int ms_fast_forward = 2131165332;
        public static int ms_favorite = 2131165333;
        public static int ms_favorite_fill = 2131165334;
        public static int ms_flag = 2131165335;
        public static int ms_format_quote = 2131165336;
        public static int ms_handshake = 2131165337;
        public static int ms_history = 2131165338;
        public static int ms_history_edu = 2131165339;
        public static int ms_hourglass_empty = 2131165340;
        public static int ms_image = 2131165341;
        public static int ms_info = 2131165342;
        public static int ms_landscape = 2131165343;
        public static int ms_library_books = 2131165344;
        public static int ms_light_mode = 2131165345;
        public static int ms_lightbulb = 2131165346;
        public static int ms_local_fire_department = 2131165347;
        public static int ms_location_on = 2131165348;
        public static int ms_lock = 2131165349;
        public static int ms_luggage = 2131165350;
        public static int ms_menu = 2131165351;
        public static int ms_menu_book = 2131165352;
        public static int ms_mic = 2131165353;
        public static int ms_mosque = 2131165354;
        public static int ms_nights_stay = 2131165355;
        public static int ms_notifications = 2131165356;
        public static int ms_notifications_off = 2131165357;
        public static int ms_palette = 2131165358;
        public static int ms_pause = 2131165359;
        public static int ms_payments = 2131165360;
        public static int ms_pets = 2131165361;
        public static int ms_play_arrow = 2131165362;
        public static int ms_psychology = 2131165363;
        public static int ms_public = 2131165364;
        public static int ms_push_pin = 2131165365;
        public static int ms_quiz = 2131165366;
        public static int ms_repeat = 2131165367;
        public static int ms_restaurant = 2131165368;
        public static int ms_save = 2131165369;
        public static int ms_school = 2131165370;
        public static int ms_search = 2131165371;
        public static int ms_settings = 2131165372;
        public static int ms_share = 2131165373;
        public static int ms_shuffle = 2131165374;
        public static int ms_skip_next = 2131165375;
        public static int ms_skip_previous = 2131165376;
        public static int ms_star = 2131165377;
        public static int ms_stop = 2131165378;
        public static int ms_sunny = 2131165379;
        public static int ms_sync_alt = 2131165380;
        public static int ms_system_update = 2131165381;
        public static int ms_task_alt = 2131165382;
        public static int ms_timer = 2131165383;
        public static int ms_toc = 2131165384;
        public static int ms_touch_app = 2131165385;
        public static int ms_vibration = 2131165386;
        public static int ms_visibility = 2131165387;
        public static int ms_volunteer_activism = 2131165388;
        public static int ms_warning = 2131165389;
        public static int ms_water_drop = 2131165390;
        public static int ms_wb_sunny = 2131165391;
        public static int ms_wb_twilight = 2131165392;
        public static int widget_bg = 2131165409;
        public static int widget_button = 2131165410;
    }

    public static final class font {
        private font() {
        }

        public static int amiri = 2131230720;
        public static int amiri_quran = 2131230721;
        public static int changa = 2131230722;
        public static int el_messiri = 2131230723;
        public static int reem_kufi = 2131230724;
        public static int tajawal = 2131230725;
        public static int tajawal_bold = 2131230726;
    }

    public static final class id {
        private id() {
        }

        public static int m_label = 2131296368;
        public static int m_root = 2131296369;
        public static int m_text = 2131296370;
        public static int m_title = 2131296371;
        public static int p_extra = 2131296383;
        public static int p_frame = 2131296384;
        public static int p_hearts = 2131296385;
        public static int p_img = 2131296386;
        public static int p_name = 2131296387;
        public static int p_nap = 2131296388;
        public static int p_root = 2131296389;
        public static int p_say = 2131296390;
        public static int p_talk = 2131296391;
        public static int p_tasbih = 2131296392;
        public static int p_title = 2131296393;
        public static int t_count = 2131296432;
        public static int t_reset = 2131296433;
        public static int t_root = 2131296434;
        public static int t_round = 2131296435;
        public static int w_count = 2131296469;
        public static int w_date = 2131296470;
        public static int w_name = 2131296471;
        public static int w_root = 2131296472;
        public static int w_t0 = 2131296473;
        public static int w_t1 = 2131296474;
        public static int w_t2 = 2131296475;
        public static int w_t3 = 2131296476;
        public static int w_t4 = 2131296477;
        public static int w_time = 2131296478;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_moment = 2131492905;
        public static int widget_pet = 2131492906;
        public static int widget_pet_frame = 2131492907;
        public static int widget_prayer = 2131492908;
        public static int widget_tasbih = 2131492909;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static int widget_desc = 2131624050;
        public static int widget_tasbih_desc = 2131624051;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PrivaRia = 2131689721;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131820544;
        public static int widget_moment = 2131820545;
        public static int widget_pet = 2131820546;
        public static int widget_prayer = 2131820547;
        public static int widget_tasbih = 2131820548;
    }

}
