package co.dravavik.causacion;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int blue_tint=0x7f060022;

        public static int brand_blue=0x7f060023;

        public static int danger_red=0x7f060039;

        public static int gray_dark=0x7f060042;

        public static int gray_light=0x7f060043;

        public static int service_config=0x7f060062;

        public static int service_erp=0x7f060063;

        public static int service_login=0x7f060064;

        public static int service_pos=0x7f060065;

        public static int success_green=0x7f060066;

        public static int surface_bg=0x7f060067;

        public static int text_dark=0x7f06006e;

        public static int white=0x7f060071;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_badge_error=0x7f08004f;

        public static int bg_badge_ok=0x7f080050;

        public static int bg_badge_pending=0x7f080051;

        public static int bg_btn_confirm=0x7f080052;

        public static int bg_btn_danger=0x7f080053;

        public static int bg_btn_outline=0x7f080054;

        public static int bg_btn_primary=0x7f080055;

        public static int bg_card=0x7f080056;

        public static int bg_dialog=0x7f080057;

        public static int bg_pill_dark=0x7f080058;

        public static int bg_shutter=0x7f080059;

        public static int ic_back=0x7f080079;

        public static int ic_gota_blue=0x7f080080;

        public static int ic_launcher_foreground=0x7f080081;

        public static int ic_sparkle_blue=0x7f080085;

        public static int ic_sparkle_white=0x7f080086;

        public static int logo_dravavik=0x7f080087;
    }

    public static final class font {
        private font() {}

        public static int dravavik=0x7f090000;

        public static int poppins_bold=0x7f090001;

        public static int poppins_regular=0x7f090002;

        public static int poppins_thin=0x7f090003;
    }

    public static final class id {
        private id() {}

        public static int banner=0x7f0a0041;

        public static int bdButtons=0x7f0a0042;

        public static int bdContent=0x7f0a0043;

        public static int bdMessage=0x7f0a0044;

        public static int bdTitle=0x7f0a0045;

        public static int bulk=0x7f0a0049;

        public static int date=0x7f0a0056;

        public static int discard=0x7f0a005b;

        public static int editLines=0x7f0a005c;

        public static int email=0x7f0a005f;

        public static int empty=0x7f0a0060;

        public static int erpWeb=0x7f0a0062;

        public static int erpWebClose=0x7f0a0063;

        public static int erpWebReload=0x7f0a0064;

        public static int filterAll=0x7f0a006a;

        public static int filterDone=0x7f0a006b;

        public static int filterPending=0x7f0a006c;

        public static int fingerprint=0x7f0a006d;

        public static int flash=0x7f0a0075;

        public static int gallery=0x7f0a0078;

        public static int google=0x7f0a0079;

        public static int headerBack=0x7f0a007b;

        public static int headerMenu=0x7f0a007c;

        public static int headerTitle=0x7f0a007d;

        public static int hint=0x7f0a007f;

        public static int jobBadge=0x7f0a0089;

        public static int jobEdit=0x7f0a008a;

        public static int jobErp=0x7f0a008b;

        public static int jobSelect=0x7f0a008c;

        public static int jobStatus=0x7f0a008d;

        public static int jobTitle=0x7f0a008e;

        public static int jobView=0x7f0a008f;

        public static int lines=0x7f0a0093;

        public static int list=0x7f0a0094;

        public static int login=0x7f0a0097;

        public static int loginMenu=0x7f0a0098;

        public static int method=0x7f0a009a;

        public static int number=0x7f0a00a3;

        public static int password=0x7f0a00a7;

        public static int photo=0x7f0a00a9;

        public static int post=0x7f0a00aa;

        public static int preview=0x7f0a00ab;

        public static int queue=0x7f0a00ae;

        public static int resync=0x7f0a00b0;

        public static int retry=0x7f0a00b1;

        public static int selectAll=0x7f0a00c2;

        public static int server=0x7f0a00c4;

        public static int settings=0x7f0a00c5;

        public static int shutter=0x7f0a00ca;

        public static int single=0x7f0a00cb;

        public static int status=0x7f0a00d3;

        public static int summary=0x7f0a00d6;

        public static int summaryBadge=0x7f0a00d7;

        public static int summaryBody=0x7f0a00d8;

        public static int summaryEdit=0x7f0a00d9;

        public static int summaryErp=0x7f0a00da;

        public static int summaryNote=0x7f0a00db;

        public static int summaryPhoto=0x7f0a00dc;

        public static int summarySupplier=0x7f0a00dd;

        public static int summaryTable=0x7f0a00de;

        public static int summaryTotal=0x7f0a00df;

        public static int summaryView=0x7f0a00e0;

        public static int supplier=0x7f0a00e1;

        public static int target=0x7f0a00f0;

        public static int total=0x7f0a00fb;

        public static int warnings=0x7f0a0105;

        public static int wizardBack=0x7f0a0108;

        public static int wizardContent=0x7f0a0109;

        public static int wizardHint=0x7f0a010a;

        public static int wizardNext=0x7f0a010b;

        public static int wizardProgress=0x7f0a010c;

        public static int wizardTitle=0x7f0a010d;
    }

    public static final class layout {
        private layout() {}

        public static int activity_capture=0x7f0d001c;

        public static int activity_erp_web=0x7f0d001d;

        public static int activity_login=0x7f0d001e;

        public static int activity_queue=0x7f0d001f;

        public static int activity_review=0x7f0d0020;

        public static int activity_summary=0x7f0d0021;

        public static int activity_wizard=0x7f0d0022;

        public static int dialog_brand=0x7f0d0024;

        public static int dialog_brand_item=0x7f0d0025;

        public static int item_job=0x7f0d0029;

        public static int view_header=0x7f0d0034;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0e0000;

        public static int ic_launcher_round=0x7f0e0001;
    }

    public static final class string {
        private string() {}

        public static int accept=0x7f0f001b;

        public static int account_code=0x7f0f001c;

        public static int account_name=0x7f0f001d;

        public static int account_none=0x7f0f001e;

        public static int account_picker=0x7f0f001f;

        public static int app_name=0x7f0f0023;

        public static int back=0x7f0f0024;

        public static int bad_credentials=0x7f0f0025;

        public static int badge_deleted=0x7f0f0026;

        public static int badge_done=0x7f0f0027;

        public static int badge_pending=0x7f0f0028;

        public static int banner_booked=0x7f0f0029;

        public static int banner_review=0x7f0f002a;

        public static int bulk_count=0x7f0f002b;

        public static int bulk_discard=0x7f0f002c;

        public static int bulk_discard_confirm=0x7f0f002d;

        public static int bulk_none=0x7f0f002e;

        public static int bulk_post=0x7f0f002f;

        public static int bulk_result=0x7f0f0030;

        public static int bulk_resync=0x7f0f0031;

        public static int bulk_title=0x7f0f0032;

        public static int bulk_verify=0x7f0f0033;

        public static int bulk_working=0x7f0f0034;

        public static int buy_docs_balance=0x7f0f0035;

        public static int buy_docs_failed=0x7f0f0036;

        public static int buy_docs_item=0x7f0f0037;

        public static int buy_docs_later=0x7f0f0038;

        public static int buy_docs_loading=0x7f0f0039;

        public static int buy_docs_message=0x7f0f003a;

        public static int buy_docs_none=0x7f0f003b;

        public static int buy_docs_title=0x7f0f003c;

        public static int buy_docs_unlimited=0x7f0f003d;

        public static int camera_needed=0x7f0f0045;

        public static int cancel=0x7f0f0046;

        public static int capture_hint=0x7f0f0047;

        public static int choose_company=0x7f0f0048;

        public static int close=0x7f0f0049;

        public static int col_item=0x7f0f004a;

        public static int col_qty=0x7f0f004b;

        public static int col_tax=0x7f0f004c;

        public static int col_total=0x7f0f004d;

        public static int col_unit=0x7f0f004e;

        public static int company_reload=0x7f0f0061;

        public static int company_selected=0x7f0f0062;

        public static int connecting=0x7f0f0064;

        public static int create=0x7f0f0065;

        public static int create_account=0x7f0f0066;

        public static int create_account_action=0x7f0f0067;

        public static int create_element=0x7f0f0068;

        public static int create_element_action=0x7f0f0069;

        public static int create_failed=0x7f0f006a;

        public static int create_needs_code_name=0x7f0f006b;

        public static int create_needs_name_nit=0x7f0f006c;

        public static int create_supplier=0x7f0f006d;

        public static int create_supplier_action=0x7f0f006e;

        public static int creating=0x7f0f006f;

        public static int date=0x7f0f0070;

        public static int deleted_hint=0x7f0f0072;

        public static int discard=0x7f0f0073;

        public static int discard_confirm=0x7f0f0074;

        public static int discount_confirm=0x7f0f0075;

        public static int discount_in_lines=0x7f0f0076;

        public static int discount_item_note=0x7f0f0077;

        public static int discount_none=0x7f0f0078;

        public static int discount_probability=0x7f0f0079;

        public static int discount_value=0x7f0f007a;

        public static int dup_choose=0x7f0f007b;

        public static int dup_discard=0x7f0f007c;

        public static int dup_discard_sub=0x7f0f007d;

        public static int dup_discarded=0x7f0f007e;

        public static int dup_edit=0x7f0f007f;

        public static int dup_new=0x7f0f0080;

        public static int dup_new_sub=0x7f0f0081;

        public static int dup_reason_most_products=0x7f0f0082;

        public static int dup_reason_near_day=0x7f0f0083;

        public static int dup_reason_near_total=0x7f0f0084;

        public static int dup_reason_same_day=0x7f0f0085;

        public static int dup_reason_same_number=0x7f0f0086;

        public static int dup_reason_same_products=0x7f0f0087;

        public static int dup_reason_same_third=0x7f0f0088;

        public static int dup_reason_same_total=0x7f0f0089;

        public static int dup_reason_some_products=0x7f0f008a;

        public static int dup_similarity=0x7f0f008b;

        public static int edit=0x7f0f008c;

        public static int edit_lines=0x7f0f008d;

        public static int edit_lines_hint=0x7f0f008e;

        public static int element_name=0x7f0f008f;

        public static int email=0x7f0f0090;

        public static int erp=0x7f0f0091;

        public static int erp_not_booked=0x7f0f0092;

        public static int err_attach=0x7f0f0093;

        public static int err_discount_item=0x7f0f0094;

        public static int err_incomplete=0x7f0f0095;

        public static int err_no_documents=0x7f0f0096;

        public static int err_no_lines=0x7f0f0097;

        public static int err_no_target=0x7f0f0098;

        public static int err_not_document=0x7f0f0099;

        public static int err_session=0x7f0f009a;

        public static int err_unconfirmed=0x7f0f009b;

        public static int filter_all=0x7f0f009c;

        public static int filter_done=0x7f0f009d;

        public static int filter_pending=0x7f0f009e;

        public static int fingerprint_enable=0x7f0f00a0;

        public static int fingerprint_enroll_sub=0x7f0f00a1;

        public static int fingerprint_invalidated=0x7f0f00a7;

        public static int fingerprint_later=0x7f0f00a8;

        public static int fingerprint_offer_message=0x7f0f00aa;

        public static int fingerprint_offer_title=0x7f0f00ab;

        public static int fingerprint_password_changed=0x7f0f00ac;

        public static int fingerprint_prompt_sub=0x7f0f00ad;

        public static int fingerprint_prompt_title=0x7f0f00ae;

        public static int flash_on=0x7f0f00af;

        public static int gallery=0x7f0f00b0;

        public static int google_unavailable=0x7f0f00b4;

        public static int hint_account=0x7f0f00b5;

        public static int hint_discount=0x7f0f00b6;

        public static int hint_duplicate=0x7f0f00b7;

        public static int hint_number=0x7f0f00b8;

        public static int hint_payment=0x7f0f00b9;

        public static int hint_product=0x7f0f00ba;

        public static int hint_retention=0x7f0f00bb;

        public static int hint_supplier=0x7f0f00bc;

        public static int hint_taxes=0x7f0f00bd;

        public static int hint_values=0x7f0f00be;

        public static int item_header=0x7f0f00bf;

        public static int item_pick=0x7f0f00c0;

        public static int item_product_missing=0x7f0f00c1;

        public static int item_same_for_all=0x7f0f00c2;

        public static int item_title=0x7f0f00c3;

        public static int line_add=0x7f0f00c4;

        public static int line_description=0x7f0f00c5;

        public static int line_discount_pct=0x7f0f00c6;

        public static int line_item=0x7f0f00c7;

        public static int line_quantity=0x7f0f00c8;

        public static int line_unit_value=0x7f0f00c9;

        public static int lines=0x7f0f00ca;

        public static int loading=0x7f0f00cb;

        public static int login=0x7f0f00cc;

        public static int login_fingerprint=0x7f0f00cd;

        public static int login_google=0x7f0f00ce;

        public static int login_subtitle=0x7f0f00cf;

        public static int login_title=0x7f0f00d0;

        public static int logout=0x7f0f00d1;

        public static int logout_confirm=0x7f0f00d2;

        public static int menu_account=0x7f0f00d3;

        public static int menu_button=0x7f0f00d4;

        public static int menu_buy_docs=0x7f0f00d5;

        public static int menu_company=0x7f0f00d6;

        public static int menu_erp=0x7f0f00d7;

        public static int menu_exit=0x7f0f00d8;

        public static int menu_preferences=0x7f0f00d9;

        public static int menu_update=0x7f0f00da;

        public static int menu_update_server=0x7f0f00db;

        public static int method=0x7f0f00dc;

        public static int method_pick=0x7f0f00dd;

        public static int missing_fields=0x7f0f00de;

        public static int next_step=0x7f0f00df;

        public static int notif_booked_title=0x7f0f00e0;

        public static int notif_channel=0x7f0f00e1;

        public static int notif_review_text=0x7f0f00e2;

        public static int notif_review_title=0x7f0f00e3;

        public static int number=0x7f0f00e4;

        public static int option_chosen=0x7f0f00e5;

        public static int option_created=0x7f0f00e6;

        public static int option_current=0x7f0f00e7;

        public static int option_exists=0x7f0f00e8;

        public static int option_last_time=0x7f0f00e9;

        public static int option_other=0x7f0f00ea;

        public static int option_read=0x7f0f00eb;

        public static int option_renamed=0x7f0f00ec;

        public static int option_suggested=0x7f0f00ed;

        public static int option_will_create=0x7f0f00ee;

        public static int other_create=0x7f0f00ef;

        public static int other_rename=0x7f0f00f0;

        public static int other_search=0x7f0f00f1;

        public static int password=0x7f0f00f2;

        public static int photo_desc=0x7f0f00f3;

        public static int photo_failed=0x7f0f00f4;

        public static int picker_other=0x7f0f00f5;

        public static int picker_search=0x7f0f00f6;

        public static int post=0x7f0f00f7;

        public static int posted_ok=0x7f0f00f8;

        public static int printed_total=0x7f0f00f9;

        public static int queue=0x7f0f00fa;

        public static int queue_count=0x7f0f00fb;

        public static int queue_empty=0x7f0f00fc;

        public static int queue_summary=0x7f0f00fd;

        public static int queue_title=0x7f0f00fe;

        public static int queued_post=0x7f0f00ff;

        public static int queued_toast=0x7f0f0100;

        public static int reading=0x7f0f0101;

        public static int resync=0x7f0f0102;

        public static int resync_done=0x7f0f0103;

        public static int resync_nothing=0x7f0f0104;

        public static int retefuente=0x7f0f0105;

        public static int reteica=0x7f0f0106;

        public static int retention_add=0x7f0f0107;

        public static int retention_confirm=0x7f0f0108;

        public static int retention_empty=0x7f0f0109;

        public static int retention_hint_read=0x7f0f010a;

        public static int retention_item=0x7f0f010b;

        public static int retention_load_failed=0x7f0f010c;

        public static int retention_none=0x7f0f010d;

        public static int retention_picker=0x7f0f010e;

        public static int retry=0x7f0f010f;

        public static int review_title=0x7f0f0110;

        public static int saved_in_phone=0x7f0f0111;

        public static int select_all=0x7f0f0113;

        public static int server_dialog=0x7f0f0114;

        public static int server_label=0x7f0f0115;

        public static int session_expired_message=0x7f0f0116;

        public static int session_expired_title=0x7f0f0117;

        public static int setting_auto_post=0x7f0f0118;

        public static int setting_fingerprint=0x7f0f0119;

        public static int setting_fingerprint_hint=0x7f0f011a;

        public static int setting_lock=0x7f0f011b;

        public static int settings_title=0x7f0f011c;

        public static int shoot=0x7f0f011d;

        public static int single_line=0x7f0f011e;

        public static int state_analyzing=0x7f0f011f;

        public static int state_deleted=0x7f0f0120;

        public static int state_done=0x7f0f0121;

        public static int state_error=0x7f0f0122;

        public static int state_posting=0x7f0f0123;

        public static int state_queued=0x7f0f0124;

        public static int state_ready=0x7f0f0125;

        public static int state_review=0x7f0f0126;

        public static int step_account=0x7f0f0128;

        public static int step_discount=0x7f0f0129;

        public static int step_duplicate=0x7f0f012a;

        public static int step_number=0x7f0f012b;

        public static int step_payment=0x7f0f012c;

        public static int step_product=0x7f0f012d;

        public static int step_retention=0x7f0f012e;

        public static int step_supplier=0x7f0f012f;

        public static int step_taxes=0x7f0f0130;

        public static int step_values=0x7f0f0131;

        public static int summary_date=0x7f0f0132;

        public static int summary_discount=0x7f0f0133;

        public static int summary_duplicate=0x7f0f0134;

        public static int summary_method=0x7f0f0135;

        public static int summary_needs_review=0x7f0f0136;

        public static int summary_number=0x7f0f0137;

        public static int summary_retentions=0x7f0f0138;

        public static int summary_target=0x7f0f0139;

        public static int summary_title=0x7f0f013a;

        public static int supplier=0x7f0f013b;

        public static int supplier_existing=0x7f0f013c;

        public static int supplier_name=0x7f0f013d;

        public static int supplier_nit=0x7f0f013e;

        public static int supplier_pick=0x7f0f013f;

        public static int target=0x7f0f0140;

        public static int target_account=0x7f0f0141;

        public static int target_element=0x7f0f0142;

        public static int target_pick=0x7f0f0143;

        public static int tax_clear=0x7f0f0144;

        public static int tax_none=0x7f0f0145;

        public static int tax_picker=0x7f0f0146;

        public static int too_many=0x7f0f0147;

        public static int tot_discount=0x7f0f0148;

        public static int tot_line_discount=0x7f0f0149;

        public static int tot_payable=0x7f0f014a;

        public static int tot_retentions=0x7f0f014b;

        public static int tot_subtotal=0x7f0f014c;

        public static int tot_tax=0x7f0f014d;

        public static int tot_total=0x7f0f014e;

        public static int total_label=0x7f0f014f;

        public static int total_printed_differs=0x7f0f0150;

        public static int unlock_subtitle=0x7f0f0151;

        public static int unlock_title=0x7f0f0152;

        public static int unreachable=0x7f0f0153;

        public static int update_button=0x7f0f0154;

        public static int update_checking=0x7f0f0155;

        public static int update_current=0x7f0f0156;

        public static int update_error=0x7f0f0157;

        public static int update_installing=0x7f0f0158;

        public static int update_permission=0x7f0f0159;

        public static int update_server=0x7f0f015a;

        public static int view=0x7f0f015b;

        public static int view_failed=0x7f0f015c;

        public static int view_no_photo=0x7f0f015d;

        public static int view_opening=0x7f0f015e;

        public static int view_photo=0x7f0f015f;

        public static int warn_date_missing=0x7f0f0160;

        public static int warn_duplicate_lines_removed=0x7f0f0161;

        public static int warn_invoice_number_missing=0x7f0f0162;

        public static int warn_lines_do_not_match_total=0x7f0f0163;

        public static int warn_no_lines=0x7f0f0164;

        public static int warn_not_a_document=0x7f0f0165;

        public static int warn_possible_duplicate=0x7f0f0166;

        public static int warn_supplier_nit_missing=0x7f0f0167;

        public static int warn_supplier_not_found=0x7f0f0168;

        public static int warn_total_missing=0x7f0f0169;

        public static int warn_total_reconciliation_uncertain=0x7f0f016a;

        public static int web_close=0x7f0f016b;

        public static int web_reload=0x7f0f016c;

        public static int wizard_back=0x7f0f016d;

        public static int wizard_finish=0x7f0f016e;

        public static int wizard_missing=0x7f0f016f;

        public static int wizard_next=0x7f0f0170;

        public static int wizard_progress=0x7f0f0171;

        public static int wizard_saved=0x7f0f0172;

        public static int wizard_title=0x7f0f0173;
    }

    public static final class style {
        private style() {}

        public static int Brand_Button=0x7f1000a1;

        public static int Brand_Button_Confirm=0x7f1000a2;

        public static int Brand_Button_Danger=0x7f1000a3;

        public static int Brand_Button_Outline=0x7f1000a4;

        public static int Dialog_Button=0x7f1000a5;

        public static int Dialog_Button_Negative=0x7f1000a6;

        public static int Dialog_Dravavik=0x7f1000a7;

        public static int Label=0x7f1000a8;

        public static int Theme_Dravavik=0x7f100112;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config=0x7f120000;
    }
}
