package app.concurrent;

import java.util.concurrent.ExecutionException;

/** Stand-in for the ListenableFuture a media3 session command returns. */
public interface PendingResult {
    Object get() throws InterruptedException, ExecutionException;
}
