package com.rallatec.capture;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_stat_rallatec = 2131230887;

        private drawable() {
        }
    }
}
