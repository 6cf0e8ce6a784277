/*
 * Dispatches a compressed ICMP frame from an access point on its header's frame type.
 * DESTINATION_UNREACHABLE first passes the frame's IP source to the route manager and then to the
 * task handling of that access point. NEIGHBOR_SOLICITATION is answered by queuing a
 * NEIGHBOR_ADVERTISEMENT transaction back to the sender. Every other type is only logged at trace
 * level. sendDestinationUnreachable builds and queues such an ICMP transaction for other callers.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPType;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.task.targetinterface.AddressUnreachTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Vertx;

public class CompressedICMPHandler
{
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CompressedICMPHandler.class);


    public static void handleCompressedICMPFrame(ShareableHMIPAccessPoint ap, ICMPFrame icmpFrame, Vertx vertx,
            ShareableRouteManager routeManager)
    {
        // The header is cast to ICMPHeader to reach the frame type; an enum constant not listed
        // among the cases falls through the switch with no effect.
        switch (((ICMPHeader) icmpFrame.getHeader()).getFrameType())
        {
            case ECHO_REQUEST:
                // TODO: Send ECHO_REPLY
                if (logger.isTraceEnabled())
                {
                    // ECHO_REQUEST only produces this trace line; no reply is queued here.
                    logger.trace("AP {}: Received ICMP ECHO_REQUEST", ap.getID());
                }
                break;
            case ECHO_REPLY:
                if (logger.isTraceEnabled())
                {
                    logger.trace("AP {}: Received ICMP ECHO_REPLY", ap.getID());
                }
                break;
            case PACKET_TOO_BIG:
                if (logger.isTraceEnabled())
                {
                    logger.trace("AP {}: Received ICMP PACKET_TOO_BIG", ap.getID());
                }
                break;
            case PARAMETER_PROBLEM:
                if (logger.isTraceEnabled())
                {
                    logger.trace("AP {}: Received ICMP PARAMETER_PROBLEM", ap.getID());
                }
                break;
            case TIME_EXCEEDED:
                if (logger.isTraceEnabled())
                {
                    logger.trace("AP {}: Received ICMP TIME_EXCEEDED", ap.getID());
                }
                break;
            // Both calls take the same unreachable address, the frame's IP source. The routing
            // step is skipped when no route manager is given, but the task step below always runs.
            case DESTINATION_UNREACHABLE:
                // Handling routing transactions
                routingHandlingOfDestinationUnreachable(ap, icmpFrame, routeManager, vertx);

                // Handling sending tasks
                handleDestinationUnreachable(ap, icmpFrame, vertx);
                break;
            case NEIGHBOR_SOLICITATION:
                // The guard keeps the hex conversion of the source address from running when trace
                // logging is off.
                if (logger.isTraceEnabled())
                {
                    logger.trace("AP {}: Received ICMP NEIGHBOR_SOLICITATION from {}", ap.getID(),
                            ByteArrayUtils.getHexString(icmpFrame.getHeader().getSource()));
                }
                // The solicitation is answered after logging, using the same frame's source.
                handleNeighborSolicitation(ap, icmpFrame, vertx);
                break;
            case NEIGHBOR_ADVERTISEMENT:
                if (logger.isTraceEnabled())
                {
                    logger.trace("AP {}: Received ICMP NEIGHBOR_ADVERTISEMENT from {}", ap.getID(),
                            ByteArrayUtils.getHexString(icmpFrame.getHeader().getSource()));
                }
                break;
            case REDIRECT_MESSAGE:
                if (logger.isTraceEnabled())
                {
                    logger.trace("AP {}: Received ICMP REDIRECT_MESSAGE", ap.getID());
                }
                //TODO: CBCS Implementieren
                break;
            case ROUTER_ADVERTISEMENT:
                if (logger.isTraceEnabled())
                {
                    logger.trace("AP {}: Received ICMP ROUTER_ADVERTISEMENT", ap.getID());
                }
                break;
            case ROUTER_SOLICITATION:
                if (logger.isTraceEnabled())
                {
                    logger.trace("AP {}: Received ICMP ROUTER_SOLICITATION", ap.getID());
                }
                break;
            case UNKNOW:
                if (logger.isTraceEnabled())
                {
                    logger.trace("AP {}: Received ICMP UNKNOW", ap.getID());
                }
                break;
        }
    }

    /*
     * --------------- Methods for processing incoming ICMP frames ----------------
     */

    private static void routingHandlingOfDestinationUnreachable(ShareableHMIPAccessPoint ap, ICMPFrame icmpFrame,
            ShareableRouteManager routeManager, Vertx vertx)
    {
        // Without a route manager the routing table is left as is; only the task handling of the
        // caller still sees the unreachable address.
        if (routeManager != null)
        {
            // Get destination of unreachable route by ICMP frame
            byte[] unreachableAddress = icmpFrame.getHeader().getIpSource();

            // The Vert.x instance and the reporting access point's ID go with the address, so the
            // update is done in the context of that access point.
            routeManager.updateRoutingTableDestinationUnreach(unreachableAddress, vertx, ap.getID());
        }
    }

    /*
     * ---------- Methods for creating outgoing ICMPs -------------------------
     */

    /**
     * Creates and queues an ICMP-Type DESTINATION_UNREACHABLE
     * 
     * @param ap
     * @param destinationAddress
     * @param unreachableAddress
     * @param vertx
     */
    public static void sendDestinationUnreachable(ShareableHMIPAccessPoint ap, byte[] destinationAddress,
            byte[] unreachableAddress, Vertx vertx)
    {
        // The transaction is addressed to destinationAddress and carries unreachableAddress as the
        // address reported unreachable, under the fixed name ICMP_DESTINATION_UNREACHABLE.
        HmipTransaction tx = TransactionTaskFactory.createDestinationUnreachableIcmpTransaction(ap, destinationAddress,
                "ICMP_DESTINATION_UNREACHABLE", unreachableAddress);

        // Queuing only hands the transaction to TransactionManagement; nothing is sent from this
        // method itself.
        TransactionManagement.queueTransaction(vertx, tx);
    }

    /*
     * ---------- Methods for processing tasks -------------------------
     */

    private static void handleDestinationUnreachable(ShareableHMIPAccessPoint ap, ICMPFrame icmpFrame, Vertx vertx)
    {
        // Get destination of unreachable route by ICMP frame
        byte[] unreachableAddress = icmpFrame.getHeader().getIpSource();

        // The response is processed under this access point's ID, so only tasks of the access
        // point that received the ICMP frame can react to the unreachable address.
        TransactionManagement.processTaskResponse(vertx, ap.getID(),
                new AddressUnreachTaskResponse(unreachableAddress));
    }

    private static void handleNeighborSolicitation(ShareableHMIPAccessPoint ap, ICMPFrame icmpFrame, Vertx vertx)
    {
        // The reserved byte, the replace flag and the option type are fixed, so every
        // advertisement sent from here carries the same three values.
        byte reserved = (byte) 0xc0;
        boolean replaceFlag = true;
        byte optionType = 1;
        // The reply goes to the header's source address (getSource), not to the IP source that the
        // unreachable handling uses.
        HmipTransaction neighborAdvertisementTransaction = TransactionTaskFactory.createIcmpTransaction(ap,
                icmpFrame.getHeader().getSource(), ICMPType.NEIGHBOR_ADVERTISEMENT, replaceFlag,
                "ICMP_NEIGHBOR_ADVERTISEMENT", reserved, optionType);

        // Like the outgoing unreachable message, the advertisement is only queued for
        // TransactionManagement to send.
        TransactionManagement.queueTransaction(vertx, neighborAdvertisementTransaction);
    }
}
