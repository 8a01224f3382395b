// Stand-in for Architectury's Event: keeps listeners and gives an invoker that calls them in order.
package dev.architectury.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The combiner builds the invoker over the live listener list. */
    public Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** Runs listeners until one interrupts; its result is returned, otherwise pass. */
    public static <L> EventResult firstInterrupt(List<L> listeners, Function<L, EventResult> call) {
        for (L listener : listeners) {
            EventResult result = call.apply(listener);
            if (result != null && result.interruptsFurtherEvaluation()) {
                return result;
            }
        }
        return EventResult.pass();
    }
}
