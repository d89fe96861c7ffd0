package com.fensato.browser;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_ad = 2130968597;
        public static int ic_back = 2130968598;
        public static int ic_browser = 2130968599;
        public static int ic_bug = 2130968600;
        public static int ic_camera = 2130968607;
        public static int ic_close = 2130968608;
        public static int ic_cookie = 2130968609;
        public static int ic_dots = 2130968610;
        public static int ic_eye = 2130968611;
        public static int ic_flame = 2130968612;
        public static int ic_forward = 2130968613;
        public static int ic_hand = 2130968615;
        public static int ic_home = 2130968616;
        public static int ic_info = 2130968617;
        public static int ic_lock = 2130968618;
        public static int ic_plus = 2130968619;
        public static int ic_private = 2130968620;
        public static int ic_reload = 2130968621;
        public static int ic_search = 2130968622;
        public static int ic_shield = 2130968623;
        public static int ic_shield_off = 2130968624;
        public static int ic_stop = 2130968625;
        public static int ic_unlock = 2130968626;
        public static int ic_video = 2130968627;
        private drawable() {}
    }

    public static final class style {
        public static int BrowserTheme = 2131296256;
        private style() {}
    }
}
