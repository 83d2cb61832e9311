package com.example.bilitv;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int app_banner_icon = 0x7f070001;
        public static int banner = 0x7f070002;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_BLBLZD = 0x7f0f002a;
        private style() {}
    }

    public static final class string {
        public static int about_disclaimer = 0x7f0e0000;
        public static int about_title = 0x7f0e0001;
        public static int about_version = 0x7f0e0002;
        public static int action_back = 0x7f0e0003;
        public static int action_cancel = 0x7f0e0004;
        public static int action_confirm = 0x7f0e0005;
        public static int action_danmaku = 0x7f0e0006;
        public static int action_pause = 0x7f0e0007;
        public static int action_play = 0x7f0e0008;
        public static int action_quality = 0x7f0e0009;
        public static int action_refresh = 0x7f0e000a;
        public static int action_retry = 0x7f0e000b;
        public static int action_subtitle = 0x7f0e000c;
        public static int app_name = 0x7f0e000e;
        public static int app_tagline = 0x7f0e000f;
        public static int nav_anime = 0x7f0e008b;
        public static int nav_dynamic = 0x7f0e008c;
        public static int nav_favorite = 0x7f0e008d;
        public static int nav_history = 0x7f0e008e;
        public static int nav_home = 0x7f0e008f;
        public static int nav_live = 0x7f0e0090;
        public static int nav_login = 0x7f0e0091;
        public static int nav_movie = 0x7f0e0092;
        public static int nav_search = 0x7f0e0093;
        public static int nav_settings = 0x7f0e0094;
        public static int nav_watch_later = 0x7f0e0095;
        public static int status_empty = 0x7f0e009f;
        public static int status_error_api = 0x7f0e00a0;
        public static int status_error_auth = 0x7f0e00a1;
        public static int status_error_network = 0x7f0e00a2;
        public static int status_guest = 0x7f0e00a3;
        public static int status_loading = 0x7f0e00a4;
        private string() {}
    }
}
