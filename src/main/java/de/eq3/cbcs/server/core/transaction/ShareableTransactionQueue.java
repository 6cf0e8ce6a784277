package de.eq3.cbcs.server.core.transaction;

import de.eq3.cbcs.transaction.hmip.HmipTransaction;

import io.vertx.core.shareddata.Shareable;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The transactions waiting to be sent through one access point (LocalMap transaction.management.queues).
 */
public class ShareableTransactionQueue extends ConcurrentLinkedQueue<HmipTransaction> implements Shareable {

    private static final long serialVersionUID = 1L;
}
