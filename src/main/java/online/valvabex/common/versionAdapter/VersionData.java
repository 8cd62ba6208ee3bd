/*
 * Mutable row model. Lombok @Data supplies getters, setters, equals, hashCode and toString over
 * all five fields.
 */
package online.valvabex.common.versionAdapter;

import lombok.Data;

/**
 * 列表中的一行：名称、路径、大小、是否开启、是否显示
 */
@Data
public class VersionData {
    private String name;
    private String path;
    private String size;
    private boolean enable;
    private boolean show;
}
