package com.dradania.gshockplus.testing;

import android.app.Application;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric's runner, plus what a device does when it starts the app's process: it installs the
 * manifest's content providers (androidx.startup's InitializationProvider, which initialises
 * WorkManager, and the app's own) after the Application is built and before its onCreate.
 * Robolectric 4.18 can do this but its runner never asks for it. The app's ApplicationInfo gets the
 * process name a device gives it (the package name; Robolectric leaves it null on API 28+, and
 * WorkManager then takes the process for a secondary one and runs no work). Each test gets a fresh
 * process: the one-per-process singletons that the providers fill (androidx.startup's,
 * WorkManager's) are emptied before and after it, since a sandbox's classes live on from test to
 * test.
 */
public class DeviceRunner extends RobolectricTestRunner {

    /** The sandbox of the current test, whose test environment installs the providers. */
    private AndroidSandbox mSandbox;

    public DeviceRunner(Class<?> aTestClass) throws InitializationError {
        super(aTestClass);
    }

    @Override
    protected void beforeTest(Sandbox aSandbox, FrameworkMethod aMethod, Method aBootstrappedMethod)
            throws Throwable {
        mSandbox = (AndroidSandbox) aSandbox;
        clearProcessSingletons();
        setInstallContentProviders(true);
        super.beforeTest(aSandbox, aMethod, aBootstrappedMethod);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    @Override
    protected void finallyAfterTest(FrameworkMethod aMethod) {
        try {
            super.finallyAfterTest(aMethod);
        } finally {
            // Sandboxes are shared between test classes: tests on the plain runner keep its default
            // and see no WorkManager of this test's application.
            setInstallContentProviders(false);
            clearProcessSingletons();
            mSandbox = null;
        }
    }

    /** The test environment lives in the sandbox's class loader, so it is reached by reflection. */
    private void setInstallContentProviders(boolean aInstall) {
        Object environment = mSandbox.getTestEnvironment();
        try {
            environment.getClass().getMethod("setInstallContentProviders", boolean.class)
                    .invoke(environment, aInstall);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Robolectric's test environment can't install providers", e);
        }
    }

    private void clearProcessSingletons() {
        clearStatic("androidx.startup.AppInitializer", "sInstance");
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance");
        clearStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
    }

    private void clearStatic(String aClassName, String aFieldName) {
        try {
            Field field = Class.forName(aClassName, false, mSandbox.getRobolectricClassLoader())
                    .getDeclaredField(aFieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't clear " + aClassName + "." + aFieldName, e);
        }
    }

    /** Runs in the sandbox once the Application is created, before WorkManager schedules anything. */
    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method aMethod) {
            Application app = RuntimeEnvironment.getApplication();
            if (app.getApplicationInfo().processName == null) {
                app.getApplicationInfo().processName = app.getPackageName();
            }
            super.beforeTest(aMethod);
        }
    }
}
