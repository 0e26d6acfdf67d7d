package com.draratix.android;

public final class R {

    public static final class id {

        public static final int draratix_close_button = 2131296369;

        public static final int draratix_countdown = 2131296370;

        public static final int draratix_no_ad_title = 2131296392;

        public static final int webview_stub = 2131296683;

        public static final int draratix_header = 2131296380;

        public static final int draratix_navigation_view = 2131296388;

        public static final int draratix_webtraffic = 2131296404;

        public static final int draratix_webview_container = 2131296406;

        public static final int draratix_progress = 2131296395;

        public static final int draratix_form_container = 2131296379;

        public static final int draratix_editText = 2131296371;

        public static final int draratix_errorView = 2131296372;

        public static final int offer_container = 2131296548;

        public static final int draratix_navigate_back = 2131296386;

        public static final int draratix_navigate_forward = 2131296387;

        public static final int draratix_titleView = 2131296400;

        public static final int draratix_submit_button = 2131296398;

        public static final int draratix_progress_spinner = 2131296396;

        public static final int draratix_footer_text = 2131296378;

        public static final int draratix_finish = 2131296373;

        public static final int draratix_nav = 2131296385;

        public static final int header_fragment = 2131296364;

        public static final int draratix_footer_fragment = 2131296377;

        public static final int page_count_line = 2131296553;

        public static final int draratix_next_chevron = 2131296390;

        public static final int draratix_finish_chevron = 2131296374;

        public static final int draratix_title_transition = 2131296403;

        public static final int draratix_info_background = 2131296383;

        public static final int draratix_scroller = 2131296397;

        public static final int draratix_image_icon_2 = 2131296382;

        public static final int draratix_next_container = 2131296391;

        public static final int draratix_finish_container = 2131296375;

        public static final int draratix_title = 2131296399;

        public static final int draratix_next = 2131296389;

        public static final int draratix_footer = 2131296376;

        public static final int draratix_info_container = 2131296384;

        public static final int fullScreenVideoContainer = 2131296359;

        public static final int draratix_title_textview = 2131296402;

        public static final int draratix_webview = 2131296405;

        public static final int draratix_primary_web_view = 2131296394;

        public static final int draratix_title_background = 2131296401;

        public static final int draratix_image_icon_1 = 2131296381;

        public static final int draratix_page_count = 2131296393;

        public static final int webtraffic_container = 2131296682;
    }

    public static final class dimen {

        public static final int draratix_header_title_text_size = 2131099801;

        public static final int draratix_header_title_text_size_small_screen = 2131099802;

        public static final int draratix_footer_icon_padding_top_bottom = 2131099793;

        public static final int draratix_footer_nav_padding_top_bottom = 2131099795;

        public static final int draratix_header_finish_text_size = 2131099799;

        public static final int draratix_footer_icon_padding_left_right = 2131099792;

        public static final int draratix_footer_text_margin_left_right = 2131099796;

        public static final int draratix_loading_screen_image_margin = 2131099803;

        public static final int draratix_page_count_indicator_height = 2131099805;

        public static final int draratix_page_count_indicator_width = 2131099809;

        public static final int draratix_header_countdown_text_size = 2131099798;

        public static final int draratix_page_count_indicator_right_margin = 2131099807;

        public static final int draratix_page_count_indicator_left_margin = 2131099806;

        public static final int draratix_footer_text_margin_top_bottom = 2131099797;

        public static final int draratix_footer_nav_padding_left_right = 2131099794;

        public static final int draratix_page_count_indicator_top_margin = 2131099808;

        public static final int draratix_page_count_indicator_bottom_margin = 2131099804;

        public static final int draratix_header_next_text_size = 2131099800;
    }

    public static final class color {

        public static final int draratix_prequal_radio_button = 2131034210;

        public static final int draratix_prequal_background_white = 2131034208;

        public static final int draratix_prequal_header_grey = 2131034209;

        public static final int draratix_submit_red = 2131034211;

        public static final int draratix_edit_text_grey = 2131034207;
    }

    public static final class layout {

        public static final int draratix_web_traffic = 2131492941;

        public static final int draratix_base_webview_layout = 2131492932;

        public static final int draratix_header = 2131492935;

        public static final int draratix_webview_with_nav = 2131492942;

        public static final int draratix_prequal_layout = 2131492940;

        public static final int draratix_no_ad = 2131492938;

        public static final int draratix_edit_text_with_error = 2131492933;

        public static final int draratix_footer = 2131492934;

        public static final int draratix_page_count_indicator = 2131492939;

        public static final int draratix_header_finish = 2131492936;

        public static final int draratix_header_next = 2131492937;
    }

    public static final class string {

        public static final int draratix_navigate_forward = 2131755165;

        public static final int draratix_close_offer_button = 2131755158;

        public static final int draratix_go_to_next_offer = 2131755161;

        public static final int draratix_navigate_back = 2131755164;

        public static final int draratix_MSG_PLEASE_FILL_IN_ALL_FIELDS = 2131755155;

        public static final int draratix_SUBMIT = 2131755157;

        public static final int draratix_finish_the_offer = 2131755160;

        public static final int draratix_no_ad_title = 2131755166;

        public static final int draratix_MSG_PLEASE_WAIT = 2131755156;

        public static final int draratix_title_activity_web_traffic = 2131755168;

        public static final int draratix_count_down = 2131755159;

        public static final int draratix_hello_blank_fragment = 2131755162;
    }

    public static final class drawable {

        public static final int draratix_active_forward_arrow = 2131165356;

        public static final int draratix_inactive_forward_arrow = 2131165362;

        public static final int draratix_inactive_back_arrow = 2131165361;

        public static final int draratix_forward_button_selector = 2131165360;

        public static final int draratix_active_back_arrow = 2131165355;

        public static final int draratix_chevron = 2131165358;

        public static final int draratix_back_button_selector = 2131165357;

        public static final int draratix_rounded_corner = 2131165363;

        public static final int draratix_close_button = 2131165359;
    }

    public static final class style {

        public static final int draratix_ActivityTheme = 2131821065;

        public static final int draratix_RequiredInfoTheme = 2131821066;
    }

    public static final class xml {

        public static final int draratix_provider_paths = 2131951616;
    }
}
