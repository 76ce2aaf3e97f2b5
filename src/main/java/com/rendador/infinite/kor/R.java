package com.rendador.infinite.kor;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034204;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;
        public static int ic_stat_meteor = 2131165328;
        public static int splash = 2131165347;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class string {
        public static int admob_app_id = 2131623963;
        public static int app_name = 2131623967;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131623975;
        public static int com_google_firebase_crashlytics_version_control_info = 2131623976;
        public static int custom_url_scheme = 2131624019;
        public static int default_web_client_id = 2131624020;
        public static int facebook_app_id = 2131624022;
        public static int facebook_client_token = 2131624023;
        public static int fb_login_protocol_scheme = 2131624027;
        public static int firebase_database_url = 2131624028;
        public static int gcm_defaultSenderId = 2131624029;
        public static int google_api_key = 2131624030;
        public static int google_app_id = 2131624031;
        public static int google_crash_reporting_api_key = 2131624032;
        public static int google_storage_bucket = 2131624033;
        public static int package_name = 2131624049;
        public static int project_id = 2131624050;
        public static int title_activity_main = 2131624060;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131820546;
        public static int file_paths = 2131820547;

        private xml() {
        }
    }

    private R() {
    }
}
