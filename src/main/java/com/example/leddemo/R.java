package com.example.leddemo;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int b = 0x7f020000;
        public static final int bb = 0x7f020001;
        public static final int bloop = 0x7f020002;
        public static final int g = 0x7f020003;
        public static final int gloop = 0x7f020004;
        public static final int hloop = 0x7f020005;
        public static final int ic_launcher = 0x7f020006;
        public static final int l = 0x7f020007;
        public static final int led = 0x7f020008;
        public static final int ll = 0x7f020009;
        public static final int r = 0x7f02000a;
        public static final int rloop = 0x7f02000b;
        public static final int shape_normal = 0x7f02000c;
    }

    public static final class id {
        public static final int btn_b = 0x7f060000;
        public static final int btn_back = 0x7f060009;
        public static final int btn_g = 0x7f060004;
        public static final int btn_loop = 0x7f060006;
        public static final int btn_r = 0x7f060002;
        public static final int btn_scrolling = 0x7f060007;
        public static final int btn_stop = 0x7f060008;
        public static final int seekbar_L = 0x7f06000a;
        public static final int seekbar_b = 0x7f060001;
        public static final int seekbar_g = 0x7f060005;
        public static final int seekbar_r = 0x7f060003;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int hello_world = 0x7f040001;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
    }
}
