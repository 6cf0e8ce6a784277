/*
 * Blocking helpers for tests that drive Vert.x from the JUnit thread: await waits up to 5 s for a
 * future, deploy starts verticles on a fresh Vertx, collect and next/assertNone record and poll
 * messages of an address, and waitUntil polls a condition. channel, device and settings build the
 * state the verticles read: channels with FLOAT state parameters, included devices in the local
 * map "devicemanagement.hmip.devices" and settings loaded through ServiceProperties. collect and
 * device need the Vertx that deploy returns.
 */
package de.eq3.cbcs;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicemanagement.ChannelDescription;
import de.eq3.cbcs.devicemanagement.ChannelTypeDescription;
import de.eq3.cbcs.devicemanagement.HMIPChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Vertx, event-bus and device set-up shared by the crRFD core tests. */
public final class CoreTestSupport {

    private CoreTestSupport() {
    }

    /**
     * Blocks the calling thread for up to 5 s. A timeout, a failed future or an interrupt all
     * become an AssertionError carrying the cause, so the test fails with it.
     */
    public static <T> T await(Future<T> future) {
        try {
            return future.toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Deploys the verticles as the start does (one instance each). */
    public static Vertx deploy(Verticle... verticles) {
        // Each call creates its own Vertx. Because await blocks per verticle, each deployment
        // finishes before the next one starts, so verticles start in argument order.
        Vertx vertx = Vertx.vertx();
        for (Verticle verticle : verticles) {
            await(vertx.deployVerticle(verticle));
        }
        return vertx;
    }

    /** Records every message that reaches the address. */
    public static BlockingQueue<Message<JsonObject>> collect(Vertx vertx, String address) {
        BlockingQueue<Message<JsonObject>> queue = new LinkedBlockingQueue<>();
        // Waiting for the registration to complete means a message sent right after collect
        // returns reaches the queue instead of being lost.
        Promise<Void> registered = Promise.promise();
        vertx.eventBus().<JsonObject>consumer(address, queue::add).completionHandler(registered);
        await(registered.future());
        return queue;
    }

    public static JsonObject next(BlockingQueue<Message<JsonObject>> queue) {
        try {
            // If nothing arrives within 5 s, assertNotNull fails the test with "no message".
            Message<JsonObject> message = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "no message");
            return message.body();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the event loops run and asserts that nothing arrived. */
    public static void assertNone(BlockingQueue<Message<JsonObject>> queue) {
        try {
            // A message arriving later than 300 ms after the call goes unnoticed, so this only
            // proves silence for that window.
            Message<JsonObject> message = queue.poll(300, TimeUnit.MILLISECONDS);
            if (message != null) {
                fail("unexpected message " + message.body());
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitUntil(BooleanSupplier condition) {
        // Checks the condition every 10 ms for about 5 s. fail throws, which ends the loop when
        // time runs out.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static HMIPChannel channel(ChannelType type, String... stateParameters) {
        List<StateParameter> parameters = new ArrayList<>();
        for (String id : stateParameters) {
            // Every state parameter gets LogicalType.FLOAT, whatever its id.
            parameters.add(new StateParameter(id, LogicalType.FLOAT));
        }
        return new HMIPChannel(new ChannelDescription(new ChannelTypeDescription(type), parameters));
    }

    /** An included device in devicemanagement.hmip.devices. */
    public static ShareableHMIPDevice device(Vertx vertx, String id, ListenerMode mode, HMIPChannel... channels) {
        ShareableHMIPDevice device = new ShareableHMIPDevice(id, mode);
        device.setInclusionState(InclusionState.INCLUDED);
        for (HMIPChannel channel : channels) {
            device.getChannelList().add(channel);
        }
        // Stored under the device id, so a second device with the same id replaces the first in
        // that map.
        vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(id, device);
        return device;
    }

    /** Loads settings (key, value, key, value ...) as the start loads its settings file. */
    public static void settings(String... keysAndValues) {
        try {
            File file = File.createTempFile("core-test", ".properties");
            // The temp file stays on disk until the JVM exits.
            file.deleteOnExit();
            StringBuilder text = new StringBuilder();
            // Arguments are read in pairs. An odd count throws ArrayIndexOutOfBoundsException,
            // which the catch below turns into an AssertionError.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                text.append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]).append('\n');
            }
            Files.writeString(file.toPath(), text);
            ServiceProperties.load(file.getPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
