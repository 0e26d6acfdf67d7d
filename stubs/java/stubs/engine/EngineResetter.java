/*
 * Part of the engine stand-in (see Engine): Robolectric runs the resetters of the shadow providers
 * it finds (META-INF/services) after each test, not those of shadows named in
 * robolectric.properties; through this provider the engine starts afresh for each test, as it does
 * in each new process of the app.
 */
package stubs.engine;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class EngineResetter implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        Engine.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
