package com.cyberex.client;

public final class R {

    private R() {}

    public static final class string {

        private string() {}

        public static int app_name = 2131689505;
        public static int widget_toggle_vpn = 2131689752;
        public static int widget_disconnected = 2131689751;
        public static int quick_settings = 2131689731;
        public static int action_close = 2131689500;
        public static int action_copy = 2131689501;
        public static int action_clear = 2131689499;
        public static int logs_empty_title = 2131689549;
        public static int logs_enabled = 2131689550;
        public static int logs_copied = 2131689548;
        public static int exceptions_search_label = 2131689536;
        public static int exceptions_search_placeholder = 2131689537;
        public static int exceptions_loading = 2131689533;
        public static int exceptions_system_apps = 2131689539;
        public static int exceptions_empty_title = 2131689532;
        public static int exceptions_empty_description = 2131689531;
        public static int exceptions_mode_exclude = 2131689534;
        public static int exceptions_mode_include = 2131689535;
        public static int exceptions_selected_count = 2131689538;
        public static int nav_menu = 2131689722;
        public static int nav_tunnel = 2131689723;
        public static int nav_info = 2131689720;
        public static int nav_connection = 2131689717;
        public static int nav_deploy = 2131689718;
        public static int nav_logs = 2131689721;
        public static int nav_exceptions = 2131689719;
    }

    public static final class id {

        private id() {}

        public static int widget_toggle_btn = 2131231198;
        public static int widget_status = 2131231196;
        public static int widget_container = 2131231195;
        public static int widget_title = 2131231197;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_widget_button_active = 2131165306;
        public static int bg_widget_button_inactive = 2131165307;
        public static int bg_widget_card = 2131165308;
        public static int ic_brand_mark = 2131165323;
        public static int ic_c_logo = 2131165324;
        public static int ic_crypto_logo = 2131165333;
        public static int ic_cyberex_logo = 2131165334;
        public static int ic_github = 2131165335;
        public static int ic_launcher_foreground = 2131165337;
        public static int ic_more_smooth = 2131165341;
        public static int ic_stat_c = 2131165347;
        public static int ic_stop = 2131165348;
        public static int ic_v219_by_amurcanov = 2131165349;
        public static int ic_yoomoney = 2131165350;
        public static int tv_banner = 2131165427;
    }

    public static final class color {
        private color() {}
        public static int app_background = 2131034141;
        public static int ic_launcher_background = 2131034208;
        public static int tv_banner_background = 2131034887;
        public static int widget_button_bg_active = 2131034890;
        public static int widget_button_bg_inactive = 2131034891;
        public static int widget_button_stroke_active = 2131034892;
        public static int widget_button_stroke_inactive = 2131034893;
        public static int widget_card_background = 2131034894;
        public static int widget_card_stroke = 2131034895;
    }

    public static final class layout {
        private layout() {}
        public static int vpn_widget = 2131427435;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131886080;
        public static int update_paths = 2131886081;
        public static int vpn_widget_info = 2131886082;
    }

    public static final class style {
        private style() {}
        public static int Theme_CYBEREXClient = 2131755557;
    }
}
