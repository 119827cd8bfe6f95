package com.dorvirix.app;

public final class R {

    private R() { }

    public static final class color {
        public static int dorvirix_dark = 0x7f060041;
        public static int dorvirix_light = 0x7f060042;
        public static int dorvirix_primary = 0x7f060043;
        public static int dorvirix_text = 0x7f060044;

        private color() { }
    }

    public static final class drawable {
        public static int ic_launcher_maskable = 0x7f08007e;
        public static int ic_widget_home = 0x7f08007f;
        public static int ic_widget_list = 0x7f080080;
        public static int ic_widget_plus = 0x7f080081;
        public static int ic_widget_qr = 0x7f080082;
        public static int dorvirix_logo_official = 0x7f080083;
        public static int widget_background = 0x7f080093;
        public static int widget_dark_action_background = 0x7f080094;
        public static int widget_dark_glass_background = 0x7f080095;
        public static int widget_glass_pattern_background = 0x7f080096;
        public static int widget_glass_square_pattern_background = 0x7f080097;
        public static int widget_icon_dark_background = 0x7f080098;
        public static int widget_icon_glass_background = 0x7f080099;
        public static int widget_icon_list_background = 0x7f08009a;
        public static int widget_large_black_background = 0x7f08009b;
        public static int widget_primary_background = 0x7f08009c;
        public static int widget_yellow_background = 0x7f08009d;

        private drawable() { }
    }

    public static final class id {
        public static int dorvirix_main_root = 0x7f09006a;
        public static int dorvirix_webview = 0x7f09006b;

        public static int nfce_back_button = 0x7f090075;
        public static int nfce_browser_button = 0x7f090076;
        public static int nfce_extract_button = 0x7f090077;
        public static int nfce_validation_footer = 0x7f090078;
        public static int nfce_validation_header = 0x7f090079;
        public static int nfce_validation_root = 0x7f09007a;
        public static int nfce_webview = 0x7f09007b;

        public static int widget_btn_dashboard = 0x7f0900cc;
        public static int widget_btn_expense = 0x7f0900cd;
        public static int widget_btn_home = 0x7f0900ce;
        public static int widget_btn_lists = 0x7f0900cf;
        public static int widget_btn_qr = 0x7f0900d0;
        public static int widget_home_due = 0x7f0900d1;
        public static int widget_home_due_detail = 0x7f0900d2;
        public static int widget_home_due_title = 0x7f0900d3;
        public static int widget_home_important = 0x7f0900d4;
        public static int widget_home_important_detail = 0x7f0900d5;
        public static int widget_home_important_title = 0x7f0900d6;
        public static int widget_home_root = 0x7f0900d7;
        public static int widget_home_subtitle = 0x7f0900d8;
        public static int widget_home_title = 0x7f0900d9;
        public static int widget_large_due_card = 0x7f0900da;
        public static int widget_large_due_detail = 0x7f0900db;
        public static int widget_large_due_title = 0x7f0900dc;
        public static int widget_large_income_card = 0x7f0900dd;
        public static int widget_large_income_detail = 0x7f0900de;
        public static int widget_large_income_title = 0x7f0900df;
        public static int widget_large_logo = 0x7f0900e0;
        public static int widget_large_now = 0x7f0900e1;
        public static int widget_large_root = 0x7f0900e2;
        public static int widget_large_shopping_card = 0x7f0900e3;
        public static int widget_large_shopping_detail = 0x7f0900e4;
        public static int widget_large_shopping_title = 0x7f0900e5;
        public static int widget_large_stock_card = 0x7f0900e6;
        public static int widget_large_stock_detail = 0x7f0900e7;
        public static int widget_large_stock_title = 0x7f0900e8;
        public static int widget_large_subtitle = 0x7f0900e9;
        public static int widget_large_summary_panel = 0x7f0900ea;
        public static int widget_large_title = 0x7f0900eb;
        public static int widget_logo = 0x7f0900ec;
        public static int widget_qr_root = 0x7f0900ed;
        public static int widget_root = 0x7f0900ee;
        public static int widget_small_root = 0x7f0900ef;
        public static int widget_strip_root = 0x7f0900f0;
        public static int widget_subtitle = 0x7f0900f1;
        public static int widget_title = 0x7f0900f2;

        private id() { }
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int activity_nfce_validation = 0x7f0c001d;
        public static int dorvirix_widget_1x1 = 0x7f0c0022;
        public static int dorvirix_widget_1x1_qr = 0x7f0c0023;
        public static int dorvirix_widget_2x1 = 0x7f0c0024;
        public static int dorvirix_widget_2x2 = 0x7f0c0025;
        public static int dorvirix_widget_4x4 = 0x7f0c0026;
        public static int dorvirix_widget_home = 0x7f0c0027;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;
        public static int asset_statements = 0x7f0e001f;
        public static int widget_name_home = 0x7f0e0047;
        public static int widget_name_large = 0x7f0e0048;
        public static int widget_name_medium = 0x7f0e0049;
        public static int widget_name_qr = 0x7f0e004a;
        public static int widget_name_small = 0x7f0e004b;
        public static int widget_name_strip = 0x7f0e004c;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int WidgetIconAction = 0x7f0f0160;
        public static int WidgetIconActionDark = 0x7f0f0161;
        public static int WidgetIconActionLarge = 0x7f0f0162;

        private style() { }
    }

    public static final class xml {
        public static int dorvirix_widget_home_info = 0x7f110000;
        public static int dorvirix_widget_large_info = 0x7f110001;
        public static int dorvirix_widget_medium_info = 0x7f110002;
        public static int dorvirix_widget_qr_info = 0x7f110003;
        public static int dorvirix_widget_small_info = 0x7f110004;
        public static int dorvirix_widget_strip_info = 0x7f110005;
        public static int network_security_config = 0x7f110006;

        private xml() { }
    }
}
