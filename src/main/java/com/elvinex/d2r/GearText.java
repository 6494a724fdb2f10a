/*
 * Returns the user-facing text for the ⚙ settings popup and for the notices built around it: the
 * update check, the outdated game-files notice, safe graphics mode and local co-op. A caller
 * passes a key to s(). If the context is a GearHost that opts in, s() first looks for an Android
 * string resource with that name; otherwise it looks the key up in AT, takes that row of T and
 * reads the column chosen by lang(). lang() reads the pinned "ui_lang" preference, or else walks
 * the system locale list, and falls back to English. AT is filled once at class load from KEYS, so
 * KEYS and the rows of T must stay in the same order.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.os.LocaleList;

import java.util.HashMap;
import java.util.Locale;

/** Translations for the ⚙ gear popup. The language is the one pinned in the
 *  "ui_lang" preference, else the first Android locale we have, else English. */
final class GearText {
    /** Languages we ship a translation for. */
    static final String[] LANGS = {
            "en", "ru", "uk", "de", "fr", "es", "pt", "it", "pl",
            "tr", "zh", "ja", "ko"
    };

    /**
     * Each key's position here is its row number in T: the static block maps KEYS[i] to i, and s()
     * reads T[i]. Adding a key therefore means adding a row at exactly the same position in T.
     * Inserting a key in the middle without its row shifts every later key onto its neighbour's
     * text, and a key past the last row of T makes s() index beyond the table. Keys must be
     * unique, because HashMap.put keeps only the last index for a repeated key, leaving the
     * earlier row unreachable. has() and s() both see only the names listed here.
     */
    private static final String[] KEYS = {
            "gear_title", "gear_save", "gear_cancel", "gear_label_fmt",
            "gear_when_now", "gear_when_next", "gear_fps_limit", "gear_fps_note",
            "gear_fps_uneven", "gear_fps_unlimited",
            "gear_driver", "gear_driver_system", "gear_driver_system_short", "gear_driver_active",
            "gear_driver_active_fallback", "toast_driver_fallback", "toast_driver_crashed", "toast_driver_init_failed", "gear_lang",
            "gear_lang_system", "gear_aa", "gear_aa_switch", "gear_drs_target", "gear_aspect", "gear_aspect_auto", "gear_aspect_note",
            "toast_wide_now", "toast_wide_next", "gear_rumble", "gear_fps_counter",
            "gear_fps_dot", "gear_fps_dot_note", "gear_res", "gear_sharpen", "gear_upscale",
            "gear_upscaler", "gear_upscaler_fsr", "gear_upscaler_sgsr2", "gear_upscaler_sgsr2_low", "gear_upscaler_note", "gear_off", "gear_low", "gear_medium",
            "gear_high", "gear_none", "gear_small", "gear_medium_dz",
            "gear_large", "gear_look", "gear_deadzone", "gear_button",
            "gear_button_normal", "gear_button_faded",
            "gear_button_note", "gear_button_alpha", "folder_no_picker",
            "upd_heading", "upd_version_line", "upd_check_now",
            "upd_check_start", "upd_checking", "upd_title",
            "upd_message", "upd_whats_new", "upd_open", "upd_close",
            "upd_latest", "upd_failed", "upd_err_offline",
            "upd_err_limit",
            "gf_title", "gf_message", "gf_howto", "gf_note", "gf_guide",
            "gf_line_ok", "gf_line_nostamp", "gf_line_old", "gf_line_none",
            "gear_safe_mode", "gear_safe_off", "gear_safe_auto", "gear_safe_on",
            "gear_safe_note", "gear_safe_now", "safe_title", "safe_crash",
            "safe_step_1", "safe_step_2", "safe_step_3",
            "safe_step_0", "safe_next", "safe_last", "safe_gear",
            "safe_logs", "safe_relaunched", "safe_ok", "toast_safe_zc", "toast_safe_fence", "toast_safe_pipe", "notif_safe_channel",
            "notif_safe_title", "notif_safe_text",
            "gear_mp_pads", "gear_mp_pads_off", "gear_mp_pads_each",
            "gear_mp_pads_touch", "gear_mp_pads_note",
            "gear_mp_lan", "gear_mp_lan_note"
    };

    // COLUMN ORDER follows LANGS: en ru uk de fr es pt it pl tr zh ja ko.
    private static final String[][] T = {
        {"Settings", "Настройки", "Налаштування", "Einstellungen", "Paramètres", "Ajustes", "Configurações", "Impostazioni",
         "Ustawienia", "Ayarlar", "设置", "設定", "설정"},
        {"Save", "Сохранить", "Зберегти", "Speichern", "Enregistrer", "Guardar", "Salvar", "Salva",
         "Zapisz", "Kaydet", "保存", "保存", "저장"},
        {"Cancel", "Отмена", "Скасувати", "Abbrechen", "Annuler", "Cancelar", "Cancelar", "Annulla",
         "Anuluj", "İptal", "取消", "キャンセル", "취소"},
        {"%1$s (%2$s)", "%1$s (%2$s)", "%1$s (%2$s)", "%1$s (%2$s)", "%1$s (%2$s)", "%1$s (%2$s)", "%1$s (%2$s)", "%1$s (%2$s)", "%1$s (%2$s)", "%1$s (%2$s)", "%1$s（%2$s）", "%1$s（%2$s）", "%1$s (%2$s)"},
        {"applies immediately", "сразу", "одразу", "sofort", "immédiatement", "al instante", "na hora", "subito", "od razu", "hemen", "立即生效", "すぐに反映", "즉시 적용"},
        {"applies on next launch", "со следующего запуска", "з наступного запуску", "ab dem nächsten Start", "au prochain lancement", "en el próximo inicio", "na próxima inicialização", "al prossimo avvio", "od następnego uruchomienia", "sonraki açılışta", "下次启动生效", "次回起動時に反映", "다음 실행 시 적용"},
        {"Frame rate limit", "Ограничение частоты кадров", "Обмеження частоти кадрів", "Bildratenbegrenzung", "Limite d'images par seconde", "Límite de fotogramas por segundo", "Limite de quadros por segundo", "Limite di fotogrammi al secondo", "Limit klatek na sekundę", "Kare hızı sınırı", "帧率上限", "フレームレート上限", "프레임 속도 제한"},
        {"Above 60 fps is experimental.", "Выше 60 кадров/с — экспериментально.", "Понад 60 кадрів/с — експериментально.", "Über 60 FPS ist experimentell.", "Au-delà de 60 i/s, c'est expérimental.", "Por encima de 60 FPS es experimental.", "Acima de 60 FPS é experimental.", "Oltre 60 FPS è sperimentale.", "Powyżej 60 kl./s — eksperymentalnie.", "60 FPS üstü deneyseldir.", "高于 60 帧为实验性功能。", "60 fps を超える設定は実験的です。", "60fps 초과는 실험적 기능입니다."},
        {"%d (uneven)", "%d (неровно)", "%d (нерівно)", "%d (ungleichmäßig)", "%d (irrégulier)", "%d (irregular)", "%d (irregular)", "%d (irregolare)", "%d (nierówno)", "%d (düzensiz)", "%d（不均匀）", "%d（不均一）", "%d (불균일)"},
        {"No limit", "Без лимита", "Без обмеження", "Unbegrenzt", "Illimité", "Sin límite", "Sem limite", "Nessun limite", "Bez limitu", "Sınırsız", "不限帧率", "制限なし", "제한 없음"},
        {"Vulkan driver", "Драйвер Vulkan", "Драйвер Vulkan", "Vulkan-Treiber", "Pilote Vulkan", "Controlador Vulkan", "Driver Vulkan", "Driver Vulkan", "Sterownik Vulkan", "Vulkan sürücüsü", "Vulkan 驱动", "Vulkan ドライバー", "Vulkan 드라이버"},
        {"System (vendor driver; also the fallback if another driver fails)",
         "Системный (драйвер производителя; запасной, если другой драйвер не запустился)",
         "Системний (драйвер виробника; запасний, якщо інший драйвер не запустився)",
         "System (Herstellertreiber; auch Ersatz, wenn ein anderer Treiber nicht startet)",
         "Système (pilote du fabricant ; aussi de secours si un autre pilote ne démarre pas)",
         "Sistema (controlador del fabricante; también de respaldo si otro controlador no arranca)",
         "Sistema (driver do fabricante; também reserva se outro driver não iniciar)",
         "Sistema (driver del produttore; anche di riserva se un altro driver non si avvia)",
         "Systemowy (sterownik producenta; także zapasowy, gdy inny sterownik się nie uruchomi)",
         "Sistem (üretici sürücüsü; başka bir sürücü başlamazsa yedek olarak da kullanılır)",
         "系统（厂商驱动；其他驱动无法启动时也用它兜底）",
         "システム（メーカー製ドライバー。他のドライバーが起動しないときの予備にもなります）",
         "시스템(제조사 드라이버, 다른 드라이버가 시작되지 않을 때의 대체 드라이버)"},
        {"system driver", "системный драйвер", "системний драйвер", "Systemtreiber", "pilote système", "controlador del sistema",
         "driver do sistema", "driver di sistema", "sterownik systemowy", "sistem sürücüsü", "系统驱动", "システムドライバー", "시스템 드라이버"},
        {"In use now: %1$s", "Сейчас используется: %1$s", "Зараз використовується: %1$s", "Derzeit aktiv: %1$s", "Utilisé actuellement : %1$s", "En uso ahora: %1$s",
         "Em uso agora: %1$s", "In uso ora: %1$s", "Obecnie używany: %1$s", "Şu an kullanılan: %1$s", "当前使用：%1$s", "現在使用中：%1$s", "현재 사용 중: %1$s"},
        {"In use now: system driver (%1$s did not start)", "Сейчас используется: системный драйвер (%1$s не запустился)",
         "Зараз використовується: системний драйвер (%1$s не запустився)",
         "Derzeit aktiv: Systemtreiber (%1$s ist nicht gestartet)", "Utilisé actuellement : pilote système (%1$s n'a pas démarré)",
         "En uso ahora: controlador del sistema (%1$s no arrancó)", "Em uso agora: driver do sistema (%1$s não iniciou)",
         "In uso ora: driver di sistema (%1$s non si è avviato)", "Obecnie używany: sterownik systemowy (%1$s się nie uruchomił)",
         "Şu an kullanılan: sistem sürücüsü (%1$s başlamadı)", "当前使用：系统驱动（%1$s 未能启动）",
         "現在使用中：システムドライバー（%1$s は起動しませんでした）", "현재 사용 중: 시스템 드라이버(%1$s 시작 실패)"},
        {"Vulkan driver %1$s did not start on this device (%2$s); the system driver is used.",
         "Драйвер Vulkan %1$s не запустился на этом устройстве (%2$s); используется системный.",
         "Драйвер Vulkan %1$s не запустився на цьому пристрої (%2$s); використовується системний.",
         "Der Vulkan-Treiber %1$s ist auf diesem Gerät nicht gestartet (%2$s); der Systemtreiber wird verwendet.",
         "Le pilote Vulkan %1$s n'a pas démarré sur cet appareil (%2$s) ; le pilote système est utilisé.",
         "El controlador Vulkan %1$s no arrancó en este dispositivo (%2$s); se usa el controlador del sistema.",
         "O driver Vulkan %1$s não iniciou neste aparelho (%2$s); o driver do sistema está sendo usado.",
         "Il driver Vulkan %1$s non si è avviato su questo dispositivo (%2$s); viene usato il driver di sistema.",
         "Sterownik Vulkan %1$s nie uruchomił się na tym urządzeniu (%2$s); używany jest sterownik systemowy.",
         "Vulkan sürücüsü %1$s bu cihazda başlamadı (%2$s); sistem sürücüsü kullanılıyor.",
         "Vulkan 驱动 %1$s 未能在此设备上启动（%2$s），已改用系统驱动。",
         "Vulkan ドライバー %1$s はこの端末で起動しませんでした（%2$s）。システムドライバーを使用します。",
         "Vulkan 드라이버 %1$s이(가) 이 기기에서 시작되지 않았습니다(%2$s). 시스템 드라이버를 사용합니다."},
        {"The last launch with Vulkan driver %1$s crashed or froze, so the system driver is used now. You can select it again in Settings.",
         "Прошлый запуск с драйвером Vulkan %1$s упал или завис, поэтому сейчас используется системный. Его можно снова выбрать в настройках.",
         "Попередній запуск із драйвером Vulkan %1$s завершився збоєм або зависанням, тому зараз використовується системний. Його можна знову вибрати в налаштуваннях.",
         "Der letzte Start mit dem Vulkan-Treiber %1$s ist abgestürzt oder hängen geblieben, daher wird jetzt der Systemtreiber verwendet. Du kannst ihn in den Einstellungen wieder auswählen.",
         "Le dernier lancement avec le pilote Vulkan %1$s a planté ou s'est figé ; le pilote système est donc utilisé. Vous pouvez le resélectionner dans les paramètres.",
         "El último inicio con el controlador Vulkan %1$s se cerró o se congeló, así que ahora se usa el del sistema. Puedes volver a elegirlo en Ajustes.",
         "A última inicialização com o driver Vulkan %1$s travou ou fechou, então agora o driver do sistema é usado. Você pode escolhê-lo de novo nas Configurações.",
         "L'ultimo avvio con il driver Vulkan %1$s si è chiuso o bloccato, quindi ora viene usato il driver di sistema. Puoi selezionarlo di nuovo nelle Impostazioni.",
         "Ostatnie uruchomienie ze sterownikiem Vulkan %1$s zakończyło się awarią lub zawieszeniem, więc teraz używany jest sterownik systemowy. Możesz wybrać go ponownie w ustawieniach.",
         "Vulkan sürücüsü %1$s ile son açılış çöktü veya dondu, bu yüzden şimdi sistem sürücüsü kullanılıyor. Ayarlar'dan yeniden seçebilirsiniz.",
         "上次使用 Vulkan 驱动 %1$s 启动时崩溃或卡死，现已改用系统驱动。可在设置中重新选择。",
         "前回 Vulkan ドライバー %1$s で起動した際にクラッシュまたはフリーズしたため、システムドライバーに切り替えました。設定で再度選択できます。",
         "지난번 Vulkan 드라이버 %1$s(으)로 실행했을 때 충돌하거나 멈췄기 때문에 지금은 시스템 드라이버를 사용합니다. 설정에서 다시 선택할 수 있습니다."},
        {"Vulkan driver %1$s failed to start on this device, so the game now uses the system driver. Custom drivers are experimental. You can pick it again in ⚙ → Vulkan driver.",
         "Драйвер Vulkan %1$s не смог запуститься на этом устройстве, поэтому игра теперь использует системный драйвер. Сторонние драйверы — экспериментальные. Его можно снова выбрать в ⚙ → Драйвер Vulkan.",
         "Драйвер Vulkan %1$s не зміг запуститися на цьому пристрої, тому гра тепер використовує системний драйвер. Сторонні драйвери — експериментальні. Його можна знову вибрати в ⚙ → Драйвер Vulkan.",
         "Der Vulkan-Treiber %1$s konnte auf diesem Gerät nicht starten, daher nutzt das Spiel jetzt den Systemtreiber. Eigene Treiber sind experimentell. Du kannst ihn unter ⚙ → Vulkan-Treiber wieder auswählen.",
         "Le pilote Vulkan %1$s n'a pas pu démarrer sur cet appareil ; le jeu utilise donc maintenant le pilote système. Les pilotes personnalisés sont expérimentaux. Vous pouvez le resélectionner dans ⚙ → Pilote Vulkan.",
         "El controlador Vulkan %1$s no pudo iniciarse en este dispositivo, así que el juego ahora usa el controlador del sistema. Los controladores personalizados son experimentales. Puedes volver a elegirlo en ⚙ → Controlador Vulkan.",
         "O driver Vulkan %1$s não conseguiu iniciar neste aparelho, então o jogo agora usa o driver do sistema. Drivers personalizados são experimentais. Você pode escolhê-lo de novo em ⚙ → Driver Vulkan.",
         "Il driver Vulkan %1$s non è riuscito ad avviarsi su questo dispositivo, quindi ora il gioco usa il driver di sistema. I driver personalizzati sono sperimentali. Puoi selezionarlo di nuovo in ⚙ → Driver Vulkan.",
         "Sterownik Vulkan %1$s nie mógł się uruchomić na tym urządzeniu, więc gra używa teraz sterownika systemowego. Własne sterowniki są eksperymentalne. Możesz wybrać go ponownie w ⚙ → Sterownik Vulkan.",
         "Vulkan sürücüsü %1$s bu cihazda başlatılamadı, bu yüzden oyun artık sistem sürücüsünü kullanıyor. Özel sürücüler deneyseldir. Onu ⚙ → Vulkan sürücüsü bölümünden yeniden seçebilirsiniz.",
         "Vulkan 驱动 %1$s 无法在此设备上启动，游戏已改用系统驱动。自定义驱动属于实验性功能。可在 ⚙ → Vulkan 驱动 中重新选择。",
         "Vulkan ドライバー %1$s はこの端末で起動できなかったため、ゲームはシステムドライバーを使用しています。カスタムドライバーは実験的な機能です。⚙ → Vulkan ドライバー で再度選択できます。",
         "Vulkan 드라이버 %1$s을(를) 이 기기에서 시작할 수 없어 게임이 이제 시스템 드라이버를 사용합니다. 사용자 지정 드라이버는 실험적 기능입니다. ⚙ → Vulkan 드라이버에서 다시 선택할 수 있습니다."},
        {"Game language (text and voice)", "Язык игры (тексты и озвучка)", "Мова гри (тексти й озвучення)", "Spielsprache (Texte und Sprachausgabe)",
         "Langue du jeu (textes et voix)", "Idioma del juego (textos y voces)", "Idioma do jogo (textos e vozes)", "Lingua del gioco (testi e voci)",
         "Język gry (teksty i głosy)", "Oyun dili (metinler ve seslendirme)", "游戏语言（文本和语音）", "ゲームの言語（テキストと音声）", "게임 언어(텍스트 및 음성)"},
        {"As in the system", "Как в системе", "Як у системі", "Wie im System", "Comme le système", "Como en el sistema", "Como no sistema", "Come nel sistema",
         "Jak w systemie", "Sistemdeki gibi", "跟随系统", "システムと同じ", "시스템 설정과 동일"},
        {"Aim assist", "Помощь в прицеливании", "Допомога в прицілюванні", "Zielhilfe", "Aide à la visée", "Asistencia de apuntado", "Assistência de mira",
         "Assistenza alla mira", "Wspomaganie celowania", "Nişan yardımı", "瞄准辅助", "エイムアシスト", "조준 보조"},
        {"As on Switch", "Как на Switch", "Як на Switch", "Wie auf der Switch", "Comme sur Switch", "Como en Switch", "Como no Switch", "Come su Switch",
         "Jak na Switchu", "Switch'teki gibi", "与 Switch 相同", "Switch と同じ", "Switch와 동일"},
        {"Dynamic resolution target, fps (it lowers the 3D resolution to keep this frame rate)",
         "Цель динамического разрешения, fps (снижает разрешение 3D, чтобы держать эту частоту)",
         "Ціль динамічної роздільності, fps (знижує роздільність 3D, щоб тримати цю частоту)",
         "Ziel der dynamischen Auflösung, fps (senkt die 3D-Auflösung, um diese Bildrate zu halten)",
         "Objectif de la résolution dynamique, fps (baisse la résolution 3D pour tenir cette fréquence)",
         "Objetivo de la resolución dinámica, fps (baja la resolución 3D para mantener esta tasa)",
         "Meta da resolução dinâmica, fps (reduz a resolução 3D para manter esta taxa)",
         "Obiettivo della risoluzione dinamica, fps (abbassa la risoluzione 3D per mantenere questo frame rate)",
         "Cel dynamicznej rozdzielczości, fps (obniża rozdzielczość 3D, by utrzymać tę liczbę klatek)",
         "Dinamik çözünürlük hedefi, fps (bu kare hızını korumak için 3D çözünürlüğünü düşürür)",
         "动态分辨率目标帧率（为保持该帧率而降低 3D 分辨率）",
         "ダイナミック解像度の目標フレームレート（このフレームレートを保つよう 3D 解像度を下げます）",
         "동적 해상도 목표 프레임 레이트(이 프레임 레이트를 유지하도록 3D 해상도를 낮춥니다)"},
        {"Aspect ratio", "Соотношение сторон", "Співвідношення сторін", "Seitenverhältnis", "Format d'image", "Relación de aspecto", "Proporção da tela",
         "Proporzioni", "Proporcje obrazu", "En boy oranı", "画面比例", "アスペクト比", "화면비"},
        {"Auto (match the screen)", "Авто (как у экрана)", "Авто (як у екрана)", "Auto (wie der Bildschirm)", "Auto (comme l'écran)", "Auto (como la pantalla)",
         "Auto (como a tela)", "Auto (come lo schermo)", "Auto (jak ekran)", "Otomatik (ekrana göre)", "自动（跟随屏幕）", "自動（画面に合わせる）", "자동(화면에 맞춤)"},
        {"Auto: a wider screen gets a wider view, a 4:3 screen a 4:3 picture. 4:3 on a wide screen adds side bars.",
         "Авто: на широком экране — шире обзор, на экране 4:3 — картинка 4:3. 4:3 на широком экране — с полосами по бокам.",
         "Авто: на широкому екрані — ширший огляд, на екрані 4:3 — картинка 4:3. 4:3 на широкому екрані — зі смугами по боках.",
         "Auto: breiter Bildschirm – breitere Sicht, 4:3-Bildschirm – 4:3-Bild. 4:3 auf einem breiten Bildschirm zeigt seitliche Balken.",
         "Auto : écran large = champ de vision plus large, écran 4:3 = image 4:3. Le 4:3 sur un écran large ajoute des bandes latérales.",
         "Auto: en una pantalla ancha, vista más amplia; en una pantalla 4:3, imagen 4:3. 4:3 en una pantalla ancha añade franjas laterales.",
         "Auto: em uma tela larga, visão mais ampla; em uma tela 4:3, imagem 4:3. 4:3 em uma tela larga adiciona faixas laterais.",
         "Auto: su uno schermo largo visuale più ampia, su uno schermo 4:3 immagine 4:3. Il 4:3 su uno schermo largo aggiunge bande laterali.",
         "Auto: na szerokim ekranie szerszy widok, na ekranie 4:3 obraz 4:3. 4:3 na szerokim ekranie dodaje pasy po bokach.",
         "Otomatik: geniş ekranda daha geniş görüş, 4:3 ekranda 4:3 görüntü. Geniş ekranda 4:3 yanlara şerit ekler.",
         "自动：宽屏上视野更宽，4:3 屏幕上为 4:3 画面。在宽屏上选 4:3 会有两侧黑边。",
         "自動：横長の画面では視野が広がり、4:3の画面では4:3の映像になります。横長の画面で4:3を選ぶと左右に帯が出ます。",
         "자동: 넓은 화면에서는 시야가 넓어지고 4:3 화면에서는 4:3 화면이 됩니다. 넓은 화면에서 4:3을 고르면 양옆에 여백이 생깁니다."},
        {"Aspect ratio: applied", "Соотношение сторон: применено", "Співвідношення сторін: застосовано", "Seitenverhältnis: übernommen",
         "Format d'image : appliqué", "Relación de aspecto: aplicada", "Proporção da tela: aplicada", "Proporzioni: applicate",
         "Proporcje obrazu: zastosowano", "En boy oranı: uygulandı", "画面比例：已应用", "アスペクト比：適用しました", "화면비: 적용됨"},
        {"Aspect ratio: from the next launch", "Соотношение сторон: со следующего запуска", "Співвідношення сторін: з наступного запуску",
         "Seitenverhältnis: ab dem nächsten Start", "Format d'image : au prochain lancement", "Relación de aspecto: desde el próximo inicio",
         "Proporção da tela: a partir da próxima inicialização", "Proporzioni: dal prossimo avvio", "Proporcje obrazu: od następnego uruchomienia",
         "En boy oranı: sonraki açılıştan itibaren", "画面比例：下次启动生效", "アスペクト比：次回起動時から", "화면비: 다음 실행부터"},
        {"Vibration", "Вибрация", "Вібрація", "Vibration", "Vibration", "Vibración", "Vibração", "Vibrazione", "Wibracje", "Titreşim", "振动", "振動", "진동"},
        {"FPS and frame time counter", "Счётчик FPS и времени кадра", "Лічильник FPS і часу кадру", "FPS- und Frametime-Anzeige", "Compteur d'IPS et de temps d'image",
         "Contador de FPS y tiempo de fotograma", "Contador de FPS e tempo de quadro", "Contatore FPS e tempo per fotogramma", "Licznik FPS i czasu klatki",
         "FPS ve kare süresi sayacı", "帧率和帧时间显示", "FPS とフレーム時間の表示", "FPS 및 프레임 시간 표시"},
        {"Heat dot beside the counter", "Точка нагрева рядом со счётчиком", "Точка нагріву біля лічильника", "Hitzepunkt neben der Anzeige", "Point de chauffe à côté du compteur",
         "Punto de calor junto al contador", "Ponto de aquecimento ao lado do contador", "Punto di calore accanto al contatore", "Kropka nagrzania obok licznika",
         "Sayacın yanında ısınma noktası", "计数器旁的发热指示点", "カウンター横の発熱ドット", "카운터 옆 발열 표시 점"},
        {"Green: full speed. Yellow: the phone is warming up. Red: it is hot and slows down. Long press the counter for details.",
         "Зелёная — полная скорость, жёлтая — телефон греется, красная — горячий и замедляется. Долгое нажатие на счётчик — подробности.",
         "Зелена — повна швидкість, жовта — телефон гріється, червона — гарячий і сповільнюється. Довге натискання на лічильник — подробиці.",
         "Grün: volle Leistung. Gelb: das Telefon wird warm. Rot: es ist heiß und drosselt. Lange auf die Anzeige drücken für Details.",
         "Vert : pleine vitesse. Jaune : le téléphone chauffe. Rouge : il est chaud et ralentit. Appui long sur le compteur pour les détails.",
         "Verde: velocidad máxima. Amarillo: el teléfono se calienta. Rojo: está caliente y va más lento. Mantén pulsado el contador para ver detalles.",
         "Verde: velocidade máxima. Amarelo: o telefone está a aquecer. Vermelho: está quente e fica mais lento. Toque longo no contador para detalhes.",
         "Verde: piena velocità. Giallo: il telefono si sta scaldando. Rosso: è caldo e rallenta. Pressione lunga sul contatore per i dettagli.",
         "Zielona — pełna prędkość, żółta — telefon się nagrzewa, czerwona — jest gorący i zwalnia. Przytrzymaj licznik, aby zobaczyć szczegóły.",
         "Yeşil: tam hız. Sarı: telefon ısınıyor. Kırmızı: sıcak ve yavaşlıyor. Ayrıntılar için sayaca uzun basın.",
         "绿色：全速运行。黄色：手机正在升温。红色：手机过热并降速。长按计数器查看详情。",
         "緑：フルスピード。黄：本体が温まってきた。赤：熱くなり速度が落ちている。カウンターを長押しで詳細。",
         "초록: 최고 속도. 노랑: 기기가 데워지는 중. 빨강: 뜨거워서 느려짐. 카운터를 길게 누르면 자세히 표시."},
        {"3D resolution (the interface stays at 720p)", "Разрешение 3D (интерфейс остаётся 720p)", "Роздільність 3D (інтерфейс лишається 720p)",
         "3D-Auflösung (die Oberfläche bleibt bei 720p)", "Résolution 3D (l'interface reste en 720p)", "Resolución 3D (la interfaz se queda en 720p)",
         "Resolução 3D (a interface continua em 720p)", "Risoluzione 3D (l'interfaccia resta a 720p)", "Rozdzielczość 3D (interfejs zostaje w 720p)",
         "3D çözünürlük (arayüz 720p kalır)", "3D 分辨率（界面保持 720p）", "3D 解像度（UI は 720p のまま）", "3D 해상도(인터페이스는 720p 유지)"},
        {"Sharpening (FSR RCAS)", "Резкость (FSR RCAS)", "Різкість (FSR RCAS)", "Schärfe (FSR RCAS)", "Netteté (FSR RCAS)", "Nitidez (FSR RCAS)", "Nitidez (FSR RCAS)",
         "Nitidezza (FSR RCAS)", "Wyostrzanie (FSR RCAS)", "Keskinlik (FSR RCAS)", "锐化（FSR RCAS）", "シャープネス（FSR RCAS）", "선명도(FSR RCAS)"},
        {"Upscale to screen resolution (FSR): sharper edges, a bit more GPU load",
         "Масштабировать до разрешения экрана (FSR): чётче края, чуть больше нагрузка на GPU",
         "Масштабувати до роздільності екрана (FSR): чіткіші краї, трохи більше навантаження на GPU",
         "Auf Bildschirmauflösung hochskalieren (FSR): schärfere Kanten, etwas mehr GPU-Last",
         "Mise à l'échelle à la résolution de l'écran (FSR) : contours plus nets, un peu plus de charge GPU",
         "Escalar a la resolución de la pantalla (FSR): bordes más nítidos, algo más de carga de GPU",
         "Ampliar para a resolução da tela (FSR): bordas mais nítidas, um pouco mais de carga na GPU",
         "Scala alla risoluzione dello schermo (FSR): bordi più nitidi, un po' più di carico sulla GPU",
         "Skalowanie do rozdzielczości ekranu (FSR): ostrzejsze krawędzie, nieco większe obciążenie GPU",
         "Ekran çözünürlüğüne ölçekle (FSR): daha keskin kenarlar, biraz daha fazla GPU yükü",
         "放大到屏幕分辨率（FSR）：边缘更清晰，GPU 负载略增",
         "画面解像度にアップスケール（FSR）：輪郭がくっきり、GPU負荷はやや増加",
         "화면 해상도로 업스케일(FSR): 윤곽이 선명해지고 GPU 부하 약간 증가"},
        {"Upscale to screen resolution", "Апскейл до разрешения экрана", "Апскейл до роздільності екрана", "Auf Bildschirmauflösung hochskalieren",
         "Mise à l'échelle à la résolution de l'écran", "Escalar a la resolución de la pantalla", "Ampliar para a resolução da tela",
         "Scala alla risoluzione dello schermo", "Skalowanie do rozdzielczości ekranu", "Ekran çözünürlüğüne ölçekle",
         "放大到屏幕分辨率", "画面解像度へアップスケール", "화면 해상도로 업스케일"},
        {"FSR 1: sharper edges, a bit more GPU load", "FSR 1: чётче края, чуть больше нагрузка на GPU",
         "FSR 1: чіткіші краї, трохи більше навантаження на GPU", "FSR 1: schärfere Kanten, etwas mehr GPU-Last",
         "FSR 1 : contours plus nets, un peu plus de charge GPU", "FSR 1: bordes más nítidos, algo más de carga de GPU",
         "FSR 1: bordas mais nítidas, um pouco mais de carga na GPU", "FSR 1: bordi più nitidi, un po' più di carico sulla GPU",
         "FSR 1: ostrzejsze krawędzie, nieco większe obciążenie GPU", "FSR 1: daha keskin kenarlar, biraz daha fazla GPU yükü",
         "FSR 1：边缘更清晰，GPU 负载略增", "FSR 1：輪郭がシャープに、GPU 負荷がやや増加", "FSR 1: 더 선명한 가장자리, GPU 부하 약간 증가"},
        {"SGSR 2 (experimental): temporal, replaces the game's anti-aliasing",
         "SGSR 2 (экспериментально): временной, вместо сглаживания игры",
         "SGSR 2 (експериментально): часовий, замість згладжування гри",
         "SGSR 2 (experimentell): temporal, ersetzt die Kantenglättung des Spiels",
         "SGSR 2 (expérimental) : temporel, remplace l'anticrénelage du jeu",
         "SGSR 2 (experimental): temporal, sustituye al suavizado del juego",
         "SGSR 2 (experimental): temporal, substitui o antisserrilhamento do jogo",
         "SGSR 2 (sperimentale): temporale, sostituisce l'antialiasing del gioco",
         "SGSR 2 (eksperymentalne): czasowe, zastępuje wygładzanie krawędzi gry",
         "SGSR 2 (deneysel): zamansal, oyunun kenar yumuşatmasının yerini alır",
         "SGSR 2（实验性）：时域放大，取代游戏自带的抗锯齿",
         "SGSR 2（実験的）：テンポラル方式、ゲームのアンチエイリアスを置き換え",
         "SGSR 2(실험적): 시간적 방식, 게임의 안티앨리어싱을 대체"},
        {"SGSR 2 with 3D at 75% (experimental): faster", "SGSR 2 при 3D 75% (экспериментально): быстрее",
         "SGSR 2 при 3D 75% (експериментально): швидше", "SGSR 2 mit 3D bei 75 % (experimentell): schneller",
         "SGSR 2 avec 3D à 75 % (expérimental) : plus rapide", "SGSR 2 con 3D al 75 % (experimental): más rápido",
         "SGSR 2 com 3D a 75% (experimental): mais rápido", "SGSR 2 con 3D al 75% (sperimentale): più veloce",
         "SGSR 2 przy 3D 75% (eksperymentalne): szybciej", "SGSR 2, 3D %75 (deneysel): daha hızlı",
         "SGSR 2，3D 为 75%（实验性）：更快", "SGSR 2、3D 75%（実験的）：より高速", "SGSR 2, 3D 75%(실험적): 더 빠름"},
        {"SGSR 2 builds the picture from several frames. In menus and videos FSR 1 is used.",
         "SGSR 2 собирает картинку из нескольких кадров. В меню и роликах работает FSR 1.",
         "SGSR 2 збирає зображення з кількох кадрів. У меню та роликах працює FSR 1.",
         "SGSR 2 setzt das Bild aus mehreren Frames zusammen. In Menüs und Videos wird FSR 1 verwendet.",
         "SGSR 2 compose l'image à partir de plusieurs images. Dans les menus et les vidéos, FSR 1 est utilisé.",
         "SGSR 2 compone la imagen a partir de varios fotogramas. En menús y vídeos se usa FSR 1.",
         "O SGSR 2 monta a imagem a partir de vários quadros. Em menus e vídeos é usado o FSR 1.",
         "SGSR 2 compone l'immagine da più fotogrammi. Nei menu e nei video viene usato FSR 1.",
         "SGSR 2 składa obraz z kilku klatek. W menu i filmach działa FSR 1.",
         "SGSR 2 görüntüyü birkaç kareden oluşturur. Menülerde ve videolarda FSR 1 kullanılır.",
         "SGSR 2 用多帧合成画面。菜单和视频中使用 FSR 1。",
         "SGSR 2 は複数フレームから画像を作ります。メニューと動画では FSR 1 を使います。",
         "SGSR 2는 여러 프레임으로 화면을 만듭니다. 메뉴와 동영상에서는 FSR 1을 사용합니다."},
        {"Off", "Выкл", "Вимк", "Aus", "Désactivée", "Desactivada", "Desligada", "Disattivata", "Wył.", "Kapalı", "关", "オフ", "끄기"},
        {"Low", "Слабая", "Слабка", "Schwach", "Faible", "Baja", "Baixa", "Bassa", "Słabe", "Düşük", "弱", "弱", "약하게"},
        {"Medium", "Средняя", "Середня", "Mittel", "Moyenne", "Media", "Média", "Media", "Średnie", "Orta", "中", "中", "보통"},
        {"High", "Сильная", "Сильна", "Stark", "Forte", "Alta", "Alta", "Alta", "Mocne", "Yüksek", "强", "強", "강하게"},
        {"None", "Нет", "Немає", "Keine", "Aucune", "Ninguna", "Nenhuma", "Nessuna", "Brak", "Yok", "无", "なし", "없음"},
        {"Small", "Малая", "Мала", "Klein", "Petite", "Pequeña", "Pequena", "Piccola", "Mała", "Küçük", "小", "小", "작게"},
        {"Medium", "Средняя", "Середня", "Mittel", "Moyenne", "Media", "Média", "Media", "Średnia", "Orta", "中", "中", "보통"},
        {"Large", "Большая", "Велика", "Groß", "Grande", "Grande", "Grande", "Grande", "Duża", "Büyük", "大", "大", "크게"},
        {"Look sensitivity (swipe and fire button)",
         "Чувствительность обзора (свайп и кнопка огня)",
         "Чутливість огляду (свайп і кнопка вогню)",
         "Blickempfindlichkeit (Wischen und Feuertaste)",
         "Sensibilité de la vue (balayage et bouton de tir)",
         "Sensibilidad de la vista (deslizar y botón de disparo)",
         "Sensibilidade da visão (deslizar e botão de tiro)",
         "Sensibilità della visuale (scorrimento e tasto di fuoco)",
         "Czułość widoku (przesunięcie i przycisk strzału)",
         "Bakış hassasiyeti (kaydırma ve ateş düğmesi)",
         "视角灵敏度（滑动和开火键）",
         "視点感度（スワイプと射撃ボタン）",
         "시점 감도(스와이프 및 발사 버튼)"},
        {"Move stick: game dead zone compensation",
         "Стик движения: компенсация мёртвой зоны игры",
         "Стік руху: компенсація мертвої зони гри",
         "Bewegungsstick: Ausgleich der Totzone des Spiels",
         "Stick de déplacement : compensation de la zone morte du jeu",
         "Stick de movimiento: compensación de la zona muerta del juego",
         "Analógico de movimento: compensação da zona morta do jogo",
         "Stick di movimento: compensazione della zona morta del gioco",
         "Gałka ruchu: kompensacja martwej strefy gry",
         "Hareket çubuğu: oyunun ölü bölge telafisi",
         "移动摇杆：补偿游戏死区",
         "移動スティック：ゲームのデッドゾーン補正",
         "이동 스틱: 게임 데드존 보정"},
        {"Settings button", "Кнопка настроек", "Кнопка налаштувань", "Einstellungen-Schaltfläche", "Bouton des paramètres", "Botón de ajustes", "Botão de configurações",
         "Pulsante impostazioni", "Przycisk ustawień", "Ayarlar düğmesi", "设置按钮", "設定ボタン", "설정 버튼"},
        {"Normal", "Обычная", "Звичайна", "Normal", "Normal", "Normal", "Normal", "Normale", "Normalny", "Normal", "正常", "通常", "기본"},
        {"Faded", "Полупрозрачная", "Напівпрозора", "Durchscheinend", "Estompé", "Translúcido", "Esmaecido", "Sbiadito", "Przygaszony", "Soluk", "半透明", "半透明", "반투명"},
        {"Faded: barely visible, works as before; set how visible with the slider below.",
         "Полупрозрачная: едва видна, работает как раньше; насколько видна — задаёт ползунок ниже.",
         "Напівпрозора: ледь помітна, працює як раніше; наскільки її видно — задає повзунок нижче.",
         "Durchscheinend: kaum sichtbar, funktioniert wie bisher; wie sichtbar, stellt der Regler unten ein.",
         "Estompé : à peine visible, fonctionne comme avant ; réglez sa visibilité avec le curseur ci-dessous.",
         "Translúcido: apenas visible, funciona como antes; ajusta cuánto se ve con el control de abajo.",
         "Esmaecido: quase invisível, funciona como antes; ajuste o quanto aparece no controle abaixo.",
         "Sbiadito: appena visibile, funziona come prima; quanto si vede lo regola il cursore qui sotto.",
         "Przygaszony: ledwo widoczny, działa jak dotąd; widoczność ustawia suwak poniżej.",
         "Soluk: zor görünür, eskisi gibi çalışır; ne kadar görüneceğini aşağıdaki kaydırıcı belirler.",
         "半透明：几乎看不见，用法不变；可在下方滑块调整可见程度。",
         "半透明：ほとんど見えませんが、これまで通り使えます。見え方は下のスライダーで調整できます。",
         "반투명: 거의 보이지 않지만 그대로 작동하며, 보이는 정도는 아래 슬라이더로 조절합니다."},
        {"Faded button opacity: %1$d%%", "Видимость полупрозрачной кнопки: %1$d%%", "Видимість напівпрозорої кнопки: %1$d%%",
         "Deckkraft der durchscheinenden Schaltfläche: %1$d %%", "Opacité du bouton estompé : %1$d %%", "Opacidad del botón translúcido: %1$d %%",
         "Opacidade do botão esmaecido: %1$d%%", "Opacità del pulsante sbiadito: %1$d%%", "Krycie przygaszonego przycisku: %1$d%%",
         "Soluk düğmenin opaklığı: %%%1$d", "半透明按钮的不透明度：%1$d%%", "半透明ボタンの不透明度：%1$d%%", "반투명 버튼 불투명도: %1$d%%"},
        {"This phone has no system folder picker: type the path instead.",
         "На этом телефоне нет системного выбора папки: введите путь вручную.",
         "На цьому телефоні немає системного вибору теки: введіть шлях вручну.",
         "Dieses Telefon hat keine System-Ordnerauswahl: gib den Pfad stattdessen ein.",
         "Ce téléphone n'a pas de sélecteur de dossier système : saisissez le chemin.",
         "Este teléfono no tiene selector de carpetas del sistema: escribe la ruta.",
         "Este telefone não tem seletor de pastas do sistema: digite o caminho.",
         "Questo telefono non ha un selettore di cartelle di sistema: digita il percorso.",
         "Ten telefon nie ma systemowego wyboru folderu: wpisz ścieżkę.",
         "Bu telefonda sistem klasör seçici yok: yolu elle yazın.",
         "这台手机没有系统文件夹选择器：请直接输入路径。",
         "この端末にはシステムのフォルダ選択がありません。パスを入力してください。",
         "이 휴대폰에는 시스템 폴더 선택기가 없습니다. 경로를 입력하세요."},
        // update checker
        {"Updates", "Обновления", "Оновлення", "Updates", "Mises à jour", "Actualizaciones", "Atualizações", "Aggiornamenti", "Aktualizacje", "Güncellemeler", "更新", "アップデート", "업데이트"},
        {"App version: %1$s", "Версия приложения: %1$s", "Версія застосунку: %1$s", "App-Version: %1$s", "Version de l'appli : %1$s", "Versión de la app: %1$s",
         "Versão do app: %1$s", "Versione dell'app: %1$s", "Wersja aplikacji: %1$s", "Uygulama sürümü: %1$s", "应用版本：%1$s", "アプリのバージョン：%1$s", "앱 버전: %1$s"},
        {"Check for updates", "Проверить обновления", "Перевірити оновлення", "Nach Updates suchen", "Rechercher des mises à jour", "Buscar actualizaciones",
         "Procurar atualizações", "Cerca aggiornamenti", "Sprawdź aktualizacje", "Güncellemeleri denetle", "检查更新", "アップデートを確認", "업데이트 확인"},
        {"Check for new versions at start", "Проверять новые версии при запуске", "Перевіряти нові версії під час запуску",
         "Beim Start nach neuen Versionen suchen", "Rechercher les nouvelles versions au démarrage", "Buscar nuevas versiones al iniciar",
         "Procurar novas versões ao iniciar", "Cerca nuove versioni all'avvio", "Sprawdzaj nowe wersje przy uruchomieniu",
         "Açılışta yeni sürümleri denetle", "启动时检查新版本", "起動時に新しいバージョンを確認", "시작할 때 새 버전 확인"},
        {"Checking for updates…", "Проверяю обновления…", "Перевіряю оновлення…", "Suche nach Updates…", "Recherche de mises à jour…", "Buscando actualizaciones…",
         "Procurando atualizações…", "Ricerca aggiornamenti…", "Sprawdzam aktualizacje…", "Güncellemeler denetleniyor…", "正在检查更新…", "アップデートを確認中…", "업데이트 확인 중…"},
        {"New version %1$s", "Новая версия %1$s", "Нова версія %1$s", "Neue Version %1$s", "Nouvelle version %1$s", "Nueva versión %1$s", "Nova versão %1$s",
         "Nuova versione %1$s", "Nowa wersja %1$s", "Yeni sürüm %1$s", "新版本 %1$s", "新しいバージョン %1$s", "새 버전 %1$s"},
        {"%1$s %2$s is out (you have %3$s).", "Вышла новая версия: %1$s %2$s (у вас %3$s).", "Вийшла нова версія: %1$s %2$s (у вас %3$s).",
         "%1$s %2$s ist erschienen (du hast %3$s).", "%1$s %2$s est disponible (vous avez %3$s).", "Ya está disponible %1$s %2$s (tienes %3$s).",
         "Saiu %1$s %2$s (você tem %3$s).", "È uscito %1$s %2$s (hai la %3$s).", "Wyszła nowa wersja: %1$s %2$s (masz %3$s).",
         "%1$s %2$s çıktı (sizdeki: %3$s).", "%1$s %2$s 已发布（当前为 %3$s）。", "%1$s %2$s が公開されました（現在 %3$s）。", "%1$s %2$s 출시 (현재 %3$s)."},
        {"What's new:", "Что нового:", "Що нового:", "Neu:", "Nouveautés :", "Novedades:", "Novidades:", "Novità:", "Co nowego:", "Yenilikler:", "更新内容：", "新機能：", "새로운 기능:"},
        {"Open the release page", "Открыть страницу релиза", "Відкрити сторінку релізу", "Release-Seite öffnen", "Ouvrir la page de la version", "Abrir la página de la versión",
         "Abrir a página da versão", "Apri la pagina della versione", "Otwórz stronę wydania", "Sürüm sayfasını aç", "打开发布页面", "リリースページを開く", "릴리스 페이지 열기"},
        {"Close", "Закрыть", "Закрити", "Schließen", "Fermer", "Cerrar", "Fechar", "Chiudi", "Zamknij", "Kapat", "关闭", "閉じる", "닫기"},
        {"You have the latest version (%1$s).", "У вас последняя версия (%1$s).", "У вас остання версія (%1$s).", "Du hast die neueste Version (%1$s).",
         "Vous avez la dernière version (%1$s).", "Tienes la última versión (%1$s).", "Você tem a versão mais recente (%1$s).", "Hai l'ultima versione (%1$s).",
         "Masz najnowszą wersję (%1$s).", "En son sürüm sizde (%1$s).", "已是最新版本（%1$s）。", "最新バージョンです（%1$s）。", "최신 버전입니다 (%1$s)."},
        {"Could not check for updates: %1$s", "Не удалось проверить обновления: %1$s", "Не вдалося перевірити оновлення: %1$s",
         "Updates konnten nicht geprüft werden: %1$s", "Impossible de rechercher les mises à jour : %1$s", "No se pudieron buscar actualizaciones: %1$s",
         "Não foi possível procurar atualizações: %1$s", "Impossibile cercare aggiornamenti: %1$s", "Nie udało się sprawdzić aktualizacji: %1$s",
         "Güncellemeler denetlenemedi: %1$s", "无法检查更新：%1$s", "アップデートを確認できませんでした：%1$s", "업데이트를 확인하지 못했습니다: %1$s"},
        {"no connection", "нет связи", "немає зв'язку", "keine Verbindung", "pas de connexion", "sin conexión", "sem conexão", "nessuna connessione", "brak połączenia",
         "bağlantı yok", "无网络连接", "接続がありません", "연결 없음"},
        {"GitHub is busy, try again later", "GitHub занят, попробуйте позже", "GitHub зайнятий, спробуйте пізніше", "GitHub ist ausgelastet, versuche es später",
         "GitHub est surchargé, réessayez plus tard", "GitHub está ocupado, inténtalo más tarde", "O GitHub está ocupado, tente mais tarde",
         "GitHub è occupato, riprova più tardi", "GitHub jest zajęty, spróbuj później", "GitHub meşgul, daha sonra deneyin", "GitHub 繁忙，请稍后再试",
         "GitHub が混み合っています。後でもう一度お試しください", "GitHub가 혼잡합니다. 나중에 다시 시도하세요"},
        // game files outdated notice
        {"Re-run setup on your PC", "Запустите setup на ПК заново", "Запустіть setup на ПК ще раз",
         "Setup auf dem PC erneut ausführen", "Relancez le setup sur le PC", "Vuelve a ejecutar el setup en el PC",
         "Rode o setup no PC de novo", "Riesegui il setup sul PC", "Uruchom setup na PC ponownie", "PC'de setup'ı yeniden çalıştırın", "请在电脑上重新运行 setup", "PC で setup をもう一度実行してください", "PC에서 setup을 다시 실행하세요"},
        {"Your game files were made by an older setup. Run setup again on your PC to get:",
         "Файлы игры сделаны старым setup. Запустите setup на ПК заново, чтобы получить:",
         "Файли гри зроблені старим setup. Запустіть setup на ПК ще раз, щоб отримати:",
         "Deine Spieldateien stammen von einem älteren Setup. Führe das Setup auf dem PC erneut aus, um Folgendes zu bekommen:",
         "Vos fichiers de jeu ont été créés par un ancien setup. Relancez le setup sur le PC pour obtenir :",
         "Tus archivos del juego se hicieron con un setup antiguo. Vuelve a ejecutar el setup en el PC para obtener:",
         "Seus arquivos do jogo foram feitos por um setup antigo. Rode o setup no PC de novo para ter:",
         "I file di gioco sono stati creati da un setup vecchio. Riesegui il setup sul PC per avere:",
         "Twoje pliki gry zrobił starszy setup. Uruchom setup na PC ponownie, aby dostać:",
         "Oyun dosyalarınız eski bir setup ile hazırlanmış. Şunları almak için PC'de setup'ı yeniden çalıştırın:",
         "你的游戏文件由旧版 setup 制作。在电脑上重新运行 setup 即可获得：",
         "ゲームファイルは古い setup で作られています。PC で setup をもう一度実行すると、次のものが使えます：",
         "게임 파일이 이전 setup으로 만들어졌습니다. PC에서 setup을 다시 실행하면 다음을 사용할 수 있습니다:"},
        {"Download the new setup ZIP from the GitHub page, run setup.bat (Windows) or setup.sh (Linux / macOS) as before, then copy the new DOOM Mobile/dm folder to the phone over the old one.",
         "Скачайте новый ZIP установки со страницы GitHub, запустите setup.bat (Windows) или setup.sh (Linux / macOS) как раньше, затем скопируйте новую папку DOOM Mobile/dm на телефон поверх старой.",
         "Завантажте новий ZIP установки зі сторінки GitHub, запустіть setup.bat (Windows) або setup.sh (Linux / macOS) як раніше, потім скопіюйте нову теку DOOM Mobile/dm на телефон замість старої.",
         "Lade das neue Setup-ZIP von der GitHub-Seite, starte setup.bat (Windows) oder setup.sh (Linux / macOS) wie gewohnt und kopiere danach den neuen Ordner DOOM Mobile/dm über den alten auf das Handy.",
         "Téléchargez le nouveau ZIP du setup depuis la page GitHub, lancez setup.bat (Windows) ou setup.sh (Linux / macOS) comme avant, puis copiez le nouveau dossier DOOM Mobile/dm sur le téléphone à la place de l'ancien.",
         "Descarga el nuevo ZIP del setup desde la página de GitHub, ejecuta setup.bat (Windows) o setup.sh (Linux / macOS) como antes y copia la nueva carpeta DOOM Mobile/dm al teléfono sobre la antigua.",
         "Baixe o novo ZIP do setup na página do GitHub, rode setup.bat (Windows) ou setup.sh (Linux / macOS) como antes e depois copie a nova pasta DOOM Mobile/dm para o telefone por cima da antiga.",
         "Scarica il nuovo ZIP del setup dalla pagina GitHub, avvia setup.bat (Windows) o setup.sh (Linux / macOS) come prima, poi copia la nuova cartella DOOM Mobile/dm sul telefono al posto di quella vecchia.",
         "Pobierz nowy ZIP setupu ze strony GitHub, uruchom setup.bat (Windows) lub setup.sh (Linux / macOS) jak wcześniej, a potem skopiuj nowy folder DOOM Mobile/dm na telefon w miejsce starego.",
         "GitHub sayfasından yeni setup ZIP'ini indirin, eskisi gibi setup.bat (Windows) veya setup.sh (Linux / macOS) çalıştırın, sonra yeni DOOM Mobile/dm klasörünü telefona eskisinin üzerine kopyalayın.",
         "从 GitHub 页面下载新的 setup ZIP，像以前一样运行 setup.bat（Windows）或 setup.sh（Linux / macOS），然后把新的 DOOM Mobile/dm 文件夹复制到手机上，覆盖旧的。",
         "GitHub ページから新しい setup の ZIP をダウンロードし、以前と同じように setup.bat（Windows）または setup.sh（Linux / macOS）を実行してから、新しい DOOM Mobile/dm フォルダーをスマホの古いものに上書きコピーしてください。",
         "GitHub 페이지에서 새 setup ZIP을 내려받아 이전처럼 setup.bat(Windows) 또는 setup.sh(Linux / macOS)를 실행한 뒤, 새 DOOM Mobile/dm 폴더를 휴대폰의 이전 폴더 위에 복사하세요."},
        {"Until then the game works as before.", "А пока игра работает как раньше.", "А поки гра працює як раніше.",
         "Bis dahin läuft das Spiel wie bisher.", "En attendant, le jeu fonctionne comme avant.", "Mientras tanto, el juego funciona como antes.",
         "Até lá, o jogo funciona como antes.", "Nel frattempo il gioco funziona come prima.", "Do tego czasu gra działa jak dotąd.",
         "O zamana kadar oyun eskisi gibi çalışır.", "在此之前游戏照常运行。", "それまではゲームはこれまで通り動きます。", "그때까지 게임은 이전처럼 작동합니다."},
        {"Instructions", "Инструкция", "Інструкція", "Anleitung", "Instructions", "Instrucciones", "Instruções", "Istruzioni", "Instrukcja", "Talimatlar", "说明", "手順", "안내"},
        // game files version lines
        {"Game files: version %1$d (needed: %2$d)",
         "Файлы игры: версия %1$d (нужна %2$d)",
         "Файли гри: версія %1$d (потрібна %2$d)",
         "Spieldateien: Version %1$d (benötigt: %2$d)",
         "Fichiers du jeu : version %1$d (requise : %2$d)",
         "Archivos del juego: versión %1$d (necesaria: %2$d)",
         "Arquivos do jogo: versão %1$d (necessária: %2$d)",
         "File di gioco: versione %1$d (richiesta: %2$d)",
         "Pliki gry: wersja %1$d (wymagana: %2$d)",
         "Oyun dosyaları: sürüm %1$d (gereken: %2$d)",
         "游戏文件：版本 %1$d（需要 %2$d）",
         "ゲームファイル：バージョン %1$d（必要：%2$d）",
         "게임 파일: 버전 %1$d (필요: %2$d)"},
        {"Game files: older setup, counts as version %1$d (needed: %2$d)",
         "Файлы игры: старый setup, считается версией %1$d (нужна %2$d)",
         "Файли гри: старий setup, вважається версією %1$d (потрібна %2$d)",
         "Spieldateien: älteres Setup, gilt als Version %1$d (benötigt: %2$d)",
         "Fichiers du jeu : ancien setup, compte comme version %1$d (requise : %2$d)",
         "Archivos del juego: setup antiguo, cuenta como versión %1$d (necesaria: %2$d)",
         "Arquivos do jogo: setup antigo, conta como versão %1$d (necessária: %2$d)",
         "File di gioco: setup vecchio, vale come versione %1$d (richiesta: %2$d)",
         "Pliki gry: starszy setup, liczy się jako wersja %1$d (wymagana: %2$d)",
         "Oyun dosyaları: eski setup, sürüm %1$d sayılır (gereken: %2$d)",
         "游戏文件：旧版 setup，视为版本 %1$d（需要 %2$d）",
         "ゲームファイル：古い setup、バージョン %1$d として扱います（必要：%2$d）",
         "게임 파일: 이전 setup, 버전 %1$d로 간주 (필요: %2$d)"},
        {"Game files: version %1$d, needed: %2$d. Re-run setup on your PC",
         "Файлы игры: версия %1$d, нужна %2$d. Запустите setup на ПК заново",
         "Файли гри: версія %1$d, потрібна %2$d. Запустіть setup на ПК ще раз",
         "Spieldateien: Version %1$d, benötigt: %2$d. Setup auf dem PC erneut ausführen",
         "Fichiers du jeu : version %1$d, requise : %2$d. Relancez le setup sur le PC",
         "Archivos del juego: versión %1$d, necesaria: %2$d. Vuelve a ejecutar el setup en el PC",
         "Arquivos do jogo: versão %1$d, necessária: %2$d. Rode o setup no PC de novo",
         "File di gioco: versione %1$d, richiesta: %2$d. Riesegui il setup sul PC",
         "Pliki gry: wersja %1$d, wymagana: %2$d. Uruchom setup na PC ponownie",
         "Oyun dosyaları: sürüm %1$d, gereken: %2$d. PC'de setup'ı yeniden çalıştırın",
         "游戏文件：版本 %1$d，需要 %2$d。请在电脑上重新运行 setup",
         "ゲームファイル：バージョン %1$d、必要：%2$d。PC で setup をもう一度実行してください",
         "게임 파일: 버전 %1$d, 필요: %2$d. PC에서 setup을 다시 실행하세요"},
        {"Game files: not found", "Файлы игры: не найдены", "Файли гри: не знайдено", "Spieldateien: nicht gefunden", "Fichiers du jeu : introuvables",
         "Archivos del juego: no encontrados", "Arquivos do jogo: não encontrados", "File di gioco: non trovati", "Pliki gry: nie znaleziono",
         "Oyun dosyaları: bulunamadı", "游戏文件：未找到", "ゲームファイル：見つかりません", "게임 파일: 없음"},
        // automatic safe mode
        {"Safe graphics mode (Mali / PowerVR)", "Безопасный режим графики (Mali / PowerVR)", "Безпечний режим графіки (Mali / PowerVR)",
         "Sicherer Grafikmodus (Mali / PowerVR)", "Mode graphique sûr (Mali / PowerVR)", "Modo gráfico seguro (Mali / PowerVR)",
         "Modo gráfico seguro (Mali / PowerVR)", "Modalità grafica sicura (Mali / PowerVR)", "Bezpieczny tryb grafiki (Mali / PowerVR)",
         "Güvenli grafik modu (Mali / PowerVR)", "图形安全模式（Mali / PowerVR）", "グラフィック安全モード（Mali / PowerVR）", "그래픽 안전 모드(Mali / PowerVR)"},
        {"Off", "Выкл", "Вимк", "Aus", "Désactivé", "Desactivado", "Desligado", "Off", "Wył.", "Kapalı", "关", "オフ", "끄기"},
        {"Auto", "Авто", "Авто", "Auto", "Auto", "Auto", "Auto", "Auto", "Auto", "Otomatik", "自动", "自動", "자동"},
        {"On", "Вкл", "Увімк", "An", "Activé", "Activado", "Ligado", "On", "Wł.", "Açık", "开", "オン", "켜기"},
        {"Off: the fast graphics settings always (experimental). Auto: they are turned off step by step after a crash in the graphics driver. On: always off (slower, but more compatible) – try it if you see flickering, wrong colours or other picture problems.",
         "Выкл: всегда быстрые настройки графики (экспериментально). Авто: они отключаются по шагам после падения в графическом драйвере. Вкл: всегда отключены (медленнее, но совместимее) — попробуйте, если видите мерцание, неправильные цвета или другие проблемы с картинкой.",
         "Вимк: завжди швидкі налаштування графіки (експериментально). Авто: вони вимикаються покроково після збою в графічному драйвері. Увімк: завжди вимкнені (повільніше, але сумісніше) — спробуйте, якщо бачите мерехтіння, неправильні кольори чи інші проблеми із зображенням.",
         "Aus: immer die schnellen Grafikeinstellungen (experimentell). Auto: Sie werden nach einem Absturz im Grafiktreiber stufenweise abgeschaltet. An: immer aus (langsamer, aber kompatibler) – probiere es, wenn du Flackern, falsche Farben oder andere Bildfehler siehst.",
         "Désactivé : toujours les réglages graphiques rapides (expérimental). Auto : ils sont désactivés étape par étape après un plantage du pilote graphique. Activé : toujours désactivés (plus lent, mais plus compatible) – essayez-le si vous voyez des scintillements, des couleurs fausses ou d'autres problèmes d'image.",
         "Desactivado: siempre los ajustes gráficos rápidos (experimental). Auto: se desactivan paso a paso tras un fallo en el controlador gráfico. Activado: siempre desactivados (más lento, pero más compatible); pruébalo si ves parpadeos, colores incorrectos u otros problemas de imagen.",
         "Desligado: sempre as configurações gráficas rápidas (experimental). Auto: elas são desligadas passo a passo após uma falha no driver gráfico. Ligado: sempre desligadas (mais lento, mas mais compatível) – experimente se vir cintilação, cores erradas ou outros problemas de imagem.",
         "Off: sempre le impostazioni grafiche veloci (sperimentale). Auto: vengono disattivate un passo alla volta dopo un crash del driver grafico. On: sempre disattivate (più lento, ma più compatibile) – provala se vedi sfarfallii, colori sbagliati o altri problemi d'immagine.",
         "Wył.: zawsze szybkie ustawienia grafiki (eksperymentalne). Auto: są wyłączane krok po kroku po awarii sterownika grafiki. Wł.: zawsze wyłączone (wolniej, ale bardziej zgodnie) – spróbuj, jeśli widzisz migotanie, złe kolory lub inne problemy z obrazem.",
         "Kapalı: her zaman hızlı grafik ayarları (deneysel). Otomatik: grafik sürücüsünde bir çökmeden sonra adım adım kapatılır. Açık: her zaman kapalı (daha yavaş ama daha uyumlu) – titreme, yanlış renkler veya başka görüntü sorunları görürseniz deneyin.",
         "关：始终使用快速图形设置（实验性）。自动：图形驱动崩溃后逐步关闭它们。开：始终关闭（较慢，但兼容性更好）——如果看到闪烁、颜色错误或其他画面问题，可以试试。",
         "オフ：常に高速なグラフィック設定（実験的）。自動：グラフィックドライバーのクラッシュ後に段階的にオフにします。オン：常にオフ（遅くなりますが互換性が高い）。ちらつき、色の異常、その他の画面の問題があるときに試してください。",
         "끄기: 항상 빠른 그래픽 설정 사용(실험적). 자동: 그래픽 드라이버 충돌 후 단계적으로 끕니다. 켜기: 항상 끔(느리지만 호환성이 더 높음). 깜빡임, 잘못된 색상 또는 기타 화면 문제가 보이면 사용해 보세요."},
        {"This run: step %1$d of 3 (graphics crashes counted: %2$d)",
         "Этот запуск: шаг %1$d из 3 (учтено падений графики: %2$d)",
         "Цей запуск: крок %1$d із 3 (враховано збоїв графіки: %2$d)",
         "Dieser Start: Stufe %1$d von 3 (gezählte Grafikabstürze: %2$d)",
         "Ce lancement : étape %1$d sur 3 (plantages graphiques comptés : %2$d)",
         "Este inicio: paso %1$d de 3 (fallos gráficos contados: %2$d)",
         "Esta execução: passo %1$d de 3 (falhas gráficas contadas: %2$d)",
         "Questo avvio: passo %1$d di 3 (crash grafici contati: %2$d)",
         "To uruchomienie: krok %1$d z 3 (policzone awarie grafiki: %2$d)",
         "Bu açılış: adım %1$d / 3 (sayılan grafik çökmeleri: %2$d)",
         "本次启动：第 %1$d 步，共 3 步（已记录的图形崩溃：%2$d）",
         "今回の起動：ステップ %1$d / 3（記録されたグラフィッククラッシュ：%2$d）",
         "이번 실행: 3단계 중 %1$d단계(기록된 그래픽 충돌: %2$d)"},
        {"Safe graphics mode", "Безопасный режим графики", "Безпечний режим графіки", "Sicherer Grafikmodus", "Mode graphique sûr",
         "Modo gráfico seguro", "Modo gráfico seguro", "Modalità grafica sicura", "Bezpieczny tryb grafiki", "Güvenli grafik modu",
         "图形安全模式", "グラフィック安全モード", "그래픽 안전 모드"},
        {"The last run ended with a crash in the graphics driver.",
         "Прошлый запуск завершился падением в графическом драйвере.",
         "Минулий запуск завершився збоєм у графічному драйвері.",
         "Der letzte Start endete mit einem Absturz im Grafiktreiber.",
         "Le dernier lancement s'est terminé par un plantage du pilote graphique.",
         "La última ejecución terminó con un fallo en el controlador gráfico.",
         "A última execução terminou com uma falha no driver gráfico.",
         "L'ultimo avvio è terminato con un crash del driver grafico.",
         "Ostatnie uruchomienie zakończyło się awarią sterownika grafiki.",
         "Son çalıştırma grafik sürücüsünde bir çökmeyle bitti.",
         "上次运行因图形驱动崩溃而结束。",
         "前回の実行はグラフィックドライバーのクラッシュで終了しました。",
         "지난 실행이 그래픽 드라이버 충돌로 종료되었습니다."},
        {"Step 1 of 3 is on now: the experimental speed-ups for Mali / PowerVR are turned off.",
         "Сейчас включён шаг 1 из 3: экспериментальные ускорения для Mali / PowerVR отключены.",
         "Зараз увімкнено крок 1 із 3: експериментальні прискорення для Mali / PowerVR вимкнено.",
         "Stufe 1 von 3 ist jetzt aktiv: Die experimentellen Beschleunigungen für Mali / PowerVR sind abgeschaltet.",
         "L'étape 1 sur 3 est active : les accélérations expérimentales pour Mali / PowerVR sont désactivées.",
         "Ahora está activo el paso 1 de 3: las aceleraciones experimentales para Mali / PowerVR están desactivadas.",
         "O passo 1 de 3 está ativo agora: as acelerações experimentais para Mali / PowerVR estão desligadas.",
         "Ora è attivo il passo 1 di 3: le accelerazioni sperimentali per Mali / PowerVR sono disattivate.",
         "Teraz działa krok 1 z 3: eksperymentalne przyspieszenia dla Mali / PowerVR są wyłączone.",
         "Şu an adım 1 / 3 açık: Mali / PowerVR için deneysel hızlandırmalar kapatıldı.",
         "现已启用第 1 步（共 3 步）：已关闭针对 Mali / PowerVR 的实验性加速。",
         "現在ステップ 1 / 3 が有効です：Mali / PowerVR 向けの実験的な高速化をオフにしました。",
         "지금 3단계 중 1단계가 켜졌습니다: Mali / PowerVR용 실험적 가속을 껐습니다."},
        {"Step 2 of 3 is on now: the speed-ups and the tile-GPU optimizations are turned off.",
         "Сейчас включён шаг 2 из 3: отключены ускорения и оптимизации для тайловых GPU.",
         "Зараз увімкнено крок 2 із 3: вимкнено прискорення та оптимізації для тайлових GPU.",
         "Stufe 2 von 3 ist jetzt aktiv: Die Beschleunigungen und die Optimierungen für Tile-GPUs sind abgeschaltet.",
         "L'étape 2 sur 3 est active : les accélérations et les optimisations pour GPU à tuiles sont désactivées.",
         "Ahora está activo el paso 2 de 3: las aceleraciones y las optimizaciones para GPU por teselas están desactivadas.",
         "O passo 2 de 3 está ativo agora: as acelerações e as otimizações para GPUs por blocos estão desligadas.",
         "Ora è attivo il passo 2 di 3: le accelerazioni e le ottimizzazioni per GPU a tile sono disattivate.",
         "Teraz działa krok 2 z 3: przyspieszenia i optymalizacje dla kafelkowych GPU są wyłączone.",
         "Şu an adım 2 / 3 açık: hızlandırmalar ve döşemeli GPU optimizasyonları kapatıldı.",
         "现已启用第 2 步（共 3 步）：已关闭加速和针对分块渲染 GPU 的优化。",
         "現在ステップ 2 / 3 が有効です：高速化とタイルベース GPU 向けの最適化をオフにしました。",
         "지금 3단계 중 2단계가 켜졌습니다: 가속과 타일 기반 GPU 최적화를 껐습니다."},
        {"Step 3 of 3 is on now: the most compatible (and slowest) mode – the speed-ups, the tile-GPU optimizations and some shader shortcuts are turned off.",
         "Сейчас включён шаг 3 из 3: самый совместимый (и самый медленный) режим — отключены ускорения, оптимизации для тайловых GPU и часть упрощений шейдеров.",
         "Зараз увімкнено крок 3 із 3: найсумісніший (і найповільніший) режим — вимкнено прискорення, оптимізації для тайлових GPU та частину спрощень шейдерів.",
         "Stufe 3 von 3 ist jetzt aktiv: der kompatibelste (und langsamste) Modus – Beschleunigungen, Tile-GPU-Optimierungen und einige Shader-Abkürzungen sind abgeschaltet.",
         "L'étape 3 sur 3 est active : le mode le plus compatible (et le plus lent) – les accélérations, les optimisations pour GPU à tuiles et certains raccourcis de shaders sont désactivés.",
         "Ahora está activo el paso 3 de 3: el modo más compatible (y más lento); las aceleraciones, las optimizaciones para GPU por teselas y algunos atajos de shaders están desactivados.",
         "O passo 3 de 3 está ativo agora: o modo mais compatível (e mais lento) – as acelerações, as otimizações para GPUs por blocos e alguns atalhos de shaders estão desligados.",
         "Ora è attivo il passo 3 di 3: la modalità più compatibile (e più lenta) – accelerazioni, ottimizzazioni per GPU a tile e alcune scorciatoie degli shader sono disattivate.",
         "Teraz działa krok 3 z 3: najbardziej zgodny (i najwolniejszy) tryb – przyspieszenia, optymalizacje dla kafelkowych GPU i część skrótów shaderów są wyłączone.",
         "Şu an adım 3 / 3 açık: en uyumlu (ve en yavaş) mod – hızlandırmalar, döşemeli GPU optimizasyonları ve bazı gölgelendirici kısayolları kapatıldı.",
         "现已启用第 3 步（共 3 步）：兼容性最好（也最慢）的模式——已关闭加速、分块渲染 GPU 优化和部分着色器捷径。",
         "現在ステップ 3 / 3 が有効です：最も互換性の高い（そして最も遅い）モードです。高速化、タイルベース GPU 向けの最適化、一部のシェーダーの簡略化をオフにしました。",
         "지금 3단계 중 3단계가 켜졌습니다: 호환성이 가장 높은(가장 느린) 모드로, 가속, 타일 기반 GPU 최적화, 일부 셰이더 단축 처리를 껐습니다."},
        {"Safe mode is off (⚙ or dm/env), so nothing was changed.",
         "Безопасный режим выключен (⚙ или dm/env), поэтому ничего не изменено.",
         "Безпечний режим вимкнено (⚙ або dm/env), тож нічого не змінено.",
         "Der sichere Modus ist aus (⚙ oder dm/env), daher wurde nichts geändert.",
         "Le mode sûr est désactivé (⚙ ou dm/env), rien n'a donc été modifié.",
         "El modo seguro está desactivado (⚙ o dm/env), así que no se cambió nada.",
         "O modo seguro está desligado (⚙ ou dm/env), então nada foi alterado.",
         "La modalità sicura è disattivata (⚙ o dm/env), quindi non è stato cambiato nulla.",
         "Bezpieczny tryb jest wyłączony (⚙ lub dm/env), więc nic nie zmieniono.",
         "Güvenli mod kapalı (⚙ veya dm/env), bu yüzden hiçbir şey değiştirilmedi.",
         "安全模式已关闭（⚙ 或 dm/env），因此没有做任何更改。",
         "安全モードはオフ（⚙ または dm/env）のため、何も変更していません。",
         "안전 모드가 꺼져 있어(⚙ 또는 dm/env) 아무것도 바꾸지 않았습니다."},
        {"If the game crashes again, the next step will be tried.",
         "Если игра упадёт снова, будет включён следующий шаг.",
         "Якщо гра знову впаде, буде ввімкнено наступний крок.",
         "Stürzt das Spiel erneut ab, wird die nächste Stufe versucht.",
         "Si le jeu plante à nouveau, l'étape suivante sera essayée.",
         "Si el juego vuelve a fallar, se probará el siguiente paso.",
         "Se o jogo travar de novo, o próximo passo será tentado.",
         "Se il gioco va di nuovo in crash, verrà provato il passo successivo.",
         "Jeśli gra znowu się wysypie, zostanie wypróbowany następny krok.",
         "Oyun yine çökerse sonraki adım denenecek.",
         "如果游戏再次崩溃，将尝试下一步。",
         "再びクラッシュした場合は、次のステップを試します。",
         "게임이 다시 충돌하면 다음 단계를 시도합니다."},
        {"This is the last step.", "Это последний шаг.", "Це останній крок.", "Das ist die letzte Stufe.",
         "C'est la dernière étape.", "Este es el último paso.", "Este é o último passo.", "Questo è l'ultimo passo.",
         "To ostatni krok.", "Bu son adım.", "这是最后一步。", "これが最後のステップです。", "이것이 마지막 단계입니다."},
        {"You can change this in ⚙ → Safe graphics mode.",
         "Изменить это можно в ⚙ → Безопасный режим графики.",
         "Змінити це можна в ⚙ → Безпечний режим графіки.",
         "Du kannst das unter ⚙ → Sicherer Grafikmodus ändern.",
         "Vous pouvez le modifier dans ⚙ → Mode graphique sûr.",
         "Puedes cambiarlo en ⚙ → Modo gráfico seguro.",
         "Você pode mudar isso em ⚙ → Modo gráfico seguro.",
         "Puoi cambiarlo in ⚙ → Modalità grafica sicura.",
         "Możesz to zmienić w ⚙ → Bezpieczny tryb grafiki.",
         "Bunu ⚙ → Güvenli grafik modu bölümünden değiştirebilirsiniz.",
         "可在 ⚙ → 图形安全模式 中更改。",
         "⚙ → グラフィック安全モード で変更できます。",
         "⚙ → 그래픽 안전 모드에서 바꿀 수 있습니다."},
        {"If it keeps crashing, please send the files from %1$s with a bug report.",
         "Если падения повторяются, пришлите, пожалуйста, файлы из %1$s вместе с описанием ошибки.",
         "Якщо збої повторюються, надішліть, будь ласка, файли з %1$s разом з описом помилки.",
         "Wenn es weiter abstürzt, schick bitte die Dateien aus %1$s mit einer Fehlermeldung.",
         "Si les plantages continuent, envoyez les fichiers de %1$s avec un rapport de bug.",
         "Si sigue fallando, envía los archivos de %1$s con un informe del error.",
         "Se continuar travando, envie os arquivos de %1$s com um relatório de erro.",
         "Se i crash continuano, invia i file di %1$s con una segnalazione del problema.",
         "Jeśli awarie się powtarzają, wyślij pliki z %1$s razem z opisem błędu.",
         "Çökmeler sürerse lütfen %1$s içindeki dosyaları bir hata raporuyla gönderin.",
         "如果仍然崩溃，请将 %1$s 中的文件随问题报告一起发送。",
         "クラッシュが続く場合は、%1$s のファイルを不具合報告と一緒に送ってください。",
         "계속 충돌하면 %1$s의 파일을 버그 보고와 함께 보내 주세요."},
        {"The game was restarted automatically.", "Игра была перезапущена автоматически.", "Гру було перезапущено автоматично.",
         "Das Spiel wurde automatisch neu gestartet.", "Le jeu a été redémarré automatiquement.", "El juego se reinició automáticamente.",
         "O jogo foi reiniciado automaticamente.", "Il gioco è stato riavviato automaticamente.", "Gra została uruchomiona ponownie automatycznie.",
         "Oyun otomatik olarak yeniden başlatıldı.", "游戏已自动重新启动。", "ゲームは自動的に再起動されました。", "게임이 자동으로 다시 시작되었습니다."},
        {"OK", "OK", "OK", "OK", "OK", "Aceptar", "OK", "OK", "OK", "Tamam", "确定", "OK", "확인"},
        // safe-mode toasts
        {"Zero-copy memory (an experimental speed-up) did not pass its test on this device and is off for this run.",
         "Zero-copy память (экспериментальное ускорение) не прошла проверку на этом устройстве и отключена на этот запуск.",
         "Zero-copy пам'ять (експериментальне прискорення) не пройшла перевірку на цьому пристрої й вимкнена на цей запуск.",
         "Zero-Copy-Speicher (eine experimentelle Beschleunigung) hat den Test auf diesem Gerät nicht bestanden und ist für diesen Start aus.",
         "La mémoire zero-copy (une accélération expérimentale) n'a pas réussi son test sur cet appareil et est désactivée pour ce lancement.",
         "La memoria zero-copy (una aceleración experimental) no superó su prueba en este dispositivo y está desactivada en esta ejecución.",
         "A memória zero-copy (uma aceleração experimental) não passou no teste neste aparelho e está desligada nesta execução.",
         "La memoria zero-copy (un'accelerazione sperimentale) non ha superato il test su questo dispositivo ed è disattivata per questo avvio.",
         "Pamięć zero-copy (eksperymentalne przyspieszenie) nie przeszła testu na tym urządzeniu i jest wyłączona w tym uruchomieniu.",
         "Zero-copy bellek (deneysel bir hızlandırma) bu cihazda testi geçemedi ve bu çalıştırmada kapalı.",
         "零拷贝内存（一项实验性加速）未通过此设备上的测试，本次运行已关闭。",
         "ゼロコピーメモリ（実験的な高速化）はこの端末でテストに合格しなかったため、今回の実行ではオフです。",
         "제로 카피 메모리(실험적 가속)가 이 기기에서 테스트를 통과하지 못해 이번 실행에서는 꺼졌습니다."},
        {"The graphics driver reported a sync error; the game recovered and switched to a safer sync mode for this run.",
         "Графический драйвер сообщил об ошибке синхронизации; игра восстановилась и до конца запуска перешла на более безопасный режим синхронизации.",
         "Графічний драйвер повідомив про помилку синхронізації; гра відновилася й до кінця запуску перейшла на безпечніший режим синхронізації.",
         "Der Grafiktreiber hat einen Synchronisationsfehler gemeldet; das Spiel hat sich erholt und nutzt für diesen Start einen sichereren Sync-Modus.",
         "Le pilote graphique a signalé une erreur de synchronisation ; le jeu s'est rétabli et utilise un mode de synchronisation plus sûr pour ce lancement.",
         "El controlador gráfico informó de un error de sincronización; el juego se recuperó y usa un modo de sincronización más seguro en esta ejecución.",
         "O driver gráfico relatou um erro de sincronização; o jogo se recuperou e usa um modo de sincronização mais seguro nesta execução.",
         "Il driver grafico ha segnalato un errore di sincronizzazione; il gioco si è ripreso e usa una modalità di sincronizzazione più sicura per questo avvio.",
         "Sterownik grafiki zgłosił błąd synchronizacji; gra się podniosła i w tym uruchomieniu używa bezpieczniejszego trybu synchronizacji.",
         "Grafik sürücüsü bir eşitleme hatası bildirdi; oyun toparlandı ve bu çalıştırmada daha güvenli bir eşitleme moduna geçti.",
         "图形驱动报告了同步错误；游戏已恢复，本次运行改用更安全的同步模式。",
         "グラフィックドライバーが同期エラーを報告しました。ゲームは回復し、今回の実行ではより安全な同期モードを使います。",
         "그래픽 드라이버가 동기화 오류를 보고했습니다. 게임이 복구되었고 이번 실행에서는 더 안전한 동기화 모드를 사용합니다."},
        {"The graphics driver failed to build a shader; some effects may be missing. Shaders are now built one at a time for this run.",
         "Графический драйвер не смог собрать шейдер; часть эффектов может пропасть. До конца запуска шейдеры собираются по одному.",
         "Графічний драйвер не зміг зібрати шейдер; частина ефектів може зникнути. До кінця запуску шейдери збираються по одному.",
         "Der Grafiktreiber konnte einen Shader nicht erstellen; manche Effekte können fehlen. Shader werden für diesen Start einzeln erstellt.",
         "Le pilote graphique n'a pas pu compiler un shader ; certains effets peuvent manquer. Les shaders sont désormais compilés un par un pour ce lancement.",
         "El controlador gráfico no pudo compilar un shader; pueden faltar algunos efectos. Los shaders se compilan ahora de uno en uno en esta ejecución.",
         "O driver gráfico não conseguiu compilar um shader; alguns efeitos podem faltar. Os shaders agora são compilados um de cada vez nesta execução.",
         "Il driver grafico non è riuscito a compilare uno shader; alcuni effetti potrebbero mancare. Ora gli shader vengono compilati uno alla volta per questo avvio.",
         "Sterownik grafiki nie zbudował shadera; części efektów może brakować. W tym uruchomieniu shadery są budowane po jednym.",
         "Grafik sürücüsü bir gölgelendiriciyi derleyemedi; bazı efektler eksik olabilir. Bu çalıştırmada gölgelendiriciler artık tek tek derleniyor.",
         "图形驱动未能编译某个着色器；部分效果可能缺失。本次运行中着色器改为逐个编译。",
         "グラフィックドライバーがシェーダーを作成できませんでした。一部のエフェクトが表示されない場合があります。今回の実行ではシェーダーを 1 つずつ作成します。",
         "그래픽 드라이버가 셰이더를 만들지 못했습니다. 일부 효과가 빠질 수 있습니다. 이번 실행에서는 셰이더를 하나씩 만듭니다."},
        {"Crash recovery", "Восстановление после падения", "Відновлення після збою", "Wiederherstellung nach Absturz", "Récupération après plantage",
         "Recuperación tras un fallo", "Recuperação após falha", "Ripristino dopo un crash", "Przywracanie po awarii", "Çökme sonrası kurtarma", "崩溃恢复", "クラッシュからの復旧", "충돌 복구"},
        {"%1$s crashed in the graphics driver", "Игра %1$s упала в графическом драйвере", "Гра %1$s впала в графічному драйвері",
         "%1$s ist im Grafiktreiber abgestürzt", "%1$s a planté dans le pilote graphique", "%1$s falló en el controlador gráfico",
         "%1$s travou no driver gráfico", "%1$s si è bloccato nel driver grafico", "%1$s – awaria sterownika grafiki",
         "%1$s grafik sürücüsünde çöktü", "%1$s 在图形驱动中崩溃", "%1$s がグラフィックドライバーでクラッシュしました", "%1$s이(가) 그래픽 드라이버에서 충돌했습니다"},
        {"Tap to restart in safe mode.", "Нажмите, чтобы перезапустить в безопасном режиме.", "Торкніться, щоб перезапустити в безпечному режимі.",
         "Tippen, um im sicheren Modus neu zu starten.", "Touchez pour redémarrer en mode sûr.", "Toca para reiniciar en modo seguro.",
         "Toque para reiniciar no modo seguro.", "Tocca per riavviare in modalità sicura.", "Dotknij, aby uruchomić ponownie w trybie bezpiecznym.",
         "Güvenli modda yeniden başlatmak için dokunun.", "点按以安全模式重新启动。", "タップすると安全モードで再起動します。", "탭하면 안전 모드로 다시 시작합니다."},
        // local co-op
        {"Local co-op: controllers", "Локальный кооп: геймпады", "Локальний кооп: геймпади", "", "", "", "", "", "", "", "本地合作：手柄", "", ""},
        {"Off (every controller is player 1)", "Выкл. (любой геймпад — игрок 1)",
         "Вимк. (будь-який геймпад — гравець 1)", "", "", "", "", "", "", "", "关（所有手柄都是玩家 1）", "", ""},
        {"Each controller is a player (the first one is player 1)", "Каждый геймпад — свой игрок (первый — игрок 1)",
         "Кожен геймпад — свій гравець (перший — гравець 1)", "", "", "", "", "", "", "",
         "每个手柄一名玩家（第一个是玩家 1）", "", ""},
        {"Touch screen is player 1, controllers are players 2–4", "Экран — игрок 1, геймпады — игроки 2–4",
         "Екран — гравець 1, геймпади — гравці 2–4", "", "", "", "", "", "", "",
         "触屏是玩家 1，手柄是玩家 2–4", "", ""},
        {"Players 2–4 join the way they do on a docked Switch: press a button on their controller in the game. Docked mode only.",
         "Игроки 2–4 входят так же, как на Switch в доке: нажать кнопку на своём геймпаде в игре. Только режим «В доке».",
         "Гравці 2–4 входять так само, як на Switch у доку: натиснути кнопку на своєму геймпаді в грі. Лише режим «У доку».",
         "", "", "", "", "", "", "",
         "玩家 2–4 的加入方式与 Switch 底座模式相同：在游戏中按下自己手柄上的按键。仅限底座模式。",
         "", ""},
        // local wireless co-op (phone to phone on Wi-Fi or a hotspot)
        {"Local wireless play over Wi-Fi", "Локальная беспроводная игра по Wi-Fi", "Локальна бездротова гра через Wi-Fi",
         "", "", "", "", "", "", "", "通过 Wi-Fi 进行本地无线联机", "", ""},
        {"The game's local wireless play works between phones on the same Wi-Fi or hotspot. Nothing is opened until you start or search for a local game.",
         "«Локальная беспроводная» игра работает между телефонами в одной сети Wi-Fi или на одной точке доступа. Пока не создана или не ищется локальная игра, ничего не открывается.",
         "«Локальна бездротова» гра працює між телефонами в одній мережі Wi-Fi або на одній точці доступу. Доки не створено або не шукається локальна гра, нічого не відкривається.",
         "", "", "", "", "", "", "",
         "游戏的本地无线联机可在连接同一 Wi-Fi 或热点的手机之间进行。在你创建或搜索本地游戏之前，不会开启任何连接。",
         "", ""},
    };

    /**
     * The class has only static members and static state (the tables and AT), so the private
     * constructor keeps anyone from creating an instance. Callers use GearText.s(context, key),
     * GearText.lang(context) and the other static methods directly.
     */
    private GearText() {}

    /** The setting the user picked, else the first Android language we have,
       else English. */
    static int lang(Context context) {
        // The pinned choice lives in the private "front" preferences under "ui_lang". An absent
        // entry reads as the empty string, which means "follow the system". lang() runs on every
        // s() call that reaches the built-in table, so this read repeats each time. As a result, a
        // newly saved preference affects the next string without any cache to clear.
        String pinned = context.getSharedPreferences("front", Context.MODE_PRIVATE)
                .getString("ui_lang", "");
        // Any non-empty pinned value takes priority over the system locales, even if the value is
        // not a language in LANGS.
        if (!pinned.isEmpty()) {
            // The stored value is compared as an exact code string against LANGS. For example, a
            // stored "de" gives index 3, and a stored "DE" or "de-AT" is not found.
            int n = index(pinned);
            // An unrecognised pinned code resolves to English (index 0) rather than falling
            // through to the system locale list. For example, a stored "nl" gives 0 even when the
            // device's first locale is German. So a stale or unknown preference forces English
            // until it is cleared to "".
            return n >= 0 ? n : 0;
        }
        // Reached only when nothing is pinned. The configuration's LocaleList holds the user's
        // languages in their order of preference, with the first entry being the primary one.
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        // The locales are walked in preference order, and the first one that has a translation
        // wins. Later entries act as fallbacks for languages missing from LANGS.
        for (int i = 0; i < locales.size(); i++) {
            // Only the language part of each locale is compared, so regional variants share a
            // column. For example, "pt-BR" and "pt-PT" both give "pt" (index 6), "zh-TW" gives
            // "zh" (index 10), and "uk-UA" gives "uk" (index 2).
            int n = index(locales.get(i).getLanguage());
            // With the system list [nl-NL, de-DE], "nl" is skipped with -1 and "de" returns 3 on
            // the second pass. Any languages after the first match are never checked.
            if (n >= 0) return n;
        }
        // If no system locale matches, or the list is empty, English (column 0) is used. Column 0
        // is also the fallback source for empty cells in s().
        return 0;
    }

    /**
     * Maps a language code to its column in T by position in LANGS, returning -1 if the code is
     * absent. Both lang() branches call it, and they treat -1 differently: the pinned branch turns
     * it into 0, while the locale loop moves on to the next locale.
     */
    private static int index(String code) {
        // This is a linear, case-sensitive equals scan over the thirteen codes. The list is short
        // enough that no map is kept. Because equals is used, an empty code never matches any
        // entry.
        for (int i = 0; i < LANGS.length; i++) if (LANGS[i].equals(code)) return i;
        // -1 means "no column for this code". It is never used as an index here, since both
        // callers replace or skip it before touching LANGS or T.
        return -1;
    }

    /** The language we will use: the pinned one, the system one, else English. */
    static String code(Context context) {
        // Returns the two-letter code of the column that lang() picks, by the same rules. For
        // example, with nothing pinned and a German system, the result is "de"; with an unknown
        // pinned value, the result is "en".
        return LANGS[lang(context)];
    }

    /** When the host uses the port's resources, an Android string resource with the
       key's name wins. Otherwise the built-in table is used: an empty cell falls back
       to English, an unknown key is returned as is. */
    static String s(Context context, String key, Object... args) {
        // The resource path is taken only when the context itself implements GearHost and its
        // gearUsesPortResources() returns true. Any other context, including a plain Activity or
        // an application context, goes straight to the built-in table. On this path lang() and the
        // "ui_lang" preference are never consulted: the language is whatever the context's
        // resource configuration resolves.
        if (context instanceof GearHost && ((GearHost) context).gearUsesPortResources()) {
            // The key is used as the name of a string resource in the running application's
            // package. getIdentifier returns 0 when no such resource exists, which is what the
            // checks below rely on.
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            // Reached when the application package has no resource with this name. The lookup is
            // then repeated under a second package name before the method gives up on resources.
            if (id == 0) {
                // The second attempt uses the Java package name of this class as the resource
                // package. This covers the case where the application id and the code's package
                // differ. If this also yields 0, the method falls through to the built-in table,
                // so a missing resource never causes an error.
                id = context.getResources().getIdentifier(key, "string", GearText.class.getPackage().getName());
            }
            // A non-zero id means a resource was found. From this point the built-in table is
            // ignored for this key, including its empty-cell fallback to English.
            if (id != 0) {
                // With no arguments, the raw resource string is returned, so format specifiers in
                // it stay literal. With arguments, Android formats the string using the resources'
                // own locale, which differs from the Locale.ROOT formatting on the table path.
                return args.length == 0 ? context.getString(id) : context.getString(id, args);
            }
        }
        // AT maps each key to its row in T. It is filled by the static block when the class loads,
        // before any call can reach this line.
        Integer idx = AT.get(key);
        // An unknown key is returned unchanged, even when arguments were passed, and nothing is
        // formatted. For example, s(ctx, "gear_typo") yields "gear_typo", which makes a misspelt
        // key visible on screen instead of throwing.
        if (idx == null) return key;
        // A row holds one translation per LANGS entry in the same column order, so the column
        // index from lang() selects the language.
        String[] row = T[idx];
        // The language is re-resolved on every call through the same preference-then-locale rules.
        // A change to "ui_lang" therefore shows up on the next call.
        int lang = lang(context);
        // An empty cell means "not translated yet" and falls back to the English text in column 0.
        // For example, in German, "gear_mp_pads" has "" in column 3, so the English "Local co-op:
        // controllers" is shown instead, while Russian (column 1) gets its own text.
        String text = row[lang].isEmpty() ? row[0] : row[lang];
        // Formatting uses Locale.ROOT, so %d always prints ASCII digits whatever the chosen
        // language. For example, the German "gear_button_alpha" with 40 gives "Deckkraft der
        // durchscheinenden Schaltfläche: 40 %", and the Turkish form "%%%1$d" gives "%40". With no
        // arguments the text is returned raw, so "%%" and "%1$s" stay literal. A row with more
        // specifiers than the arguments passed makes String.format throw.
        return args.length == 0 ? text : String.format(Locale.ROOT, text, args);
    }

    /**
     * Reports whether the key has a row in the built-in table. Android resources are not checked,
     * so a key that exists only as a resource returns false, even though s() could still resolve
     * it for a host that uses resources.
     */
    static boolean has(String key) {
        // This looks only at AT's key set and never at T, so the answer does not depend on the
        // context or on the chosen language.
        return AT.containsKey(key);
    }

    /** Key to row index in T. */
    private static final HashMap<String, Integer> AT = new HashMap<>();

    static {
        // Runs once when the class loads, after LANGS, KEYS, T and the empty AT have been
        // initialised in the order they appear in the source. The block must stay below AT's
        // declaration, because referring to AT before it is declared is an illegal forward
        // reference.
        for (int i = 0; i < KEYS.length; i++) {
            // The key's position becomes its row number. For example, "gear_title" (position 0)
            // maps to the "Settings" row, and "gear_save" (position 1) maps to "Save". A repeated
            // key would overwrite its earlier mapping with the later position.
            AT.put(KEYS[i], i);
        }
    }
}
