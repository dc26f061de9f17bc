/*
 * Writes named byte payloads as files into a target directory. Once the expected number of
 * payloads has been queued, it either exits with status -1 if any write failed or schedules
 * delivery of compilation results, at most once. The caller's StarterStopper is wrapped so that a
 * nonzero exit request also completes the shared promise exceptionally. ThrowableProcessor runs an
 * action, passes throwables of listed types to a consumer and wraps all others in
 * DeliveryException.
 */
package nebula.core.compiler;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Computable;
import com.intellij.util.ThrowableRunnable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import nebula.util.startup.StarterStopper;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PayloadDeliverer {

  private final static @NonNls Logger LOG = Logger.getInstance(PayloadDeliverer.class);
  private final @NotNull StarterStopper invocator;
  private final String targetPath;
  private final int toDeliver;
  private final DeliveryFinalizer finalizer;
  private final AtomicInteger payloadCount = new AtomicInteger();
  private boolean hasErrors = false;
  private boolean finalized = false;
  private final CompletableFuture<Boolean> promise;

  public PayloadDeliverer(@NotNull StarterStopper invocator,
                          @NotNull String targetPath,
                          int toDeliver,
                          @NotNull DeliveryFinalizer finalizer,
                          CompletableFuture<Boolean> promise) {
    // Wrapping makes the promise fail before the exit for any nonzero status, including the -1
    // issued by queue.
    this.invocator = new StarterStopper() {
      @Override
      public StartStopOptions getOptions() {
        return invocator.getOptions();
      }

      @Override
      public void closeProjectAndExit(int status) {
        if (status != 0) {
          promise.completeExceptionally(new Exception("Exit requested, status: " + status));
        }
        invocator.closeProjectAndExit(status);
      }
    };
    this.targetPath = targetPath;
    this.toDeliver = toDeliver;
    this.finalizer = finalizer;
    this.promise = promise;
  }

  public void queue(@NotNull PayloadDescriptor what) {
    try {
      // The name is resolved against targetPath; Files.write with no options creates or truncates
      // the file.
      Files.write(Paths.get(targetPath, what.name), what.payload);
    }
    catch (IOException e) {
      // A failed write still counts toward toDeliver; the error only changes what happens once the
      // last payload arrives.
      hasErrors = true;
      invocator.getOptions().getOutputStream()
        .println("Cannot write \"" + what.name + "\" to \"" + targetPath + "\":" + e.getMessage());
    }
    // Fires only on the call that brings the count exactly to toDeliver; with toDeliver 3, the
    // third call triggers it and any fourth call does not.
    if (payloadCount.addAndGet(1) == toDeliver) {
      if (hasErrors) {
        invocator.closeProjectAndExit(-1);
      }
      else {
        // The finalized flag, checked under the finalizer's lock, keeps delivery from being
        // scheduled more than once.
        synchronized (finalizer) {
          if (!finalized) {
            finalized = true;
            try {
              // Pauses three seconds while holding the lock before scheduling; an interrupt
              // shortens the pause and is ignored.
              Thread.sleep(3000);
            }
            catch (InterruptedException ignored) {}
            ProductCompilerCoroutineSupport.getInstance()
              .scheduleCompilationResultsDelivery(finalizer, promise, invocator);
          }
        }
      }
    }
  }

  public void queue(@NotNull String name, @NotNull Computable<byte[]> payloadProducer) {
    // The producer is computed right away on the calling thread.
    queue(name, payloadProducer.compute());
  }

  public void queue(@NotNull String name, byte @NotNull [] payload) {
    queue(new PayloadDescriptor(name, payload));
  }

  private static class PayloadDescriptor {

    final String name;
    final byte[] payload;

    private PayloadDescriptor(@NotNull String name, byte @NotNull [] payload) {
      this.name = name;
      this.payload = payload;
    }
  }

  public static class DeliveryException extends Exception {

    public DeliveryException(Throwable e) {
      super(e);
    }
  }

  public static class ThrowableProcessor {

    private final Set<Class<? extends Throwable>> typesToConsume;
    private final BiConsumer<String, Throwable> defaultConsumer;

    public ThrowableProcessor(BiConsumer<String, Throwable> defaultConsumer, Set<Class<? extends Throwable>> typesToConsume) {
      this.typesToConsume = typesToConsume;
      this.defaultConsumer = defaultConsumer;

    }

    @SuppressWarnings("unused")
    public void runAndConsume(@NotNull ThrowableRunnable<Throwable> runner, @NotNull String location, @NotNull BiConsumer<String, Throwable> consume)
      throws DeliveryException {
      try {
        runner.run();
      }
      catch (Throwable e) {
        // A throwable is consumed if it is an instance of any listed type, subclasses included;
        // with an empty set, reduce yields nothing, orElse gives false and every throwable is
        // wrapped.
        if (!typesToConsume.stream().map(c -> c.isInstance(e)).reduce(Boolean::logicalOr).orElse(false)) {
          throw new DeliveryException(e);
        }
        else {
          consume.accept(location, e);
        }
      }
    }

    public void runAndConsume(@NotNull ThrowableRunnable<Throwable> runner, @NotNull String location)
      throws DeliveryException {
      // Uses the consumer given at construction.
      runAndConsume(runner, location, defaultConsumer);
    }
  }
}
