package com.sytenia.iodine;

public final class R {
   private R() {}

   public static final class style {
      public static final int AppBaseTheme = 2131623942;
      public static final int AppTheme = 2131623943;
      public static final int IapProgressBar = 2131624307;
      public static final int Theme_Empty = 2131624432;
      public static final int Theme_Transparent = 2131624433;

      private style() {}
   }

   public static final class string {
      public static final int dlg_msg_payment_success = 2131558518;
      public static final int dream_sapps_body_authenticating_ing = 2131558519;
      public static final int mids_sapps_body_waiting_ing = 2131558672;
      public static final int mids_sapps_header_samsung_in_app_purchase_abb = 2131558673;
      public static final int mids_sapps_header_update_galaxy_apps = 2131558674;
      public static final int mids_sapps_pop_a_new_version_is_available_galaxy_apps_will_be_updated_to_the_latest_version_to_complete_this_purchase = 2131558675;
      public static final int mids_sapps_pop_an_invalid_installation_of_in_app_purchase_has_been_detected_check_and_try_again = 2131558676;
      public static final int mids_sapps_pop_an_invalid_value_has_been_provided_for_samsung_in_app_purchase = 2131558677;
      public static final int mids_sapps_pop_payment_canceled = 2131558678;
      public static final int mids_sapps_pop_to_purchase_items_you_need_to_install_samsung_in_app_purchase_install_q = 2131558679;
      public static final int mids_sapps_pop_unable_to_open_samsung_in_app_purchase_msg = 2131558680;
      public static final int mids_sapps_pop_unknown_error_occurred = 2131558681;

      private string() {}
   }

   public static final class layout {
      public static final int base_dialog = 2131361819;
      public static final int progress_dialog = 2131361950;

      private layout() {}
   }

   public static final class id {
      public static final int base_dialog_custom_message = 2131230781;
      public static final int base_dialog_custom_view = 2131230782;
      public static final int body = 2131230785;
      public static final int message = 2131231056;

      private id() {}
   }

   public static final class drawable {
      public static final int dialog_full_holo_light = 2131165337;
      public static final int progressbar_middle = 2131165426;
      public static final int tw_widget_progressbar_effect_holo_light = 2131165429;
      public static final int tw_widget_progressbar_holo_light = 2131165430;

      private drawable() {}
   }

   public static final class dimen {
      public static final int base_dialog_body_lineSpacingExtra = 2131099731;
      public static final int base_dialog_checkbox_bottom_margin = 2131099732;
      public static final int base_dialog_checkbox_text_margin = 2131099733;
      public static final int base_dialog_checkbox_text_padding = 2131099734;
      public static final int base_dialog_message_bottom_margin = 2131099735;
      public static final int base_dialog_message_left_right_margin = 2131099736;
      public static final int base_dialog_message_top_margin = 2131099737;
      public static final int base_dialog_title_paddingTop = 2131099738;
      public static final int page_loading_textview_textsize = 2131099882;
      public static final int style_textview_dialog_body_textsize = 2131099893;

      private dimen() {}
   }

   public static final class color {
      public static final int text_accent = 2131034342;
      public static final int text_common = 2131034343;

      private color() {}
   }
}
