package com.talmefen.tvatap2plib;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 2131099801;
    }

    public static final class string {
        private string() {}

        public static final int lib_name = 2131361869;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131427333;
        public static final int AppTheme = 2131427334;
    }
}
