package com.raldalor.dnsmonitor;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int purple_500 = 2131034841;
        public static final int purple_700 = 2131034842;
        public static final int teal_200 = 2131034855;
        public static final int teal_700 = 2131034856;
        public static final int white = 2131034859;

        private color() {
        }
    }

    public static final class string {
        public static final int about = 2131689499;
        public static final int about_desc = 2131689500;
        public static final int about_developer = 2131689501;
        public static final int about_version = 2131689502;
        public static final int about_website = 2131689503;
        public static final int addr_v4 = 2131689504;
        public static final int addr_v6 = 2131689505;
        public static final int app_name = 2131689507;
        public static final int avg_latency = 2131689509;
        public static final int avg_latency_default = 2131689510;
        public static final int channel_desc = 2131689524;
        public static final int channel_name = 2131689525;
        public static final int disabled = 2131689531;
        public static final int loss_rate = 2131689540;
        public static final int loss_rate_default = 2131689541;
        public static final int notification_avg = 2131689641;
        public static final int notification_loss = 2131689642;
        public static final int notification_starting = 2131689643;
        public static final int notification_v4 = 2131689644;
        public static final int notification_v6 = 2131689645;
        public static final int offline = 2131689646;
        public static final int online = 2131689647;
        public static final int realtime_status = 2131689653;
        public static final int running = 2131689654;
        public static final int settings = 2131689659;
        public static final int settings_battery = 2131689660;
        public static final int settings_battery_allowed = 2131689661;
        public static final int settings_battery_allowed_btn = 2131689662;
        public static final int settings_battery_manual = 2131689663;
        public static final int settings_battery_not_allowed = 2131689664;
        public static final int settings_battery_request = 2131689665;
        public static final int settings_enable = 2131689666;
        public static final int settings_host = 2131689667;
        public static final int settings_language = 2131689668;
        public static final int settings_port = 2131689669;
        public static final int settings_reset = 2131689670;
        public static final int settings_reset_default = 2131689671;
        public static final int settings_save = 2131689672;
        public static final int settings_saved = 2131689673;
        public static final int settings_theme = 2131689674;
        public static final int settings_v4_empty = 2131689675;
        public static final int settings_v4_title = 2131689676;
        public static final int settings_v6_empty = 2131689677;
        public static final int settings_v6_title = 2131689678;
        public static final int v4_disabled = 2131689682;
        public static final int v4_status_offline = 2131689683;
        public static final int v4_status_online = 2131689684;
        public static final int v6_disabled = 2131689685;
        public static final int v6_status_offline = 2131689686;
        public static final int v6_status_online = 2131689687;
        public static final int current_server = 2131689530;

        private string() {
        }
    }

    public static final class layout {
        public static final int activity_about = 2131427356;
        public static final int activity_main = 2131427357;
        public static final int activity_settings = 2131427358;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int banner = 2131165305;
        public static final int ic_launcher_foreground = 2131165329;
        public static final int logo = 2131165338;

        private drawable() {
        }
    }

    public static final class style {
        public static final int Theme_DNSMonitor = 2131755544;
        public static final int Theme_DNSMonitor_Black = 2131755545;
        public static final int Theme_DNSMonitor_Cyan = 2131755546;
        public static final int Theme_DNSMonitor_Gray = 2131755547;
        public static final int Theme_DNSMonitor_Green = 2131755548;
        public static final int Theme_DNSMonitor_NoActionBar = 2131755549;
        public static final int Theme_DNSMonitor_Orange = 2131755550;
        public static final int Theme_DNSMonitor_Pink = 2131755551;
        public static final int Theme_DNSMonitor_Purple = 2131755552;
        public static final int Theme_DNSMonitor_Red = 2131755553;
        public static final int Theme_DNSMonitor_White = 2131755554;

        private style() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class id {
        public static final int etV4Host = 2131230880;
        public static final int etV4Port = 2131230881;
        public static final int etV6Host = 2131230882;
        public static final int etV6Port = 2131230883;
        public static final int swV4Enabled = 2131231113;
        public static final int swV6Enabled = 2131231114;
        public static final int btnSave = 2131230811;
        public static final int btnReset = 2131230810;
        public static final int btnBattery = 2131230809;
        public static final int btnSettings = 2131230812;
        public static final int languageContainer = 2131230930;
        public static final int themeContainer = 2131231145;
        public static final int tvV4 = 2131231165;
        public static final int tvV4Addr = 2131231166;
        public static final int tvV6 = 2131231167;
        public static final int tvV6Addr = 2131231168;
        public static final int tvLoss = 2131231164;
        public static final int tvAvg = 2131231162;
        public static final int tvBatteryStatus = 2131231163;
        public static final int btnAbout = 2131230808;
        public static final int tvVersion = 2131231169;
        public static final int tvWebsite = 2131231170;

        private id() {
        }
    }
}
