/*
 * Describes one archive entry. Boxed fields stay null until they are set.
 */
package online.valvabex.module.import_progress.dto;

import lombok.Data;

/**
 * 压缩包中的一项
 */
@Data
public class SevenDto {
    private String name;
    private String path;
    private Long size;
    private Boolean isFile;
    private Boolean isFolder;
    private Boolean encrypted;
}
