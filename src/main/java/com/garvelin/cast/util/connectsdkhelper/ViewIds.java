/*
 * Defines int view id constants whose values rise strictly from 2131361879 at the top to
 * 2131363852 at the bottom, so no two names share a value. The class keeps no state, has no
 * methods and needs no order of calls; each constant is read on its own. The span from lowest to
 * highest value is 1973, and far fewer names than that are used, so most values in the range have
 * no entry. Because every value occurs once, any set of these names can be used together as case
 * labels of one switch without a duplicate-label error.
 */
package com.garvelin.cast.util.connectsdkhelper;

/**
 * Holds the view id constants for this package as a final class (named ViewIds: a top-level R$id
 * would clash with the R that aapt generates for this package). Every member is a public static
 * final int with a literal initializer, so it is a compile-time constant. Java copies such values
 * into each class that reads them when that class is compiled. Editing a value here has no effect
 * on code compiled earlier until that code is rebuilt as well.
 */
public final class ViewIds {
   /**
    * Names of the form id_<number> carry their own value in the name. Every such entry in this
    * file keeps that rule, so renumbering one without renaming it would break the link between
    * name and value.
    */
   public static final int id_2131361879 = 2131361879;
   /**
    * The numbered entries do not follow on from one another: 2131361879, 2131361882 and 2131361890
    * leave gaps of 3 and 8. The next name cannot be worked out from the last one, so look up the
    * exact number before assuming an entry exists.
    */
   public static final int id_2131361882 = 2131361882;
   public static final int id_2131361890 = 2131361890;
   public static final int id_2131361903 = 2131361903;
   public static final int id_2131361904 = 2131361904;
   public static final int id_2131361907 = 2131361907;
   public static final int id_2131361915 = 2131361915;
   public static final int id_2131361917 = 2131361917;
   /**
    * Between 2131361917 and 2131361970 lies a gap of 53 values with no entry. A new constant whose
    * value falls inside a gap like this belongs at that point in the list, so that the ascending
    * order holds.
    */
   public static final int id_2131361970 = 2131361970;
   public static final int id_2131361974 = 2131361974;
   public static final int id_2131361976 = 2131361976;
   public static final int id_2131361981 = 2131361981;
   /**
    * 2131362003 through 2131362007 are five consecutive values. 2131362008 has no entry, and the
    * run resumes with 2131362009 through 2131362014, six more, so a run can break at a single
    * value.
    */
   public static final int id_2131362003 = 2131362003;
   public static final int id_2131362004 = 2131362004;
   public static final int id_2131362005 = 2131362005;
   public static final int id_2131362006 = 2131362006;
   public static final int id_2131362007 = 2131362007;
   public static final int id_2131362009 = 2131362009;
   public static final int id_2131362010 = 2131362010;
   public static final int id_2131362011 = 2131362011;
   public static final int id_2131362012 = 2131362012;
   public static final int id_2131362013 = 2131362013;
   public static final int id_2131362014 = 2131362014;
   public static final int id_2131362021 = 2131362021;
   /**
    * 2131362023 through 2131362039 are seventeen consecutive values, the longest run among the
    * numbered names before the first descriptive entry. It stops at 2131362040 and 2131362041,
    * which have no entry.
    */
   public static final int id_2131362023 = 2131362023;
   public static final int id_2131362024 = 2131362024;
   public static final int id_2131362025 = 2131362025;
   public static final int id_2131362026 = 2131362026;
   public static final int id_2131362027 = 2131362027;
   public static final int id_2131362028 = 2131362028;
   public static final int id_2131362029 = 2131362029;
   public static final int id_2131362030 = 2131362030;
   public static final int id_2131362031 = 2131362031;
   public static final int id_2131362032 = 2131362032;
   public static final int id_2131362033 = 2131362033;
   public static final int id_2131362034 = 2131362034;
   public static final int id_2131362035 = 2131362035;
   public static final int id_2131362036 = 2131362036;
   public static final int id_2131362037 = 2131362037;
   public static final int id_2131362038 = 2131362038;
   public static final int id_2131362039 = 2131362039;
   public static final int id_2131362042 = 2131362042;
   public static final int id_2131362044 = 2131362044;
   public static final int id_2131362045 = 2131362045;
   public static final int id_2131362046 = 2131362046;
   public static final int id_2131362047 = 2131362047;
   /**
    * 2131362050 and 2131362051, 2131362055 and 2131362056, 2131362058 and 2131362059 come as
    * adjacent pairs with small gaps between them, so even nearby values cannot be guessed from
    * line position.
    */
   public static final int id_2131362050 = 2131362050;
   public static final int id_2131362051 = 2131362051;
   public static final int id_2131362055 = 2131362055;
   public static final int id_2131362056 = 2131362056;
   public static final int id_2131362058 = 2131362058;
   public static final int id_2131362059 = 2131362059;
   public static final int id_2131362070 = 2131362070;
   public static final int id_2131362073 = 2131362073;
   public static final int id_2131362086 = 2131362086;
   public static final int id_2131362116 = 2131362116;
   public static final int id_2131362118 = 2131362118;
   public static final int id_2131362128 = 2131362128;
   public static final int id_2131362141 = 2131362141;
   public static final int id_2131362147 = 2131362147;
   public static final int id_2131362149 = 2131362149;
   public static final int id_2131362170 = 2131362170;
   public static final int id_2131362172 = 2131362172;
   public static final int id_2131362175 = 2131362175;
   public static final int id_2131362191 = 2131362191;
   public static final int id_2131362193 = 2131362193;
   /**
    * 2131362196 through 2131362200 are five consecutive numbered values. Each name still equals
    * its value, so the name alone confirms the id without reading the right-hand side.
    */
   public static final int id_2131362196 = 2131362196;
   public static final int id_2131362197 = 2131362197;
   public static final int id_2131362198 = 2131362198;
   public static final int id_2131362199 = 2131362199;
   public static final int id_2131362200 = 2131362200;
   public static final int id_2131362214 = 2131362214;
   /**
    * id_2131362220 to id_2131362222 are three consecutive values. After them the next value,
    * 2131362236, belongs to mbridge_radio_group, the first descriptive name; every entry below it
    * is a numbered one.
    */
   public static final int id_2131362220 = 2131362220;
   public static final int id_2131362221 = 2131362221;
   public static final int id_2131362222 = 2131362222;
   /**
    * Entries with descriptive names are mixed in among the numbered ones by value, not grouped by
    * name. To find a neighbour, look it up by number rather than alphabetically.
    */
   public static final int mbridge_radio_group = 2131362236;
   /**
    * id_2131362237 holds the value right after mbridge_radio_group at 2131362236. Numbered and
    * descriptive names share one value sequence, so they can sit on adjacent values.
    */
   public static final int id_2131362237 = 2131362237;
   /**
    * This name differs from mbridge_sv_starlevel only by the trailing 2, and the two hold
    * different values. Swapping one for the other compiles without complaint but points at a
    * different view.
    */
   public static final int mbridge_sv_starlevel2 = 2131362254;
   /**
    * From mbridge_sv_starlevel2 at 2131362254 up to mbridge_textLayout at 2131362265 the values
    * are twelve consecutive integers, with descriptive names mixed into the run of numbered ones.
    * The run ends there, and the next value is 2131362277.
    */
   public static final int id_2131362255 = 2131362255;
   public static final int id_2131362256 = 2131362256;
   public static final int id_2131362257 = 2131362257;
   public static final int id_2131362258 = 2131362258;
   public static final int id_2131362259 = 2131362259;
   public static final int id_2131362260 = 2131362260;
   public static final int id_2131362261 = 2131362261;
   public static final int id_2131362262 = 2131362262;
   /**
    * mbridge_rn_main_jsbridge holds 2131362263, between id_2131362262 and id_2131362264. A
    * numbered entry for 2131362263 would give that value a second name, and two names with one
    * value could not both be case labels in the same switch.
    */
   public static final int mbridge_rn_main_jsbridge = 2131362263;
   public static final int id_2131362264 = 2131362264;
   /**
    * The names mbridge_textLayout, mbridge_text_layout, mbridge_textLayout_c and
    * mbridge_text_layout_c are four separate identifiers with four different values. Java names
    * are case-sensitive and underscores count, so none of these can stand in for another.
    */
   public static final int mbridge_textLayout = 2131362265;
   public static final int id_2131362277 = 2131362277;
   public static final int id_2131362278 = 2131362278;
   public static final int id_2131362289 = 2131362289;
   public static final int id_2131362290 = 2131362290;
   public static final int id_2131362295 = 2131362295;
   public static final int id_2131362307 = 2131362307;
   public static final int id_2131362326 = 2131362326;
   public static final int mbridge_reward_bottom_rl = 2131362335;
   public static final int id_2131362390 = 2131362390;
   public static final int id_2131362402 = 2131362402;
   public static final int mbridge_reward_end_card_btn = 2131362406;
   public static final int id_2131362414 = 2131362414;
   public static final int id_2131362415 = 2131362415;
   public static final int id_2131362428 = 2131362428;
   public static final int id_2131362449 = 2131362449;
   public static final int id_2131362450 = 2131362450;
   /**
    * mbridge_image at 2131362453 opens a run of four consecutive values that goes on with
    * id_2131362454 through id_2131362456.
    */
   public static final int mbridge_image = 2131362453;
   public static final int id_2131362454 = 2131362454;
   public static final int id_2131362455 = 2131362455;
   public static final int id_2131362456 = 2131362456;
   public static final int id_2131362461 = 2131362461;
   public static final int id_2131362462 = 2131362462;
   public static final int id_2131362484 = 2131362484;
   public static final int id_2131362494 = 2131362494;
   public static final int id_2131362501 = 2131362501;
   public static final int id_2131362502 = 2131362502;
   /**
    * mbridge_cta_line ends the run 2131362501 to 2131362503. Its counterpart mbridge_cta_line_c
    * sits at 2131363093, 590 higher.
    */
   public static final int mbridge_cta_line = 2131362503;
   /**
    * mbridge_wv, mbridge_vfpv_c and id_2131362529 take three consecutive values, 2131362527 to
    * 2131362529. mbridge_vfpv_c lies below mbridge_vfpv at 2131362749, so here the suffixed name
    * holds the smaller value.
    */
   public static final int mbridge_wv = 2131362527;
   public static final int mbridge_vfpv_c = 2131362528;
   public static final int id_2131362529 = 2131362529;
   public static final int id_2131362539 = 2131362539;
   public static final int mbridge_reward_video_widget = 2131362554;
   public static final int id_2131362572 = 2131362572;
   public static final int id_2131362573 = 2131362573;
   public static final int id_2131362574 = 2131362574;
   public static final int id_2131362585 = 2131362585;
   /**
    * After id_2131362586 come 24 values with no entry, 2131362587 through 2131362610, before the
    * contiguous block opens at 2131362611.
    */
   public static final int id_2131362586 = 2131362586;
   /**
    * From here to mbridge_windwv_content_rl the values rise by exactly one per line, with no gaps.
    * This block covers 2131362611 through 2131362766, which is 156 entries. Inserting or removing
    * a value inside it would break that run.
    */
   public static final int mbridge_animation_click_view = 2131362611;
   public static final int mbridge_bottom_finger_bg = 2131362612;
   public static final int mbridge_bottom_icon_iv = 2131362613;
   public static final int mbridge_bottom_item_rl = 2131362614;
   public static final int mbridge_bottom_iv = 2131362615;
   public static final int mbridge_bottom_play_bg = 2131362616;
   public static final int mbridge_bottom_ration = 2131362617;
   public static final int mbridge_bottom_title_tv = 2131362618;
   public static final int mbridge_bt_container = 2131362619;
   public static final int mbridge_bt_container_root = 2131362620;
   public static final int mbridge_center_view = 2131362621;
   public static final int mbridge_choice_frl = 2131362622;
   public static final int mbridge_choice_one_countdown_tv = 2131362623;
   public static final int mbridge_cta_layout = 2131362624;
   public static final int mbridge_ec_layout_center = 2131362625;
   public static final int mbridge_ec_layout_top = 2131362626;
   public static final int mbridge_full_animation_content = 2131362627;
   public static final int mbridge_full_animation_player = 2131362628;
   public static final int mbridge_full_iv_close = 2131362629;
   public static final int mbridge_full_pb_loading = 2131362630;
   public static final int mbridge_full_player_parent = 2131362631;
   public static final int mbridge_full_rl_close = 2131362632;
   public static final int mbridge_full_rl_playcontainer = 2131362633;
   public static final int mbridge_full_tv_display_content = 2131362634;
   public static final int mbridge_full_tv_display_description = 2131362635;
   public static final int mbridge_full_tv_display_icon = 2131362636;
   public static final int mbridge_full_tv_display_title = 2131362637;
   public static final int mbridge_full_tv_feeds_star = 2131362638;
   public static final int mbridge_full_tv_install = 2131362639;
   public static final int mbridge_interstitial_iv_close = 2131362640;
   public static final int mbridge_interstitial_pb = 2131362641;
   public static final int mbridge_interstitial_wv = 2131362642;
   public static final int mbridge_iv_adbanner = 2131362643;
   public static final int mbridge_iv_adbanner_bg = 2131362644;
   public static final int mbridge_iv_appicon = 2131362645;
   public static final int mbridge_iv_close = 2131362646;
   public static final int mbridge_iv_flag = 2131362647;
   public static final int mbridge_iv_icon = 2131362648;
   public static final int mbridge_iv_iconbg = 2131362649;
   public static final int mbridge_iv_link = 2131362650;
   public static final int mbridge_iv_logo = 2131362651;
   public static final int mbridge_iv_pause = 2131362652;
   public static final int mbridge_iv_play = 2131362653;
   public static final int mbridge_iv_playend_pic = 2131362654;
   public static final int mbridge_iv_sound = 2131362655;
   public static final int mbridge_iv_sound_animation = 2131362656;
   public static final int mbridge_iv_vastclose = 2131362657;
   public static final int mbridge_iv_vastok = 2131362658;
   public static final int mbridge_layout_bottomLayout = 2131362659;
   public static final int mbridge_ll_loading = 2131362660;
   public static final int mbridge_ll_playerview_container = 2131362661;
   public static final int mbridge_lv_desc_tv = 2131362662;
   public static final int mbridge_lv_icon_iv = 2131362663;
   public static final int mbridge_lv_item_rl = 2131362664;
   public static final int mbridge_lv_iv = 2131362665;
   public static final int mbridge_lv_iv_bg = 2131362666;
   public static final int mbridge_lv_iv_burl = 2131362667;
   public static final int mbridge_lv_iv_cover = 2131362668;
   /**
    * mbridge_lv_sv_starlevel at 2131362669 is a third name containing starlevel, besides
    * mbridge_sv_starlevel at 2131362716 and mbridge_sv_starlevel2 at 2131362254. All three are
    * different ids.
    */
   public static final int mbridge_lv_sv_starlevel = 2131362669;
   public static final int mbridge_lv_title_tv = 2131362670;
   public static final int mbridge_lv_tv_install = 2131362671;
   public static final int mbridge_more_offer_ll_item = 2131362672;
   public static final int mbridge_moreoffer_hls = 2131362673;
   public static final int mbridge_my_big_img = 2131362674;
   public static final int mbridge_native_ec_controller = 2131362675;
   public static final int mbridge_native_ec_layer_layout = 2131362676;
   public static final int mbridge_native_ec_layout = 2131362677;
   public static final int mbridge_native_endcard_feed_btn = 2131362678;
   public static final int mbridge_native_order_camp_controller = 2131362679;
   public static final int mbridge_native_order_camp_feed_btn = 2131362680;
   public static final int mbridge_native_pb = 2131362681;
   public static final int mbridge_native_rl_root = 2131362682;
   public static final int mbridge_nativex_webview_layout = 2131362683;
   public static final int mbridge_nativex_webview_layout_webview = 2131362684;
   public static final int mbridge_order_view_h_lv = 2131362685;
   public static final int mbridge_order_view_iv_close = 2131362686;
   public static final int mbridge_order_view_lv = 2131362687;
   public static final int mbridge_order_viewed_tv = 2131362688;
   public static final int mbridge_playercommon_ll_loading = 2131362689;
   public static final int mbridge_playercommon_ll_sur_container = 2131362690;
   public static final int mbridge_playercommon_rl_root = 2131362691;
   public static final int mbridge_progress = 2131362692;
   /**
    * mbridge_progress, mbridge_progressBar and mbridge_progressBar1 hold 2131362692, 2131362693
    * and 2131362694. Further on, mbridge_progress_c is 2131363028 and mbridge_progress_layout is
    * 2131363287, so each added digit or suffix gives a separate id.
    */
   public static final int mbridge_progressBar = 2131362693;
   public static final int mbridge_progressBar1 = 2131362694;
   public static final int mbridge_reward_bottom_widget = 2131362695;
   public static final int mbridge_reward_choice_one_like_iv = 2131362696;
   public static final int mbridge_reward_click_tv = 2131362697;
   public static final int mbridge_reward_cta_layout = 2131362698;
   public static final int mbridge_reward_desc_tv = 2131362699;
   public static final int mbridge_reward_end_card_item_iv = 2131362700;
   public static final int mbridge_reward_end_card_item_title_tv = 2131362701;
   public static final int mbridge_reward_end_card_like_tv = 2131362702;
   public static final int mbridge_reward_end_card_more_offer_rl = 2131362703;
   public static final int mbridge_reward_end_card_offer_title_rl = 2131362704;
   public static final int mbridge_reward_icon_riv = 2131362705;
   public static final int mbridge_reward_logo_iv = 2131362706;
   public static final int mbridge_reward_popview = 2131362707;
   public static final int mbridge_reward_root_container = 2131362708;
   public static final int mbridge_reward_segment_progressbar = 2131362709;
   public static final int mbridge_reward_stars_mllv = 2131362710;
   public static final int mbridge_reward_title_tv = 2131362711;
   public static final int mbridge_rl_content = 2131362712;
   public static final int mbridge_rl_mediaview_root = 2131362713;
   public static final int mbridge_rl_playing_close = 2131362714;
   public static final int mbridge_sound_switch = 2131362715;
   /**
    * This holds 2131362716, which is 462 more than mbridge_sv_starlevel2 at 2131362254, so the
    * name ending in 2 has the lower value.
    */
   public static final int mbridge_sv_starlevel = 2131362716;
   public static final int mbridge_tag_icon = 2131362717;
   public static final int mbridge_tag_title = 2131362718;
   public static final int mbridge_temp_container = 2131362719;
   /**
    * The names mbridge_textView here and mbridge_textview further down differ only in the case of
    * one letter. They are different constants with different values.
    */
   public static final int mbridge_textView = 2131362720;
   public static final int mbridge_text_layout = 2131362721;
   public static final int mbridge_textureview = 2131362722;
   public static final int mbridge_title_layout = 2131362723;
   public static final int mbridge_top_control = 2131362724;
   public static final int mbridge_top_finger_bg = 2131362725;
   public static final int mbridge_top_icon_iv = 2131362726;
   public static final int mbridge_top_item_rl = 2131362727;
   public static final int mbridge_top_iv = 2131362728;
   public static final int mbridge_top_play_bg = 2131362729;
   public static final int mbridge_top_ration = 2131362730;
   public static final int mbridge_top_title_tv = 2131362731;
   public static final int mbridge_tv_appdesc = 2131362732;
   public static final int mbridge_tv_apptitle = 2131362733;
   public static final int mbridge_tv_count = 2131362734;
   public static final int mbridge_tv_cta = 2131362735;
   public static final int mbridge_tv_desc = 2131362736;
   public static final int mbridge_tv_install = 2131362737;
   public static final int mbridge_tv_number = 2131362738;
   public static final int mbridge_tv_number_layout = 2131362739;
   public static final int mbridge_tv_reward_status = 2131362740;
   public static final int mbridge_tv_title = 2131362741;
   public static final int mbridge_tv_vasttag = 2131362742;
   public static final int mbridge_tv_vasttitle = 2131362743;
   public static final int mbridge_vec_btn = 2131362744;
   public static final int mbridge_vec_iv_close = 2131362745;
   public static final int mbridge_vec_iv_icon = 2131362746;
   public static final int mbridge_vec_tv_desc = 2131362747;
   public static final int mbridge_vec_tv_title = 2131362748;
   /**
    * mbridge_vfpv at 2131362749 and mbridge_vfpv_fl at 2131362750 are adjacent. Other names that
    * begin with mbridge_vfpv range from 2131362528 up to 2131363225, so the prefix says nothing
    * about where the value lies.
    */
   public static final int mbridge_vfpv = 2131362749;
   public static final int mbridge_vfpv_fl = 2131362750;
   public static final int mbridge_video_common_alertview_cancel_button = 2131362751;
   public static final int mbridge_video_common_alertview_confirm_button = 2131362752;
   public static final int mbridge_video_common_alertview_contentview = 2131362753;
   public static final int mbridge_video_common_alertview_contentview_scrollview = 2131362754;
   public static final int mbridge_video_common_alertview_line = 2131362755;
   public static final int mbridge_video_common_alertview_titleview = 2131362756;
   public static final int mbridge_video_progress_bar = 2131362757;
   public static final int mbridge_video_templete_container = 2131362758;
   public static final int mbridge_video_templete_progressbar = 2131362759;
   public static final int mbridge_video_templete_videoview = 2131362760;
   public static final int mbridge_video_templete_webview_parent = 2131362761;
   public static final int mbridge_videoview_bg = 2131362762;
   public static final int mbridge_view_cover = 2131362763;
   public static final int mbridge_viewgroup_ctaroot = 2131362764;
   public static final int mbridge_windwv_close = 2131362765;
   public static final int mbridge_windwv_content_rl = 2131362766;
   /**
    * The contiguous block ends at 2131362766, and id_2131362777 comes 11 values later, after ten
    * values with no entry.
    */
   public static final int id_2131362777 = 2131362777;
   /**
    * From here to mbridge_tv_number_view, 2131362779 through 2131362787 are nine consecutive
    * values: six numbered names and three descriptive ones, with mbridge_click in the middle at
    * 2131362783.
    */
   public static final int id_2131362779 = 2131362779;
   public static final int id_2131362780 = 2131362780;
   public static final int id_2131362781 = 2131362781;
   public static final int mbridge_reward_end_card_item_ad_title_rl = 2131362782;
   /**
    * The plain mbridge_click sits among numbered entries, while related names such as
    * mbridge_reward_click_tv appear elsewhere. Each name resolves only to its own value, whatever
    * its prefix suggests.
    */
   public static final int mbridge_click = 2131362783;
   public static final int id_2131362784 = 2131362784;
   public static final int id_2131362785 = 2131362785;
   public static final int id_2131362786 = 2131362786;
   public static final int mbridge_tv_number_view = 2131362787;
   /**
    * After mbridge_tv_number_view at 2131362787 the next value is 2131362934, a jump of 147. The
    * related name mbridge_tv_number_view_layout sits at 2131363002, 215 above it.
    */
   public static final int id_2131362934 = 2131362934;
   public static final int id_2131362937 = 2131362937;
   public static final int id_2131362941 = 2131362941;
   /**
    * Many names come in pairs where one form ends in _c and the other has no suffix, for example
    * mbridge_temp_container and mbridge_temp_container_c. Each member of a pair has its own value,
    * and neither one is derived from the other.
    */
   public static final int mbridge_temp_container_c = 2131362946;
   public static final int mbridge_text_layout_c = 2131362954;
   public static final int mbridge_video_templete_web = 2131362955;
   public static final int id_2131362956 = 2131362956;
   public static final int mbridge_iv_cover = 2131362960;
   public static final int mbridge_title_layout_c = 2131362961;
   public static final int id_2131362962 = 2131362962;
   public static final int mbridge_vfpv_c_close = 2131362977;
   public static final int id_2131362978 = 2131362978;
   public static final int id_2131362988 = 2131362988;
   public static final int mbridge_windwv_img_rl = 2131362989;
   public static final int id_2131362990 = 2131362990;
   /**
    * mbridge_desc_layout holds 2131362991, and mbridge_desc_layout_c holds 2131363428, 437 higher.
    */
   public static final int mbridge_desc_layout = 2131362991;
   public static final int id_2131362992 = 2131362992;
   public static final int id_2131363001 = 2131363001;
   public static final int mbridge_tv_number_view_layout = 2131363002;
   /**
    * mbridge_textLayout_c at 2131363003 falls in a run of seven consecutive values, 2131363001 to
    * 2131363007, in which numbered and descriptive names are mixed.
    */
   public static final int mbridge_textLayout_c = 2131363003;
   public static final int id_2131363004 = 2131363004;
   public static final int mbridge_title_layout_widget = 2131363005;
   public static final int mbridge_reward_video_image_widget = 2131363006;
   public static final int id_2131363007 = 2131363007;
   public static final int mbridge_iv_button_bg = 2131363018;
   public static final int mbridge_progress_c = 2131363028;
   public static final int id_2131363030 = 2131363030;
   public static final int id_2131363040 = 2131363040;
   public static final int mbridge_vfpv_c_nv_c = 2131363043;
   public static final int mbridge_playercommon_wv = 2131363048;
   public static final int mbridge_jscommon_webview_layout = 2131363051;
   /**
    * 2131363053 through 2131363062 are ten consecutive values, and the only numbered name among
    * them is id_2131363058.
    */
   public static final int mbridge_reward_native_micro_c_surface = 2131363053;
   public static final int mbridge_reward_native_micro_native_remove_view = 2131363054;
   public static final int mbridge_iv_appicon_c = 2131363055;
   public static final int mbridge_cta_container = 2131363056;
   public static final int mbridge_text_c = 2131363057;
   public static final int id_2131363058 = 2131363058;
   public static final int mbridge_iv_adbanner_c = 2131363059;
   public static final int mbridge_reward_native_nv_remove_view = 2131363060;
   public static final int mbridge_vfpv_remove_view = 2131363061;
   public static final int mbridge_vfpv_c_remove_view = 2131363062;
   public static final int mbridge_cta_line_c = 2131363093;
   public static final int mbridge_layout_bottom = 2131363095;
   public static final int mbridge_ll_playerview_container_c = 2131363098;
   public static final int mbridge_iv_close_c = 2131363108;
   public static final int mbridge_vfpv_remove_subview = 2131363112;
   public static final int mbridge_title_text_c = 2131363124;
   public static final int mbridge_rl_footer = 2131363132;
   public static final int mbridge_cta_container_widget = 2131363133;
   public static final int id_2131363145 = 2131363145;
   /**
    * The names mbridge_body, mbridge_body_layout, mbridge_body_layout_c, mbridge_body_layout_fb
    * and mbridge_body_text are all separate constants. Choosing one by similarity of name gives a
    * different id.
    */
   public static final int mbridge_body = 2131363150;
   public static final int mbridge_vfpv_c_remove_subview = 2131363153;
   public static final int mbridge_reward_native_remove_subview = 2131363154;
   public static final int mbridge_tv_desc_c = 2131363155;
   public static final int mbridge_reward_native_remove_view = 2131363156;
   public static final int mbridge_tv_cta_c = 2131363158;
   /**
    * mbridge_controller at 2131363164 and mbridge_mraid_webview_layout at 2131363165 are adjacent.
    * mbridge_mraid_webview sits at 2131363273, 108 higher.
    */
   public static final int mbridge_controller = 2131363164;
   public static final int mbridge_mraid_webview_layout = 2131363165;
   public static final int id_2131363169 = 2131363169;
   public static final int mbridge_desc_text_widget = 2131363175;
   public static final int mbridge_tl_tabs = 2131363178;
   public static final int mbridge_vfpv_c_ec_layout = 2131363195;
   public static final int mbridge_end_card_item_desc_all_rl = 2131363223;
   public static final int mbridge_vfpv_c_ll_pro = 2131363224;
   public static final int mbridge_vfpv_c_banner = 2131363225;
   public static final int mbridge_call_tv = 2131363229;
   public static final int mbridge_call = 2131363230;
   public static final int mbridge_tv_appdesc_c = 2131363244;
   /**
    * 2131363270 through 2131363277 are eight consecutive values, and all of them have descriptive
    * names.
    */
   public static final int mbridge_reward_native_feed_btn = 2131363270;
   public static final int mbridge_desc_text_c = 2131363271;
   public static final int mbridge_vast_close_btn = 2131363272;
   public static final int mbridge_mraid_webview = 2131363273;
   public static final int mbridge_native_nv_container = 2131363274;
   public static final int mbridge_reward_native_micro_nv_subview = 2131363275;
   public static final int mbridge_reward_native_micro_ec_layout = 2131363276;
   public static final int mbridge_reward_native_remove_remote_subview = 2131363277;
   public static final int mbridge_reward_native_micro_remove_view = 2131363280;
   public static final int mbridge_more_offer_vpi_indicator_layout = 2131363284;
   public static final int mbridge_video_common_alertview_close = 2131363285;
   public static final int mbridge_reward_ec_ll = 2131363286;
   public static final int mbridge_progress_layout = 2131363287;
   public static final int mbridge_title_text_widget = 2131363288;
   /**
    * mbridge_textview holds 2131363289, which is 569 above mbridge_textView at 2131362720, so
    * changing only the case of one letter changes the id by that amount.
    */
   public static final int mbridge_textview = 2131363289;
   public static final int mbridge_reward_view = 2131363290;
   public static final int mbridge_video_progress = 2131363292;
   public static final int mbridge_vpi_indicator = 2131363293;
   public static final int mbridge_reward_native_micro_remove_subview = 2131363294;
   public static final int mbridge_body_layout = 2131363295;
   public static final int mbridge_reward_native_remote_nv_subview = 2131363296;
   public static final int id_2131363297 = 2131363297;
   public static final int mbridge_reward_native_micro_cta_container = 2131363298;
   public static final int mbridge_reward_native_remote_nv_ec_layout = 2131363299;
   /**
    * 2131363338 through 2131363367 are thirty consecutive values, the longest run after the block
    * that starts at 2131362611. Only two numbered names fall inside it: id_2131363354 and
    * id_2131363366.
    */
   public static final int mbridge_reward_ad_feedback_txt = 2131363338;
   public static final int mbridge_video_templete_progress_bar = 2131363339;
   public static final int mbridge_video_templete_container_view = 2131363340;
   public static final int mbridge_video_templete_play_bar_rl = 2131363341;
   public static final int mbridge_desc_text = 2131363342;
   public static final int mbridge_iv_banner = 2131363343;
   public static final int mbridge_native_micro_native_local_template_remove_view = 2131363344;
   public static final int mbridge_native_micro_native_local_image_remove_view = 2131363345;
   public static final int mbridge_reward_native_set = 2131363346;
   public static final int mbridge_reward_native_feedback_btn = 2131363347;
   public static final int mbridge_reward_native_remove_remote_vfpv = 2131363348;
   public static final int mbridge_reward_native_container = 2131363349;
   public static final int mbridge_native_native_remove_view = 2131363350;
   public static final int mbridge_viewgroup = 2131363351;
   public static final int mbridge_webview = 2131363352;
   public static final int mbridge_reward_native_title_bar_layout = 2131363353;
   public static final int id_2131363354 = 2131363354;
   public static final int mbridge_title_text = 2131363355;
   public static final int mbridge_reward_native_remote_ec_layout = 2131363356;
   public static final int mbridge_reward_native_subview_common_nv_ll_remove_view = 2131363357;
   public static final int mbridge_close = 2131363358;
   public static final int mbridge_video_templete_progress = 2131363359;
   public static final int mbridge_reward_native_back_img_btn = 2131363360;
   public static final int mbridge_reward_native_remote_remove_view = 2131363361;
   public static final int mbridge_appdesc = 2131363362;
   public static final int mbridge_native_native_image_remove_view = 2131363363;
   public static final int mbridge_reward_native_remote_remove_subview = 2131363364;
   public static final int mbridge_native_native_remove_subview = 2131363365;
   /**
    * id_2131363366 has the highest value of any numbered name, and every entry above it has a
    * descriptive name. The lowest value in the class, 2131361879, also belongs to a numbered name.
    */
   public static final int id_2131363366 = 2131363366;
   public static final int mbridge_native_native_template_remove_view = 2131363367;
   public static final int mbridge_more_offer_vpi = 2131363372;
   public static final int mbridge_reward_rl = 2131363373;
   public static final int mbridge_reward_title_tv_window = 2131363374;
   public static final int mbridge_reward_wv = 2131363375;
   public static final int mbridge_reward_remove_remote_video_bg = 2131363376;
   public static final int mbridge_video_common_alertview_message = 2131363377;
   /**
    * mbridge_title_layout_fb through mbridge_rl_nv take six consecutive values, 2131363389 to
    * 2131363394, as the six entries from 2131363372 to 2131363377 do above. The _fb form is its
    * own id: mbridge_title_layout is 2131362723 and mbridge_title_layout_fb is 2131363389.
    */
   public static final int mbridge_title_layout_fb = 2131363389;
   public static final int mbridge_body_layout_fb = 2131363390;
   public static final int mbridge_video_common_alertview_iv_back = 2131363391;
   public static final int mbridge_layout_icon_fb = 2131363392;
   public static final int mbridge_video_common_alertview_title = 2131363393;
   public static final int mbridge_rl_nv = 2131363394;
   public static final int mbridge_appdesc_fb = 2131363400;
   public static final int mbridge_appname_fb = 2131363401;
   public static final int mbridge_reward_layout = 2131363403;
   public static final int mbridge_video_common_alertview_webview = 2131363416;
   /**
    * mbridge_body_layout_c at 2131363426 is the highest of the body layout names;
    * mbridge_body_layout is 2131363295 and mbridge_body_layout_fb is 2131363390.
    */
   public static final int mbridge_body_layout_c = 2131363426;
   public static final int mbridge_webview_container = 2131363427;
   public static final int mbridge_desc_layout_c = 2131363428;
   public static final int mbridge_rl_body = 2131363429;
   public static final int mbridge_video_common_alertview_progressbar = 2131363430;
   /**
    * The values in this stretch jump well ahead of the entry before them. Gaps between values are
    * normal in this file and do not signal a missing entry.
    */
   public static final int mbridge_desc = 2131363717;
   /**
    * mbridge_desc, mbridge_body_text, mbridge_title and mbridge_native_nv_body_layout hold the
    * four consecutive values 2131363717 to 2131363720.
    */
   public static final int mbridge_body_text = 2131363718;
   public static final int mbridge_title = 2131363719;
   public static final int mbridge_native_nv_body_layout = 2131363720;
   public static final int mbridge_head_text = 2131363726;
   public static final int mbridge_delete = 2131363727;
   public static final int mbridge_native_nv_localimg = 2131363728;
   public static final int mbridge_title_refer = 2131363729;
   public static final int mbridge_desc_refer = 2131363730;
   public static final int mbridge_native_nv_iv_icon = 2131363753;
   public static final int mbridge_native_nv_link = 2131363754;
   public static final int mbridge_lv_apk_download_size = 2131363759;
   public static final int mbridge_lv_apk_status_tv = 2131363766;
   public static final int mbridge_lv_root_rl = 2131363768;
   public static final int mbridge_lv_apk_scrollview = 2131363769;
   public static final int mbridge_lv_app_icon_iv = 2131363788;
   public static final int mbridge_lv_apk_info_rl = 2131363797;
   /**
    * mbridge_lv_apk_info_rl1 at 2131363798 is one above mbridge_lv_apk_info_rl.
    * mbridge_sv_starlevel2, by contrast, is lower than its plain form, so a trailing digit gives
    * no fixed direction.
    */
   public static final int mbridge_lv_apk_info_rl1 = 2131363798;
   public static final int mbridge_lv_apk_desc_tv = 2131363799;
   public static final int mbridge_lv_apk_bt = 2131363800;
   public static final int mbridge_lv_app_title_tv = 2131363802;
   public static final int mbridge_lv_app_desc_tv = 2131363803;
   public static final int mbridge_lv_star_div = 2131363804;
   public static final int mbridge_lv_cta_sv = 2131363805;
   public static final int mbridge_ll_card = 2131363806;
   public static final int mbridge_card_title = 2131363807;
   public static final int mbridge_ll_video = 2131363819;
   /**
    * 2131363826 through 2131363834 are nine consecutive values, from mbridge_root_rl down to
    * mbridge_reward_end_card_item_view.
    */
   public static final int mbridge_root_rl = 2131363826;
   public static final int mbridge_end_card_one_item_rl = 2131363827;
   public static final int mbridge_item_app_title_tv = 2131363828;
   public static final int mbridge_item_app_icon_iv = 2131363829;
   public static final int mbridge_item_apk_bt = 2131363830;
   public static final int mbridge_item_apk_title_tv = 2131363831;
   public static final int mbridge_main_ll = 2131363832;
   public static final int mbridge_end_card_progress = 2131363833;
   public static final int mbridge_reward_end_card_item_view = 2131363834;
   /**
    * These two names lack the prefix shared by most descriptive entries. They are still ordinary
    * members of this class, and the same rules of distinct, ascending values apply to them.
    */
   public static final int windvane_activity_root = 2131363848;
   /**
    * wv_content at 2131363851 has a value far from mbridge_wv at 2131362527. 2131363849 and
    * 2131363850 have no entry.
    */
   public static final int wv_content = 2131363851;
   /**
    * This holds 2131363852, the largest value, which leaves 16119795 before Integer.MAX_VALUE. Any
    * int literal must stay at or below 2147483647, or it does not compile. A new entry after this
    * line needs a value above 2131363852 to keep the ascending order, and a value equal to an
    * existing one would make two names the same id.
    */
   public static final int mbridge_reward_loading_rl = 2131363852;

   /**
    * The private constructor stops this class from being instantiated from outside. Together with
    * the final modifier it keeps the class a pure holder of static constants, so members are
    * always read as ViewIds.name and never through an instance.
    */
   private ViewIds() {
   }
}
