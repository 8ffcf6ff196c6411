package com.calrarix.holoholo.nativelib;

public final class R {
    private R() {}

    public static final class attr {
        public static final int font = 2130903222;
        public static final int fontProviderAuthority = 2130903224;
        public static final int fontProviderCerts = 2130903225;
        public static final int fontProviderFetchStrategy = 2130903226;
        public static final int fontProviderFetchTimeout = 2130903227;
        public static final int fontProviderPackage = 2130903228;
        public static final int fontProviderQuery = 2130903229;
        public static final int fontStyle = 2130903230;
        public static final int fontWeight = 2130903231;

        private attr() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034312;
        public static final int notification_icon_bg_color = 2131034313;
        public static final int notification_material_background_media_default_color = 2131034314;
        public static final int primary_text_default_material_dark = 2131034326;
        public static final int ripple_material_light = 2131034331;
        public static final int secondary_text_default_material_dark = 2131034332;
        public static final int secondary_text_default_material_light = 2131034333;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099777;
        public static final int compat_button_inset_vertical_material = 2131099778;
        public static final int compat_button_padding_horizontal_material = 2131099779;
        public static final int compat_button_padding_vertical_material = 2131099780;
        public static final int compat_control_corner_material = 2131099781;
        public static final int notification_action_icon_size = 2131099867;
        public static final int notification_action_text_size = 2131099868;
        public static final int notification_big_circle_margin = 2131099869;
        public static final int notification_content_margin_start = 2131099870;
        public static final int notification_large_icon_height = 2131099871;
        public static final int notification_large_icon_width = 2131099872;
        public static final int notification_main_column_padding_top = 2131099873;
        public static final int notification_media_narrow_margin = 2131099874;
        public static final int notification_right_icon_size = 2131099875;
        public static final int notification_right_side_padding_top = 2131099876;
        public static final int notification_small_icon_background_padding = 2131099877;
        public static final int notification_small_icon_size_as_large = 2131099878;
        public static final int notification_subtext_size = 2131099879;
        public static final int notification_top_pad = 2131099880;
        public static final int notification_top_pad_large_text = 2131099881;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_close_black_24dp;
        public static final int ic_pgp_white;
        public static final int notification_action_background = 2131165408;
        public static final int notification_bg = 2131165409;
        public static final int notification_bg_low = 2131165410;
        public static final int notification_bg_low_normal = 2131165411;
        public static final int notification_bg_low_pressed = 2131165412;
        public static final int notification_bg_normal = 2131165413;
        public static final int notification_bg_normal_pressed = 2131165414;
        public static final int notification_icon = 2131165415;
        public static final int notification_icon_background = 2131165416;
        public static final int notification_template_icon_bg = 2131165417;
        public static final int notification_template_icon_low_bg = 2131165418;
        public static final int notification_tile_bg = 2131165419;
        public static final int notify_panel_notification_icon_bg = 2131165420;

        static {
            ic_close_black_24dp = 2131165386;
            ic_pgp_white = 2131165392;
        }

        private drawable() {}
    }

    public static final class id {
        public static final int action0 = 2131230726;
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int async = 2131230772;
        public static final int blocking = 2131230784;
        public static final int cancel_action = 2131230793;
        public static final int chronometer = 2131230800;
        public static final int com_appboy_inappmessage_overlay = 2131230867;
        public static final int end_padder = 2131230941;
        public static final int forever = 2131230957;
        public static final int icon = 2131231007;
        public static final int icon_group = 2131231008;
        public static final int info = 2131231013;
        public static final int italic = 2131231017;
        public static final int line1 = 2131231024;
        public static final int line3 = 2131231025;
        public static final int media_actions = 2131231055;
        public static final int normal = 2131231069;
        public static final int notifiation_image = 2131231070;
        public static final int notification_background = 2131231071;
        public static final int notification_main_column = 2131231072;
        public static final int notification_main_column_container = 2131231073;
        public static final int pgpStatusDetail;
        public static final int pgpStatusTitle;
        public static final int right_icon = 2131231119;
        public static final int right_side = 2131231120;
        public static final int status_bar_latest_event_content = 2131231176;
        public static final int stopPgp;
        public static final int tag_transition_group = 2131231186;
        public static final int text = 2131231188;
        public static final int text2 = 2131231189;
        public static final int time = 2131231197;
        public static final int title = 2131231198;

        static {
            pgpStatusDetail = 2131231084;
            pgpStatusTitle = 2131231085;
            stopPgp = 2131231177;
        }

        private id() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296260;
        public static final int status_bar_notification_info_maxnum = 2131296272;

        private integer() {}
    }

    public static final class layout {
        public static final int com_appboy_inappmessage_overlay = 2131361839;
        public static final int notification_action = 2131361930;
        public static final int notification_action_tombstone = 2131361931;
        public static final int notification_media_action = 2131361932;
        public static final int notification_media_cancel_action = 2131361933;
        public static final int notification_template_big_media = 2131361934;
        public static final int notification_template_big_media_custom = 2131361935;
        public static final int notification_template_big_media_narrow = 2131361936;
        public static final int notification_template_big_media_narrow_custom = 2131361937;
        public static final int notification_template_custom_big = 2131361938;
        public static final int notification_template_icon_group = 2131361939;
        public static final int notification_template_lines_media = 2131361940;
        public static final int notification_template_media = 2131361941;
        public static final int notification_template_media_custom = 2131361942;
        public static final int notification_template_part_chronometer = 2131361943;
        public static final int notification_template_part_time = 2131361944;
        public static final int pgp_status_notif;

        static {
            pgp_status_notif = 2131361945;
        }

        private layout() {}
    }

    public static final class string {
        public static final int bgmode_scanning_notification = 2131558452;
        public static final int Captured_Pokemon;
        public static final int Connecting_GO_Plus = 2131558401;
        public static final int Disconnecting_GO_Plus;
        public static final int Item_Inventory_Full;
        public static final int Out_Of_Pokeballs;
        public static final int Pokemon_Escaped;
        public static final int Pokemon_Go_Plus;
        public static final int Pokemon_Inventory_Full;
        public static final int Pokestop_Cooldown;
        public static final int Pokestop_Out_Of_Range;
        public static final int Retrieved_Items;
        public static final int Retrieved_an_Item;
        public static final int Session_Ended;
        public static final int Stop_button_label;
        public static final int Tracked_Pokemon_Found;
        public static final int Tracked_Pokemon_Lost;
        public static final int status_bar_notification_info_overflow = 2131558696;

        static {
            Captured_Pokemon = 2131558400;
            Disconnecting_GO_Plus = 2131558402;
            Item_Inventory_Full = 2131558403;
            Out_Of_Pokeballs = 2131558404;
            Pokemon_Escaped = 2131558405;
            Pokemon_Go_Plus = 2131558406;
            Pokemon_Inventory_Full = 2131558407;
            Pokestop_Cooldown = 2131558408;
            Pokestop_Out_Of_Range = 2131558409;
            Retrieved_Items = 2131558410;
            Retrieved_an_Item = 2131558411;
            Session_Ended = 2131558412;
            Stop_button_label = 2131558413;
            Tracked_Pokemon_Found = 2131558414;
            Tracked_Pokemon_Lost = 2131558415;
        }

        private string() {}
    }

    public static final class style {
        public static final int Appboy_Theme_Transparent = 2131624105;
        public static final int TextAppearance_Compat_Notification = 2131624385;
        public static final int TextAppearance_Compat_Notification_Info = 2131624386;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131624387;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624388;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131624389;
        public static final int TextAppearance_Compat_Notification_Media = 2131624390;
        public static final int TextAppearance_Compat_Notification_Time = 2131624391;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131624392;
        public static final int TextAppearance_Compat_Notification_Title = 2131624393;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131624394;
        public static final int Widget_Compat_NotificationActionContainer = 2131624515;
        public static final int Widget_Compat_NotificationActionText = 2131624516;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130903224, 2130903225, 2130903226, 2130903227, 2130903228, 2130903229};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130903222, 2130903230, 2130903231};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {
        }
    }
}
