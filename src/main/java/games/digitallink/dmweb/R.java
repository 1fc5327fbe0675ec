package games.digitallink.dmweb;

public final class R {
    private R() {}

    public static final class color {
        public static int dm_black = 2130903063;
        public static int dm_red = 2130903064;
        public static int dm_screen = 2130903065;
        public static int dm_screen_dark = 2130903066;

        private color() {}
    }

    public static final class drawable {
        public static int dmweb_favicon = 2131034135;
        public static int game_start_button = 2131034136;
        public static int ic_dmweb = 2131034145;
        public static int update_banner_action = 2131034162;
        public static int update_banner_background = 2131034163;
        public static int widget_frame = 2131034164;
        public static int widget_preview_screen = 2131034165;
        public static int widget_start_button = 2131034166;

        private drawable() {}
    }

    public static final class font {
        public static int tinyfont = 2131099648;

        private font() {}
    }

    public static final class id {
        public static int add_widget_button = 2131165222;
        public static int game_content_host = 2131165239;
        public static int game_engine_container = 2131165240;
        public static int game_root = 2131165241;
        public static int game_webview = 2131165242;
        public static int load_error = 2131165255;
        public static int loading_progress = 2131165256;
        public static int start_favicon = 2131165273;
        public static int start_game_button = 2131165274;
        public static int start_screen = 2131165275;
        public static int update_banner_action = 2131165295;
        public static int update_banner_icon = 2131165296;
        public static int update_banner_progress = 2131165297;
        public static int update_banner_root = 2131165298;
        public static int update_banner_subtitle = 2131165299;
        public static int update_banner_title = 2131165300;
        public static int widget_content = 2131165308;
        public static int widget_field_guide_next = 2131165309;
        public static int widget_flipper = 2131165310;
        public static int widget_food_meat = 2131165311;
        public static int widget_food_protein = 2131165312;
        public static int widget_frame = 2131165313;
        public static int widget_frame_0 = 2131165314;
        public static int widget_frame_1 = 2131165315;
        public static int widget_frame_2 = 2131165316;
        public static int widget_frame_3 = 2131165317;
        public static int widget_frame_4 = 2131165318;
        public static int widget_frame_5 = 2131165319;
        public static int widget_frame_6 = 2131165320;
        public static int widget_frame_7 = 2131165321;
        public static int widget_frame_8 = 2131165322;
        public static int widget_icon_clean = 2131165323;
        public static int widget_icon_food = 2131165324;
        public static int widget_icon_heal = 2131165325;
        public static int widget_icon_open_game = 2131165326;
        public static int widget_icon_row_bottom = 2131165327;
        public static int widget_icon_row_top = 2131165328;
        public static int widget_icon_sleep = 2131165329;
        public static int widget_icon_status = 2131165330;
        public static int widget_inactive_background = 2131165331;
        public static int widget_picker_favicon = 2131165332;
        public static int widget_root = 2131165333;
        public static int widget_start = 2131165334;
        public static int widget_status_close = 2131165335;
        public static int widget_status_guard = 2131165336;
        public static int widget_status_tab_evolution = 2131165337;
        public static int widget_status_tab_profile = 2131165338;
        public static int widget_status_tab_roster = 2131165339;
        public static int widget_status_tab_vitals = 2131165340;
        public static int widget_status_tabs = 2131165341;
        public static int widget_takeover = 2131165342;

        private id() {}
    }

    public static final class layout {
        public static int activity_game = 2131296256;
        public static int dialog_apk_update = 2131296261;
        public static int view_game_webview = 2131296274;
        public static int widget_dmweb = 2131296275;
        public static int widget_dmweb_picker_preview = 2131296276;

        private layout() {}
    }

    public static final class string {
        public static int add_widget = 2131361792;
        public static int app_icon_description = 2131361794;
        public static int app_name = 2131361795;
        public static int load_error = 2131361826;
        public static int load_error_network = 2131361827;
        public static int loading_game = 2131361828;
        public static int start_description = 2131361850;
        public static int start_title = 2131361851;
        public static int update_action = 2131361853;
        public static int update_available_message = 2131361854;
        public static int update_available_title = 2131361855;
        public static int update_banner_available = 2131361856;
        public static int update_banner_downloading = 2131361857;
        public static int update_banner_title = 2131361858;
        public static int update_downloading_message = 2131361859;
        public static int update_downloading_title = 2131361860;
        public static int update_failed = 2131361861;
        public static int update_install_permission = 2131361862;
        public static int update_later = 2131361863;
        public static int widget_added = 2131361865;
        public static int widget_description = 2131361866;
        public static int widget_field_guide_next = 2131361867;
        public static int widget_food_meat = 2131361868;
        public static int widget_food_protein = 2131361869;
        public static int widget_icon_clean = 2131361870;
        public static int widget_icon_food = 2131361871;
        public static int widget_icon_heal = 2131361872;
        public static int widget_icon_open_game = 2131361873;
        public static int widget_icon_sleep = 2131361874;
        public static int widget_icon_status = 2131361875;
        public static int widget_in_another_device = 2131361876;
        public static int widget_single_instance = 2131361877;
        public static int widget_start = 2131361878;
        public static int widget_status_close = 2131361879;
        public static int widget_status_evolution = 2131361880;
        public static int widget_status_panel = 2131361881;
        public static int widget_status_profile = 2131361882;
        public static int widget_status_roster = 2131361883;
        public static int widget_status_vitals = 2131361884;
        public static int widget_syncing = 2131361885;

        private string() {}
    }

    public static final class style {
        public static int Theme_DMWeb = 2131427333;
        public static int WidgetIconHitTarget = 2131427338;
        public static int WidgetStatusTabHitTarget = 2131427339;

        private style() {}
    }

    public static final class xml {
        public static int dmweb_widget_info = 2131558400;

        private xml() {}
    }
}
