package com.brinovia.feasyhome;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int slide_in_bottom = 2130772010;
        public static final int slide_out_bottom = 2130772011;

        private anim() {
        }
    }

    public static final class color {
        public static final int bg_color = 2131034145;
        public static final int black = 2131034146;
        public static final int line_bg = 2131034221;
        public static final int red = 2131034855;
        public static final int statusbar_bg = 2131034862;
        public static final int txt_blue = 2131034873;
        public static final int txt_none = 2131034874;
        public static final int txt_none2 = 2131034875;
        public static final int white = 2131034876;

        private color() {
        }
    }

    public static final class drawable {
        public static final int checkbox_selector = 2131165314;
        public static final int selector_switch_thumb = 2131165404;
        public static final int selector_switch_track = 2131165405;
        public static final int shap_black_bottom_circular = 2131165406;
        public static final int shap_blue_bottom_circular = 2131165407;
        public static final int shap_blue_circular = 2131165408;
        public static final int shap_blue_ss5dp = 2131165409;
        public static final int shap_f5_circular = 2131165410;
        public static final int shap_f5f5f5_ss5dp = 2131165411;
        public static final int shap_none_circular = 2131165412;
        public static final int shap_none_line = 2131165413;
        public static final int shap_red_circular = 2131165414;
        public static final int shap_white_circular = 2131165415;
        public static final int shap_white_sbk6dp = 2131165416;
        public static final int shap_white_ss5dp = 2131165417;
        public static final int shap_white_ss6dp = 2131165418;
        public static final int shap_white_top6dp = 2131165419;
        public static final int thumb_off = 2131165421;
        public static final int thumb_on = 2131165422;
        public static final int track_off = 2131165425;
        public static final int track_on = 2131165426;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_login = 2131230823;
        public static final int btn_next = 2131230824;
        public static final int checkbox = 2131230838;
        public static final int edit_1 = 2131230898;
        public static final int edit_2 = 2131230899;
        public static final int edit_name = 2131230900;
        public static final int edit_phone = 2131230901;
        public static final int edit_yzm = 2131230903;
        public static final int img_about1 = 2131230951;
        public static final int img_agreement1 = 2131230952;
        public static final int img_bind = 2131230953;
        public static final int img_del = 2131230954;
        public static final int img_dev = 2131230955;
        public static final int img_dev1 = 2131230956;
        public static final int img_dev2 = 2131230957;
        public static final int img_dev3 = 2131230958;
        public static final int img_dev4 = 2131230959;
        public static final int img_dev_logo = 2131230960;
        public static final int img_family1 = 2131230961;
        public static final int img_gou = 2131230962;
        public static final int img_head = 2131230963;
        public static final int img_help = 2131230964;
        public static final int img_icon = 2131230965;
        public static final int img_invite1 = 2131230966;
        public static final int img_more = 2131230967;
        public static final int img_more2 = 2131230968;
        public static final int img_my = 2131230969;
        public static final int img_password = 2131230970;
        public static final int img_privacy1 = 2131230971;
        public static final int img_qr = 2131230972;
        public static final int img_right = 2131230973;
        public static final int img_right1 = 2131230974;
        public static final int img_right2 = 2131230975;
        public static final int img_saoyisao = 2131230976;
        public static final int img_scene = 2131230977;
        public static final int img_scene_edit = 2131230978;
        public static final int img_share = 2131230979;
        public static final int img_suggestion = 2131230980;
        public static final int img_synchronous1 = 2131230981;
        public static final int img_unbind = 2131230982;
        public static final int line_add_group = 2131231000;
        public static final int line_bg = 2131231001;
        public static final int line_bind = 2131231002;
        public static final int line_bottom = 2131231003;
        public static final int line_btn = 2131231004;
        public static final int line_del = 2131231005;
        public static final int line_del_voice = 2131231006;
        public static final int line_dev = 2131231007;
        public static final int line_edit = 2131231008;
        public static final int line_family_manage = 2131231009;
        public static final int line_family_select = 2131231010;
        public static final int line_join = 2131231011;
        public static final int line_my = 2131231012;
        public static final int line_null = 2131231013;
        public static final int line_refresh = 2131231014;
        public static final int line_scene = 2131231015;
        public static final int line_search = 2131231016;
        public static final int line_sync = 2131231017;
        public static final int line_tips = 2131231018;
        public static final int line_title = 2131231019;
        public static final int line_unbind = 2131231020;
        public static final int member_nub = 2131231050;
        public static final int numberpicker1 = 2131231103;
        public static final int numberpicker2 = 2131231104;
        public static final int progressBar = 2131231126;
        public static final int recycler_family = 2131231132;
        public static final int recycler_type = 2131231133;
        public static final int recyclerview = 2131231134;
        public static final int recyclerview_dev = 2131231135;
        public static final int refreshLayout = 2131231136;
        public static final int rela_about_us = 2131231137;
        public static final int rela_all_clear = 2131231138;
        public static final int rela_all_close = 2131231139;
        public static final int rela_all_open = 2131231140;
        public static final int rela_all_refresh = 2131231141;
        public static final int rela_all_reverse = 2131231142;
        public static final int rela_back = 2131231143;
        public static final int rela_bg = 2131231144;
        public static final int rela_btn = 2131231145;
        public static final int rela_del = 2131231146;
        public static final int rela_disband = 2131231147;
        public static final int rela_edit = 2131231148;
        public static final int rela_family_manage = 2131231149;
        public static final int rela_head = 2131231150;
        public static final int rela_help = 2131231151;
        public static final int rela_invite = 2131231152;
        public static final int rela_join = 2131231153;
        public static final int rela_loginout = 2131231154;
        public static final int rela_member = 2131231155;
        public static final int rela_nickname = 2131231156;
        public static final int rela_panel_name = 2131231157;
        public static final int rela_pop_back = 2131231158;
        public static final int rela_pop_bg = 2131231159;
        public static final int rela_refresh = 2131231160;
        public static final int rela_room = 2131231161;
        public static final int rela_s1 = 2131231162;
        public static final int rela_saoyisao = 2131231163;
        public static final int rela_share = 2131231164;
        public static final int rela_suggestion = 2131231165;
        public static final int rela_sync = 2131231166;
        public static final int rela_tips = 2131231167;
        public static final int rela_title = 2131231168;
        public static final int rela_yh = 2131231169;
        public static final int rela_ys = 2131231170;
        public static final int rela_zhuxiao = 2131231171;
        public static final int scanner_view = 2131231185;
        public static final int seekbar_lightct = 2131231216;
        public static final int seekbar_lightness = 2131231217;
        public static final int seekbar_panel_light = 2131231218;
        public static final int switch_adv = 2131231268;
        public static final int switch_cap = 2131231269;
        public static final int tablayout = 2131231271;
        public static final int text1 = 2131231286;
        public static final int txt_acc = 2131231318;
        public static final int txt_bind = 2131231319;
        public static final int txt_btn = 2131231320;
        public static final int txt_btn_set = 2131231321;
        public static final int txt_cancler = 2131231322;
        public static final int txt_conmit = 2131231323;
        public static final int txt_connect_state = 2131231324;
        public static final int txt_creat_family = 2131231325;
        public static final int txt_create_group = 2131231326;
        public static final int txt_create_room = 2131231327;
        public static final int txt_del = 2131231328;
        public static final int txt_dev = 2131231329;
        public static final int txt_devName = 2131231330;
        public static final int txt_dev_count = 2131231331;
        public static final int txt_dev_name = 2131231332;
        public static final int txt_dev_nub = 2131231333;
        public static final int txt_dev_tips = 2131231334;
        public static final int txt_devname = 2131231335;
        public static final int txt_edit = 2131231336;
        public static final int txt_family_name = 2131231337;
        public static final int txt_group_nub = 2131231338;
        public static final int txt_guanli = 2131231339;
        public static final int txt_invate = 2131231340;
        public static final int txt_locaName = 2131231341;
        public static final int txt_manage = 2131231342;
        public static final int txt_my = 2131231343;
        public static final int txt_name = 2131231344;
        public static final int txt_nickname = 2131231345;
        public static final int txt_nub = 2131231346;
        public static final int txt_ok = 2131231347;
        public static final int txt_phone = 2131231348;
        public static final int txt_pop_create = 2131231349;
        public static final int txt_pro_ct = 2131231350;
        public static final int txt_pro_ness = 2131231351;
        public static final int txt_pro_tips = 2131231352;
        public static final int txt_research = 2131231353;
        public static final int txt_room_nub = 2131231354;
        public static final int txt_save = 2131231355;
        public static final int txt_scene = 2131231356;
        public static final int txt_scene_name = 2131231357;
        public static final int txt_select = 2131231358;
        public static final int txt_select_curtain_group = 2131231359;
        public static final int txt_select_light_group = 2131231360;
        public static final int txt_select_scene = 2131231361;
        public static final int txt_shiyong = 2131231362;
        public static final int txt_tips = 2131231363;
        public static final int txt_tips1 = 2131231364;
        public static final int txt_tips_name = 2131231365;
        public static final int txt_title = 2131231366;
        public static final int txt_unbind = 2131231367;
        public static final int txt_ver = 2131231368;
        public static final int txt_yh = 2131231369;
        public static final int txt_ys = 2131231370;
        public static final int txt_yzm = 2131231371;
        public static final int txt_zw = 2131231372;
        public static final int view_p = 2131231384;
        public static final int view_status = 2131231385;
        public static final int viewpager = 2131231391;
        public static final int webview = 2131231394;

        private id() {
        }
    }

    public static final class layout {
        public static final int aboutusactivity = 2131427356;
        public static final int activity_main = 2131427357;
        public static final int addsceneactivity = 2131427358;
        public static final int configscenecurtainactivity = 2131427359;
        public static final int configscenelightactivity = 2131427360;
        public static final int createfamilydialog = 2131427361;
        public static final int createroomactivity = 2131427362;
        public static final int deldialog = 2131427364;
        public static final int dev_item = 2131427380;
        public static final int devfragment = 2131427381;
        public static final int devtype_item = 2131427382;
        public static final int editsceneactivity = 2131427383;
        public static final int familydetailsactivity = 2131427384;
        public static final int familylist_item = 2131427385;
        public static final int familylistactivity = 2131427386;
        public static final int groupcurtaindetailsactivity = 2131427387;
        public static final int grouplightdetailsactivity = 2131427388;
        public static final int grouppaneldetailsactivity = 2131427389;
        public static final int groupvoicedetailsactivity = 2131427390;
        public static final int helpactivity = 2131427391;
        public static final int homefragment = 2131427392;
        public static final int indexgroup_item = 2131427393;
        public static final int joinfamilyactivity = 2131427394;
        public static final int loadingdialog = 2131427395;
        public static final int loginactivity = 2131427396;
        public static final int member_list_item = 2131427416;
        public static final int membermanageactivity = 2131427417;
        public static final int myfragment = 2131427450;
        public static final int panelbtn_item = 2131427457;
        public static final int paneldetailssetactivity = 2131427458;
        public static final int pop_add_grouptoscene = 2131427459;
        public static final int pop_bind_group = 2131427460;
        public static final int pop_bind_scene = 2131427461;
        public static final int pop_create_curtaingroup = 2131427462;
        public static final int pop_create_selectgroup = 2131427463;
        public static final int pop_scene_edit = 2131427464;
        public static final int popselectfamily = 2131427465;
        public static final int privacyactivity = 2131427466;
        public static final int roomlist_item = 2131427467;
        public static final int roommanageactivity = 2131427468;
        public static final int scanqractivity = 2131427469;
        public static final int scene_group_item = 2131427470;
        public static final int sceneconfiglist_item = 2131427471;
        public static final int scenefragment = 2131427472;
        public static final int scenelist_item = 2131427473;
        public static final int searchunprovisionedcurtain = 2131427474;
        public static final int searchunprovisionedlight = 2131427475;
        public static final int searchunprovisionedpanel = 2131427476;
        public static final int searchunprovisionedvoice = 2131427477;
        public static final int selectdevtypeactivity = 2131427481;
        public static final int selectfamily_item = 2131427482;
        public static final int selectlightgroup_item = 2131427483;
        public static final int share_pop = 2131427484;
        public static final int shareqrcodeactiviy = 2131427485;
        public static final int singleinputdialog = 2131427486;
        public static final int spinner_item = 2131427487;
        public static final int startactivity = 2131427490;
        public static final int suggestionactivity = 2131427491;
        public static final int tipsdialogone = 2131427493;
        public static final int useragreementactivity = 2131427494;
        public static final int userdetailactivity = 2131427495;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int curtain_icon_clean = 2131558400;
        public static final int curtain_icon_close = 2131558401;
        public static final int curtain_icon_open = 2131558402;
        public static final int curtain_icon_refresh = 2131558403;
        public static final int curtain_icon_reverse = 2131558404;
        public static final int dev_img_curtain = 2131558405;
        public static final int dev_img_light = 2131558406;
        public static final int dev_img_panel = 2131558407;
        public static final int dev_img_sound = 2131558408;
        public static final int dev_search_icon_light_2 = 2131558409;
        public static final int dev_search_icon_light_3 = 2131558410;
        public static final int family_icon_delete = 2131558411;
        public static final int family_icon_delmember = 2131558412;
        public static final int family_icon_edit = 2131558413;
        public static final int family_icon_edits = 2131558414;
        public static final int family_icon_floormanage = 2131558415;
        public static final int family_icon_manage = 2131558416;
        public static final int family_icon_member = 2131558417;
        public static final int family_icon_roomdel = 2131558418;
        public static final int family_icon_roommanage = 2131558419;
        public static final int family_icon_sel = 2131558420;
        public static final int family_icon_share = 2131558421;
        public static final int ic_launcher = 2131558422;
        public static final int ic_launcher_round = 2131558423;
        public static final int icon_add = 2131558424;
        public static final int icon_back = 2131558425;
        public static final int icon_more = 2131558426;
        public static final int icon_unfold = 2131558427;
        public static final int img_bg = 2131558428;
        public static final int img_curtain = 2131558429;
        public static final int img_default = 2131558430;
        public static final int img_default_bt = 2131558431;
        public static final int img_default_location = 2131558432;
        public static final int img_default_verify = 2131558433;
        public static final int img_devnotfound = 2131558434;
        public static final int img_light = 2131558435;
        public static final int light_icon_off = 2131558436;
        public static final int light_icon_on = 2131558437;
        public static final int light_icon_refresh = 2131558438;
        public static final int log_icon_phone = 2131558439;
        public static final int log_icon_selected = 2131558440;
        public static final int log_icon_unselected = 2131558441;
        public static final int log_icon_verify = 2131558442;
        public static final int mine_icon_about = 2131558443;
        public static final int mine_icon_addmember = 2131558444;
        public static final int mine_icon_datasync = 2131558445;
        public static final int mine_icon_devmanage = 2131558446;
        public static final int mine_icon_family = 2131558447;
        public static final int mine_icon_homemanage = 2131558448;
        public static final int mine_icon_privacy = 2131558449;
        public static final int mine_icon_profile = 2131558450;
        public static final int panel_btn_icon_bind_active = 2131558451;
        public static final int panel_btn_icon_bind_inactive = 2131558452;
        public static final int panel_btn_icon_unbind_active = 2131558453;
        public static final int panel_btn_icon_unbind_inactive = 2131558454;
        public static final int panel_state_icon_bind_active = 2131558455;
        public static final int panel_state_icon_unbind_active = 2131558456;
        public static final int panel_state_icon_unbind_inactive = 2131558457;
        public static final int panel_statel_icon_bind_inactive = 2131558458;
        public static final int primary_icon_access = 2131558459;
        public static final int primary_icon_pwdhide = 2131558460;
        public static final int primary_icon_pwdshow = 2131558461;
        public static final int primary_icon_refresh = 2131558462;
        public static final int primary_icon_refresh_er = 2131558463;
        public static final int primary_icon_search = 2131558464;
        public static final int primary_icon_selected = 2131558465;
        public static final int primary_icon_unselected = 2131558466;
        public static final int primary_icon_warn = 2131558467;
        public static final int scene_icon_add = 2131558468;
        public static final int scene_icon_delete = 2131558469;
        public static final int scene_icon_edit = 2131558470;
        public static final int scene_icon_more = 2131558471;
        public static final int scene_icon_save = 2131558472;
        public static final int scene_pop_icon_add = 2131558473;
        public static final int scene_pop_icon_photo = 2131558474;
        public static final int search_img_audio = 2131558475;
        public static final int search_img_panel = 2131558476;
        public static final int tabbar_icon_dev_active = 2131558477;
        public static final int tabbar_icon_dev_nor = 2131558478;
        public static final int tabbar_icon_mine_active = 2131558479;
        public static final int tabbar_icon_mine_nor = 2131558480;
        public static final int tabbar_icon_scene_active = 2131558481;
        public static final int tabbar_icon_scene_nor = 2131558482;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static final int Base_Theme_FeasyHome = 2131755096;
        public static final int FscProgressBar = 2131755294;
        public static final int PopupAnimation = 2131755329;
        public static final int TabLayoutTextUnSelected = 2131755407;
        public static final int Theme_FeasyHome = 2131755556;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
        public static final int file_paths = 2131886082;

        private xml() {
        }
    }
}
