package org.fenravik.app;

public final class R {

    public static final class string {
        public static int dex_service_description = 2131820620;
    }

    public static final class xml {
        public static int device_filter = 2132017152;
    }

    public static final class drawable {
        public static int ic_dex_swap = 2131230889;
        public static int ic_launcher = 2131230891;
        public static int ic_launcher_adaptive_back = 2131230892;
        public static int launch_background = 2131230904;
        public static int receive = 2131230979;
        public static int send = 2131230980;
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_monochrome = 2131689475;
    }

    public static final class style {
        public static int LaunchTheme = 2131886374;
    }
}
