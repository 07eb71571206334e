package com.fennovo.beaconear;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent_amber   = 0x7f050019;
        public static int accent_blue    = 0x7f05001a;
        public static int accent_cyan    = 0x7f05001b;
        public static int accent_green   = 0x7f05001c;
        public static int accent_red     = 0x7f05001f;
        public static int accent_teal    = 0x7f050020;
        public static int bg_card        = 0x7f050027;
        public static int bg_main        = 0x7f050028;
        public static int bg_speak       = 0x7f050029;
        public static int border_dark    = 0x7f05002a;
        public static int text_dim       = 0x7f05030d;
        public static int text_muted     = 0x7f05030e;
        public static int text_primary   = 0x7f05030f;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_card = 0x7f070079;
        public static int ic_pin  = 0x7f070098;
    }

    public static final class style {
        private style() {}
        public static int Theme_BeaconEar = 0x7f0f0221;
    }
}
