package dev.a1chat.next;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        public static final int brand_lion = 0x7f010000;
        public static final int gift_box_love = 0x7f010001;
        public static final int gift_box_nana = 0x7f010002;
        public static final int gift_cake = 0x7f010003;
        public static final int gift_candy = 0x7f010004;
        public static final int gift_chest = 0x7f010005;
        public static final int gift_dev_lion = 0x7f010006;
        public static final int gift_dog = 0x7f010007;
        public static final int gift_mic = 0x7f010008;
        public static final int gift_tea = 0x7f010009;
        public static final int ic_bag = 0x7f01000a;
        public static final int ic_bell = 0x7f01000b;
        public static final int ic_chat = 0x7f01000c;
        public static final int ic_crown = 0x7f01000d;
        public static final int ic_games = 0x7f01000e;
        public static final int ic_gift = 0x7f01000f;
        public static final int ic_heart = 0x7f010010;
        public static final int ic_home = 0x7f010011;
        public static final int ic_mic = 0x7f010012;
        public static final int ic_shield = 0x7f010013;
        public static final int ic_store = 0x7f010014;
        public static final int ic_user = 0x7f010015;
        public static final int ic_users = 0x7f010016;
        public static final int ic_wallet = 0x7f010017;
        public static final int pg_bj = 0x7f010018;
        public static final int pg_boxes = 0x7f010019;
        public static final int pg_crash = 0x7f01001a;
        public static final int pg_dice = 0x7f01001b;
        public static final int pg_fish = 0x7f01001c;
        public static final int pg_greedycat = 0x7f01001d;
        public static final int pg_hilo = 0x7f01001e;
        public static final int pg_lt = 0x7f01001f;
        public static final int pg_race = 0x7f010020;
        public static final int pg_slots = 0x7f010021;
        public static final int pg_solitaire = 0x7f010022;
        public static final int pg_wheel = 0x7f010023;
        public static final int profile_banner = 0x7f010024;
    }
}
