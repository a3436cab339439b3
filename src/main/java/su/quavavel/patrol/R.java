package su.quavavel.patrol;

public final class R {
    private R() {}

    public static final class color {
        public static int mainAccent = 2131099708;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230817;
        public static int ic_launcher_foreground = 2131230818;
        public static int launch_background = 2131230819;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131689635;
        public static int NormalTheme = 2131689636;
        private style() {}
    }
}
