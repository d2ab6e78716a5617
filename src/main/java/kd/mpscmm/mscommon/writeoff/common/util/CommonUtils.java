/*
 * Lists the BigDecimal-typed fields, taken as amount and quantity fields, of a bill's header or of
 * one of its entries.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CommonUtils {

    /**
     * 金额、数量字段：key 为单据标识时取单头，为分录标识时取该分录
     */
    public static List<String> getAmountAndQtyFieldList(DynamicObject bill, String key) {
        DynamicObjectType type = bill.getDataEntityType();
        // An entry name selects that entry's type; any other key falls back to the bill's own
        // type, so the header fields are returned.
        return type.getEntries().getOrDefault(key, type).getProperties().values().stream()
                .filter(property -> property.getPropertyType() == BigDecimal.class)
                .map(DynamicObjectType.DynamicProperty::getName).collect(Collectors.toList());
    }
}
