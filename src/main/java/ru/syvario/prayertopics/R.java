package ru.syvario.prayertopics;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name          = 0x7f0a0001;
        public static int channel_desc          = 0x7f0a0009;
        public static int channel_fast_name         = 0x7f0a000a;
        public static int channel_name          = 0x7f0a000b;
        public static int channel_needs_name         = 0x7f0a000c;
        public static int channel_personal_name         = 0x7f0a000d;
        public static int channel_silent_name         = 0x7f0a000e;
        public static int sc_bible         = 0x7f0a000f;
        public static int sc_fast         = 0x7f0a0010;
        public static int sc_friday         = 0x7f0a0011;
        public static int sc_prayer         = 0x7f0a0012;
        public static int widget_desc         = 0x7f0a0014;
        public static int widget_name         = 0x7f0a0015;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground        = 0x7f050006;
        public static int ic_notification        = 0x7f050007;
        public static int sc_bible        = 0x7f050015;
        public static int sc_fast        = 0x7f050016;
        public static int sc_friday        = 0x7f050017;
        public static int sc_prayer        = 0x7f050018;
        public static int widget_bg        = 0x7f050019;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher        = 0x7f090000;
    }
    public static final class id {
        private id() {}
        public static int widget_items               = 0x7f06004b;
        public static int widget_root               = 0x7f06004c;
        public static int widget_title               = 0x7f06004d;
        public static int widget_when               = 0x7f06004e;
    }
    public static final class layout {
        private layout() {}
        public static int widget_friday               = 0x7f080009;
    }
    public static final class xml {
        private xml() {}
        public static int shortcuts               = 0x7f0d0000;
        public static int widget_info               = 0x7f0d0001;
    }
    public static final class style {
        private style() {}
        public static int AppTheme               = 0x7f0b0000;
    }
    public static final class color {
        private color() {}
        public static int gold           = 0x7f030004;
        public static int icon_bg           = 0x7f030005;
        public static int navy           = 0x7f030006;
        public static int paper           = 0x7f030009;
    }
}
