package io.pelbenor.vpn_api;

public final class R {
    public static final class color {
        public static final int colorPrimary    = 2131623963;
        public static final int colorPrimaryDark    = 2131623964;
    }
    public static final class dimen {
        public static final int app_name_size   = 2131361805;
        public static final int got_it_margin_top   = 2131361806;
        public static final int icon_size   = 2131361807;
        public static final int option_desc_size    = 2131361808;
        public static final int option_title_size   = 2131361809;
        public static final int options_space   = 2131361810;
        public static final int peer_text_h = 2131361811;
        public static final int title_size  = 2131362020;
        public static final int welcome_size    = 2131361812;
    }
    public static final class drawable {
        public static final int bg  = 2130837594;
        public static final int btn_not_peer    = 2130837609;
        public static final int btn_peer    = 2130837610;
        public static final int go_dark = 2130837753;
        public static final int info    = 2130837797;
    }
    public static final class id {
        public static final int ads_desc_txt    = 2131755376;
        public static final int ads_radio   = 2131755377;
        public static final int ads_txt = 2131755375;
        public static final int app_icon    = 2131755368;
        public static final int app_icon_bg = 2131755388;
        public static final int app_icon_wrap   = 2131755387;
        public static final int app_name    = 2131755369;
        public static final int btn_not_peer    = 2131755391;
        public static final int btn_peer    = 2131755389;
        public static final int btns_wrap   = 2131755394;
        public static final int free_desc_txt   = 2131755373;
        public static final int free_radio  = 2131755374;
        public static final int free_txt    = 2131755371;
        public static final int got_it_btn  = 2131755381;
        public static final int main_not_peer   = 2131755392;
        public static final int main_peer   = 2131755390;
        public static final int more_popover    = 2131755385;
        public static final int more_popover_txt    = 2131755386;
        public static final int more_txt    = 2131755384;
        public static final int peer_more   = 2131755372;
        public static final int peer_txt    = 2131755383;
        public static final int radio_group = 2131755370;
        public static final int sub_desc_txt    = 2131755379;
        public static final int sub_radio   = 2131755380;
        public static final int sub_txt = 2131755378;
        public static final int top = 2131755075;
        public static final int welcome = 2131755382;
        public static final int welcome_wrap    = 2131755393;
    }
    public static final class layout {
        public static final int dialog_layout   = 2130968665;
        public static final int dialog_peer_layout  = 2130968666;
        public static final int dialog_peer_new = 2130968667;
    }
    public static final class string {
        public static final int ads = 2131296698;
        public static final int advertisement   = 2131296699;
        public static final int app_name_placeholder    = 2131296702;
        public static final int donate  = 2131296721;
        public static final int for_futher_information  = 2131296723;
        public static final int free    = 2131296724;
        public static final int hola_sla    = 2131296726;
        public static final int i_agree = 2131296412;
        public static final int i_dont_agree    = 2131296727;
        public static final int i_got_it    = 2131296728;
        public static final int limited = 2131296748;
        public static final int mylib_name  = 2131296750;
        public static final int no_ads  = 2131296751;
        public static final int no_donate   = 2131296752;
        public static final int peer_msg    = 2131296760;
        public static final int peer_msg_read_more  = 2131296761;
        public static final int please_see_our  = 2131296762;
        public static final int premium = 2131296763;
        public static final int read_more   = 2131296768;
        public static final int read_more_msg   = 2131296769;
        public static final int start   = 2131296773;
        public static final int subscription    = 2131296685;
        public static final int tos = 2131296777;
        public static final int use_app_name_and_be_a_peer  = 2131296779;
        public static final int use_app_name_for_subscription   = 2131296780;
        public static final int use_app_name_with_some_advertisements   = 2131296781;
        public static final int welcome_choose_your_usage_plan  = 2131296785;
    }
    public static final class style {
        public static final int desc_txt    = 2131427740;
        public static final int options_txt = 2131427742;
        public static final int text    = 2131427743;
        public static final int welcome_text    = 2131427330;
    }
}
