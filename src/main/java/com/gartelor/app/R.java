package com.gartelor.app;

public final class R {
    private R() {}

    public static final class animator {
        public static int duty_notification_activity_sweep = 0x7f020003;
        private animator() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05006d;
        private color() {}
    }

    public static final class drawable {
        public static int duty_notification_activity = 0x7f07009c;
        public static int duty_notification_activity_track = 0x7f07009d;
        public static int ic_launcher_background = 0x7f0700aa;
        public static int ic_launcher_foreground = 0x7f0700ab;
        public static int notification_progress = 0x7f0700fa;
        public static int splash = 0x7f0700ff;
        private drawable() {}
    }

    public static final class id {
        public static int notice_detail = 0x7f08011f;
        public static int notice_motion = 0x7f080120;
        public static int notice_phase_one = 0x7f080121;
        public static int notice_phase_two = 0x7f080122;
        public static int notice_progress = 0x7f080123;
        public static int notice_progress_activity = 0x7f080124;
        public static int notice_progress_track = 0x7f080125;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int notification_compact = 0x7f0b0067;
        public static int notification_live = 0x7f0b0068;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }

    public static final class raw {
        public static int orderplus_chime = 0x7f0f0001;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int custom_url_scheme = 0x7f100041;
        public static int gcm_defaultSenderId = 0x7f100048;
        public static int google_api_key = 0x7f100049;
        public static int google_app_id = 0x7f10004a;
        public static int google_crash_reporting_api_key = 0x7f10004b;
        public static int google_storage_bucket = 0x7f10004c;
        public static int package_name = 0x7f1000b5;
        public static int project_id = 0x7f1000bb;
        public static int title_activity_main = 0x7f1000c3;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;
        public static int network_security_config = 0x7f130002;
        public static int update_file_paths = 0x7f130003;
        private xml() {}
    }
}
