/*
 * Runs once per process start. It starts the diagnostic log, installs a crash handler that records
 * uncaught errors before passing them on, applies the resolved language, and restores the receiver
 * error state of ReadingService from preferences.
 */
package cz.calritor.vodapp;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;

public final class VodappApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        DiagnosticLog.init(new File(getFilesDir(), "diagnostics"));
        // The previous handler is kept so crashes still reach the platform's normal crash handling
        // after being logged.
        final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                DiagnosticLog.failure("uncaught", error);
            } finally {
                if (original != null) original.uncaughtException(thread, error);
                else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        });
        DiagnosticLog.event("app.start." + AppVersion.NAME);
        SharedPreferences p = getSharedPreferences("vodapp", MODE_PRIVATE);
        I18n.setLanguage(AppLanguage.resolve(this));
        // Defaults to empty when no receiver error was stored.
        ReadingService.lastError = p.getString("receiverError", "");
        ReadingService.failedStage = p.getString("receiverErrorStage", "");
    }
}
