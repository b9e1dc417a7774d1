/*
 * A singleton owns one cached thread pool, runs callables on it and hands back their futures. The
 * pool makes threads as needed and ends each one after 60 idle seconds. Its threads are not
 * daemons.
 */
package MeltaNix;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UnitCore {
    private static final UnitCore __Instance = new UnitCore();

    private final ExecutorService __Executor = Executors.newCachedThreadPool();

    public static UnitCore Instance() {
        return __Instance;
    }

    public <T> Future<T> RunAsync(Callable<T> task) {
        return __Executor.submit(task);
    }
}
