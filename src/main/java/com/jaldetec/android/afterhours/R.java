package com.jaldetec.android.afterhours;

public final class R {
    public static final class anim {
        public static final int left_in=0x7f040000;
        public static final int left_out=0x7f040001;
        public static final int right_in=0x7f040002;
        public static final int right_out=0x7f040003;
        public static final int rotation=0x7f040004;
    }
    public static final class array {
        public static final int info_titles=0x7f070000;
        public static final int info_urls=0x7f070001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int gray_color=0x7f050001;
        public static final int orange_color=0x7f050000;
        public static final int translucent_white=0x7f050003;
        public static final int white_color=0x7f050002;
    }
    public static final class drawable {
        public static final int bg_radio=0x7f020000;
        public static final int btn_facebook=0x7f020001;
        public static final int btn_pause=0x7f020002;
        public static final int btn_play=0x7f020003;
        public static final int btn_selected_border=0x7f020004;
        public static final int btn_selector=0x7f020005;
        public static final int btn_twitter=0x7f020006;
        public static final int edittext_focused=0x7f020007;
        public static final int edittext_selector=0x7f020008;
        public static final int facebook_icon=0x7f020009;
        public static final int ic_status=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int img_connecting=0x7f02000c;
        public static final int orange_button=0x7f02000d;
        public static final int tab_about=0x7f02000e;
        public static final int tab_radio=0x7f02000f;
        public static final int tab_schedule=0x7f020010;
        public static final int tab_settings=0x7f020011;
        public static final int tab_share=0x7f020012;
        public static final int white_button=0x7f020013;
    }
    public static final class id {
        public static final int about_view=0x7f090000;
        public static final int bitrate192k=0x7f090019;
        public static final int bitrate48k=0x7f090017;
        public static final int bitrate96k=0x7f090018;
        public static final int dateLabel=0x7f090010;
        public static final int emailButton=0x7f09001c;
        public static final int headerView=0x7f090002;
        public static final int info=0x7f090003;
        public static final int info_next=0x7f09000f;
        public static final int info_prev=0x7f09000d;
        public static final int info_section=0x7f09000c;
        public static final int info_switcher=0x7f09000e;
        public static final int info_title=0x7f09000b;
        public static final int input=0x7f090011;
        public static final int listeners=0x7f090008;
        public static final int listeners_label=0x7f090007;
        public static final int play_button=0x7f09000a;
        public static final int progressBar=0x7f090015;
        public static final int scheduleView=0x7f090014;
        public static final int searchField=0x7f090012;
        public static final int search_button=0x7f090013;
        public static final int settingsRoot=0x7f090016;
        public static final int smsButton=0x7f09001d;
        public static final int stream=0x7f090005;
        public static final int streaming_label=0x7f090004;
        public static final int tabs=0x7f090001;
        public static final int time=0x7f090006;
        public static final int title=0x7f090009;
        public static final int wifi_off=0x7f09001b;
        public static final int wifi_on=0x7f09001a;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int main=0x7f030001;
        public static final int radio=0x7f030002;
        public static final int schedule=0x7f030003;
        public static final int settings=0x7f030004;
        public static final int share=0x7f030005;
    }
    public static final class string {
        public static final int about=0x7f060005;
        public static final int about_text=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int bitrate=0x7f06000f;
        public static final int bitrate192k=0x7f060012;
        public static final int bitrate48k=0x7f060010;
        public static final int bitrate96k=0x7f060011;
        public static final int bugsense_api_key=0x7f06003b;
        public static final int cancel=0x7f06001f;
        public static final int coming_soon=0x7f060017;
        public static final int crash_dialog_comment_prompt=0x7f060033;
        public static final int crash_dialog_ok_toast=0x7f060034;
        public static final int crash_dialog_text=0x7f060032;
        public static final int crash_dialog_title=0x7f060031;
        public static final int crash_notif_text=0x7f060030;
        public static final int crash_notif_ticker_text=0x7f06002e;
        public static final int crash_notif_title=0x7f06002f;
        public static final int default_notification_text=0x7f060035;
        public static final int dialog_wifi_only_enabled_button_negative=0x7f06003a;
        public static final int dialog_wifi_only_enabled_button_positive=0x7f060039;
        public static final int dialog_wifi_only_enabled_message=0x7f060038;
        public static final int dialog_wifi_only_enabled_title=0x7f060037;
        public static final int done=0x7f060019;
        public static final int email=0x7f06001a;
        public static final int email_body=0x7f060028;
        public static final int email_subject=0x7f060027;
        public static final int facebook_link=0x7f060023;
        public static final int facebook_name=0x7f060024;
        public static final int facebook_success=0x7f060021;
        public static final int feedback=0x7f06001c;
        public static final int info_news=0x7f06000c;
        public static final int info_next=0x7f06000d;
        public static final int info_prev=0x7f06000b;
        public static final int info_today=0x7f06000e;
        public static final int light_font=0x7f06002c;
        public static final int listeners=0x7f060009;
        public static final int logout=0x7f060020;
        public static final int network_unavailable=0x7f060029;
        public static final int new_tweet=0x7f06001d;
        public static final int off=0x7f060016;
        public static final int offline_message=0x7f060025;
        public static final int on=0x7f060015;
        public static final int on_air_now=0x7f060001;
        public static final int other=0x7f060013;
        public static final int playback_error=0x7f06002a;
        public static final int post=0x7f06001e;
        public static final int radio=0x7f060003;
        public static final int regular_font=0x7f06002d;
        public static final int schedule=0x7f060006;
        public static final int search=0x7f060018;
        public static final int settings=0x7f060004;
        public static final int share=0x7f060007;
        public static final int sms=0x7f06001b;
        public static final int streaming=0x7f060008;
        public static final int time_zero=0x7f06000a;
        public static final int toast_wifi_only_mode_turned_off=0x7f060036;
        public static final int twitter_hashtags=0x7f060026;
        public static final int twitter_success=0x7f060022;
        public static final int wifi_only=0x7f060014;
        public static final int wifi_only_enabled=0x7f06002b;
    }
    public static final class style {
        public static final int info_arrow=0x7f080006;
        public static final int root_view=0x7f080005;
        public static final int settings_button=0x7f080003;
        public static final int settings_button_wifi=0x7f080004;
        public static final int settings_label=0x7f080002;
        public static final int share_button=0x7f080001;
        public static final int tab_button=0x7f080000;
    }
}
