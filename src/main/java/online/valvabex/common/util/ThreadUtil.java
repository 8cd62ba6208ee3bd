/*
 * Provides one shared, unbounded cached pool of daemon threads under two getter names. It also
 * builds fixed pools sized by a blocking coefficient.
 */
package online.valvabex.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 线程池
 */
public class ThreadUtil {

    /**
     * Daemon threads do not keep the JVM running when only they remain.
     */
    private static final ThreadFactory DAEMON = runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    };

    /**
     * 导入任务会在这里阻塞等待对话框，所以用不会耗尽的缓存线程池
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool(DAEMON);

    public static ExecutorService getThreadPool() {
        return THREAD_POOL;
    }

    public static ExecutorService getExecutorService() {
        return THREAD_POOL;
    }

    /**
     * 线程数 = CPU核数 / (1 - 阻塞系数)
     */
    public static ExecutorService newFixedThreadPoolByBlockingCoefficient(float blockingCoefficient) {
        // Example: 8 cores with a coefficient of 0.5 give 8 / 0.5 = 16 threads. The result is
        // truncated to an int. A coefficient above 1 gives a negative size, which
        // newFixedThreadPool rejects.
        int poolSize = (int) (Runtime.getRuntime().availableProcessors() / (1 - blockingCoefficient));
        return Executors.newFixedThreadPool(poolSize, DAEMON);
    }
}
