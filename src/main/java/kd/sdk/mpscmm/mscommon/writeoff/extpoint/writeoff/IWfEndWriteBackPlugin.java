/*
 * Lets a plugin name the fields to load for each record entity, then receive the loaded records
 * together with their database route.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反写后置插件
 */
public interface IWfEndWriteBackPlugin {

    /** 核销记录标识 → 插件需要加载的字段 */
    Map<String, Set<String>> preparePropKey();

    void endWriteBack(String dbRoute, List<DynamicObject> wfRecords);
}
