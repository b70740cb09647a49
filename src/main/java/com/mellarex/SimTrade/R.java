package com.mellarex.SimTrade;

/**
 * Application-level resource constants.
 */
public final class R {

    private R() {}

    // =====================================================================
    //  STRING
    // =====================================================================
    public static final class string {
        private string() {}
        public static int app_name                 = 0x7f0a0001;
        public static int notif_channel_name       = 0x7f0a0064;
        public static int notif_channel_desc       = 0x7f0a0063;
        public static int notif_title              = 0x7f0a0067;
        public static int notif_status             = 0x7f0a0066;
        public static int sim_time                 = 0x7f0a0072;
        public static int utc_time                 = 0x7f0a0081;
        public static int menu_profits             = 0x7f0a005f;
        public static int menu_trades              = 0x7f0a0060;
        public static int menu_language            = 0x7f0a005b;
        public static int menu_more                = 0x7f0a005c;
        public static int menu_music_play          = 0x7f0a005d;
        public static int menu_music_stop          = 0x7f0a005e;
        public static int btn_trailing             = 0x7f0a0008;
        public static int btn_buy                  = 0x7f0a0004;
        public static int btn_sell                 = 0x7f0a0007;
        public static int btn_close                = 0x7f0a0005;
        public static int btn_close_dialog         = 0x7f0a0006;
        public static int bid_price                = 0x7f0a0003;
        public static int ask_price                = 0x7f0a0002;
        public static int label_open_price         = 0x7f0a001c;
        public static int label_profit             = 0x7f0a001d;
        public static int label_total_profit       = 0x7f0a001f;
        public static int tag_tp                   = 0x7f0a0077;
        public static int tag_sl                   = 0x7f0a0076;
        public static int label_today              = 0x7f0a001e;
        public static int label_yesterday          = 0x7f0a0020;
        public static int label_last_week          = 0x7f0a001b;
        public static int dialog_profits_title     = 0x7f0a0016;
        public static int dialog_trades_title      = 0x7f0a0017;
        public static int row_open                 = 0x7f0a006f;
        public static int row_close                = 0x7f0a006d;
        public static int row_type_profit          = 0x7f0a0070;
        public static int row_limits              = 0x7f0a006e;
        public static int trades_empty             = 0x7f0a0080;
        public static int toast_buy_opened         = 0x7f0a0079;
        public static int toast_sell_opened        = 0x7f0a007c;
        public static int toast_closed             = 0x7f0a007a;
        public static int toast_trailed            = 0x7f0a007d;
        public static int toast_no_price           = 0x7f0a007b;
        public static int chart_no_data            = 0x7f0a0010;
        public static int picker_title             = 0x7f0a006a;
        public static int dialog_language_title    = 0x7f0a0015;
        public static int lang_en                  = 0x7f0a0021;
        public static int lang_fa                  = 0x7f0a0022;
        public static int notif_monitoring         = 0x7f0a0065;
    }

    // =====================================================================
    //  COLOR
    // =====================================================================
    public static final class color {
        private color() {}
        public static int ask_red       = 0x7f020002;
        public static int bid_blue      = 0x7f020003;
        public static int black         = 0x7f020004;
        public static int button_bg     = 0x7f020005;
        public static int button_close_bg = 0x7f020006;
        public static int dark_gray     = 0x7f020009;
        public static int gray          = 0x7f02000a;
        public static int light_gray    = 0x7f02000b;
        public static int loss_red      = 0x7f02000c;
        public static int profit_green  = 0x7f02000f;
        public static int purple_200    = 0x7f020010;
        public static int purple_500    = 0x7f020011;
        public static int purple_700    = 0x7f020012;
        public static int sl_blue       = 0x7f020013;
        public static int teal_200      = 0x7f020014;
        public static int teal_700      = 0x7f020015;
        public static int tp_red        = 0x7f020016;
        public static int white         = 0x7f020019;
    }

    // =====================================================================
    //  STYLE
    // =====================================================================
    public static final class style {
        private style() {}
        public static int Theme_SimTrade = 0x7f0b0008;
    }

    // =====================================================================
    //  DRAWABLE  (adaptive-icon resource groups)
    // =====================================================================
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background    = 0x7f040007;
        public static int ic_launcher_foreground    = 0x7f040008;
    }

    // =====================================================================
    //  MIPMAP
    // =====================================================================
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher        = 0x7f080000;
        public static int ic_launcher_round  = 0x7f080001;
    }

    // =====================================================================
    //  XML
    // =====================================================================
    public static final class xml {
        private xml() {}
        public static int backup_rules          = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
    }

    // =====================================================================
    //  RAW  — audio resources
    // =====================================================================
    public static final class raw {
        private raw() {}
        public static int music_calm  = 0x7f090000;
        public static int sfx_autoclose = 0x7f090001;
        public static int sfx_close   = 0x7f090002;
        public static int sfx_open    = 0x7f090003;
    }
}
