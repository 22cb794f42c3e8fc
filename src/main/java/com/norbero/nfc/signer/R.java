package com.norbero.nfc.signer;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int toolbar         = 2131362243;
        public static int statusProgress  = 2131362202;
        public static int statusCard      = 2131362199;
        public static int statusIcon      = 2131362200;
        public static int workLayout      = 2131362276;
        public static int statusTitle     = 2131362203;
        public static int statusBody      = 2131362198;
        public static int statusLink      = 2131362201;
        public static int modeGroup       = 2131362050;
        public static int modeSign        = 2131362051;
        public static int modeCheck       = 2131362049;
        public static int copyStatus      = 2131361907;
        public static int fetch           = 2131361958;
        public static int fields          = 2131361959;
        public static int detailsToggle   = 2131361925;
        public static int progress        = 2131362131;
        public static int editWork        = 2131361944;
        public static int mediaAdd        = 2131362044;
        public static int mediaInfo       = 2131362045;
        public static int workOpen        = 2131362277;
        public static int photo           = 2131362126;
        public static int sealPhoto       = 2131362155;
        public static int form            = 2131361977;
        public static int use             = 2131362264;
        public static int setupBox        = 2131362169;
        public static int urlLayout       = 2131362263;
        public static int url             = 2131362262;
        public static int keyInfo         = 2131362007;
        public static int log             = 2131362018;
        public static int message         = 2131362046;
        public static int action_new      = 2131361856;
        public static int action_settings = 2131361857;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main     = 2131558428;
        public static int activity_new_work = 2131558429;
        public static int activity_setup    = 2131558430;
    }

    public static final class raw {
        private raw() {}
        public static int bip39_english         = 2131886080;
        public static int schibsted_grotesk_ofl = 2131886081;
    }

    public static final class menu {
        private menu() {}
        public static int main = 2131689472;
    }

    public static final class plurals {
        private plurals() {}
        public static int works_count = 2131820545;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 2131755008;
        public static int ic_launcher_round = 2131755009;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131230868;
        public static int ic_launcher_monochrome = 2131230869;
        public static int ic_check_circle        = 2131230863;
        public static int ic_warning             = 2131230880;
        public static int ic_error               = 2131230866;
        public static int ic_seal                = 2131230877;
        public static int ic_settings            = 2131230879;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131951644;
        public static int artist_key = 2131951646;
        public static int back = 2131951647;
        public static int back_words = 2131951648;
        public static int can_resign = 2131951662;
        public static int cancel = 2131951663;
        public static int check_copy = 2131951667;
        public static int check_failed_body = 2131951668;
        public static int check_failed_title = 2131951669;
        public static int check_register = 2131951670;
        public static int check_tag = 2131951671;
        public static int choose_artwork_body = 2131951672;
        public static int choose_artwork_title = 2131951673;
        public static int close = 2131951675;
        public static int confirm = 2131951676;
        public static int copied_link = 2131951678;
        public static int copied_link_body = 2131951679;
        public static int copies_added = 2131951680;
        public static int copies_choose = 2131951681;
        public static int copies_error = 2131951682;
        public static int copies_ok = 2131951683;
        public static int copy_line = 2131951684;
        public static int create_key = 2131951685;
        public static int create_record = 2131951686;
        public static int default_host = 2131951688;
        public static int empty_tag = 2131951689;
        public static int empty_tag_body = 2131951690;
        public static int enter_words = 2131951691;
        public static int enter_words_body = 2131951692;
        public static int f_artform = 2131951705;
        public static int f_artist = 2131951706;
        public static int f_id = 2131951707;
        public static int f_medium = 2131951708;
        public static int f_notes = 2131951709;
        public static int f_series = 2131951710;
        public static int f_size = 2131951711;
        public static int f_statement = 2131951712;
        public static int f_title = 2131951713;
        public static int f_year = 2131951714;
        public static int factory = 2131951717;
        public static int fields_found = 2131951718;
        public static int forget = 2131951726;
        public static int forget_q = 2131951727;
        public static int forget_warn = 2131951728;
        public static int genuine = 2131951732;
        public static int handle_error = 2131951733;
        public static int have_words = 2131951734;
        public static int hide_details = 2131951736;
        public static int host_msg = 2131951737;
        public static int id_invalid = 2131951739;
        public static int issued_no = 2131951740;
        public static int issued_yes = 2131951741;
        public static int keep_description = 2131951743;
        public static int key_confirmed = 2131951744;
        public static int key_info = 2131951745;
        public static int key_not_set_body = 2131951746;
        public static int key_not_set_title = 2131951747;
        public static int key_unreadable = 2131951748;
        public static int key_unregistered = 2131951749;
        public static int keys_other = 2131951750;
        public static int link_hint = 2131951751;
        public static int load_err = 2131951752;
        public static int load_http = 2131951753;
        public static int loading_record = 2131951754;
        public static int main_title = 2131951771;
        public static int max_resign = 2131951794;
        public static int media_add = 2131951795;
        public static int media_failed = 2131951796;
        public static int media_no_record = 2131951797;
        public static int media_no_space = 2131951798;
        public static int media_on_request = 2131951799;
        public static int media_on_request_body = 2131951800;
        public static int media_preparing = 2131951801;
        public static int media_queued = 2131951802;
        public static int media_space = 2131951803;
        public static int media_too_long = 2131951804;
        public static int media_unreadable = 2131951805;
        public static int media_waiting = 2131951806;
        public static int media_write = 2131951807;
        public static int menu_folder = 2131951808;
        public static int menu_folder_none = 2131951809;
        public static int menu_folder_set = 2131951810;
        public static int menu_forget = 2131951811;
        public static int menu_host = 2131951812;
        public static int menu_new_artwork = 2131951813;
        public static int menu_privacy = 2131951814;
        public static int menu_register = 2131951815;
        public static int menu_registered = 2131951816;
        public static int menu_revoke = 2131951817;
        public static int menu_words = 2131951818;
        public static int moved_body = 2131951819;
        public static int moved_continue = 2131951820;
        public static int moved_title = 2131951821;
        public static int new_record_title = 2131951884;
        public static int new_tag = 2131951885;
        public static int next_seal_body = 2131951886;
        public static int next_seal_title = 2131951887;
        public static int nfc_off_body = 2131951888;
        public static int nfc_off_title = 2131951889;
        public static int no_key_body = 2131951890;
        public static int no_lock_body = 2131951891;
        public static int no_lock_title = 2131951892;
        public static int no_nfc_body = 2131951893;
        public static int no_nfc_title = 2131951894;
        public static int no_photo = 2131951895;
        public static int no_photo_usable = 2131951896;
        public static int no_record_create_body = 2131951897;
        public static int no_record_for = 2131951898;
        public static int no_record_share_body = 2131951899;
        public static int no_record_title = 2131951900;
        public static int not_genuine = 2131951901;
        public static int not_issued_body = 2131951902;
        public static int not_registered = 2131951903;
        public static int not_revoked = 2131951904;
        public static int not_tag_body = 2131951905;
        public static int not_tag_title = 2131951906;
        public static int old_scheme = 2131951907;
        public static int open_link = 2131951908;
        public static int other_key = 2131951909;
        public static int other_key_body = 2131951910;
        public static int other_key_line = 2131951911;
        public static int other_key_title = 2131951912;
        public static int page_description = 2131951913;
        public static int paste_https = 2131951915;
        public static int privacy_url = 2131951920;
        public static int read_counter = 2131951921;
        public static int read_failed = 2131951922;
        public static int read_page = 2131951923;
        public static int reading_link = 2131951924;
        public static int ready_check_body = 2131951925;
        public static int ready_check_title = 2131951926;
        public static int ready_sign_body = 2131951927;
        public static int ready_sign_title = 2131951928;
        public static int rec_local = 2131951929;
        public static int rec_not_published = 2131951930;
        public static int rec_published = 2131951931;
        public static int rec_refused = 2131951932;
        public static int record_bytes = 2131951933;
        public static int record_conflict = 2131951934;
        public static int record_exists = 2131951935;
        public static int record_not_loaded = 2131951936;
        public static int reg_already = 2131951937;
        public static int reg_how = 2131951938;
        public static int reg_name_hint = 2131951939;
        public static int reg_not_mine = 2131951940;
        public static int reg_site_hint = 2131951941;
        public static int registered_body = 2131951942;
        public static int registered_title = 2131951943;
        public static int registry_refused = 2131951944;
        public static int resigned = 2131951945;
        public static int restore = 2131951946;
        public static int revoke = 2131951947;
        public static int revoke_q = 2131951948;
        public static int revoke_warn = 2131951949;
        public static int revoked_body = 2131951950;
        public static int revoked_title = 2131951951;
        public static int save = 2131951952;
        public static int save_failed = 2131951953;
        public static int seal_photo = 2131951954;
        public static int seal_photo_attached = 2131951955;
        public static int seal_photo_dropped = 2131951956;
        public static int seal_photo_ready = 2131951957;
        public static int seal_photo_taken = 2131951958;
        public static int set_aside_failed = 2131951959;
        public static int settings = 2131951963;
        public static int setup_intro = 2131951964;
        public static int share_label = 2131951965;
        public static int show = 2131951966;
        public static int show_details = 2131951967;
        public static int show_words_q = 2131951968;
        public static int show_words_warn = 2131951969;
        public static int sign_tag = 2131951972;
        public static int signed_body = 2131951973;
        public static int signed_mine = 2131951974;
        public static int store_failed = 2131951976;
        public static int tag_2022 = 2131951977;
        public static int tag_2022_body = 2131951978;
        public static int tag_checked = 2131951979;
        public static int tag_not_read = 2131951980;
        public static int tag_not_signed = 2131951981;
        public static int tag_signed = 2131951982;
        public static int title_required = 2131951983;
        public static int unlock_sign_body = 2131951984;
        public static int unlock_sign_title = 2131951985;
        public static int unlock_subtitle = 2131951986;
        public static int unlock_words_title = 2131951987;
        public static int use_published = 2131951998;
        public static int use_published_body = 2131951999;
        public static int use_published_title = 2131952000;
        public static int use_record = 2131951988;
        public static int using_published = 2131952001;
        public static int word_mismatch = 2131951989;
        public static int word_n = 2131951990;
        public static int work_hint = 2131951991;
        public static int work_open = 2131952002;
        public static int working_read = 2131951992;
        public static int working_sign = 2131951993;
        public static int write_down = 2131951994;
        public static int write_down_body = 2131951995;
        public static int wrote_them = 2131951996;
        public static int your_words = 2131951997;
    }

    public static final class font {
        private font() {}
        public static int schibsted_wordmark = 2131296256;
    }

    public static final class bool {
        private bool() {}
        public static int light_bars = 2131034114;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099754;
        public static int brand_primary          = 2131099688;
        public static int brand_on_primary       = 2131099686;
        public static int warning_container      = 2131100440;
        public static int on_warning_container   = 2131100415;
        public static int success_container      = 2131100431;
        public static int on_success_container   = 2131100414;
        public static int error_container        = 2131099749;
        public static int on_error_container     = 2131100413;
        public static int mode_bg                = 2131100354;
        public static int mode_text              = 2131100355;
        public static int brand_bg               = 2131099682;
        public static int brand_card             = 2131099683;
        public static int brand_error            = 2131099684;
        public static int brand_muted            = 2131099685;
        public static int brand_outline          = 2131099687;
        public static int brand_rule             = 2131099689;
        public static int brand_text             = 2131099690;
        public static int seal_red               = 2131100426;
    }

    public static final class style {
        private style() {}
        public static int AppTheme                = 2132017163;
        public static int Shape_Square            = 2132017499;
        public static int Button_Action           = 2132017440;
        public static int Button_Mode             = 2132017441;
        public static int Button_Square           = 2132017442;
        public static int Button_Square_Outlined  = 2132017443;
        public static int Button_Square_Tonal     = 2132017444;
        public static int TextAppearance_Wordmark = 2132017682;
    }

    public static final class xml {
        private xml() {}
        public static int media_paths = 2132148224;
    }
}
