package com.evrabex.propertymanager;

/**
 * Resource identifiers for the app's resources.
 **/
public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c001c;
        public static int app_subtitle = 0x7f0c001d;
    }

    public static final class color {
        private color() {}

        public static int evrabex_gold = 0x7f050031;
        public static int evrabex_navy = 0x7f050032;
    }

    public static final class drawable {
        private drawable() {}

        public static int evrabex_icon = 0x7f070057;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}

        public static int webView = 0x7f0800b5;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0d0005;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0f0000;
        public static int file_paths = 0x7f0f0001;
    }
}
