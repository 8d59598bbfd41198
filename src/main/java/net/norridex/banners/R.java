package net.norridex.banners;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020030;
    }
    public static final class id {
        public static final int banner1=0x7f0600a4;
        public static final int banner2=0x7f0600a5;
        public static final int banner3=0x7f0600a6;
        public static final int banner_root=0x7f060094;
        public static final int coupons=0x7f0600a8;
        public static final int fullscreen=0x7f0600a9;
        public static final int refresh=0x7f0600a7;
    }
    public static final class layout {
        public static final int fullscreen=0x7f030015;
        public static final int main=0x7f03001b;
    }
    public static final class string {
        public static final int app_name=0x7f050015;
        public static final int version=0x7f050016;
    }
}
