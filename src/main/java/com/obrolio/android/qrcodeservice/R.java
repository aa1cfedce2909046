package com.obrolio.android.qrcodeservice;

public final class R {

    public static final class anim {
        public static final int mtrl_linear_out_slow_in = 2130772000;
    }

    public static final class animator {
        public static final int bottom_prompt_chip_enter = 2130837504;
    }

    public static final class color {
        public static final int barcode_reticle_background;
        public static final int barcode_reticle_stroke;
        public static final int black = 2131034147;
        public static final int dark = 2131034172;
        public static final int obrolio_color = 2131034219;
        public static final int reticle_ripple;
        public static final int transparent = 2131034338;
        public static final int white = 2131034339;

        static {
            barcode_reticle_background = 2131034145;
            barcode_reticle_stroke = 2131034146;
            reticle_ripple = 2131034321;
        }
    }

    public static final class dimen {
        public static final int barcode_bottom_sheet_padding_vertical = 2131099731;
        public static final int barcode_field_padding_horizontal = 2131099732;
        public static final int barcode_field_padding_vertical = 2131099733;
        public static final int barcode_field_value_padding = 2131099734;
        public static final int barcode_field_value_size = 2131099735;
        public static final int barcode_reticle_corner_radius;
        public static final int barcode_reticle_ripple_size_offset;
        public static final int barcode_reticle_ripple_stroke_width;
        public static final int barcode_reticle_stroke_width;
        public static final int bottom_prompt_chip_corner_radius = 2131099740;
        public static final int bottom_prompt_chip_margin_bottom = 2131099741;
        public static final int bottom_prompt_chip_text_size = 2131099742;
        public static final int bounding_box_confirmed_stroke_width = 2131099743;
        public static final int bounding_box_corner_radius = 2131099744;
        public static final int object_reticle_inner_ring_stroke_radius = 2131100048;
        public static final int search_button_margin_bottom = 2131100054;
        public static final int search_button_text_size = 2131100055;
        public static final int search_progress_bar_size = 2131100056;
        public static final int top_action_bar_height = 2131100066;
        public static final int top_action_bar_padding_horizontal = 2131100067;
        public static final int top_action_button_padding = 2131100068;

        static {
            barcode_reticle_corner_radius = 2131099736;
            barcode_reticle_ripple_size_offset = 2131099737;
            barcode_reticle_ripple_stroke_width = 2131099738;
            barcode_reticle_stroke_width = 2131099739;
        }
    }

    public static final class drawable {
        public static final int barcode_field_box = 2131165272;
        public static final int camera_flash = 2131165282;
        public static final int ic_close_vd_white_24 = 2131165314;
        public static final int ic_flash_off_vd_white_24 = 2131165315;
        public static final int ic_flash_on_vd_white_24 = 2131165316;
        public static final int ic_image_search_vd_black_24 = 2131165317;
        public static final int ic_settings_vd_white_24 = 2131165340;
    }

    public static final class id {
        public static final int action_bar_title;
        public static final int barcode_field_container = 2131230807;
        public static final int barcode_field_recycler_view;
        public static final int barcode_field_value;
        public static final int bottom_prompt_chip;
        public static final int camera_last_image;
        public static final int camera_preview;
        public static final int camera_preview_graphic_overlay;
        public static final int cancel_button;
        public static final int close_button;
        public static final int confirm_button;
        public static final int flash_button;
        public static final int product_search_button = 2131231140;
        public static final int search_progress_bar = 2131231181;
        public static final int settings_container;
        public static final int static_overlay_container;

        static {
            action_bar_title = 2131230776;
            barcode_field_recycler_view = 2131230808;
            barcode_field_value = 2131230809;
            bottom_prompt_chip = 2131230816;
            camera_last_image = 2131230839;
            camera_preview = 2131230840;
            camera_preview_graphic_overlay = 2131230841;
            cancel_button = 2131230843;
            close_button = 2131230869;
            confirm_button = 2131230873;
            flash_button = 2131230963;
            settings_container = 2131231191;
            static_overlay_container = 2131231224;
        }
    }

    public static final class layout {
        public static final int activity_live_barcode_kotlin;
        public static final int activity_settings;
        public static final int barcode_bottom_sheet;
        public static final int barcode_field;
        public static final int camera_preview_overlay_kotlin = 2131427368;
        public static final int camxlayout = 2131427369;
        public static final int top_action_bar_in_live_camera = 2131427493;

        static {
            activity_live_barcode_kotlin = 2131427360;
            activity_settings = 2131427361;
            barcode_bottom_sheet = 2131427365;
            barcode_field = 2131427366;
        }
    }

    public static final class raw {
        public static final int beep;

        static {
            beep = 2131558402;
        }
    }

    public static final class string {
        public static final int cancel_button;
        public static final int cd_close_button = 2131623971;
        public static final int cd_flash_button = 2131623972;
        public static final int cd_settings_button = 2131623973;
        public static final int confirm_button;
        public static final int pref_category_barcode_detection = 2131624089;
        public static final int pref_category_camera = 2131624090;
        public static final int pref_category_object_detection = 2131624091;
        public static final int pref_category_product_search = 2131624092;
        public static final int pref_key_barcode_reticle_height;
        public static final int pref_key_barcode_reticle_width;
        public static final int pref_key_confirmation_time_in_auto_search = 2131624095;
        public static final int pref_key_confirmation_time_in_manual_search = 2131624096;
        public static final int pref_key_delay_loading_barcode_result;
        public static final int pref_key_enable_auto_search = 2131624098;
        public static final int pref_key_enable_barcode_size_check;
        public static final int pref_key_minimum_barcode_width;
        public static final int pref_key_object_detector_enable_classification = 2131624101;
        public static final int pref_key_object_detector_enable_multiple_objects = 2131624102;
        public static final int pref_key_rear_camera_picture_size;
        public static final int pref_key_rear_camera_preview_size;
        public static final int pref_summary_barcode_reticle_height = 2131624105;
        public static final int pref_summary_barcode_reticle_width = 2131624106;
        public static final int pref_summary_confirmation_time_in_auto_search = 2131624107;
        public static final int pref_summary_confirmation_time_in_manual_search = 2131624108;
        public static final int pref_summary_delay_loading_barcode_result = 2131624109;
        public static final int pref_summary_enable_barcode_size_check = 2131624110;
        public static final int pref_summary_minimum_barcode_width = 2131624111;
        public static final int pref_title_barcode_reticle_height = 2131624112;
        public static final int pref_title_barcode_reticle_width = 2131624113;
        public static final int pref_title_confirmation_time_in_auto_search = 2131624114;
        public static final int pref_title_confirmation_time_in_manual_search = 2131624115;
        public static final int pref_title_delay_loading_barcode_result = 2131624116;
        public static final int pref_title_enable_auto_search = 2131624117;
        public static final int pref_title_enable_barcode_size_check = 2131624118;
        public static final int pref_title_minimum_barcode_width = 2131624119;
        public static final int pref_title_object_detector_enable_classification = 2131624120;
        public static final int pref_title_object_detector_enable_multiple_objects = 2131624121;
        public static final int pref_title_rear_camera_preview_size = 2131624122;
        public static final int pref_torch_enabled;
        public static final int product_search_button = 2131624126;
        public static final int prompt_move_camera_closer;
        public static final int prompt_point_at_a_barcode;
        public static final int prompt_searching;
        public static final int top_action_bar_title;

        static {
            cancel_button = 2131623970;
            confirm_button = 2131623997;
            pref_key_barcode_reticle_height = 2131624093;
            pref_key_barcode_reticle_width = 2131624094;
            pref_key_delay_loading_barcode_result = 2131624097;
            pref_key_enable_barcode_size_check = 2131624099;
            pref_key_minimum_barcode_width = 2131624100;
            pref_key_rear_camera_picture_size = 2131624103;
            pref_key_rear_camera_preview_size = 2131624104;
            pref_torch_enabled = 2131624123;
            prompt_move_camera_closer = 2131624127;
            prompt_point_at_a_barcode = 2131624128;
            prompt_searching = 2131624129;
            top_action_bar_title = 2131624133;
        }
    }

    public static final class xml {
        public static final int qrcodeservicepreferences;

        static {
            qrcodeservicepreferences = 2131820546;
        }
    }

    private R() {
    }
}
