package com.tornelin.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2131034114;
        public static int ic_launcher_background = 2131034196;
        public static int ic_launcher_foreground = 2131034197;
        public static int ic_launcher_monochrome = 2131034198;

        private drawable() {}
    }

    public static final class font {
        public static int fredoka_bold = 2131099648;
        public static int fredoka_medium = 2131099649;
        public static int monoton = 2131099650;
        public static int vt323 = 2131099652;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {}
    }

    public static final class raw {
        public static int amb_crowd = 2131492864;
        public static int intro_80s = 2131492865;
        public static int intro_modern = 2131492866;
        public static int isrg_root_x1 = 2131492867;
        public static int isrg_root_x2 = 2131492868;
        public static int mus_guide = 2131492869;
        public static int mus_show_084 = 2131492870;
        public static int mus_show_088 = 2131492871;
        public static int mus_show_092 = 2131492872;
        public static int mus_show_096 = 2131492873;
        public static int mus_show_100 = 2131492874;
        public static int mus_show_104 = 2131492875;
        public static int mus_show_108 = 2131492876;
        public static int mus_show_118 = 2131492877;
        public static int mus_show_124 = 2131492878;
        public static int mus_show_142 = 2131492879;
        public static int night_brown = 2131492880;
        public static int night_crickets = 2131492881;
        public static int night_fan = 2131492882;
        public static int night_fire = 2131492883;
        public static int night_ocean = 2131492884;
        public static int night_rain = 2131492885;
        public static int night_static = 2131492886;
        public static int sfx_applause = 2131492887;
        public static int sfx_applause_long = 2131492888;
        public static int sfx_buzz = 2131492889;
        public static int sfx_clack = 2131492890;
        public static int sfx_click = 2131492891;
        public static int sfx_click_heavy = 2131492892;
        public static int sfx_crash = 2131492893;
        public static int sfx_degauss = 2131492894;
        public static int sfx_drumroll = 2131492895;
        public static int sfx_error = 2131492896;
        public static int sfx_fanfare = 2131492897;
        public static int sfx_power_off = 2131492898;
        public static int sfx_rattle = 2131492899;
        public static int sfx_roll = 2131492900;
        public static int sfx_sad_trombone = 2131492901;
        public static int sfx_sting = 2131492902;
        public static int tv_static = 2131492903;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131558400;

        private string() {}
    }

    public static final class style {
        public static int TorneLin = 2131623968;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131755008;

        private xml() {}
    }
}
