package com.solnolor.doyob;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050254;
        public static int purple_500 = 0x7f050255;
        public static int purple_700 = 0x7f050256;
        public static int teal_200 = 0x7f050264;
        public static int teal_700 = 0x7f050265;
        public static int white = 0x7f05026d;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f060052;
        public static int activity_vertical_margin = 0x7f060053;
        public static int appbar_padding = 0x7f060054;
        public static int appbar_padding_top = 0x7f060055;
        public static int fab_margin = 0x7f060098;

        private dimen() {}
    }

    public static final class drawable {
        public static int campana_azul = 0x7f07005f;
        public static int campana_gris = 0x7f070060;
        public static int casita = 0x7f070061;
        public static int casita_naranja = 0x7f070062;
        public static int doyob_320x180 = 0x7f07007b;
        public static int gancho = 0x7f07007c;
        public static int ic_add_box = 0x7f07007f;
        public static int ic_archive = 0x7f070080;
        public static int ic_article = 0x7f070081;
        public static int ic_build = 0x7f070082;
        public static int ic_camera = 0x7f070089;
        public static int ic_camera_borde = 0x7f07008a;
        public static int ic_code = 0x7f07008c;
        public static int ic_code_off = 0x7f07008d;
        public static int ic_contact_mail = 0x7f07008e;
        public static int ic_dashboard = 0x7f07008f;
        public static int ic_data = 0x7f070090;
        public static int ic_delete = 0x7f070091;
        public static int ic_edit = 0x7f070092;
        public static int ic_folder = 0x7f070093;
        public static int ic_home = 0x7f070094;
        public static int ic_info = 0x7f070095;
        public static int ic_more_vert = 0x7f07009a;
        public static int ic_qr_code = 0x7f0700a2;
        public static int ic_refresh = 0x7f0700a3;
        public static int ic_security = 0x7f0700a4;
        public static int ic_shutter = 0x7f0700a5;
        public static int ic_shutter_focused = 0x7f0700a6;
        public static int ic_shutter_normal = 0x7f0700a7;
        public static int ic_shutter_pressed = 0x7f0700a8;
        public static int ic_wifi = 0x7f0700a9;
        public static int laser = 0x7f0700aa;
        public static int microfono_estudio = 0x7f0700bd;
        public static int nube = 0x7f0700d6;
        public static int para_notificaciones = 0x7f0700d7;
        public static int refresh = 0x7f0700d8;

        private drawable() {}
    }

    public static final class id {
        public static int FirstFragment = 0x7f080005;
        public static int SecondFragment = 0x7f08000d;
        public static int aceptavideo = 0x7f080033;
        public static int action_FirstFragment_to_SecondFragment = 0x7f080038;
        public static int action_SecondFragment_to_FirstFragment = 0x7f080039;
        public static int appBarLayout = 0x7f08005f;
        public static int appbar = 0x7f080060;
        public static int barcode_view = 0x7f08006a;
        public static int barradetitulodeapp = 0x7f08006b;
        public static int barratab = 0x7f08006c;
        public static int boton_de_titulo = 0x7f080074;
        public static int botonplay = 0x7f080075;
        public static int bottomAppBar = 0x7f080077;
        public static int browser1 = 0x7f08007d;
        public static int btnRetornarSeleccion = 0x7f080083;
        public static int btn_add_record = 0x7f080084;
        public static int btn_add_table = 0x7f080085;
        public static int btn_alter_table = 0x7f080086;
        public static int btn_auto_scroll = 0x7f080087;
        public static int btn_borrar_directorio = 0x7f080088;
        public static int btn_close_find = 0x7f080089;
        public static int btn_find = 0x7f08008a;
        public static int btn_find_next = 0x7f08008b;
        public static int btn_find_prev = 0x7f08008c;
        public static int btn_keyboard_toggle = 0x7f08008d;
        public static int btn_line_end = 0x7f08008e;
        public static int btn_line_start = 0x7f08008f;
        public static int btn_menu_opciones = 0x7f080090;
        public static int btn_replace_all = 0x7f080091;
        public static int btn_replace_current = 0x7f080092;
        public static int btn_run = 0x7f080093;
        public static int btn_run_query = 0x7f080094;
        public static int btn_select_project = 0x7f080095;
        public static int btn_tab = 0x7f080096;
        public static int btn_unindent = 0x7f080097;
        public static int button_first = 0x7f080099;
        public static int button_second = 0x7f08009a;
        public static int capaWebFlotante = 0x7f08009f;
        public static int capture_button = 0x7f0800a0;
        public static int capture_button_wb = 0x7f0800a1;
        public static int capture_timer = 0x7f0800a2;
        public static int chkSeleccion = 0x7f0800b3;
        public static int codeView = 0x7f0800bb;
        public static int comentario_audio = 0x7f0800bd;
        public static int comentario_foto = 0x7f0800be;
        public static int comentario_pdf = 0x7f0800bf;
        public static int comentario_video = 0x7f0800c0;
        public static int constraintLayout = 0x7f0800c6;
        public static int container_preview = 0x7f0800c9;
        public static int container_preview_wb = 0x7f0800ca;
        public static int contenedorOpciones = 0x7f0800cb;
        public static int coordinatorLayout = 0x7f0800d1;
        public static int coordinatorLayout2 = 0x7f0800d2;
        public static int delimitador = 0x7f0800df;
        public static int edit_text_query = 0x7f080101;
        public static int et_encryption_password = 0x7f08010a;
        public static int et_find_term = 0x7f08010b;
        public static int et_replace_term = 0x7f08010c;
        public static int fab_doc_end = 0x7f080110;
        public static int fab_doc_start = 0x7f080111;
        public static int fab_page_down = 0x7f080112;
        public static int fab_page_up = 0x7f080113;
        public static int find_replace_bar = 0x7f08011c;
        public static int fotodecamara_btn_aceptar = 0x7f080127;
        public static int fragmentContainerExternas = 0x7f080128;
        public static int fragmentContainerInternas = 0x7f080129;
        public static int fragmentParaGadget = 0x7f08012a;
        public static int frameLayout = 0x7f08012c;
        public static int icono_captura = 0x7f080147;
        public static int icono_carpeta = 0x7f080148;
        public static int icono_programador = 0x7f080149;
        public static int imageButton = 0x7f08014e;
        public static int imageButton2 = 0x7f08014f;
        public static int imageButton3 = 0x7f080150;
        public static int imageButton5 = 0x7f080151;
        public static int imageView = 0x7f080152;
        public static int imageView2 = 0x7f080153;
        public static int imageView3 = 0x7f080154;
        public static int imageView4 = 0x7f080155;
        public static int imagencompartida = 0x7f080156;
        public static int imgIconoApp = 0x7f080157;
        public static int mPhotoImageView = 0x7f080171;
        public static int map = 0x7f080172;
        public static int menu_opcion_actualizar = 0x7f08018b;
        public static int menu_opcion_app_contacto = 0x7f08018c;
        public static int menu_opcion_app_politicas = 0x7f08018d;
        public static int menu_opcion_app_version = 0x7f08018e;
        public static int menu_opcion_crear = 0x7f08018f;
        public static int menu_opcion_editor = 0x7f080190;
        public static int menu_opcion_importar = 0x7f080191;
        public static int menu_opcion_instalar = 0x7f080192;
        public static int menu_opcion_mantenimiento = 0x7f080193;
        public static int menu_opcion_modificar = 0x7f080194;
        public static int menu_opcion_panelprincipal = 0x7f080195;
        public static int menu_opcion_panelsecundario = 0x7f080196;
        public static int menu_opcion_prog_activa_servicio = 0x7f080197;
        public static int menu_opcion_prog_detener_servicio = 0x7f080198;
        public static int menu_opcion_prog_entrar = 0x7f080199;
        public static int menu_opcion_prog_salir = 0x7f08019a;
        public static int menu_opcion_sqlite = 0x7f08019b;
        public static int menu_opcion_terminos_condiciones = 0x7f08019c;
        public static int nav_graph = 0x7f0801c0;
        public static int nav_host_fragment_content_editor = 0x7f0801c2;
        public static int nested_scroll_view = 0x7f0801ca;
        public static int ocr_previewView = 0x7f0801d6;
        public static int overlay = 0x7f0801dc;
        public static int overlayFrame = 0x7f0801dd;
        public static int panelModulos = 0x7f0801e0;
        public static int pdfdecamara_btn_aceptar = 0x7f0801e9;
        public static int pdfimageButton2 = 0x7f0801ea;
        public static int pdfimageView = 0x7f0801eb;
        public static int previewView = 0x7f0801f3;
        public static int progressBar2 = 0x7f0801f4;
        public static int progressBar3 = 0x7f0801f5;
        public static int rc_aceptar = 0x7f0801fa;
        public static int rc_modulo = 0x7f0801fb;
        public static int rc_url = 0x7f0801fc;
        public static int recycler_directorios = 0x7f0801fe;
        public static int rvApps = 0x7f080208;
        public static int section_label = 0x7f08021e;
        public static int spinner_tables = 0x7f080235;
        public static int table_layout_data = 0x7f08024e;
        public static int tabs = 0x7f08024f;
        public static int text_file_name = 0x7f08026b;
        public static int texto_advertencia = 0x7f080275;
        public static int texto_legal = 0x7f080276;
        public static int textview_first = 0x7f080277;
        public static int textview_second = 0x7f080278;
        public static int title = 0x7f08027a;
        public static int titulo_legal = 0x7f08027d;
        public static int toolbar_buttons = 0x7f08027f;
        public static int tvTituloMapa = 0x7f08028f;
        public static int tvTituloMenuPanel = 0x7f080290;
        public static int tv_active_database = 0x7f080291;
        public static int tv_label_encryption_password = 0x7f080292;
        public static int tv_nombre_directorio = 0x7f080293;
        public static int txtNombreApp = 0x7f080294;
        public static int txtPackageApp = 0x7f080295;
        public static int txtTituloLista = 0x7f080296;
        public static int videoView = 0x7f08029e;
        public static int view_finder = 0x7f08029f;
        public static int webvfrag = 0x7f0802aa;
        public static int webvuew_canal = 0x7f0802ab;
        public static int webvuew_externas = 0x7f0802ac;
        public static int webvuew_internas = 0x7f0802ad;

        private id() {}
    }

    public static final class layout {
        public static int activity_database_manager = 0x7f0b001c;
        public static int activity_editor = 0x7f0b001d;
        public static int activity_inicio = 0x7f0b001e;
        public static int activity_limpia = 0x7f0b001f;
        public static int activity_main = 0x7f0b0020;
        public static int content_editor = 0x7f0b0023;
        public static int dialog_legal = 0x7f0b0034;
        public static int dialog_lista_directorios = 0x7f0b0035;
        public static int fragment_audio = 0x7f0b0036;
        public static int fragment_audiode_camara = 0x7f0b0037;
        public static int fragment_camara_b64 = 0x7f0b0038;
        public static int fragment_camera = 0x7f0b0039;
        public static int fragment_canal = 0x7f0b003a;
        public static int fragment_externas = 0x7f0b003b;
        public static int fragment_first = 0x7f0b003c;
        public static int fragment_fotode_camara = 0x7f0b003d;
        public static int fragment_galeria = 0x7f0b003e;
        public static int fragment_inicio_tab1 = 0x7f0b003f;
        public static int fragment_internas = 0x7f0b0040;
        public static int fragment_lista_apps = 0x7f0b0041;
        public static int fragment_maps = 0x7f0b0042;
        public static int fragment_ml = 0x7f0b0043;
        public static int fragment_ocr = 0x7f0b0044;
        public static int fragment_pdfde_camara = 0x7f0b0045;
        public static int fragment_q_r = 0x7f0b0046;
        public static int fragment_second = 0x7f0b0047;
        public static int fragment_video = 0x7f0b0048;
        public static int fragment_videode_camara = 0x7f0b0049;
        public static int fragment_webview = 0x7f0b004a;
        public static int item_app_lista = 0x7f0b004d;
        public static int item_directorio = 0x7f0b004e;
        public static int recibiendo_compartido = 0x7f0b008e;

        private layout() {}
    }

    public static final class menu {
        public static int menu_inicio = 0x7f0c0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class navigation {
        public static int nav_graph = 0x7f0e0000;

        private navigation() {}
    }

    public static final class raw {
        public static int beep = 0x7f100000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001f;
        public static int cancel = 0x7f11002b;
        public static int capture = 0x7f11002c;
        public static int first_fragment_label = 0x7f110054;
        public static int gcm_defaultSenderId = 0x7f110055;
        public static int google_api_key = 0x7f110056;
        public static int google_app_id = 0x7f110057;
        public static int google_crash_reporting_api_key = 0x7f110058;
        public static int google_storage_bucket = 0x7f110059;
        public static int hello_blank_fragment = 0x7f11005a;
        public static int lorem_ipsum = 0x7f11006a;
        public static int mensajecerrarapp = 0x7f1100c7;
        public static int next = 0x7f1100ef;
        public static int ok = 0x7f1100f1;
        public static int previous = 0x7f1100f7;
        public static int project_id = 0x7f1100f8;
        public static int refrescar = 0x7f1100fb;
        public static int second_fragment_label = 0x7f1100fd;
        public static int tab_text_1 = 0x7f110106;
        public static int tab_text_2 = 0x7f110107;
        public static int tab_text_3 = 0x7f110108;
        public static int title_activity_editor = 0x7f11010a;
        public static int title_activity_inicio = 0x7f11010b;
        public static int titulodialog = 0x7f11010c;
        public static int todo = 0x7f11010d;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Cordobapp = 0x7f120055;
        public static int Theme_Cordobapp = 0x7f120218;
        public static int Theme_Cordobapp_AppBarOverlay = 0x7f120219;
        public static int Theme_Cordobapp_NoActionBar = 0x7f12021a;
        public static int Theme_Cordobapp_PopupOverlay = 0x7f12021b;
        public static int style_alerta = 0x7f12042c;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;

        private xml() {}
    }
}
