/*
 * Runs a fixed list of actions in list order against one context, which is how each step sees the
 * groups the earlier steps added.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;

/**
 * 依次执行核销动作
 */
public class WriteOffActionProcessor {

    private final List<IWriteOffAction> actions;

    private WriteOffActionProcessor(List<IWriteOffAction> actions) {
        this.actions = actions;
    }

    public static WriteOffActionProcessor build(List<IWriteOffAction> actions) {
        return new WriteOffActionProcessor(actions);
    }

    public void doProcess(WriteOffExecuteContext context) {
        // An exception from an action stops the remaining actions.
        actions.forEach(action -> action.execute(context));
    }
}
