package com.selrenor.app;

public final class R {

    /** ---------- 布局 ---------- */
    public static final class layout {
        public static final int splash = 0x7f040000;
    }

    /** ---------- 视图 id ---------- */
    public static final class id {
        public static final int splash_version      = 0x7f030000;
    }

    /** ---------- 字符串 ---------- */
    public static final class string {
        public static final int app_name     = 0x7f070000;
        public static final int app_subtitle = 0x7f070001;
    }

    /** ---------- 颜色 ---------- */
    public static final class color {
        public static final int bg        = 0x7f010000;
        public static final int brand     = 0x7f010001;
        public static final int brand_dark = 0x7f010002;
        public static final int icon_bg   = 0x7f010003;
        public static final int text_main = 0x7f010004;
        public static final int text_sub  = 0x7f010005;
        public static final int white     = 0x7f010006;
    }

    /** ---------- Drawable ---------- */
    public static final class drawable {
        public static final int ic_fg       = 0x7f020000;
        public static final int ic_fg_blank = 0x7f020001;
        public static final int ic_fg_inset = 0x7f020002;
        public static final int ic_notify   = 0x7f020004;
        public static final int ic_launcher_bg = 0x7f020003;
        public static final int splash_bg   = 0x7f020007;
        public static final int ic_splash   = 0x7f020005;
        public static final int logo_mark   = 0x7f020006;
    }

    /** ---------- Mipmap ---------- */
    public static final class mipmap {
        public static final int ic_launcher       = 0x7f050000;
        public static final int ic_launcher_round = 0x7f050001;
    }

    /** ---------- 原始资源 ---------- */
    public static final class raw {
        public static final int msg_chime = 0x7f060000;
        public static final int msg_ding  = 0x7f060001;
        public static final int msg_pop   = 0x7f060002;
        public static final int msg_soft  = 0x7f060003;
        public static final int tick_like   = 0x7f060004;
        public static final int tick_nav    = 0x7f060005;
        public static final int tick_open   = 0x7f060006;
        public static final int tick_send   = 0x7f060007;
        public static final int tick_success = 0x7f060008;
        public static final int tick_toggle = 0x7f060009;
        public static final int tick_warn   = 0x7f06000a;
    }

    /** ---------- 样式 ---------- */
    public static final class style {
        public static final int AppTheme = 0x7f080000;
    }
}
