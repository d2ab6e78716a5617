/*
 * Collects the field names of a write-off record template from its metadata: header fields plain,
 * and entry fields prefixed with the entry name.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

public class BillFieldParseHelper {

    /** 核销记录模板的字段：单头和分录 */
    public static Set<String> getBaseInfoFieldsByTpl(WriteoffTemplateTypeEnum templateType) {
        // No template gives null rather than an empty set.
        if (templateType == null) {
            return null;
        }
        MainEntityType template = EntityMetadataCache.getDataEntityType(templateType.getEntity());
        Set<String> fields = new HashSet<>(template.getProperties().keySet());
        // An entry named entry with field billid contributes "entry.billid".
        template.getEntries().values().forEach(entry -> entry.getProperties().keySet().forEach(field -> fields.add(entry.getName() + "." + field)));
        return fields;
    }
}
