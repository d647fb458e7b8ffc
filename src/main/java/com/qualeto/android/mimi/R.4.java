package com.qualeto.android.mimi;

/**
 * Auto-generated class containing references to application resources
 */
public final class R {

    public static final class drawable {

        public static final int inset_list_view_divider = 0x7f020168;
        public static final int item_background_holo_light = 0x7f020169;
        public static final int item_background_holo_light_white_bg = 0x7f02016a;
        public static final int list_focused_holo = 0x7f02016b;
        public static final int list_longpressed_holo_light = 0x7f02016c;
        public static final int list_pressed_holo_light = 0x7f02016d;
        public static final int list_selector_background_transition_holo_light = 0x7f02016e;
        public static final int list_selector_disabled_holo_light = 0x7f02016f;
        public static final int nearby_setting_sex_button_female_selected_bg = 0x7f020170;
        public static final int nearby_setting_sex_button_male_selected_bg = 0x7f020171;
        public static final int nearby_setting_sex_button_unselected_bg = 0x7f020172;
        public static final int notice_dialog_bg = 0x7f020173;
        public static final int notification_bg = 0x7f020174;
        public static final int password_dialog_input_border = 0x7f020175;
        public static final int play_voice_converser = 0x7f020176;
        public static final int play_voice_login_user = 0x7f020177;
        public static final int poll_candidate_vote_btn_1 = 0x7f020178;
        public static final int poll_candidate_vote_btn_2 = 0x7f020179;
        public static final int poll_rank_bg = 0x7f02017a;
        public static final int progress_bar_bg = 0x7f02017b;
        public static final int progress_bar_inner_bg = 0x7f02017c;
        public static final int progress_bar_state_green = 0x7f02017d;
        public static final int progress_bar_state_red = 0x7f02017e;
        public static final int progress_medium_holo = 0x7f02017f;
        public static final int quick_selection_bar_bg = 0x7f020180;
        public static final int quick_selection_overlay_bg = 0x7f020181;
        public static final int record_voice_speaking = 0x7f020182;
        public static final int red_button_bg = 0x7f020183;
        public static final int search_view_bg = 0x7f020184;
        public static final int section_list_bg = 0x7f020185;
        public static final int share_edit_text_bg = 0x7f020186;
        public static final int share_secret_bg_footer = 0x7f020187;
        public static final int share_template_circle_image_1 = 0x7f020188;
        public static final int share_template_circle_image_2 = 0x7f020189;
        public static final int share_template_circle_image_3 = 0x7f02018a;
        public static final int share_template_circle_image_4 = 0x7f02018b;
        public static final int share_template_circle_image_5 = 0x7f02018c;
        public static final int share_template_circle_image_6 = 0x7f02018d;
        public static final int slide_check_box = 0x7f02018e;
        public static final int slide_check_box_checked = 0x7f02018f;
        public static final int slide_check_box_normal = 0x7f020190;
        public static final int spinner_30_inner_holo = 0x7f020191;
        public static final int spinner_30_outer_holo = 0x7f020192;
        public static final int switch_question_btn_bg = 0x7f020193;
        public static final int tab_indicator = 0x7f020194;
        public static final int tab_indicator_selected = 0x7f020195;
        public static final int textfield_default_holo_light = 0x7f020196;
        public static final int textfield_focused_holo_light = 0x7f020197;
        public static final int textfield_subfield_focused_holo_light = 0x7f020198;
        public static final int textfield_subfield_holo_light = 0x7f020199;
        public static final int tip_guidance_bg = 0x7f02019a;
        public static final int title_sign = 0x7f02019b;
        public static final int toggle_check_box = 0x7f02019c;
        public static final int voice_audition_item_playing_cover = 0x7f02019d;
        public static final int voice_audition_item_selected_border = 0x7f02019e;
        public static final int voice_audition_selected_point = 0x7f02019f;
        public static final int voice_audition_selected_point_normal = 0x7f0201a0;
        public static final int voice_record_tip_corner_bg = 0x7f0201a1;
        public static final int voice_tip_volume_bg = 0x7f0201a2;
        public static final int voice_tip_volume_front = 0x7f0201a3;
        public static final int white_btn_bg = 0x7f0201a4;
        public static final int white_corner_bg = 0x7f0201a5;
        public static final int xlist_view_footer_arrow = 0x7f0201a6;
        public static final int xlist_view_header_arrow = 0x7f0201a7;

    }

    public static final class dimen {

        public static final int action_bar_subtitle_text_size = 0x7f090000;
        public static final int action_bar_title_left_padding = 0x7f090001;
        public static final int action_bar_title_text_size = 0x7f090002;
        public static final int bottom_bar_height = 0x7f090003;
        public static final int bottom_bar_icon_padding = 0x7f090004;
        public static final int bottom_bar_icon_size = 0x7f090005;
        public static final int bottom_bar_max_height = 0x7f090006;
        public static final int bottom_bar_min_height = 0x7f090007;
        public static final int bottom_pan_height = 0x7f090008;
        public static final int bottom_pan_min_height = 0x7f090009;
        public static final int chat_bottom_avatar_size = 0x7f09000a;
        public static final int chat_detail_item_avatar_size = 0x7f09000b;
        public static final int chat_detail_item_horizontal_padding = 0x7f09000c;
        public static final int chat_detail_item_image_message_max_height = 0x7f09000d;
        public static final int chat_detail_item_image_message_max_width = 0x7f09000e;
        public static final int chat_detail_item_image_message_min_height = 0x7f09000f;
        public static final int chat_detail_item_image_message_min_width = 0x7f090010;
        public static final int chat_detail_item_message_margin_space = 0x7f090011;
        public static final int chat_group_avatar_size = 0x7f090012;
        public static final int chat_info_item_padding = 0x7f090013;
        public static final int chat_item_share_image_corner_radius = 0x7f090014;
        public static final int chat_list_emoticon_icon_size = 0x7f090015;
        public static final int chat_list_item_avatar_size = 0x7f090016;
        public static final int chat_list_item_height = 0x7f090017;
        public static final int chat_list_item_secret_size = 0x7f090018;
        public static final int chat_list_item_width = 0x7f090019;
        public static final int chat_more_message_bar_height = 0x7f09001a;
        public static final int chat_morph_avatar_size = 0x7f09001b;
        public static final int chat_morph_selected_size = 0x7f09001c;
        public static final int chat_secret_message_item_corner_radius = 0x7f09001d;
        public static final int chat_share_item_image_size = 0x7f09001e;
        public static final int chat_share_item_space = 0x7f09001f;
        public static final int chat_share_item_width = 0x7f090020;
        public static final int chat_system_message_item_avatar_size = 0x7f090021;
        public static final int check_box_height = 0x7f090022;
        public static final int check_box_width = 0x7f090023;
        public static final int comment_item_avatar_size = 0x7f090024;
        public static final int comment_section_header_height = 0x7f090025;
        public static final int common_edit_text_height = 0x7f090026;
        public static final int create_group_text_padding_left_right = 0x7f090027;
        public static final int create_group_text_padding_top_buttom = 0x7f090028;
        public static final int create_group_text_size = 0x7f090029;
        public static final int default_emoticon_icon_size = 0x7f09002a;
        public static final int default_horizontal_margin = 0x7f09002b;
        public static final int default_space = 0x7f09002c;
        public static final int discover_secret_topic_item_corner_radius = 0x7f09002d;
        public static final int emoticon_item_padding = 0x7f09002e;
        public static final int feed_card_content_text_size = 0x7f09002f;
        public static final int feeds_header_height = 0x7f090030;
        public static final int friend_impression_avatar_size = 0x7f090031;
        public static final int group_chat_info_icon_size = 0x7f090032;
        public static final int image_message_corner_size = 0x7f090033;
        public static final int image_message_padding_default = 0x7f090034;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f090035;
        public static final int like_icon_height = 0x7f090036;
        public static final int like_icon_width = 0x7f090037;
        public static final int nearby_info_setting_sex_button_height = 0x7f090038;
        public static final int nearby_info_setting_sex_button_radius = 0x7f090039;
        public static final int nearby_info_setting_sex_button_width = 0x7f09003a;
        public static final int nearby_user_list_item_avatar_size = 0x7f09003b;
        public static final int nearby_user_list_item_height = 0x7f09003c;
        public static final int notice_message_height = 0x7f09003d;
        public static final int notification_comment_horizontal_space = 0x7f09003e;
        public static final int notification_comment_vertical_space = 0x7f09003f;
        public static final int notification_comment_vertical_space_negative = 0x7f090040;
        public static final int org_setting_item_height = 0x7f090041;
        public static final int poll_progress_bar_corner_size = 0x7f090042;
        public static final int quick_selection_overlay_size = 0x7f090043;
        public static final int report_user_avatar_size = 0x7f090044;
        public static final int secret_card_content_padding_bottom = 0x7f090045;
        public static final int secret_card_emoticon_icon_size = 0x7f090046;
        public static final int secret_card_image_max_height = 0x7f090047;
        public static final int secret_card_image_max_width = 0x7f090048;
        public static final int secret_card_image_min_height = 0x7f090049;
        public static final int secret_card_image_min_width = 0x7f09004a;
        public static final int secret_card_information_text = 0x7f09004b;
        public static final int secret_card_reason_margin_left = 0x7f09004c;
        public static final int secret_info_item_vertical_spacing = 0x7f09004d;
        public static final int secret_vertical_item_image_size = 0x7f09004e;
        public static final int section_header_arrow_width = 0x7f09004f;
        public static final int section_header_title_width = 0x7f090050;
        public static final int section_space = 0x7f090051;
        public static final int send_status_icon_size = 0x7f090052;
        public static final int single_button_height = 0x7f090053;
        public static final int single_button_text_size = 0x7f090054;
        public static final int single_chat_info_group_chat_icon_size = 0x7f090055;
        public static final int survey_option_height = 0x7f090056;
        public static final int tab_indicator_height = 0x7f090057;
        public static final int tab_indicator_padding = 0x7f090058;
        public static final int top_bar_height = 0x7f090059;
        public static final int top_bar_icon_height = 0x7f09005a;
        public static final int top_bar_title_left_margin = 0x7f09005b;
        public static final int top_bar_title_text_size = 0x7f09005c;
        public static final int voice_audition_item_border_radius = 0x7f09005d;
        public static final int voice_audition_item_size = 0x7f09005e;
        public static final int voice_audition_selected_item_border_size = 0x7f09005f;
        public static final int voice_tip_volume_border_radius = 0x7f090060;
        public static final int voice_tip_volume_space = 0x7f090061;
        public static final int voice_tip_volume_width = 0x7f090062;
        public static final int xlist_view_footer_offset = 0x7f090063;
        public static final int xlist_view_pull_load_more_delta = 0x7f090064;

    }

    public static final class color {

        public static final int action_bar_action_disabled_text = 0x7f080000;
        public static final int action_bar_action_enabled_text = 0x7f080001;
        public static final int action_bar_sub_title = 0x7f080002;
        public static final int action_bar_title = 0x7f080003;
        public static final int action_bar_toast_bg = 0x7f080004;
        public static final int blue = 0x7f080005;
        public static final int call_member_black_button_bg_normal = 0x7f080006;
        public static final int call_member_black_button_bg_pressed = 0x7f080007;
        public static final int call_member_red_button_bg_normal = 0x7f080008;
        public static final int call_member_red_button_bg_pressed = 0x7f080009;
        public static final int chat_content_text = 0x7f08000a;
        public static final int chat_extra_message_text = 0x7f08000b;
        public static final int chat_name_text = 0x7f08000c;
        public static final int chat_share_item_content = 0x7f08000d;
        public static final int chat_share_item_title = 0x7f08000e;
        public static final int chat_text_converser = 0x7f08000f;
        public static final int chat_text_login_user = 0x7f080010;
        public static final int chat_transient_image_curtain_bg = 0x7f080011;
        public static final int chat_unsupported_bg = 0x7f080012;
        public static final int chat_voice_duration_converser = 0x7f080013;
        public static final int chat_voice_duration_login_user = 0x7f080014;
        public static final int circle_tags_card_tag_border_1 = 0x7f080015;
        public static final int circle_tags_card_tag_border_2 = 0x7f080016;
        public static final int circle_tags_card_view_tag_text_color = 0x7f080017;
        public static final int circle_tags_card_view_title_text_color_1 = 0x7f080018;
        public static final int circle_tags_card_view_title_text_color_2 = 0x7f080019;
        public static final int comment_information_text = 0x7f08001a;
        public static final int comment_text_color = 0x7f08001b;
        public static final int contact_selection_text = 0x7f08001c;
        public static final int countdown_progress_bar_bg = 0x7f08001d;
        public static final int countdown_progress_bar_state_green = 0x7f08001e;
        public static final int countdown_progress_bar_state_red = 0x7f08001f;
        public static final int create_group_permission_bg = 0x7f080020;
        public static final int create_group_permission_text_color_set = 0x7f080021;
        public static final int create_group_text_color = 0x7f080022;
        public static final int create_group_text_hint_color = 0x7f080023;
        public static final int crop_image_bottom_bar_bg = 0x7f080024;
        public static final int crop_image_clip_area = 0x7f080025;
        public static final int crop_image_mask_area = 0x7f080026;
        public static final int dark_gray = 0x7f080027;
        public static final int disable_hint = 0x7f080028;
        public static final int divider = 0x7f080029;
        public static final int edit_box_content = 0x7f08002a;
        public static final int edit_box_content_hint = 0x7f08002b;
        public static final int friend_impression_question = 0x7f08002c;
        public static final int gray_bg = 0x7f08002d;
        public static final int green = 0x7f08002e;
        public static final int group_chat_animation_text = 0x7f08002f;
        public static final int group_chat_description_text = 0x7f080030;
        public static final int group_chat_info_bg = 0x7f080031;
        public static final int group_chat_info_item_editable = 0x7f080032;
        public static final int group_chat_info_item_title = 0x7f080033;
        public static final int group_chat_info_item_title_text = 0x7f080034;
        public static final int group_chat_info_text = 0x7f080035;
        public static final int group_chat_member_text = 0x7f080036;
        public static final int hint_text = 0x7f080037;
        public static final int hot_search_key_bg_normal = 0x7f080038;
        public static final int hot_search_key_bg_pressed = 0x7f080039;
        public static final int image_countdown_bg = 0x7f08003a;
        public static final int image_countdown_text = 0x7f08003b;
        public static final int image_removed_tips = 0x7f08003c;
        public static final int invite_friend_text = 0x7f08003d;
        public static final int join_group_chat_button_text = 0x7f08003e;
        public static final int light_black = 0x7f08003f;
        public static final int light_gray = 0x7f080040;
        public static final int light_red = 0x7f080041;
        public static final int list_item_divider_bg = 0x7f080042;
        public static final int loading_hint = 0x7f080043;
        public static final int mask_guidance_bg = 0x7f080044;
        public static final int mask_guidance_content = 0x7f080045;
        public static final int nearby_info_setting_gray = 0x7f080046;
        public static final int nearby_info_setting_sex_button_female = 0x7f080047;
        public static final int nearby_info_setting_sex_button_male = 0x7f080048;
        public static final int nearby_info_setting_text = 0x7f080049;
        public static final int nearby_login_user_intro_prefix = 0x7f08004a;
        public static final int nearby_user_list_activity_action_bar_toast_bg = 0x7f08004b;
        public static final int nearby_user_list_item_gray_text = 0x7f08004c;
        public static final int nearby_user_list_item_intro_text = 0x7f08004d;
        public static final int notice_message = 0x7f08004e;
        public static final int notification_comment_more = 0x7f08004f;
        public static final int num_selected_contacts = 0x7f080050;
        public static final int poll_vote_rank_1 = 0x7f080051;
        public static final int poll_vote_rank_2 = 0x7f080052;
        public static final int poll_vote_rank_3 = 0x7f080053;
        public static final int poll_vote_rank_other = 0x7f080054;
        public static final int preference_summary = 0x7f080055;
        public static final int preference_title = 0x7f080056;
        public static final int protocol_link = 0x7f080057;
        public static final int publish_bottom_pan_item_title = 0x7f080058;
        public static final int quick_selection_bar_pressed = 0x7f080059;
        public static final int red_button_bg_disabled = 0x7f08005a;
        public static final int red_button_bg_normal = 0x7f08005b;
        public static final int red_button_bg_pressed = 0x7f08005c;
        public static final int search_image_item_bg = 0x7f08005d;
        public static final int secret_card_view_bg_default = 0x7f08005e;
        public static final int secret_card_view_bg_special = 0x7f08005f;
        public static final int secret_card_view_content_text_1 = 0x7f080060;
        public static final int secret_card_view_content_text_2 = 0x7f080061;
        public static final int secret_card_view_info_text_1 = 0x7f080062;
        public static final int secret_card_view_info_text_2 = 0x7f080063;
        public static final int secret_card_view_linkify_text_1 = 0x7f080064;
        public static final int secret_card_view_linkify_text_2 = 0x7f080065;
        public static final int secret_vertical_item_content = 0x7f080066;
        public static final int secret_vertical_item_content_highlight = 0x7f080067;
        public static final int secret_vertical_item_empty = 0x7f080068;
        public static final int secret_vertical_item_info = 0x7f080069;
        public static final int section_item_line = 0x7f08006a;
        public static final int share_alert_dialog_bg = 0x7f08006b;
        public static final int share_alert_dialog_btn_pressed_bg = 0x7f08006c;
        public static final int share_edit_text_border = 0x7f08006d;
        public static final int share_text_color = 0x7f08006e;
        public static final int survey_card_view_progress_normal = 0x7f08006f;
        public static final int survey_card_view_progress_voted = 0x7f080070;
        public static final int sys_notification_item_info = 0x7f080071;
        public static final int sys_notification_item_title = 0x7f080072;
        public static final int top_bar_text = 0x7f080073;
        public static final int translucent = 0x7f080074;
        public static final int voice_audition_bg_fast = 0x7f080075;
        public static final int voice_audition_bg_hunhou = 0x7f080076;
        public static final int voice_audition_bg_mingliang = 0x7f080077;
        public static final int voice_audition_bg_tianmei = 0x7f080078;
        public static final int voice_audition_change = 0x7f080079;
        public static final int voice_audition_desc = 0x7f08007a;
        public static final int voice_audition_normal = 0x7f08007b;
        public static final int white_button_text = 0x7f08007c;
        public static final int xlist_view_hint_text = 0x7f08007d;

        public static final int comments_section_header_text_color = 0x7f08007e;
        public static final int discover_secret_tab_text = 0x7f08007f;
        public static final int green_text = 0x7f080080;
        public static final int main_navi_tab_text = 0x7f080081;

    }

    public static final class bool {

        public static final int ga_autoActivityTracking = 0x7f070000;

    }

    public static final class attr {

        public static final int onClick = 0x7f010000;
        public static final int ciisTextColor = 0x7f010001;
        public static final int ciisText = 0x7f010002;
        public static final int ciisPosition = 0x7f010003;
        public static final int ciiBackground = 0x7f010004;
        public static final int ciiTitle = 0x7f010005;
        public static final int ciiTitleTextColor = 0x7f010006;
        public static final int ciiMatchBottomLine = 0x7f010007;
        public static final int dividerWidth = 0x7f010008;
        public static final int hintText = 0x7f010009;
        public static final int overlay_size = 0x7f01000a;
        public static final int layoutManager = 0x7f01000b;
        public static final int spanCount = 0x7f01000c;
        public static final int reverseLayout = 0x7f01000d;
        public static final int stackFromEnd = 0x7f01000e;
        public static final int max = 0x7f01000f;
        public static final int progress = 0x7f010010;
        public static final int size = 0x7f010011;
        public static final int siName = 0x7f010012;
        public static final int siIcon = 0x7f010013;
        public static final int footerText = 0x7f010015;
        public static final int headerText = 0x7f010014;
        public static final int sectionSpace = 0x7f010016;
        public static final int column_count = 0x7f010017;
        public static final int column_count_portrait = 0x7f010018;
        public static final int column_count_landscape = 0x7f010019;
        public static final int item_margin = 0x7f01001a;
        public static final int grid_paddingLeft = 0x7f01001b;
        public static final int grid_paddingRight = 0x7f01001c;
        public static final int grid_paddingTop = 0x7f01001d;
        public static final int grid_paddingBottom = 0x7f01001e;
        public static final int tiTitle = 0x7f01001f;
        public static final int tiValue = 0x7f010020;
        public static final int toggleTitle = 0x7f010021;
        public static final int vpiIconPageIndicatorStyle = 0x7f010022;
        public static final int vpiTabPageIndicatorStyle = 0x7f010023;
        public static final int vpiIconPageIndicatorIconPadding = 0x7f010024;
        public static final int footerOffset = 0x7f010026;
        public static final int headerOffset = 0x7f010025;
        public static final int hintTextColor = 0x7f010027;
        public static final int displayUpdateTime = 0x7f010028;
        public static final int showFooterArrow = 0x7f010029;
        public static final int headerHintNormal = 0x7f01002a;
        public static final int headerHintReady = 0x7f01002b;
        public static final int headerHintLoading = 0x7f01002c;
        public static final int footerHintNormal = 0x7f01002d;
        public static final int footerHintReady = 0x7f01002e;
        public static final int footerHintLoading = 0x7f01002f;

    }

    public static final class array {

        public static final int choose_image_from = 0x7f060000;
        public static final int create_group_permission_gender = 0x7f060001;
        public static final int hot_search_keys = 0x7f060002;
        public static final int hot_search_keys_for_group_icon = 0x7f060003;
        public static final int image_operation = 0x7f060004;
        public static final int secret_card_colorful_bg = 0x7f060005;
        public static final int select_image_items = 0x7f060006;
        public static final int share_template_circle_title = 0x7f060007;
        public static final int share_template_invitation_title = 0x7f060008;

    }

    public static final class anim {

        public static final int anticipate_slide_footer_down = 0x7f040000;
        public static final int anticipate_slide_header_up = 0x7f040001;
        public static final int fade_in = 0x7f040002;
        public static final int fade_out = 0x7f040003;
        public static final int img_zoom_in_center = 0x7f040004;
        public static final int img_zoom_out_center = 0x7f040005;
        public static final int like_img_scale_set = 0x7f040006;
        public static final int move_left_in_activity = 0x7f040007;
        public static final int move_left_out_activity = 0x7f040008;
        public static final int move_right_in_activity = 0x7f040009;
        public static final int move_right_out_activity = 0x7f04000a;
        public static final int overshoot_slide_footer_up = 0x7f04000b;
        public static final int overshoot_slide_header_down = 0x7f04000c;
        public static final int post_secret_scale_set = 0x7f04000d;
        public static final int refresh_guidance = 0x7f04000e;
        public static final int slide_from_top = 0x7f04000f;
        public static final int slide_in_right = 0x7f040010;
        public static final int slide_out_right = 0x7f040011;
        public static final int slide_to_top = 0x7f040012;
        public static final int voice_rec_button_zoom_in_center = 0x7f040013;
        public static final int voice_rec_button_zoom_out_center = 0x7f040014;

    }
}
