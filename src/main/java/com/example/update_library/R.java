package com.example.update_library;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_action_collections_cloud_dark = 2131099778;
        public static final int ic_action_collections_cloud_light = 2131099779;
        public static final int ic_launcher = 2131099780;
    }

    public static final class string {
        private string() {}

        public static final int last_update_test_preferences = 2131361903;
        public static final int loading = 2131361904;
        public static final int no = 2131361915;
        public static final int ok = 2131361924;
        public static final int please_wait = 2131361930;
        public static final int update_test = 2131361981;
        public static final int yes = 2131361998;
        public static final int you_are_not_updated_message = 2131361999;
        public static final int you_are_not_updated_title = 2131362000;
        public static final int you_are_updated_message = 2131362001;
        public static final int you_are_updated_title = 2131362002;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131427333;
        public static final int AppTheme = 2131427334;
    }
}
