package kb2.soft.carexpenses

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric, with one thing a device has and Robolectric lacks: each test runs in a fresh app
 * process. Robolectric keeps one class loader for all tests, so the app's objects (AddData, AppSett,
 * the Factory caches, the open database) would carry state from one test into the next; a distinct
 * class-loader configuration per test gives each test its own loader, as a new process would.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .addInstrumentedPackage("process.${method.declaringClass.name}.${method.name}")
            .build()
}
