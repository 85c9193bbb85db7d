/*
 * Runs Task.execute every 10 seconds on one background thread, for as long as the web application
 * is deployed. The executor is created when the context starts and stopped when it is destroyed.
 */
package Incentives;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.log4j.Logger;

/**
 * 从应用启动到停止，每10秒在一个后台线程中执行一次Task.execute()
 */
@WebListener
public class TaskScheduler implements ServletContextListener {
	private static Logger logger = Logger.getLogger(TaskScheduler.class);
	private ScheduledExecutorService executor;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// A single thread means two runs of Task.execute never overlap.
		executor = Executors.newSingleThreadScheduledExecutor();
		// The catch matters: with scheduleWithFixedDelay, an exception that escapes one run stops
		// all later runs. Each new run starts 10 s after the previous one finished.
		executor.scheduleWithFixedDelay(() -> {
			try {
				Task.execute();
			} catch (Exception e) {
				logger.warn("任务状态转换出错：" + e, e);
			}
		}, 10, 10, TimeUnit.SECONDS);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// shutdownNow interrupts a run that is in progress instead of waiting for it to finish.
		executor.shutdownNow();
	}
}
