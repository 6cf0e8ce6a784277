package de.eq3.cbcs.server.core.transaction;

import de.eq3.cbcs.server.core.task.targetinterface.AddressUnreachTaskResponse;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.Arrays;

/**
 * The transactions of each access point, kept in shared data so that every verticle of a Vertx sees them.
 */
public final class TransactionManagement {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionManagement.class);

    public static final String SHARED_MAP_TRANSACTION_QUEUES = "transaction.management.queues";
    public static final String SHARED_MAP_LIVE_UPDATE_IN_PROGRESS = "transaction.management.live.update.in.progress";

    private TransactionManagement() {
    }

    /**
     * @return the transactions waiting to be sent through this access point
     */
    public static ShareableTransactionQueue getTransactionQueue(Vertx vertx, String accessPointId) {
        LocalMap<String, ShareableTransactionQueue> queues = vertx.sharedData().getLocalMap(SHARED_MAP_TRANSACTION_QUEUES);
        ShareableTransactionQueue queue = queues.get(accessPointId);
        if (queue == null) {
            ShareableTransactionQueue newQueue = new ShareableTransactionQueue();
            queue = queues.putIfAbsent(accessPointId, newQueue);
            if (queue == null) {
                queue = newQueue;
            }
        }
        return queue;
    }

    public static void queueTransaction(Vertx vertx, HmipTransaction transaction) {
        getTransactionQueue(vertx, transaction.getAccessPointId()).add(transaction);
    }

    /**
     * An address cannot be reached: the waiting transactions to it are dropped.
     */
    public static void processTaskResponse(Vertx vertx, String accessPointId, AddressUnreachTaskResponse response) {
        boolean removed = getTransactionQueue(vertx, accessPointId)
                .removeIf(transaction -> Arrays.equals(transaction.getDestinationAddress(), response.getUnreachableAddress()));
        if (removed) {
            logger.debug("AP {}: dropped transactions to unreachable address {}", accessPointId, ByteArrayUtils.getHexString(response.getUnreachableAddress()));
        }
    }

    /**
     * Marks that no live update (firmware update while in operation) runs through this access point.
     */
    public static void setNoLiveUpdateInProgress(Vertx vertx, String accessPointId) {
        vertx.sharedData().<String, Boolean>getLocalMap(SHARED_MAP_LIVE_UPDATE_IN_PROGRESS).put(accessPointId, Boolean.FALSE);
    }
}
