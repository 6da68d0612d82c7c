package com.lanvator.POS;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from the
 * resource data.  It should not be modified by hand.
 */

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int favicon = 2131165311;

        public static final int ic_launcher = 2131165319;

        public static final int ic_launcher_background = 2131165320;
    }

    public static final class id {
        private id() {}

        public static final int main = 2131230908;

        public static final int web_view = 2131231073;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_web_view = 2131427356;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131623963;

        public static final int webViewUrl = 2131624032;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 2131820544;

        public static final int data_extraction_rules = 2131820545;
    }
}
