package com.sharethis.loopy.sdk;

public final class R {
    public static final class style {
        public static final int STAppLabelTheme = 2131492867;
        public static final int STDialogTheme = 2131492868;
    }

    public static final class id {
        public static final int left_item = 2131624070;
        public static final int left_item_icon = 2131624071;
        public static final int left_item_text = 2131624072;
        public static final int right_item = 2131624073;
        public static final int right_item_icon = 2131624074;
        public static final int right_item_text = 2131624075;
    }

    public static final class layout {
        public static final int st_share_dialog_list = 2130903092;
        public static final int st_share_dialog_row = 2130903093;
    }
}
