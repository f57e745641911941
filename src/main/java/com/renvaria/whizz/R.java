package com.renvaria.whizz;

public final class R {
    public static final class attr {
        public static final int aspectRatio=0x7f010000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int keyboard_icon=0x7f020001;
        public static final int renvaria_square_loupe=0x7f020002;
        public static final int renvaria_square_loupe_mask=0x7f020003;
        public static final int login_body=0x7f020004;
        public static final int login_button=0x7f020005;
        public static final int login_button_highlighted=0x7f020006;
        public static final int login_button_selector=0x7f020007;
        public static final int login_footer=0x7f020008;
        public static final int login_header=0x7f020009;
        public static final int login_password_edit_text=0x7f02000a;
        public static final int login_user_edit_text=0x7f02000b;
        public static final int loupe_icon=0x7f02000c;
        public static final int loupe_icon_highlight=0x7f02000d;
        public static final int toolbar=0x7f02000e;
    }
    public static final class id {
        public static final int renvaria_container=0x7f060000;
        public static final int loupe_button=0x7f060001;
        public static final int login_view=0x7f060002;
        public static final int login_view_body=0x7f060003;
        public static final int login_user_edit_text=0x7f060004;
        public static final int login_password_edit_text=0x7f060005;
        public static final int login_button=0x7f060006;
        public static final int login_progress=0x7f060007;
    }
    public static final class styleable {
        /**
         * Attributes that can be used with a FixedAspectRatioFrameLayout.
         * @see #FixedAspectRatioFrameLayout_aspectRatio
         */
        public static final int[] FixedAspectRatioFrameLayout = {
            0x7f010000
        };
        /**
         * <p>This symbol is the offset where the {@link com.renvaria.whizz.R.attr#aspectRatio}
         * attribute's value can be found in the {@link #FixedAspectRatioFrameLayout} array.
         */
        public static final int FixedAspectRatioFrameLayout_aspectRatio = 0;
    };
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int renvaria_fragment=0x7f040000;
        public static final int renvaria_loupe_fragment=0x7f040001;
        public static final int renvaria_vertex=0x7f040002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int ok=0x7f050001;
        public static final int register=0x7f050002;
        public static final int connect=0x7f050003;
        public static final int registering_device=0x7f050004;
        public static final int registering_device_failed=0x7f050005;
        public static final int connection_failed_title=0x7f050006;
        public static final int connection_failed_connection_message=0x7f050007;
        public static final int connection_failed_authentication_message=0x7f050008;
        public static final int connection_failed_http_message=0x7f050009;
        public static final int connection_failed_live_cirrus_message=0x7f05000a;
        public static final int connection_failed_session_message=0x7f05000b;
        public static final int connection_failed_disconnected_message=0x7f05000c;
        public static final int connection_failed_default_message=0x7f05000d;
        /**
         * The content description for the keyboard button.
         */
        public static final int keyboard_button_content_description=0x7f05000e;
        public static final int menu_item_keyboard=0x7f05000f;
        public static final int menu_item_start_profiling=0x7f050010;
        public static final int menu_item_stop_profiling=0x7f050011;
        public static final int whizz_auth_failure_no_connection_title=0x7f050012;
        public static final int whizz_auth_failure_no_connection_message=0x7f050013;
        public static final int whizz_auth_failure_incorrect_login_title=0x7f050014;
        public static final int whizz_auth_failure_incorrect_login_message=0x7f050015;
        /**
         * The message for the recover password dialog.
         */
        public static final int whizz_auth_failure_recover_password_message=0x7f050016;
        /**
         * The text for the negative button on the recover password dialog.
         */
        public static final int whizz_auth_failure_recover_password_negative_button=0x7f050017;
        /**
         * The text for the positive button on the recover password dialog.
         */
        public static final int whizz_auth_failure_recover_password_positive_button=0x7f050018;
        public static final int whizz_auth_failure_unavailable_message=0x7f050019;
        public static final int whizz_auth_failure_not_activated_title=0x7f05001a;
        public static final int whizz_auth_failure_not_activated_message=0x7f05001b;
        public static final int whizz_auth_failure_coming_soon_title=0x7f05001c;
        public static final int whizz_auth_failure_coming_soon_message=0x7f05001d;
        public static final int whizz_auth_failure_default_message=0x7f05001e;
        /**
         * The text for the contact button.
         */
        public static final int whizz_contact_button=0x7f05001f;
        /**
         * The content description for the loupe button.
         */
        public static final int whizz_loupe_button_content_description=0x7f050020;
        public static final int whizz_not_a_user_url=0x7f050021;
        /**
         * The URL where one can recover their password.
         */
        public static final int whizz_password_recovery_url=0x7f050022;
        public static final int whizz_contact_email_address=0x7f050023;
        /**
         * The subject for the contact email.
         */
        public static final int whizz_contact_subject=0x7f050024;
        public static final int whizz_username=0x7f050025;
        public static final int whizz_password=0x7f050026;
    }
}
