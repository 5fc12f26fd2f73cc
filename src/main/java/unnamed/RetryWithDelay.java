/*
 * Resubscribes a failed stream after a fixed delay, up to a number of times; the error after the
 * last retry goes through.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

public class RetryWithDelay implements Function<Observable<Throwable>, ObservableSource<?>> {
    private final long delay;
    private final TimeUnit unit;
    private final int maxRetries;
    private int retries;

    public RetryWithDelay(long delay, TimeUnit unit, int maxRetries) {
        this.delay = delay;
        this.unit = unit;
        this.maxRetries = maxRetries;
    }

    @Override
    public ObservableSource<?> apply(Observable<Throwable> errors) {
        return errors.flatMap(error -> ++retries <= maxRetries ? Observable.timer(delay, unit) : Observable.error(error));
    }
}
