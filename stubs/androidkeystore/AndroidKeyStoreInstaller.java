// Stand-in for the step where Android installs its "AndroidKeyStore" security provider into each app
// process: Robolectric, the host here, runs this plugin as it sets up each test's application
// (registered in src/test/resources/META-INF/services), so every test starts with an empty keystore.
package androidkeystore;

import java.security.Security;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class AndroidKeyStoreInstaller implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    Security.removeProvider(AndroidKeyStoreProvider.NAME);
    Security.addProvider(new AndroidKeyStoreProvider());
  }
}
