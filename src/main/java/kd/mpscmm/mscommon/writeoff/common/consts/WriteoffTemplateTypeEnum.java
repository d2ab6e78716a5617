/*
 * Lists the record templates with the entity key of each; record entities inherit one of these
 * keys, and lookups match them in declaration order.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 核销记录模板：主辅、上下、左右
 */
public enum WriteoffTemplateTypeEnum {

    TEMPLATE_MAIN_ASSIST("msmod_wftpl_mainassist"),
    TEMPLATE_UP_DOWN("msmod_wftpl_updown"),
    TEMPLATE_LEFT_RIGHT("msmod_wftpl_leftright");

    private final String entity;

    WriteoffTemplateTypeEnum(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
