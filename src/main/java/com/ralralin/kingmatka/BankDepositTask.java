/*
 * Runs one of two DepositCallback update routines on the stored callback. A taskIndex of 0 picks
 * runUpdate, and any other value picks runAlternateUpdate.
 */
package com.ralralin.kingmatka;

public final class BankDepositTask implements Runnable {
    public final int taskIndex;
    public final BankDepositActivity.DepositCallback callback;

    @Override
    public final void run() {
        switch (this.taskIndex) {
            case 0:
                BankDepositActivity.DepositCallback.runUpdate(this.callback);
                return;
            default:
                BankDepositActivity.DepositCallback.runAlternateUpdate(this.callback);
                return;
        }
    }

    public BankDepositTask(BankDepositActivity.DepositCallback callback, int taskIndex) {
        this.taskIndex = taskIndex;
        this.callback = callback;
    }
}
