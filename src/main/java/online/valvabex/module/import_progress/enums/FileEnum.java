package online.valvabex.module.import_progress.enums;

/**
 * 压缩包中有特殊含义的文件
 */
public class FileEnum {

    /**
     * 游戏本体包（完整包）的特征文件
     */
    public static final String GAME_FOLDER_FILE = "game/Version.txt";
}
