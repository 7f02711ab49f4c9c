package mx.lanrilix.training;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int vn_background = 0x7f020008;
        public static int vn_ink        = 0x7f020009;
        public static int white         = 0x7f02000a;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int logo_square        = 0x7f040008;
        public static int logo_lanrilix   = 0x7f040009;
        public static int share_sports_background = 0x7f040017;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090003;
        public static int tracking_channel_description = 0x7f090063;
        public static int tracking_channel_name        = 0x7f090064;
        public static int training_tracking_channel_description = 0x7f090065;
        public static int training_tracking_channel_name        = 0x7f090066;
    }

    public static final class style {
        private style() {}
        public static int Theme_VNTraining            = 0x7f0a0009;
        public static int Theme_VNTraining_Standalone = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules            = 0x7f0c0000;
        public static int data_extraction_rules   = 0x7f0c0001;
        public static int result_paths            = 0x7f0c0002;
    }
}
