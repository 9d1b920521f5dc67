package tw.renvofen.cleanroom.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_add_outline = 0x7f010000;
        public static int ic_bluetooth_outline = 0x7f010001;
        public static int ic_chevron_left = 0x7f010002;
        public static int ic_hard_finish = 0x7f010003;
        public static int ic_headset_outline = 0x7f010004;
        public static int ic_home_projects = 0x7f010005;
        public static int ic_home_toolbox = 0x7f010006;
        public static int ic_measure_triangle = 0x7f010007;
        public static int ic_mode_cube = 0x7f010008;
        public static int ic_mode_plan = 0x7f010009;
        public static int ic_mode_walk = 0x7f01000a;
        public static int ic_preview_bird_eye = 0x7f01000b;
        public static int ic_preview_more = 0x7f01000c;
        public static int ic_preview_no_wall = 0x7f01000d;
        public static int ic_preview_overview = 0x7f01000e;
        public static int ic_preview_settings = 0x7f01000f;
        public static int ic_preview_sketch = 0x7f010010;
        public static int ic_profile_outline = 0x7f010011;
        public static int ic_project_more = 0x7f010012;
        public static int ic_project_search = 0x7f010013;
        public static int ic_project_upload = 0x7f010014;
        public static int ic_reset_coordinate = 0x7f010015;
        public static int ic_save_outline = 0x7f010016;
        public static int ic_self_plan_mark = 0x7f010017;
        public static int ic_soft_decor = 0x7f010018;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;

        private style() {
        }
    }
}
