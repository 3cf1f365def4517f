/*
 * A delayed task that asks the manager to reinitialize the billing client. Its id is passed
 * unchanged to ThrowableSource.
 */
package com.syvano.purchases;

import app.util2.ThrowableSource;

class BillingReconnectTask extends ThrowableSource {
    final BillingConnectionListener parent;

    @Override
    public void execute() {
        parent.manager.reinitializeBillingClient();
    }

    BillingReconnectTask(BillingConnectionListener parent, int taskId) {
        super(taskId);
        this.parent = parent;
    }
}
