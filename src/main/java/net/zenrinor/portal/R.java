package net.zenrinor.portal;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_foreground = 0x7f010001;
        public static int launcher_zenrinor = 0x7f010002;
        public static int portal_logo = 0x7f010003;

        private drawable() {
        }
    }

    public static final class id {
        public static int connection_status = 0x7f020000;
        public static int login_code = 0x7f020001;
        public static int login_password = 0x7f020002;
        public static int login_submit = 0x7f020003;
        public static int page_content = 0x7f020004;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        public static int AppThemeBase = 0x7f050001;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f060000;

        private xml() {
        }
    }
}
