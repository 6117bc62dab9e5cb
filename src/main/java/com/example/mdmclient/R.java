package com.example.mdmclient;

/**
 * Resource IDs for the MDM Client Android project.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        /** Background color for the adaptive launcher icon. */
        public static int ic_launcher_background = 0x7f02000f;
    }

    public static final class string {
        private string() {}

        /** App name. */
        public static int app_name = 0x7f0a0003;

        /** Google Cloud Platform project ID. */
        public static int project_id = 0x7f0a006e;

        /** Firebase Cloud Messaging sender ID. */
        public static int gcm_defaultSenderId = 0x7f0a0023;

        /** Google API key. */
        public static int google_api_key = 0x7f0a0024;

        /** Google app ID. */
        public static int google_app_id = 0x7f0a0025;

        /** Google Cloud Storage bucket name. */
        public static int google_storage_bucket = 0x7f0a0027;

        /** Crash reporting API key. */
        public static int google_crash_reporting_api_key = 0x7f0a0026;
    }

    /**
     * Drawable resources.
     */
    public static final class drawable {
        private drawable() {}

        /** Background layer for the adaptive launcher icon. */
        public static int ic_launcher_background = 0x7f04001c;

        /** Foreground layer for the adaptive launcher icon. */
        public static int ic_launcher_foreground = 0x7f04001d;
    }

    /**
     * Mipmap resources (launcher icons).
     */
    public static final class mipmap {
        private mipmap() {}

        /** Launcher icon. */
        public static int ic_launcher = 0x7f080000;

        /** Foreground layer for the adaptive launcher icon. */
        public static int ic_launcher_foreground = 0x7f080001;

        /** Round launcher icon. */
        public static int ic_launcher_round = 0x7f080002;
    }

    /**
     * Style and theme resources.
     */
    public static final class style {
        private style() {}

        /** Main app theme. */
        public static int Theme_MDMClient = 0x7f0b0009;
    }

    /**
     * XML resources.
     */
    public static final class xml {
        private xml() {}

        /** Backup rules. */
        public static int backup_rules = 0x7f0d0000;

        /** Data extraction rules. */
        public static int data_extraction_rules = 0x7f0d0001;

        /** Device admin receiver policies. */
        public static int device_admin_receiver = 0x7f0d0002;

        /** Network security configuration. */
        public static int network_security_config = 0x7f0d0003;
    }
}
