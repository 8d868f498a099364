package cz.calritor.vodapp;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int ico_arrowleftright = 0x7f010001;
        public static final int ico_batterylow = 0x7f010002;
        public static final int ico_bluetooth = 0x7f010003;
        public static final int ico_check = 0x7f010004;
        public static final int ico_circle = 0x7f010005;
        public static final int ico_circlealert = 0x7f010006;
        public static final int ico_clockalert = 0x7f010007;
        public static final int ico_dropletoff = 0x7f010008;
        public static final int ico_droplets = 0x7f010009;
        public static final int ico_gauge = 0x7f01000a;
        public static final int ico_map_fit = 0x7f01000b;
        public static final int ico_map_heading = 0x7f01000c;
        public static final int ico_map_info = 0x7f01000d;
        public static final int ico_map_location = 0x7f01000e;
        public static final int ico_rotateccw = 0x7f01000f;
        public static final int ico_shieldalert = 0x7f010010;
        public static final int ico_snowflake = 0x7f010011;
        public static final int ico_trianglealert = 0x7f010012;
        public static final int ico_waves = 0x7f010013;
        public static final int ico_wrench = 0x7f010014;
    }

    public static final class style {
        public static final int AppTheme = 0x7f020000;
    }
}
