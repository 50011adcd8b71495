package com.sellalin.sismo;

public final class R {
    public static final class color {
        public static int buio_allarme = 0x7f020002;
        public static int buio_azione = 0x7f020003;
        public static int buio_esito = 0x7f020004;
        public static int buio_fondo = 0x7f020005;
        public static int buio_testo = 0x7f020006;
        public static int ic_launcher_background = 0x7f020014;
        public static int notte_fondo = 0x7f020017;
        public static int notte_testo = 0x7f020018;
        public static int sole_allarme = 0x7f020019;
        public static int sole_attenzione = 0x7f02001a;
        public static int sole_azione = 0x7f02001b;
        public static int sole_esito = 0x7f02001c;
        public static int sole_fondo = 0x7f02001d;
        public static int sole_testo = 0x7f02001e;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f04001e;
        public static int ic_launcher_monochrome = 0x7f04001f;
        public static int ic_marchio_parthenope = 0x7f040020;
        public static int ic_notifica = 0x7f040025;
        public static int ic_notifica_prova = 0x7f040026;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int prova_due_note = 0x7f090001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0003;
        public static int gcm_defaultSenderId = 0x7f0a003f;
        public static int google_api_key = 0x7f0a0040;
        public static int google_app_id = 0x7f0a0041;
        public static int google_crash_reporting_api_key = 0x7f0a0042;
        public static int google_storage_bucket = 0x7f0a0043;
        public static int project_id = 0x7f0a0089;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AppSismo = 0x7f0b000a;

        private style() {
        }
    }

    public static final class xml {
        public static int regole_estrazione = 0x7f0d0000;

        private xml() {
        }
    }

    private R() {
    }
}
