/*
 * Plain data read from an asset package's info file. Lombok @Data generates the accessors, equals,
 * hashCode and toString.
 */
package online.valvabex.module.import_progress.dto;

import lombok.Data;

/**
 * 资源包的 assetInfo.json
 */
@Data
public class AssetInfoDto {
    private String name;
    private String author;
    private String version;
    private String description;
    /**
     * 资源复制到游戏目录下的这个相对路径
     */
    private String copyToAssetURL;
}
