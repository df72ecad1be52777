package br.com.zenvivik.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_island = 0x7f070077;
        public static int arena7_foreground = 0x7f070078;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PDV = 0x7f100274;
    }

    public static final class xml {
        private xml() {
        }

        public static int arena_update_paths = 0x7f120000;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {
        }

        public static int appBox = 0x7f08004c;
        public static int appLogo = 0x7f08004d;
        public static int backClient = 0x7f080055;
        public static int backTeam = 0x7f080056;
        public static int clientCall = 0x7f08006c;
        public static int clientCart = 0x7f08006d;
        public static int clientLogout = 0x7f08006e;
        public static int clientMenu = 0x7f08006f;
        public static int clientQr = 0x7f080070;
        public static int clientTrack = 0x7f080071;
        public static int content = 0x7f080079;
        public static int customerAppBox = 0x7f080082;
        public static int customerContent = 0x7f080083;
        public static int customerLogin = 0x7f080084;
        public static int customerLoginBox = 0x7f080085;
        public static int customerPhone = 0x7f080086;
        public static int customerPin = 0x7f080087;
        public static int customerRegister = 0x7f080088;
        public static int customerServer = 0x7f080089;
        public static int customerWho = 0x7f08008a;
        public static int login = 0x7f0800ed;
        public static int loginBox = 0x7f0800ee;
        public static int logout = 0x7f0800ef;
        public static int modeBox = 0x7f08010c;
        public static int modeClient = 0x7f08010d;
        public static int modeTeam = 0x7f08010e;
        public static int netStatus = 0x7f080135;
        public static int orders = 0x7f08014d;
        public static int pass = 0x7f080156;
        public static int printer = 0x7f080160;
        public static int qr = 0x7f080163;
        public static int refresh = 0x7f080167;
        public static int rootLayout = 0x7f08016e;
        public static int server = 0x7f080188;
        public static int settings = 0x7f080189;
        public static int teamCalls = 0x7f0801b8;
        public static int teamPremium = 0x7f0801b9;
        public static int title = 0x7f0801cb;
        public static int user = 0x7f0801e2;
        public static int versionFooter = 0x7f0801e3;
        public static int waiter = 0x7f0801eb;
        public static int who = 0x7f0801ec;
    }

    public static final class color {
        private color() {
        }

        public static int arena7_icon_background = 0x7f05001d;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int arena7_launcher = 0x7f0d0000;
    }
}
