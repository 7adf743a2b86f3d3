package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

/** Stand-in for NeoForge's payload context; enqueued work runs on the receiving side's main thread. */
@FunctionalInterface
public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable work);
}
