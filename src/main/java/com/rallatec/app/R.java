package com.rallatec.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230871;
        public static int ic_launcher_foreground = 2131230872;
        public static int ic_launcher_foreground_tx = 2131230873;
        public static int ic_shortcut_add_expense = 2131230883;
        public static int ic_shortcut_add_income = 2131230884;
        public static int ic_shortcut_review = 2131230885;
        public static int ic_stat_reminder = 2131230886;
        public static int splash = 2131230963;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492894;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755056;
        public static int package_name = 2131755187;
        public static int shortcut_add_expense = 2131755197;
        public static int shortcut_add_expense_long = 2131755198;
        public static int shortcut_add_income = 2131755199;
        public static int shortcut_add_income_long = 2131755200;
        public static int shortcut_review = 2131755201;
        public static int shortcut_review_long = 2131755202;
        public static int title_activity_main = 2131755206;

        private string() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131099751;

        private color() {
        }
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int shortcuts = 2131951626;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;

        private style() {
        }
    }
}
