package online.valvabex;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves 7-Zip-JBinding to the JVM's own class loader, so that its
 * native library loads once for every test.
 */
public class SevenRunner extends RobolectricTestRunner {

    public SevenRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("net.sf.sevenzipjbinding.")
                .build();
    }
}
