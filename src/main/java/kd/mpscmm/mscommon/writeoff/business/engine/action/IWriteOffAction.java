/*
 * One step of a write-off run, reading and filling the shared context.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;

/**
 * 核销动作
 */
public interface IWriteOffAction {

    void execute(WriteOffExecuteContext context);
}
