package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 0x7f0f0102;
        public static final int action_divider = 0x7f0f0109;
        public static final int action_image = 0x7f0f0103;
        public static final int action_text = 0x7f0f0104;
        public static final int actions = 0x7f0f0112;
        public static final int async = 0x7f0f0058;
        public static final int blocking = 0x7f0f0059;
        public static final int chronometer = 0x7f0f010e;
        public static final int forever = 0x7f0f005a;
        public static final int ghost_view = 0x7f0f0005;
        public static final int icon = 0x7f0f0079;
        public static final int icon_group = 0x7f0f0113;
        public static final int info = 0x7f0f010f;
        public static final int italic = 0x7f0f005b;
        public static final int line1 = 0x7f0f0008;
        public static final int line3 = 0x7f0f0009;
        public static final int normal = 0x7f0f0036;
        public static final int notification_background = 0x7f0f0110;
        public static final int notification_main_column = 0x7f0f010b;
        public static final int notification_main_column_container = 0x7f0f010a;
        public static final int parent_matrix = 0x7f0f000c;
        public static final int right_icon = 0x7f0f0111;
        public static final int right_side = 0x7f0f010c;
        public static final int save_image_matrix = 0x7f0f000f;
        public static final int save_non_transition_alpha = 0x7f0f0010;
        public static final int save_scale_type = 0x7f0f0011;
        public static final int tag_transition_group = 0x7f0f0013;
        public static final int text = 0x7f0f0014;
        public static final int text2 = 0x7f0f0015;
        public static final int time = 0x7f0f010d;
        public static final int title = 0x7f0f0019;
        public static final int transition_current_scene = 0x7f0f001a;
        public static final int transition_layout_save = 0x7f0f001b;
        public static final int transition_position = 0x7f0f001c;
        public static final int transition_scene_layoutid_cache = 0x7f0f001d;
        public static final int transition_transform = 0x7f0f001e;
    }
}
