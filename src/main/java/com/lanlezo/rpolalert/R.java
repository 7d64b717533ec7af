package com.lanlezo.rpolalert;

public final class R {
    private R() {
    }

    public static final class array {
        public static int app_theme_entries = 2130903040;
        public static int app_theme_values = 2130903041;
        public static int notification_type_names = 2130903042;
        public static int notification_type_values = 2130903043;

        private array() {
        }
    }

    public static final class attr {
        public static int colorNotifyBoth = 2130968709;
        public static int colorNotifyNone = 2130968710;
        public static int colorNotifyPrivate = 2130968711;
        public static int colorNotifyPublic = 2130968712;
        /**
         * attrs.xml
         * <p>
         * These are theme attributes to color each of the notification icons.
         */
        public static int colorNotifyQuiet = 2130968713;

        private attr() {
        }
    }

    public static final class color {
        public static int color_primary = 2131099691;
        public static int color_primary_dark = 2131099692;
        public static int dark_color_accent = 2131099693;
        public static int dark_notification_both = 2131099694;
        public static int dark_notification_none = 2131099695;
        public static int dark_notification_private = 2131099696;
        public static int dark_notification_public = 2131099697;
        public static int dark_notification_quiet = 2131099698;
        public static int light_color_accent = 2131099709;
        public static int light_notification_both = 2131099710;
        public static int light_notification_none = 2131099711;
        public static int light_notification_private = 2131099712;
        public static int light_notification_public = 2131099713;
        public static int light_notification_quiet = 2131099714;

        private color() {
        }
    }

    public static final class dimen {
        public static int default_padding = 2131165272;
        public static int heading_size = 2131165278;
        public static int text_size = 2131165311;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_audio_vol_mute = 2131230808;

        private drawable() {
        }
    }

    public static final class id {
        public static int img_mute = 2131296430;
        public static int lyt_game_list = 2131296450;
        public static int lyt_main = 2131296451;
        public static int lyt_no_url = 2131296452;
        public static int lyt_parent = 2131296453;
        public static int mnu_about = 2131296458;
        public static int mnu_disable_notifications = 2131296459;
        public static int mnu_enable_notifications = 2131296460;
        public static int mnu_hide = 2131296461;
        public static int mnu_settings = 2131296462;
        public static int settings = 2131296525;
        public static int txt_name = 2131296591;
        public static int txt_status = 2131296592;
        public static int txt_time = 2131296593;
        public static int txt_timestamp = 2131296594;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int game_row = 2131492895;
        public static int settings_activity = 2131492924;

        private layout() {
        }
    }

    public static final class menu {
        public static int game = 2131558400;
        public static int main = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int icon = 2131623936;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int date_hours = 2131689472;
        public static int date_minutes = 2131689473;
        public static int num_updates = 2131689474;

        private plurals() {
        }
    }

    public static final class string {
        public static int about = 2131755035;
        public static int app_description = 2131755037;
        public static int app_name = 2131755038;
        public static int date_less_than_a_minute = 2131755047;
        public static int date_now = 2131755048;
        public static int disable_notifications = 2131755049;
        public static int enable_notifications = 2131755050;
        public static int hide = 2131755052;
        public static int html_about_text = 2131755053;
        public static int html_setting_feed_url_message = 2131755054;
        public static int html_url_error_text = 2131755055;
        public static int last_checked = 2131755056;
        public static int never = 2131755057;
        public static int no_url = 2131755058;
        public static int none = 2131755059;
        public static int notifications_disabled = 2131755061;
        public static int parse_error = 2131755062;
        public static int permission_response_message = 2131755063;
        public static int permission_response_title = 2131755064;
        public static int refresh = 2131755066;
        public static int server_error = 2131755068;
        public static int setting_app_theme = 2131755069;
        public static int setting_feed_url = 2131755070;
        public static int setting_feed_url_not_set = 2131755071;
        public static int setting_feed_url_set = 2131755072;
        public static int setting_group_hidden = 2131755073;
        public static int setting_notify_auto_clear = 2131755074;
        public static int setting_notify_enable = 2131755075;
        public static int setting_notify_single_tab = 2131755076;
        public static int setting_notify_type = 2131755077;
        public static int settings = 2131755078;
        public static int unhide = 2131755081;
        public static int url_error_title = 2131755082;

        private string() {
        }
    }

    public static final class style {
        public static int AppThemeDark = 2131820549;
        public static int AppThemeLight = 2131820550;

        private style() {
        }
    }

    public static final class styleable {
        public static int NotificationView_colorNotifyBoth = 0;
        public static int NotificationView_colorNotifyNone = 1;
        public static int NotificationView_colorNotifyPrivate = 2;
        public static int NotificationView_colorNotifyPublic = 3;
        public static int NotificationView_colorNotifyQuiet = 4;
        public static int[] NotificationView = {2130968709, 2130968710, 2130968711, 2130968712, 2130968713};

        private styleable() {
        }
    }

    public static final class xml {
        public static int root_preferences = 2131951616;

        private xml() {
        }
    }
}
