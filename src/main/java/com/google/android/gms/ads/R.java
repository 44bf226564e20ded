package com.google.android.gms.ads;

public final class R {
    public static final class array {
        public static final int autodilts = 2131361800;
        public static final int autodiltslong = 2131361799;
        public static final int main_selection = 2131361792;
        public static final int mindnow_default = 2131361805;
        public static final int mindnow_entry = 2131361803;
        public static final int mindnow_exit = 2131361804;
        public static final int mindnow_explain = 2131361802;
        public static final int mindnow_postfix = 2131361806;
        public static final int mindnow_prefix = 2131361801;
        public static final int pref_selection = 2131361796;
        public static final int pref_selectionvalues = 2131361797;
        public static final int pref_start = 2131361794;
        public static final int pref_stop = 2131361795;
        public static final int pref_swipedelay = 2131361793;
        public static final int pref_waittime = 2131361798;
        public array() {
        }
    }

    public static final class attr {
        public static final int adSize = 2130771974;
        public static final int adSizes = 2130771975;
        public static final int adUnitId = 2130771976;
        public static final int buttonSize = 2130771971;
        public static final int circleCrop = 2130771970;
        public static final int colorScheme = 2130771972;
        public static final int imageAspectRatio = 2130771969;
        public static final int imageAspectRatioAdjust = 2130771968;
        public static final int scopeUris = 2130771973;
        public attr() {
        }
    }

    public static final class color {
        public static final int aqua = 2131099667;
        public static final int background_color_black = 2131099679;
        public static final int black = 2131099674;
        public static final int blue = 2131099671;
        public static final int common_google_signin_btn_text_dark = 2131099681;
        public static final int common_google_signin_btn_text_dark_default = 2131099648;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099649;
        public static final int common_google_signin_btn_text_dark_focused = 2131099650;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099651;
        public static final int common_google_signin_btn_text_light = 2131099682;
        public static final int common_google_signin_btn_text_light_default = 2131099652;
        public static final int common_google_signin_btn_text_light_disabled = 2131099653;
        public static final int common_google_signin_btn_text_light_focused = 2131099654;
        public static final int common_google_signin_btn_text_light_pressed = 2131099655;
        public static final int evablue = 2131099672;
        public static final int evadark = 2131099678;
        public static final int evagreenish = 2131099676;
        public static final int evalight = 2131099677;
        public static final int evaverylight = 2131099675;
        public static final int fuchsia = 2131099658;
        public static final int gray = 2131099661;
        public static final int graylight = 2131099662;
        public static final int grayvlight = 2131099663;
        public static final int green = 2131099670;
        public static final int lime = 2131099668;
        public static final int maroon = 2131099666;
        public static final int navy = 2131099673;
        public static final int olive = 2131099664;
        public static final int outside_color_trans = 2131099680;
        public static final int purple = 2131099665;
        public static final int red = 2131099659;
        public static final int silver = 2131099660;
        public static final int teal = 2131099669;
        public static final int white = 2131099656;
        public static final int yellow = 2131099657;
        public color() {
        }
    }

    public static final class dimen {
        public static final int easy_dialog_default_left_margin = 2131427328;
        public static final int easy_dialog_default_right_margin = 2131427329;
        public dimen() {
        }
    }

    public static final class drawable {
        public static final int bkgselector = 2130837504;
        public static final int bkgshapedark = 2130837505;
        public static final int bkgshapelight = 2130837506;
        public static final int cell_shape = 2130837507;
        public static final int common_full_open_on_phone = 2130837508;
        public static final int common_google_signin_btn_icon_dark = 2130837509;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837510;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837511;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837512;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837513;
        public static final int common_google_signin_btn_icon_light = 2130837514;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837515;
        public static final int common_google_signin_btn_icon_light_focused = 2130837516;
        public static final int common_google_signin_btn_icon_light_normal = 2130837517;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837518;
        public static final int common_google_signin_btn_text_dark = 2130837519;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837520;
        public static final int common_google_signin_btn_text_dark_focused = 2130837521;
        public static final int common_google_signin_btn_text_dark_normal = 2130837522;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837523;
        public static final int common_google_signin_btn_text_light = 2130837524;
        public static final int common_google_signin_btn_text_light_disabled = 2130837525;
        public static final int common_google_signin_btn_text_light_focused = 2130837526;
        public static final int common_google_signin_btn_text_light_normal = 2130837527;
        public static final int common_google_signin_btn_text_light_pressed = 2130837528;
        public static final int dare = 2130837529;
        public static final int ic_1hour = 2130837530;
        public static final int ic_2hours = 2130837531;
        public static final int ic_arrow_drop_down_black_48dp = 2130837532;
        public static final int ic_arrow_drop_up_black_48dp = 2130837533;
        public static final int ic_category = 2130837534;
        public static final int ic_chevron_left_black_48dp = 2130837535;
        public static final int ic_chevron_right_black_48dp = 2130837536;
        public static final int ic_dare_trans = 2130837537;
        public static final int ic_graph = 2130837538;
        public static final int ic_myd_plain = 2130837539;
        public static final int ic_pyramid = 2130837540;
        public static final int ic_save_black_48dp = 2130837541;
        public static final int ic_smile1 = 2130837542;
        public static final int ic_smile2 = 2130837543;
        public static final int ic_smile3 = 2130837544;
        public static final int ic_smile4 = 2130837545;
        public static final int ic_smile5 = 2130837546;
        public static final int ic_smile6 = 2130837547;
        public static final int ic_smile7 = 2130837548;
        public static final int ic_smile_smalltrans = 2130837549;
        public static final int ic_smile_supertrans = 2130837550;
        public static final int ic_stat_nbsmiley_1 = 2130837551;
        public static final int ic_thumb = 2130837552;
        public static final int ic_thumb_big = 2130837553;
        public static final int nbsmiley = 2130837554;
        public static final int round_corner_bg = 2130837555;
        public static final int triangle_bottom = 2130837556;
        public static final int triangle_left = 2130837557;
        public static final int triangle_right = 2130837558;
        public static final int triangle_top = 2130837559;
        public drawable() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131492864;
        public static final int adjust_width = 2131492865;
        public static final int auto = 2131492870;
        public static final int blessing_blessing = 2131492892;
        public static final int blessing_fragment = 2131492888;
        public static final int blessing_mindnownext = 2131492891;
        public static final int blessing_mindnowprevious = 2131492889;
        public static final int blessing_time = 2131492890;
        public static final int blessings_cancel = 2131492886;
        public static final int blessings_contribution1 = 2131492880;
        public static final int blessings_contribution2 = 2131492882;
        public static final int blessings_contribution3 = 2131492884;
        public static final int blessings_finished = 2131492885;
        public static final int blessings_next = 2131492875;
        public static final int blessings_ok = 2131492887;
        public static final int blessings_positvemoment1 = 2131492879;
        public static final int blessings_positvemoment2 = 2131492881;
        public static final int blessings_positvemoment3 = 2131492883;
        public static final int blessings_previous = 2131492873;
        public static final int blessings_revieworview = 2131492874;
        public static final int blessings_threemoments = 2131492878;
        public static final int blessings_timespend = 2131492876;
        public static final int dark = 2131492871;
        public static final int findentry_dates = 2131492898;
        public static final int findentry_items = 2131492897;
        public static final int fragment_collection_object = 2131492877;
        public static final int hello_okay = 2131492899;
        public static final int icon_only = 2131492867;
        public static final int ivTriangle = 2131492895;
        public static final int light = 2131492872;
        public static final int llContent = 2131492896;
        public static final int main_adview = 2131492905;
        public static final int main_blessings = 2131492902;
        public static final int main_logo = 2131492900;
        public static final int main_mindnow = 2131492901;
        public static final int main_placeholder = 2131492906;
        public static final int main_preferences = 2131492903;
        public static final int main_viewchange = 2131492904;
        public static final int message_button0 = 2131492911;
        public static final int message_cancel = 2131492912;
        public static final int message_input = 2131492909;
        public static final int message_message = 2131492907;
        public static final int message_ok = 2131492913;
        public static final int message_postfix = 2131492910;
        public static final int message_prefix = 2131492908;
        public static final int mindnow_cancel = 2131492931;
        public static final int mindnow_cantbechangedlater = 2131492923;
        public static final int mindnow_how = 2131492918;
        public static final int mindnow_motto = 2131492921;
        public static final int mindnow_ok = 2131492932;
        public static final int mindnow_seekbar = 2131492922;
        public static final int mindnow_smile1 = 2131492924;
        public static final int mindnow_smile2 = 2131492925;
        public static final int mindnow_smile3 = 2131492926;
        public static final int mindnow_smile4 = 2131492927;
        public static final int mindnow_smile5 = 2131492928;
        public static final int mindnow_smile6 = 2131492929;
        public static final int mindnow_smile7 = 2131492930;
        public static final int mindnow_takeabreak = 2131492914;
        public static final int mindnow_what = 2131492917;
        public static final int mindnow_where = 2131492916;
        public static final int mindnow_whoiam = 2131492920;
        public static final int mindnow_why = 2131492919;
        public static final int mindnow_withwhom = 2131492915;
        public static final int none = 2131492866;
        public static final int rlOutsideBackground = 2131492893;
        public static final int rlParentForAnimate = 2131492894;
        public static final int selectitem_addnew = 2131492944;
        public static final int selectitem_arrowdown1 = 2131492938;
        public static final int selectitem_arrowup1 = 2131492936;
        public static final int selectitem_cancel = 2131492943;
        public static final int selectitem_chooseaddchange = 2131492933;
        public static final int selectitem_chooseaddchangeexplained = 2131492934;
        public static final int selectitem_postfix = 2131492939;
        public static final int selectitem_prefix = 2131492935;
        public static final int selectitem_search = 2131492942;
        public static final int selectitem_searchbox = 2131492940;
        public static final int selectitem_searchmask = 2131492941;
        public static final int selectitem_selection = 2131492937;
        public static final int shape_id = 2131492948;
        public static final int standard = 2131492868;
        public static final int tipcontent_center = 2131492946;
        public static final int tipcontent_left = 2131492945;
        public static final int tipcontent_right = 2131492947;
        public static final int wide = 2131492869;
        public id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131230720;
        public integer() {
        }
    }

    public static final class layout {
        public static final int lay_blessings = 2130903040;
        public static final int lay_blessings_frag_mindnow = 2130903041;
        public static final int lay_easydialog = 2130903042;
        public static final int lay_findentry = 2130903043;
        public static final int lay_hello = 2130903044;
        public static final int lay_main = 2130903045;
        public static final int lay_message = 2130903046;
        public static final int lay_mindnow = 2130903047;
        public static final int lay_morning = 2130903048;
        public static final int lay_selectitem = 2130903049;
        public static final int lay_tipcontent = 2130903050;
        public layout() {
        }
    }

    public static final class raw {
        public static final int chat_alert = 2131034112;
        public static final int evatone2 = 2131034113;
        public raw() {
        }
    }

    public static final class string {
        public static final int accept = 2131165201;
        public static final int app_admobkey = 2131165221;
        public static final int app_admobkey_banner = 2131165222;
        public static final int app_admobkey_interstitial = 2131165223;
        public static final int app_cancel = 2131165213;
        public static final int app_datahaschanged = 2131165216;
        public static final int app_dev_admobkey = 2131165218;
        public static final int app_dev_admobkey_banner = 2131165219;
        public static final int app_dev_admobkey_interstitial = 2131165220;
        public static final int app_finished = 2131165214;
        public static final int app_hellokey = 2131165217;
        public static final int app_help = 2131165215;
        public static final int app_name = 2131165211;
        public static final int app_ok = 2131165212;
        public static final int blessings = 2131165247;
        public static final int blessings_changewithlong = 2131165254;
        public static final int blessings_contribution = 2131165252;
        public static final int blessings_iwashappywhen = 2131165251;
        public static final int blessings_missingentry = 2131165255;
        public static final int blessings_read3positive = 2131165253;
        public static final int blessings_reflections = 2131165256;
        public static final int blessings_reviewyourday = 2131165248;
        public static final int blessings_write3positive = 2131165249;
        public static final int blessings_write3positiveyesterday = 2131165250;
        public static final int common_google_play_services_enable_button = 2131165184;
        public static final int common_google_play_services_enable_text = 2131165185;
        public static final int common_google_play_services_enable_title = 2131165186;
        public static final int common_google_play_services_install_button = 2131165187;
        public static final int common_google_play_services_install_text = 2131165188;
        public static final int common_google_play_services_install_title = 2131165189;
        public static final int common_google_play_services_notification_ticker = 2131165190;
        public static final int common_google_play_services_unknown_issue = 2131165200;
        public static final int common_google_play_services_unsupported_text = 2131165191;
        public static final int common_google_play_services_update_button = 2131165192;
        public static final int common_google_play_services_update_text = 2131165193;
        public static final int common_google_play_services_update_title = 2131165194;
        public static final int common_google_play_services_updating_text = 2131165195;
        public static final int common_google_play_services_wear_update_text = 2131165196;
        public static final int common_open_on_phone = 2131165197;
        public static final int common_signin_button_text = 2131165198;
        public static final int common_signin_button_text_long = 2131165199;
        public static final int const_dis_mindnow = 2131165224;
        public static final int const_run_mindnow = 2131165225;
        public static final int create_calendar_message = 2131165202;
        public static final int create_calendar_title = 2131165203;
        public static final int dateselect_day = 2131165260;
        public static final int dateselect_endafterstart = 2131165257;
        public static final int dateselect_month = 2131165262;
        public static final int dateselect_showbyday = 2131165259;
        public static final int dateselect_showtext = 2131165258;
        public static final int dateselect_week = 2131165261;
        public static final int dateselect_year = 2131165263;
        public static final int debug_menu_ad_information = 2131165204;
        public static final int debug_menu_creative_preview = 2131165205;
        public static final int debug_menu_title = 2131165206;
        public static final int debug_menu_troubleshooting = 2131165207;
        public static final int decline = 2131165208;
        public static final int default_web_client_id = 2131165368;
        public static final int firebase_database_url = 2131165370;
        public static final int gcm_defaultSenderId = 2131165366;
        public static final int google_api_key = 2131165369;
        public static final int google_app_id = 2131165367;
        public static final int google_crash_reporting_api_key = 2131165365;
        public static final int google_storage_bucket = 2131165364;
        public static final int hello_shortintro = 2131165293;
        public static final int hello_welcome = 2131165292;
        public static final int isrvdbupdate = 2131165238;
        public static final int isrvdbupdate_errorreadingdb = 2131165243;
        public static final int isrvdbupdate_filesread = 2131165241;
        public static final int isrvdbupdate_readingdb = 2131165242;
        public static final int isrvdbupdate_stillupdating = 2131165240;
        public static final int isrvdbupdate_updatedb = 2131165239;
        public static final int main_alldays = 2131165228;
        public static final int main_called_ble_or_min = 2131165234;
        public static final int main_called_preferences = 2131165235;
        public static final int main_datachanged = 2131165237;
        public static final int main_hello = 2131165233;
        public static final int main_last7days = 2131165227;
        public static final int main_nextevent = 2131165226;
        public static final int main_plus1hour = 2131165230;
        public static final int main_plus2hours = 2131165231;
        public static final int main_selectcolumn = 2131165229;
        public static final int main_timerchanged = 2131165236;
        public static final int main_webpage = 2131165232;
        public static final int message_addstring = 2131165244;
        public static final int message_changestring = 2131165245;
        public static final int mindnow = 2131165264;
        public static final int mindnow_addanotherentry = 2131165273;
        public static final int mindnow_andiam = 2131165266;
        public static final int mindnow_anothereventnear = 2131165284;
        public static final int mindnow_buttonaddnew = 2131165286;
        public static final int mindnow_buttonchange = 2131165287;
        public static final int mindnow_buttondelete = 2131165363;
        public static final int mindnow_cantbechangedlater = 2131165276;
        public static final int mindnow_changedeleteornew = 2131165282;
        public static final int mindnow_changeornew = 2131165283;
        public static final int mindnow_dataaltered = 2131165275;
        public static final int mindnow_hasunfinisheddata = 2131165280;
        public static final int mindnow_hasunfinisheddataexplain = 2131165281;
        public static final int mindnow_iamcapable = 2131165267;
        public static final int mindnow_iamrightnow = 2131165265;
        public static final int mindnow_ifeelasiam = 2131165270;
        public static final int mindnow_lastitem = 2131165290;
        public static final int mindnow_missingentry = 2131165274;
        public static final int mindnow_msgdeleted = 2131165288;
        public static final int mindnow_mymottois = 2131165271;
        public static final int mindnow_nextevent = 2131165285;
        public static final int mindnow_rateyourmood = 2131165272;
        public static final int mindnow_reviewwithtime = 2131165278;
        public static final int mindnow_selectitem = 2131165291;
        public static final int mindnow_takeabreak = 2131165277;
        public static final int mindnow_thisisimportant = 2131165268;
        public static final int mindnow_thisisimportant_b = 2131165269;
        public static final int mindnow_unfinished = 2131165279;
        public static final int mindnow_unfinisheditem = 2131165289;
        public static final int moveevent_moveeventafter = 2131165300;
        public static final int pref = 2131165326;
        public static final int pref_beta = 2131165322;
        public static final int pref_blessings = 2131165351;
        public static final int pref_blessingskey = 2131165315;
        public static final int pref_blessingssummary = 2131165352;
        public static final int pref_categoryindex = 2131165323;
        public static final int pref_colorful = 2131165337;
        public static final int pref_colorfulkey = 2131165312;
        public static final int pref_colorfulsummary = 2131165338;
        public static final int pref_currentcategory = 2131165325;
        public static final int pref_currentview = 2131165306;
        public static final int pref_ftprelated = 2131165355;
        public static final int pref_ftprelatedsummary = 2131165356;
        public static final int pref_general = 2131165327;
        public static final int pref_generalsummary = 2131165328;
        public static final int pref_hostname = 2131165357;
        public static final int pref_hostnamekey = 2131165307;
        public static final int pref_hostnamesummary = 2131165358;
        public static final int pref_moreinfo = 2131165339;
        public static final int pref_moreinfokey = 2131165319;
        public static final int pref_moreinfosummary = 2131165340;
        public static final int pref_morning_go = 2131165349;
        public static final int pref_morning_gokey = 2131165314;
        public static final int pref_morning_gosummary = 2131165350;
        public static final int pref_password = 2131165361;
        public static final int pref_passwordkey = 2131165309;
        public static final int pref_passwordsummary = 2131165362;
        public static final int pref_plannednexteventtime = 2131165304;
        public static final int pref_plannednexteventtype = 2131165305;
        public static final int pref_raster = 2131165341;
        public static final int pref_rasterkey = 2131165313;
        public static final int pref_rastersummary = 2131165342;
        public static final int pref_selection = 2131165345;
        public static final int pref_selectionkey = 2131165317;
        public static final int pref_selectionsummary = 2131165346;
        public static final int pref_swipedelaykey = 2131165316;
        public static final int pref_time = 2131165347;
        public static final int pref_timesummary = 2131165348;
        public static final int pref_tone = 2131165329;
        public static final int pref_toneblessings = 2131165333;
        public static final int pref_toneblessingskey = 2131165321;
        public static final int pref_toneblessingssummary = 2131165334;
        public static final int pref_tonekey = 2131165310;
        public static final int pref_tonemindnow = 2131165331;
        public static final int pref_tonemindnowkey = 2131165320;
        public static final int pref_tonemindnowsummary = 2131165332;
        public static final int pref_tonesummary = 2131165330;
        public static final int pref_username = 2131165359;
        public static final int pref_usernamekey = 2131165308;
        public static final int pref_usernamesummary = 2131165360;
        public static final int pref_vibrate = 2131165335;
        public static final int pref_vibratekey = 2131165311;
        public static final int pref_vibratesummary = 2131165336;
        public static final int pref_waittime = 2131165353;
        public static final int pref_waittimekey = 2131165318;
        public static final int pref_waittimesummary = 2131165354;
        public static final int pref_whoandwhere = 2131165343;
        public static final int pref_whoandwherekey = 2131165324;
        public static final int pref_whoandwheresummary = 2131165344;
        public static final int selectitem_addnew = 2131165294;
        public static final int selectitem_change = 2131165295;
        public static final int selectitem_changeall = 2131165297;
        public static final int selectitem_chooseaddchange = 2131165298;
        public static final int selectitem_chooseaddchangeexplained = 2131165299;
        public static final int selectitem_indb = 2131165296;
        public static final int store_picture_message = 2131165209;
        public static final int store_picture_title = 2131165210;
        public static final int swiped_noalarmuntil = 2131165246;
        public static final int timer_headline_blessing = 2131165301;
        public static final int timer_headline_mindnow = 2131165302;
        public static final int timer_swipeexplain = 2131165303;
        public string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131296257;
        public static final int Theme_IAPTheme = 2131296256;
        public static final int dialog_light = 2131296258;
        public style() {
        }
    }

    public static final class xml {
        public static final int lay_preferences = 2130968576;
        public xml() {
        }
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        public static final int[] AdsAttrs = new int[]{2130771974, 2130771975, 2130771976};
        public static final int[] LoadingImageView = new int[]{2130771968, 2130771969, 2130771970};
        public static final int[] SignInButton = new int[]{2130771971, 2130771972, 2130771973};


        public styleable() {
        }
    }
}
