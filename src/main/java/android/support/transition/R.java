package android.support.transition;

final public class R {

    final static public class id {

        final static public int action_container = 0x7f08000e;
        final static public int action_divider = 0x7f080010;
        final static public int action_image = 0x7f080011;
        final static public int action_text = 0x7f080017;
        final static public int actions = 0x7f080018;
        final static public int async = 0x7f080024;
        final static public int blocking = 0x7f080029;
        final static public int chronometer = 0x7f080036;
        final static public int forever = 0x7f080059;
        final static public int icon = 0x7f08005f;
        final static public int icon_group = 0x7f080060;
        final static public int info = 0x7f08006c;
        final static public int italic = 0x7f08006e;
        final static public int line1 = 0x7f080096;
        final static public int line3 = 0x7f080097;
        final static public int normal = 0x7f0800d6;
        final static public int notification_background = 0x7f0800d7;
        final static public int notification_main_column = 0x7f0800d8;
        final static public int notification_main_column_container = 0x7f0800d9;
        final static public int right_icon = 0x7f0800ec;
        final static public int right_side = 0x7f0800ed;
        final static public int text = 0x7f08012a;
        final static public int text2 = 0x7f08012b;
        final static public int time = 0x7f080142;
        final static public int title = 0x7f080143;

        final static public int ghost_view = 0x7f08005a;
        final static public int parent_matrix = 0x7f0800df;
        final static public int save_image_matrix = 0x7f0800f9;
        final static public int save_non_transition_alpha = 0x7f0800fa;
        final static public int save_scale_type = 0x7f0800fb;
        final static public int tag_transition_group = 0x7f080128;
        final static public int transition_current_scene = 0x7f08014c;
        final static public int transition_layout_save = 0x7f08014d;
        final static public int transition_position = 0x7f08014e;
        final static public int transition_scene_layoutid_cache = 0x7f08014f;
        final static public int transition_transform = 0x7f080150;
    }
}
