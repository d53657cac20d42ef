package biz.lanverel.openimagegallery;

/**
 * Resource ids grouped by kind; each field is the matching R value.
 */
public final class Resources2 {
    public static final class AnimId {
        public static final int fade_in = R.anim.fade_in;
        public static final int fade_out = R.anim.fade_out;
    }
    public static final class DrawableId {
        public static final int ic_photo_white_24dp = R.drawable.ic_photo_white_24dp;
    }
    public static final class ResourceDrawable {
        public static final int openclipart_logo = R.drawable.openclipart_logo;
        public static final int pixabay_logo1 = R.drawable.pixabay_logo1;
        public static final int unsplash_logo = R.drawable.unsplash_logo;
    }
    public static final class ResourceId {
        public static final int card_view = R.id.card_view;
        public static final int cb = R.id.cb;
        public static final int clearall = R.id.clearall;
        public static final int content_photo_view_pager = R.id.content_photo_view_pager;
        public static final int delete = R.id.delete;
        public static final int export = R.id.export;
        public static final int fav_prog_layout = R.id.fav_prog_layout;
        public static final int favorite = R.id.favorite;
        public static final int favorite_static = R.id.favorite_static;
        public static final int favorite_static_layout = R.id.favorite_static_layout;
        public static final int fragment_container = R.id.fragment_container;
        public static final int imageView = R.id.imageView;
        public static final int imageView2 = R.id.imageView2;
        public static final int image_name = R.id.image_name;
        public static final int imageview = R.id.imageview;
        public static final int more_from_this_user = R.id.more_from_this_user;
        public static final int number_picker = R.id.number_picker;
        public static final int progress = R.id.progress;
        public static final int row_content = R.id.row_content;
        public static final int selectall = R.id.selectall;
        public static final int set_as_walpaper = R.id.set_as_walpaper;
        public static final int share = R.id.share;
        public static final int text_dialog_message = R.id.text_dialog_message;
        public static final int toolbar = R.id.toolbar;
        public static final int user_profile = R.id.user_profile;
        public static final int view_details = R.id.view_details;
        public static final int web_link = R.id.web_link;
    }
    public static final class ResourceLayout {
        public static final int activity_photo_view = R.layout.activity_photo_view;
        public static final int activity_settings = R.layout.activity_settings;
        public static final int card_view_list = R.layout.card_view_list;
        public static final int card_view_list_progress = R.layout.card_view_list_progress;
        public static final int photo_view_page = R.layout.photo_view_page;
        public static final int preference_number_picker_dialog = R.layout.preference_number_picker_dialog;
        public static final int searchview_query_suggestion = R.layout.searchview_query_suggestion;
        public static final int searchview_query_suggestion_with_checkbox = R.layout.searchview_query_suggestion_with_checkbox;
    }
    public static final class ResourceMenu {
        public static final int context = R.menu.context;
    }
    public static final class ResourceString {
        public static final int action_settings = R.string.action_settings;
        public static final int context_title = R.string.context_title;
        public static final int details_dimensions = R.string.details_dimensions;
        public static final int details_image_downloads = R.string.details_image_downloads;
        public static final int details_image_likes = R.string.details_image_likes;
        public static final int details_image_size = R.string.details_image_size;
        public static final int details_name = R.string.details_name;
        public static final int get_image_error = R.string.get_image_error;
        public static final int image_details = R.string.image_details;
        public static final int load_failed_trying_smaller_image = R.string.load_failed_trying_smaller_image;
        public static final int no_more_images_available = R.string.no_more_images_available;
        public static final int preference_clear_cache_on_app_exit = R.string.preference_clear_cache_on_app_exit;
        public static final int preference_enable_beta_unsplash = R.string.preference_enable_beta_unsplash;
        public static final int preference_use_largest_in_image_view = R.string.preference_use_largest_in_image_view;
        public static final int press_again_to_close = R.string.press_again_to_close;
        public static final int question = R.string.question;
        public static final int remove_confirm_favorites = R.string.remove_confirm_favorites;
        public static final int set_as_wallpaper_failed = R.string.set_as_wallpaper_failed;
        public static final int set_as_wallpaper_ok = R.string.set_as_wallpaper_ok;
        public static final int show_more_from_user = R.string.show_more_from_user;
        public static final int this_is_first_image = R.string.this_is_first_image;
    }
    public static final class ResourceStyleable {
        public static final int[] NumberPickerDialogPreference = R.styleable.NumberPickerDialogPreference;
        public static final int NumberPickerDialogPreference_android_max = R.styleable.NumberPickerDialogPreference_android_max;
        public static final int NumberPickerDialogPreference_min = R.styleable.NumberPickerDialogPreference_min;
    }
    public static final class StringId {
        public static final int preference_show_distinct_color_image_borders = R.string.preference_show_distinct_color_image_borders;
        public static final int preference_use_high_quality_thumbs = R.string.preference_use_high_quality_thumbs;
    }
}
