package com.rallatec.nativeextras;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int rallatec_widget_background = 2131230967;
        public static int rallatec_widget_button = 2131230968;
        public static int rallatec_widget_button_secondary = 2131230969;
        public static int rallatec_widget_mark = 2131230970;

        private drawable() {
        }
    }

    public static final class id {
        public static int rallatec_widget_add = 2131296764;
        public static int rallatec_widget_detail = 2131296765;
        public static int rallatec_widget_headline = 2131296766;
        public static int rallatec_widget_open = 2131296767;
        public static int rallatec_widget_root = 2131296768;

        private id() {
        }
    }

    public static final class layout {
        public static int rallatec_widget = 2131492983;
        public static int rallatec_widget_small = 2131492984;

        private layout() {
        }
    }

    public static final class string {
        public static int rallatec_widget_add_expense = 2131755207;
        public static int rallatec_widget_description = 2131755208;
        public static int rallatec_widget_label = 2131755209;
        public static int rallatec_widget_last_updated = 2131755210;
        public static int rallatec_widget_open = 2131755211;

        private string() {
        }
    }

    public static final class color {
        public static int rallatec_widget_border = 2131100601;
        public static int rallatec_widget_brand = 2131100602;
        public static int rallatec_widget_on_brand = 2131100603;
        public static int rallatec_widget_secondary = 2131100604;
        public static int rallatec_widget_secondary_text = 2131100605;
        public static int rallatec_widget_surface = 2131100606;
        public static int rallatec_widget_text = 2131100607;
        public static int rallatec_widget_text_2 = 2131100608;

        private color() {
        }
    }

    public static final class xml {
        public static int rallatec_widget_info = 2131951627;

        private xml() {
        }
    }
}
