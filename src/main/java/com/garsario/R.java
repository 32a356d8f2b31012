package com.garsario;

/**
 * R — GarsaRio
 *
 * Classe di risorse di compilazione. Contiene gli ID univoci per ogni risorsa
 * (stringhe, colori, drawable) referenziata tramite R.string.*, R.color.*, ecc.
 */
public final class R {

    private R() {}

    // --- R.string — stringhe (IDs = 0x7f10____) ---
    public static final class string {

        private string() {}

        public static int app_name                 = 0x7f100018;

        // Core media quality
        public static int bitrate_kbps             = 0x7f10001c;
        public static int mp3_quality              = 0x7f100131;
        public static int progress_format          = 0x7f10016f;
        public static int segment_minutes          = 0x7f1001a4;
        public static int batch_hint               = 0x7f10001b;
        public static int op_split                 = 0x7f10015c;
        public static int op_split_desc            = 0x7f10015d;
        public static int op_series                = 0x7f100156;
        public static int op_series_desc           = 0x7f100157;
        public static int joc_hint                 = 0x7f1000d9;
        public static int joc_add_numbers          = 0x7f1000d8;
        public static int crf_label                = 0x7f100064;
        public static int op_compression_level     = 0x7f100143;
        public static int extract_format           = 0x7f1000c8;

        // Suggestions / rename review
        public static int suggest_ai                  = 0x7f1001c2;
        public static int suggest_local               = 0x7f1001c3;
        public static int rename_title                = 0x7f100184;
        public static int rename_prefix               = 0x7f10017a;
        public static int rename_apply                = 0x7f100175;
        public static int rename_apply_short          = 0x7f100176;
        public static int rename_confirm_title        = 0x7f100178;
        public static int rename_confirm_msg          = 0x7f100177;
        public static int rename_done                 = 0x7f100179;
        public static int rename_review_title         = 0x7f100183;
        public static int rename_review_preview_title = 0x7f100182;
        public static int rename_review_copy_prompt   = 0x7f10017c;
        public static int rename_review_no_key_hint   = 0x7f10017f;
        public static int rename_review_missed_count  = 0x7f10017e;
        public static int rename_review_loading_ai    = 0x7f10017d;
        public static int rename_review_paste_hint    = 0x7f100181;
        public static int rename_review_confirm       = 0x7f10017b;
        public static int rename_review_parse         = 0x7f100180;

        // AI provider
        public static int ai_provider_label        = 0x7f10000b;
        public static int api_key                  = 0x7f100016;
        public static int api_key_hint             = 0x7f100017;
        public static int get_key                  = 0x7f1000ca;

        // Settings / general UI
        public static int settings_title           = 0x7f1001ac;
        public static int language_label           = 0x7f1000da;
        public static int analytics_title          = 0x7f100012;
        public static int analytics_desc           = 0x7f100011;
        public static int storage_access_title     = 0x7f1001c1;
        public static int storage_access_desc      = 0x7f1001c0;
        public static int regex_title              = 0x7f100173;
        public static int regex_tool               = 0x7f100174;
        public static int back                     = 0x7f10001a;
        public static int pick_folder              = 0x7f100168;
        public static int selected_folder          = 0x7f1001a6;
        public static int files_found              = 0x7f1000c9;
        public static int all_files_off            = 0x7f10000d;
        public static int all_files_on             = 0x7f10000e;
        public static int op_total_size            = 0x7f10015e;
        public static int op_probing               = 0x7f100153;
        public static int op_pipeline              = 0x7f100151;
        public static int op_pipeline_desc         = 0x7f100152;
        public static int op_rename                = 0x7f100154;
        public static int op_convert               = 0x7f100144;
        public static int op_silence               = 0x7f100158;
        public static int op_compress              = 0x7f100141;
        public static int op_loudnorm              = 0x7f10014d;
        public static int op_joc                   = 0x7f10014b;
        public static int op_speed                 = 0x7f10015a;
        public static int op_batch                 = 0x7f10013f;
        public static int op_csv                   = 0x7f100146;
        public static int op_ignored_audio         = 0x7f100148;
        public static int op_ignored_video         = 0x7f100149;
        public static int op_rename_desc           = 0x7f100155;
        public static int op_convert_desc          = 0x7f100145;
        public static int op_silence_desc          = 0x7f100159;
        public static int op_compress_desc         = 0x7f100142;
        public static int op_loudnorm_desc         = 0x7f10014e;
        public static int op_joc_desc              = 0x7f10014c;
        public static int op_speed_desc            = 0x7f10015b;
        public static int op_batch_desc            = 0x7f100140;
        public static int op_csv_desc              = 0x7f100147;
        public static int scale_height             = 0x7f10018c;
        public static int op_inplace               = 0x7f10014a;
        public static int op_merge                 = 0x7f10014f;
        public static int op_merge_desc            = 0x7f100150;
        public static int merge_gap                = 0x7f10012f;

        // Video tools screen
        public static int presets_title            = 0x7f10016b;
        public static int local_result             = 0x7f1000dd;
        public static int stage_rename             = 0x7f1001b2;
        public static int stage_silence            = 0x7f1001b3;
        public static int stage_compress           = 0x7f1001b0;
        public static int stage_loudness           = 0x7f1001b1;
        public static int stage_speed              = 0x7f1001b4;
        public static int load_preset              = 0x7f1000dc;
        public static int save_preset              = 0x7f10018b;
        public static int pipeline_stages          = 0x7f100169;
        public static int recent_folders           = 0x7f100172;
        public static int no_presets               = 0x7f100138;
        public static int vop_compress             = 0x7f1001d0;
        public static int vop_compress_desc        = 0x7f1001d1;
        public static int vop_convert              = 0x7f1001d2;
        public static int vop_convert_desc         = 0x7f1001d3;
        public static int vop_rename               = 0x7f1001da;
        public static int vop_rename_desc          = 0x7f1001db;
        public static int vop_trim                 = 0x7f1001de;
        public static int vop_trim_desc            = 0x7f1001df;
        public static int vop_merge                = 0x7f1001d8;
        public static int vop_merge_desc           = 0x7f1001d9;
        public static int vop_extract              = 0x7f1001d6;
        public static int vop_extract_desc         = 0x7f1001d7;
        public static int video_container          = 0x7f1001cf;
        public static int video_audio_bitrate      = 0x7f1001ce;
        public static int trim_start               = 0x7f1001cd;
        public static int trim_end                 = 0x7f1001cc;
        public static int vop_csv                  = 0x7f1001d4;
        public static int vop_csv_desc             = 0x7f1001d5;
        public static int vop_speed                = 0x7f1001dc;
        public static int vop_speed_desc           = 0x7f1001dd;
        public static int preset_name              = 0x7f10016a;

        // Jobs / home screen
        public static int active_jobs              = 0x7f100000;
        public static int no_active_jobs           = 0x7f100136;
        public static int all_jobs                 = 0x7f10000f;
        public static int no_jobs                  = 0x7f100137;
        public static int status_pending           = 0x7f1001be;
        public static int status_running           = 0x7f1001bf;
        public static int status_paused            = 0x7f1001bd;
        public static int status_done              = 0x7f1001bb;
        public static int status_failed            = 0x7f1001bc;
        public static int status_cancelled         = 0x7f1001ba;
        public static int all_jobs_title           = 0x7f100010;
        public static int session_running          = 0x7f1001a9;
        public static int session_scan_title       = 0x7f1001aa;
        public static int session_dup_title        = 0x7f1001a8;
        public static int session_compare_title    = 0x7f1001a7;
        public static int session_tap_to_reopen    = 0x7f1001ab;
        public static int resume_job               = 0x7f100189;
        public static int pause_job                = 0x7f100160;
        public static int cancel_job               = 0x7f100025;
        public static int delete_job               = 0x7f100069;
        public static int continue_from_here       = 0x7f100060;
        public static int rerun_job                = 0x7f100188;
        public static int retry_failed_items       = 0x7f10018a;
        public static int completed_jobs_section   = 0x7f10005c;

        // Diagnostics screen
        public static int diagnostics_title        = 0x7f10006b;
        public static int copy_log                 = 0x7f100062;
        public static int clear_log                = 0x7f100026;
        public static int share_log                = 0x7f1001ad;
        public static int copy_log_file            = 0x7f100063;
        public static int copied                   = 0x7f100061;
        public static int live_log                 = 0x7f1000db;
        public static int diagnostics_desc         = 0x7f10006a;

        // Log actions
        public static int log_delete               = 0x7f1000de;
        public static int log_delete_cd            = 0x7f1000df;
        public static int log_delete_failed_btn    = 0x7f1000e0;
        public static int log_delete_failed_msg    = 0x7f1000e1;
        public static int log_delete_failed_title  = 0x7f1000e2;
        public static int log_delete_failed_toast  = 0x7f1000e3;
        public static int log_deleted_count        = 0x7f1000e4;
        public static int log_deleted_file         = 0x7f1000e5;
        public static int log_open_cd              = 0x7f1000e6;
        public static int log_open_file_failed     = 0x7f1000e7;
        public static int log_open_fm_failed       = 0x7f1000e8;
        public static int log_open_folder          = 0x7f1000e9;
        public static int log_undo_rename          = 0x7f1000ea;
        public static int log_undo_rename_done     = 0x7f1000eb;

        // Extra settings / ads
        public static int loudness_preset          = 0x7f1000ef;
        public static int min_silence              = 0x7f100130;
        public static int ai_result                = 0x7f10000c;
        public static int community_ads_section    = 0x7f10003d;
        public static int community_ads_desc       = 0x7f10003c;
        public static int community_ad_label       = 0x7f10003b;
        public static int ad_post_loading          = 0x7f100006;
        public static int ad_post_success          = 0x7f100007;
        public static int ad_title_label           = 0x7f100009;
        public static int ad_body_label            = 0x7f100001;
        public static int ad_link_url_label        = 0x7f100004;
        public static int ad_image_url_label       = 0x7f100003;
        public static int ad_submit_btn            = 0x7f100008;
        public static int ad_post_another          = 0x7f100005;
        public static int loud_standard            = 0x7f1000ee;
        public static int loud_podcast             = 0x7f1000ed;
        public static int loud_loud                = 0x7f1000ec;
        public static int silence_threshold        = 0x7f1001ae;
        public static int speed_factor             = 0x7f1001af;
        public static int ad_continue              = 0x7f100002;
        public static int ad_wait                  = 0x7f10000a;
        public static int report_title             = 0x7f100187;
        public static int report_line              = 0x7f100186;
        public static int report_count_only        = 0x7f100185;
        public static int compress_report_title    = 0x7f10005e;
        public static int compress_report_item     = 0x7f10005d;
        public static int compress_report_total    = 0x7f10005f;
        public static int open_settings            = 0x7f10015f;

        // Nav labels
        public static int nav_home                 = 0x7f100132;
        public static int nav_suggestions          = 0x7f100133;
        public static int nav_youtube              = 0x7f100134;

        // Misc
        public static int tab_audio                = 0x7f1001c6;
        public static int tab_video                = 0x7f1001c8;
        public static int tab_tools                = 0x7f1001c7;
        public static int cancel                   = 0x7f100024;
        public static int delete                   = 0x7f100068;
        public static int section_audio            = 0x7f1001a2;
        public static int section_video            = 0x7f1001a3;
        public static int app_version              = 0x7f100019;
        public static int dup_screen_title         = 0x7f10007c;
        public static int dup_folders_header       = 0x7f100074;
        public static int dup_identical_copies     = 0x7f100075;
        public static int dup_delete               = 0x7f100071;
        public static int dup_delete_cd            = 0x7f100072;
        public static int dup_pick_folder          = 0x7f10007a;
        public static int dup_pick_another         = 0x7f100079;
        public static int dup_none                 = 0x7f100077;
        public static int dup_continue             = 0x7f100070;
        public static int dup_similar_copies       = 0x7f10007d;
        public static int dup_similar_names_header   = 0x7f10007e;
        public static int dup_similar_names_warning  = 0x7f10007f;
        public static int start                    = 0x7f1001b5;

        public static int grant_all_files          = 0x7f1000cb;
        public static int dup_title                = 0x7f100082;
        public static int dup_msg                  = 0x7f100076;
        public static int dup_size_per_file        = 0x7f100080;
        public static int dup_scanning             = 0x7f10007b;
        public static int dup_summary              = 0x7f100081;
        public static int dup_files_header         = 0x7f100073;
        public static int dup_original             = 0x7f100078;
        public static int dup_confirm_title        = 0x7f10006f;
        public static int dup_confirm_file         = 0x7f10006d;
        public static int dup_confirm_folder       = 0x7f10006e;
        public static int compare_title            = 0x7f100058;
        public static int compare_btn              = 0x7f10003e;
        public static int compare_scanning         = 0x7f100056;
        public static int compare_summary          = 0x7f100057;
        public static int compare_none             = 0x7f10004e;
        public static int compare_pick_a           = 0x7f100053;
        public static int compare_pick_b           = 0x7f100054;
        public static int compare_open_a           = 0x7f100051;
        public static int compare_open_b           = 0x7f100052;
        public static int compare_view_list         = 0x7f10005a;
        public static int compare_view_grouped      = 0x7f100059;
        public static int compare_view_tree         = 0x7f10005b;
        public static int compare_filter_all        = 0x7f100046;
        public static int compare_filter_diff       = 0x7f100047;
        public static int compare_filter_only_a     = 0x7f100048;
        public static int compare_filter_only_b     = 0x7f100049;
        public static int compare_same             = 0x7f100055;
        public static int compare_only_a           = 0x7f10004f;
        public static int compare_only_b           = 0x7f100050;
        public static int compare_group_same         = 0x7f10004d;
        public static int compare_group_diff         = 0x7f10004a;
        public static int compare_group_only_a       = 0x7f10004b;
        public static int compare_group_only_b       = 0x7f10004c;
        public static int compare_diff_size          = 0x7f100045;
        public static int compare_confirm_delete_title = 0x7f100040;
        public static int compare_confirm_delete_msg = 0x7f10003f;
        public static int compare_delete_a              = 0x7f100041;
        public static int compare_delete_b              = 0x7f100042;
        public static int compare_delete_ok             = 0x7f100044;
        public static int compare_delete_fail           = 0x7f100043;
        public static int scan_title               = 0x7f10019f;
        public static int scan_folder_label        = 0x7f100191;
        public static int scan_target_label        = 0x7f10019d;
        public static int scan_threshold_label     = 0x7f10019e;
        public static int home_dup_card_title      = 0x7f1000d2;
        public static int home_dup_card_desc       = 0x7f1000d1;
        public static int home_compare_card_title  = 0x7f1000d0;
        public static int home_compare_card_desc   = 0x7f1000cf;
        public static int home_title               = 0x7f1000d5;
        public static int home_all_files_title     = 0x7f1000ce;
        public static int home_all_files_desc      = 0x7f1000cd;
        public static int home_all_files_btn       = 0x7f1000cc;
        public static int home_scan_card_title     = 0x7f1000d4;
        public static int home_scan_card_desc      = 0x7f1000d3;
        public static int privacy_title            = 0x7f10016e;
        public static int privacy_text             = 0x7f10016d;
        public static int privacy_ok               = 0x7f10016c;
        public static int notif_channel_name       = 0x7f10013a;
        public static int notif_processing         = 0x7f10013e;
        public static int notif_done_channel       = 0x7f10013b;
        public static int notif_done_ok            = 0x7f10013c;
        public static int notif_done_with_errors   = 0x7f10013d;
        public static int perm_battery_title       = 0x7f100164;
        public static int perm_battery_msg         = 0x7f100163;
        public static int perm_battery_body        = 0x7f100162;

        // Download YouTube / API
        public static int yt_api_section           = 0x7f1001e0;
        public static int yt_api_url_label         = 0x7f1001e2;
        public static int yt_api_url_hint          = 0x7f1001e1;
        public static int yt_notif_channel         = 0x7f1001e3;
        public static int yt_notif_preparing       = 0x7f1001e7;
        public static int yt_notif_downloading     = 0x7f1001e5;
        public static int yt_notif_done            = 0x7f1001e4;
        public static int yt_notif_failed          = 0x7f1001e6;


        // Scan screen — avviso file già compressi
        public static int scan_pick_folder         = 0x7f10019a;
        public static int scan_pick_another        = 0x7f100199;
        public static int scan_scanning            = 0x7f10019b;
        public static int scan_total_files         = 0x7f1001a0;
        public static int scan_compress_btn        = 0x7f10018d;
        public static int scan_status_by_group     = 0x7f10019c;
        public static int scan_group_all_compressed = 0x7f100192;
        public static int scan_group_uncompressed  = 0x7f100197;
        public static int scan_group_mixed         = 0x7f100196;
        public static int scan_group_uniform       = 0x7f100198;
        public static int scan_group_folder        = 0x7f100195;
        public static int scan_group_files         = 0x7f100194;
        public static int scan_group_bitrate       = 0x7f100193;
        public static int scan_uncompressed_count  = 0x7f1001a1;
        public static int scan_dialog_title        = 0x7f100190;
        public static int scan_dialog_msg          = 0x7f10018f;
        public static int scan_dialog_confirm      = 0x7f10018e;
        public static int perm_notif_title         = 0x7f100166;
        public static int perm_notif_body          = 0x7f100165;
        public static int perm_allow               = 0x7f100161;
        public static int perm_skip                = 0x7f100167;
    }


    // -- R.drawable -- disegnabili (icone adaptive launcher) --
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f08006d;
    }

    // -- R.mipmap -- icone launcher per densità --
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    // --- R.color — colori (IDs = 0x7f06____) ---
    public static final class color {

        private color() {}

        public static int ic_launcher_background = 0x7f060016;
    }

    // --- R.style — temi (IDs = 0x7f11____) ---
    public static final class style {

        private style() {}

        public static int Theme_GarsaRio = 0x7f110030;
    }

    // --- R.xml — risorse XML (IDs = 0x7f13____) ---
    public static final class xml {

        private xml() {}

        public static int network_security_config     = 0x7f130003;
        public static int backup_rules                = 0x7f130000;
        public static int data_extraction_rules       = 0x7f130001;
        public static int file_paths                  = 0x7f130002;
    }
}
