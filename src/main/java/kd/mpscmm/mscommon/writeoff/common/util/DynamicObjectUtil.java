/*
 * Helpers that give a DynamicObject a freshly generated long id and set several fields in one
 * call.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;

public class DynamicObjectUtil {

    public static void setBillId(DynamicObject bill) {
        bill.set("id", ID.genLongId());
    }

    /** fieldValues：字段, 值, 字段, 值… */
    public static DynamicObject set(DynamicObject object, Object... fieldValues) {
        // Values come in field/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last field.
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }
}
