/*
 * Translates English interface strings into Chinese. A flat array holds each source string
 * followed by its translation, and the first lookup folds that array into a hash map that later
 * lookups reuse. get returns null for text with no entry, while or falls back to the English text
 * itself, so callers can pass any string through or without a check. Lookups match the whole
 * string exactly, including spaces and punctuation. The entries for format strings keep their %d,
 * %s, %.1f or %.2f placeholders, so the translated pattern takes the same arguments as the English
 * one.
 */
package com.elvinex.d2r;

import java.util.HashMap;

/**
 * Every member is static, so one table serves all callers of the class.
 */
final class UiZh {
    // Pairs of English text followed by its Chinese translation
    private static final String[] translationPairs = new String[] {
        "L3 (left stick click)", "L3（按下左摇杆）",
        "R3 (right stick click)", "R3（按下右摇杆）",
        "Without ⚙ the menu opens with the Back gesture (a swipe from the screen edge)",
        "没有 ⚙ 时，用返回手势（从屏幕边缘滑动）打开菜单",
        "Add a button", "添加按钮",
        "Every button is on the screen already", "所有按钮都已在屏幕上",
        "Choose a button first", "请先选择按钮",
        "Button name", "按钮名称",
        "OK", "确定",
        "Default", "默认",
        "Cancel", "取消",
        "Preparing textures: ", "正在准备纹理： ",
        "Textures prepared ✓", "纹理已准备好 ✓",
        "Prepare textures (continue)", "准备纹理（继续）",
        "Prepare textures", "准备纹理",
        "Prepare textures?", "准备纹理？",
        "Prepare", "准备",
        "Don't ask again", "不再询问",
        "Later", "稍后",
        "The textures are prepared already. Make them again?", "纹理已准备好。要重新制作吗？",
        "Again", "重新制作",
        "Preparing textures: reading the archives ", "正在准备纹理：读取归档 ",
        " of ", " / ",
        " · ~", " · 剩余 ~",
        " h left", " 小时",
        " min left", " 分钟",
        "Textures ready: used from the next start", "纹理已就绪：下次启动时生效",
        "Textures ready", "纹理已就绪",
        "Texture preparation stopped: it continues where it stopped", "纹理准备已暂停：下次将从中断处继续",
        "Texture preparation failed (details in boot.log)", "纹理准备失败（详见 boot.log）",
        "Manage drivers…", "管理驱动…",
        "Every button is already shown", "所有按钮都已显示",
        "Left stick", "左摇杆",
        "Right stick", "右摇杆",
        "D-pad", "方向键",
        "any GPU", "任意 GPU",
        "bundled with the APK", "APK 内置",
        "downloaded automatically", "自动下载",
        "downloaded", "已下载",
        "from a file", "来自文件",
        "imported", "已导入",
        " from ", " 来自 ",
        "This phone: ", "本机： ",
        "Pick the driver in the settings' \"Vulkan driver\" list; it applies on the next launch. Drivers for GPUs other than Adreno are experimental; if the game fails to reach its first frame twice with one, the system driver is used again.", "请在设置的 \"Vulkan 驱动\" 列表中选择驱动，下次启动时生效。非 Adreno GPU 的驱动为实验性功能；如果使用某个驱动时游戏连续两次未能显示第一帧，将重新使用系统驱动。",
        "Install from file (zip)…", "从文件安装（zip）…",
        "Download…", "下载…",
        "Installed packages", "已安装的驱动包",
        "Vulkan drivers", "Vulkan 驱动",
        "Close", "关闭",
        "No packages: the system driver is used.", "没有驱动包：正在使用系统驱动。",
        " — selected", " — 已选择",
        "package ", "驱动包 ",
        "Cannot run here: ", "无法在此运行： ",
        "Delete ", "删除 ",
        "Delete the package ", "删除驱动包 ",
        "It comes back at the next start while it is in ", "下次启动时它会重新出现，只要它还在 ",
        "Delete", "删除",
        "Installing ", "正在安装 ",
        " packages", " 个驱动包",
        "cancelled", "已取消",
        "Installed:\n", "已安装：\n",
        "Not installed:\n", "未安装：\n",
        "Pick one in the settings' \"Vulkan driver\" list (applies on the next launch).", "请在设置的 \"Vulkan 驱动\" 列表中选择一个（下次启动时生效）。",
        "Installing drivers", "正在安装驱动",
        "this is not an adrenotools driver package (", "这不是 adrenotools 驱动包 (",
        "it cannot run on this phone: ", "无法在本机运行： ",
        "Installed: ", "已安装： ",
        "Pick it in the settings' \"Vulkan driver\" list (applies on the next launch).", "请在设置的 \"Vulkan 驱动\" 列表中选择它（下次启动时生效）。",
        "Not installed: ", "未安装： ",
        "matches GitHub", "与 GitHub 一致",
        "GitHub gave no checksum to compare with", "GitHub 未提供可比对的校验和",
        "GitHub's limit for anonymous requests is used up", "GitHub 的匿名请求次数已用完",
        " (until ", " (直到 ",
        "not found (404)", "未找到（404）",
        "no connection", "无网络连接",
        "Source list: ", "来源列表： ",
        " (the saved one is shown)", " （显示的是已保存的版本）",
        " (the saved list is shown)", " （显示的是已保存的列表）",
        "Show all GPUs", "显示所有 GPU",
        "Loading the list…", "正在加载列表…",
        "Refresh the list", "刷新列表",
        "Download a driver", "下载驱动",
        "No sources for this phone's GPU; tick \"Show all GPUs\".", "没有适用于本机 GPU 的来源；请勾选 \"显示所有 GPU\"。",
        "No matching zip packages in the releases.", "发布版本中没有匹配的 zip 包。",
        " · pre-release", " · 预发布",
        " · installed", " · 已安装",
        "The SHA-256 is checked against GitHub's.", "将与 GitHub 提供的 SHA-256 进行比对。",
        "GitHub gives no checksum for this file.", "GitHub 未提供此文件的校验和。",
        "The installed package of this name is replaced.", "已安装的同名驱动包将被替换。",
        "Download?", "下载？",
        "Download", "下载",
        "the checksum does not match GitHub's", "校验和与 GitHub 不一致",
        "Paused", "已暂停",
        "Resume", "继续",
        "Game settings…", "游戏设置…",
        "Mods / cheats…", "模组 / 作弊…",
        "On-screen gamepad…", "屏幕虚拟手柄…",
        "Edit the layout", "编辑布局",
        "Mode: docked (full quality)", "模式：底座（完整画质）",
        "Mode: handheld (light)", "模式：掌机（轻量）",
        "Switch mode: docked (TV)", "Switch 模式：底座（电视）",
        "Switch mode: handheld", "Switch 模式：掌机",
        "Export save", "导出存档",
        "Import save…", "导入存档…",
        "Check for updates", "检查更新",
        "Quit game", "退出游戏",
        "The game switches when it goes on", "继续游戏后将切换模式",
        "The mode did not switch", "模式未能切换",
        "Exporting…", "正在导出…",
        "Failed: ", "失败： ",
        "no save yet", "还没有存档",
        "Saved: saves/", "已保存：saves/",
        "Quit the game? Unsaved progress is lost.", "退出游戏？未保存的进度将会丢失。",
        "Quit", "退出",
        "No exports in ", "此处没有导出的存档： ",
        "files", "个文件",
        "Import a save", "导入存档",
        "Import", "导入",
        "Closing for the import: start the game again", "游戏将关闭以完成导入：请重新启动游戏",
        "Skin: ", "皮肤： ",
        "Gamepad skin", "手柄皮肤",
        "Controls' opacity", "控件不透明度",
        "Controls' size", "控件大小",
        "Layout:", "布局：",
        "Turn the camera by swiping a free spot", "在屏幕空白处滑动以转动视角",
        "Show the gamepad (the menu button always shows)", "显示手柄（菜单按钮始终显示）",
        "Edit the layout…", "编辑布局…",
        "Reset the layout", "重置布局",
        "Layout reset", "布局已重置",
        "Menu language: ", "菜单语言： ",
        "System", "跟随系统",
        "On-screen gamepad", "屏幕虚拟手柄",
        "Done", "完成",
        "The game's own layout (as before)", "游戏自带布局（与以前相同）",
        "Switch: two sticks, nx2android's layout", "Switch：双摇杆，nx2android 布局",
        "Classic (no skin)", "经典（无皮肤）",
        "The import failed, the current save is kept: ", "导入失败，当前存档未受影响： ",
        "it is for Adreno 6xx+ (Snapdragon) GPUs only", "仅适用于 Adreno 6xx+（骁龙）GPU",
        "it is for Mali GPUs only", "仅适用于 Mali GPU",
        "it is for Samsung Xclipse GPUs only", "仅适用于三星 Xclipse GPU",
        "it is for PowerVR GPUs only", "仅适用于 PowerVR GPU",
        "this is a Linux glibc build (for Winlator-style glibc containers); use the Android package of this driver (e.g. …-adrenotools.zip)", "这是 Linux glibc 版本（用于 Winlator 等 glibc 容器）；请使用该驱动的 Android 包（例如 …-adrenotools.zip）",
        "the driver did not load and the system driver ran instead (details in the log)", "驱动未能加载，改为运行系统驱动（详见日志）",
        "the driver sees no GPU on this phone", "驱动在本机上找不到 GPU",
        "the driver could not be opened", "无法打开驱动",
        "the package has no driver library", "驱动包中没有驱动库",
        "the game's graphics did not start with it (Vulkan initialization failed)", "使用该驱动时游戏图形无法启动（Vulkan 初始化失败）",
        "the package lacks a library", "驱动包缺少某个库",
        "Separate", "单独",
        "Grouped", "成组",
        "Show", "显示",
        "Hide", "隐藏",
        "Add…", "添加…",
        "Name…", "命名…",
        "Reset", "重置",
        "Save", "保存",
        "Drag a button (every button on its own)", "拖动按钮（每个按钮单独移动）",
        "Drag a button (its group moves as one)", "拖动按钮（整组一起移动）",
        "; a second finger resizes it; − / + with none chosen resize all; Hide takes the chosen out of the game; Add… brings L3 / R3 and hidden ones; Name… sets a label", "；第二根手指调整大小；未选中按钮时 − / + 调整全部；“隐藏”把所选按钮移出游戏；“添加…”可加入 L3 / R3 和已隐藏的按钮；“命名…”设置按钮文字",
        "Up to %d characters; empty = the default (%s)", "最多 %d 个字符；留空 = 默认（%s）",
        "Numbers: frames a second, frame time average/worst (ms), C = the processor's work a frame, G = the graphics chip's work a frame (ms). In yellow: what limits the frame.", "数字：每秒帧数、帧时间 平均/最差（毫秒）、C = 每帧处理器工作时间、G = 每帧显卡工作时间（毫秒）。黄色：限制帧率的一方。",
        "The phone is hot and has cut its clocks: the frame rate may drop", "手机过热，已大幅降低频率：帧率可能下降",
        "The phone is warm and has lowered its clocks a little", "手机已发热，频率略有降低",
        "No throttling: the phone runs at full speed", "没有降频：手机正以全速运行",
        "The phone does not report its heat", "手机未报告发热状态",
        "Heat level the system reports: %s", "系统报告的发热等级：%s",
        "none", "无",
        "light", "轻微",
        "moderate", "中等",
        "severe", "严重",
        "critical", "危急",
        "emergency", "紧急",
        "shutdown", "即将关机",
        "Thermal headroom: %.2f (from 1.00 the phone throttles hard)", "温度余量：%.2f（达到 1.00 时手机会大幅降频）",
        "CPU clock limit: %.1f of %.1f GHz (the highest this session)", "CPU 频率上限：%.1f / %.1f GHz（本次游戏中的最高值）",
        "Green: full speed. Yellow: the phone is warming up. Red: it is hot. To cool it down: take off the case, play unplugged, lower the settings in ⚙.", "绿色：全速。黄色：手机正在升温。红色：手机过热。降温方法：取下手机壳、拔掉充电器游玩、在 ⚙ 中降低设置。",
        "The dot can be turned off in ⚙.", "可在 ⚙ 中关闭此指示点。",
    };
    /**
     * Stays null until the first get call builds it. It is read and written only inside the
     * synchronized get, so the lock alone orders its creation against later reads.
     */
    private static java.util.HashMap<String, String> translations;

    /**
     * Synchronization on the class makes sure that two threads calling at once never build the map
     * twice or see it half filled. Every later lookup still takes the lock, even though the map no
     * longer changes after it is built.
     */
    static synchronized String get(String english) {
        // The map is built here rather than in a static initializer, so the hashing work happens
        // on the first lookup and not when the class loads.
        if (translations == null) {
            // The capacity is the array length, which is twice the number of entries. With
            // HashMap's default 0.75 load factor, the entries never pass the resize threshold
            // while the map is filled. For example, 300 strings give 150 entries against a
            // threshold of 384 once the capacity is rounded up to 512.
            translations = new java.util.HashMap<>(translationPairs.length);
            // i moves in steps of two, so it always points at an English string and i + 1 at its
            // translation. The i + 1 bound drops a trailing unpaired string instead of reading
            // past the array: with 5 strings, i takes the values 0 and 2, and index 4 is skipped.
            for (int i = 0; i + 1 < translationPairs.length; i += 2) {
                // If the same English text appears twice, put keeps the later translation. The key
                // is the exact text, so " of " and "Installed:\n" each match only with their
                // spaces or newline.
                translations.put(translationPairs[i], translationPairs[i + 1]);
            }
        }
        // Text with no entry gives null, and so does a null argument, because HashMap accepts a
        // null key but none is ever stored.
        return translations.get(english);
    }

    /**
     * Has no lock of its own but goes through the synchronized get, so it may be called from any
     * thread. or(" min left") gives " 分钟", while or("Unknown text") returns "Unknown text"
     * unchanged, and a null argument comes back as null.
     */
    static String or(String english) {
        String translation = get(english);
        // Falling back to the English text means that a missing translation shows the English
        // wording instead of an empty label, and no caller has to handle null.
        return translation != null ? translation : english;
    }
}
