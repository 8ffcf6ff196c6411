package com.sytenia.pokemongo.ares.resources;

public final class R {
    public static final class string {
        
        public static final int com_appboy_api_key = 2131558459;
        public static final int com_appboy_custom_endpoint = 2131558460;

        public static final int com_appboy_feed_listener_callback_method_name = 2131558464;
        public static final int com_appboy_feed_listener_game_object_name = 2131558465;
        public static final int com_appboy_firebase_cloud_messaging_sender_id = 2131558466;
        public static final int com_appboy_inapp_listener_callback_method_name = 2131558470;
        public static final int com_appboy_inapp_listener_game_object_name = 2131558471;
        public static final int com_appboy_sdk_flavor = 2131558476;
        public static final int gcm_defaultSenderId = 2131558528;
        public static final int google_api_key = 2131558530;
        public static final int google_app_id = 2131558531;
        public static final int google_crash_reporting_api_key = 2131558532;
        public static final int google_storage_bucket = 2131558533;
        public static final int firebase_database_url = 2131558524;

        public static final int project_id = 2131558693;

        private string() {}

    }

    public static final class drawable {

        public static final int app_icon = 2131165274;
        public static final int com_appboy_push_small_notification_icon = 2131165288;

        public static final int ic_background = 2131165385;
        public static final int ic_foreground = 2131165387;
        public static final int ic_foreground_beta = 2131165388;
        public static final int ic_foreground_internal_release = 2131165389;
        public static final int ic_foreground_nightly = 2131165390;
        public static final int ic_foreground_release_test = 2131165391;
        public static final int omni_notification_icon = 2131165421;

        private drawable() {}
    }

    public static final class bool {
        public static final int com_appboy_enable_location_collection = 2130968581;
        public static final int com_appboy_firebase_cloud_messaging_registration_enabled = 2130968582;
        public static final int com_appboy_geofences_enabled = 2130968583;
        public static final int com_appboy_handle_push_deep_links_automatically = 2130968584;
        public static final int com_appboy_inapp_show_inapp_messages_automatically = 2130968585;
        public static final int com_appboy_push_adm_messaging_registration_enabled = 2130968586;

        private bool() {}
    }

    private R() {}
}
