package com.daltator.wififree.library;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200e7;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0127;
        public static final int button1=0x7f0a0042;
        public static final int button2=0x7f0a0043;
        public static final int passText=0x7f0a0041;
        public static final int textView=0x7f0a003f;
        public static final int userText=0x7f0a0040;
    }
    public static final class integer {
        public static final int LOCATION_TIMEOUT=0x7f060004;
        public static final int MAX_GOWEXOFF_HOTSPOTS=0x7f060000;
        public static final int MAX_HOTSPOTS_IN_MAP=0x7f060003;
        public static final int MAX_ZOOM_GOWEXOFF=0x7f060002;
        public static final int MINUTES_TO_REFRESH=0x7f060001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030017;
    }
    public static final class menu {
        public static final int main=0x7f0d0001;
    }
    public static final class string {
        public static final int AssetsChannelsJsonsFolder=0x7f05001c;
        public static final int AssetsChannelsResFolder=0x7f05001b;
        public static final int URL_GET_NOTIFICATIONS=0x7f05000e;
        public static final int URL_POST_NOTIF_UPDATE=0x7f05000f;
        public static final int action_settings=0x7f05001f;
        public static final int appName=0x7f050000;
        public static final int app_name=0x7f05001e;
        public static final int bannerParams=0x7f05001a;
        public static final int bannerUrl=0x7f050019;
        public static final int channelsService=0x7f05000b;
        public static final int defaultHotspotsUrlParams=0x7f050005;
        public static final int defaultJsonFile=0x7f05001d;
        public static final int facebookUrl=0x7f050013;
        public static final int faqUrl=0x7f050017;
        public static final int feedbackTabletUrl=0x7f050016;
        public static final int feedbackUrl=0x7f050015;
        public static final int flurryDevKey=0x7f050002;
        public static final int flurryReleaseKey=0x7f050001;
        public static final int daltatorAdUrl=0x7f050010;
        public static final int hello_world=0x7f050020;
        public static final int hotspotsDaltatorOffExtra=0x7f050008;
        public static final int hotspotsDaltatorOffParams=0x7f050007;
        public static final int hotspotsDaltatorOffUrl=0x7f050006;
        public static final int hotspotsUrl=0x7f050003;
        public static final int hotspotsUrlParams=0x7f050004;
        public static final int legalUrl=0x7f050018;
        public static final int messagesURL=0x7f05000d;
        public static final int ssidRoamingOutService=0x7f050009;
        public static final int tokenDefaultUserName=0x7f050012;
        public static final int tokenRegistrationUrl=0x7f050011;
        public static final int twitterUrl=0x7f050014;
        public static final int upgradeParams=0x7f05000c;
        public static final int upgradeService=0x7f05000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
    public static final class array {
        public static final int countryLocales=0x7f070001;
        public static final int locales=0x7f070000;
        public static final int loginUrlsList=0x7f070005;
        public static final int nasNames=0x7f070003;
        public static final int newsUrlsList=0x7f070009;
        public static final int operatorsList=0x7f070004;
        public static final int passwordRecoverUrlsList=0x7f070008;
        public static final int phone_prefix=0x7f070002;
        public static final int registerUrlsList=0x7f070006;
        public static final int roaming_out_SSIDs=0x7f07000c;
        public static final int supportEmailsList=0x7f07000b;
        public static final int supportNumbersList=0x7f07000a;
        public static final int userZoneUrlsList=0x7f070007;
    }
}
