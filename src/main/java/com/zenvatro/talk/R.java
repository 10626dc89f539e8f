package com.zenvatro.talk;

public final class R {
    public static final class attr {
        public static final int adType=0x7f010004;
        public static final int backgroundColor=0x7f010000;
        public static final int refreshInterval=0x7f010003;
        public static final int testing=0x7f010002;
        public static final int textColor=0x7f010001;
    }
    public static final class drawable {
        public static final int jackytalker=0x7f020000;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f060000;
        public static final int LinearLayout02=0x7f060001;
        public static final int LinearLayout03=0x7f060004;
        public static final int LinearLayout04=0x7f060003;
        public static final int ScrollView01=0x7f060002;
        public static final int muteRecButton=0x7f060005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int merrychrismas=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050004;
        public static final int titleButton1=0x7f050003;
        public static final int titleButton2=0x7f050002;
        public static final int titleButton3=0x7f050001;
        public static final int titleButton4=0x7f050000;
    }
    public static final class styleable {
        public static final int[] com_wooboo_adlib_android_WoobooAdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        public static final int com_wooboo_adlib_android_WoobooAdView_adType = 4;
        public static final int com_wooboo_adlib_android_WoobooAdView_backgroundColor = 0;
        public static final int com_wooboo_adlib_android_WoobooAdView_refreshInterval = 3;
        public static final int com_wooboo_adlib_android_WoobooAdView_testing = 2;
        public static final int com_wooboo_adlib_android_WoobooAdView_textColor = 1;
    };
};
