package nebula.core.compiler.renderer.whitespace;

import com.intellij.openapi.util.Pair;

import java.util.function.BiFunction;

import nebula.core.model.ModelTextElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A singly linked chain of text processors. Each step returns a decision (GO or STOP) and the text
 * to use from then on.
 */
public class WhitespaceProcessor {
  protected WhitespaceProcessor next;
  protected final BiFunction<ModelTextElement, String, Pair<NextStep, String>> processor;

  public enum NextStep { STOP, GO }

  /**
   * Go and Stop have private constructors, so instances come only from go() and stop().
   */
  public final static class Go extends Pair<NextStep, String> {
    private Go(@Nullable String v) {
      super(NextStep.GO, v);
    }
  }

  public final static class Stop extends Pair<NextStep, String> {
    private Stop(@Nullable String v) {
      super(NextStep.STOP, v);
    }
  }

  /***
   * Allows to proceed to the next processor passing the parameter's value.
   */
  @NotNull
  public static Go go(@Nullable String v) { return new Go(v); }

  /***
   * Stops the processor pipeline passing the parameter's value to the caller.
   */
  @NotNull
  public static Stop stop(@Nullable String v) { return new Stop(v); }

  public WhitespaceProcessor(@NotNull BiFunction<ModelTextElement, String, Pair<NextStep, String>> processor) {
    this.processor = processor;
  }

  /*** The 'identity' or 'transitive' whitespace processor for the use as the next step or as
   * the chain initializer. */
  public WhitespaceProcessor() {
    this.processor = (context, text) -> go(text);
  }

  @NotNull
  public final WhitespaceProcessor andThen(@NotNull WhitespaceProcessor processor) {
    // This replaces any earlier next and returns this, not the argument. a.andThen(b).andThen(c)
    // leaves a.next pointing to c and drops b, so longer chains must be built as
    // a.andThen(b.andThen(c)).
    this.next = processor;
    return this;
  }

  @NotNull
  public final String process(@NotNull ModelTextElement context, @Nullable String text) {
    Pair<NextStep, String> result = processor.apply(context, text);
    // The current result is returned on STOP or at the end of the chain. Otherwise the transformed
    // text is passed on, so recursion depth equals the chain length.
    return (next == null || NextStep.STOP == result.first)
           ? result.second
           : next.process(context, result.second);
  }
}
