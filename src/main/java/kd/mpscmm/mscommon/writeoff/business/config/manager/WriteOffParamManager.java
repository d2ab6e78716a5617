/*
 * Reads write-off switches from JVM system properties.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

/**
 * 核销参数
 */
public class WriteOffParamManager {

    /** 自动生成单据是否全字段加载：系统属性 mscommon.writeoff.autoBillFullLoad */
    public static boolean autoBillFullLoad() {
        // True only when the property is set to true, ignoring case; an unset property gives
        // false.
        return Boolean.getBoolean("mscommon.writeoff.autoBillFullLoad");
    }
}
