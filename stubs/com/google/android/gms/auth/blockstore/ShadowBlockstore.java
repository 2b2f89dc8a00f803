// Stand-in for the Block Store service of Google Play services, which the client library reaches
// through Play services on a device: Blockstore.getClient returns a client over an in-memory store
// that lives as long as the test's device (reset after each test).
package com.google.android.gms.auth.blockstore;

import android.content.Context;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Blockstore.class)
public class ShadowBlockstore {
  private static final Map<String, byte[]> store = new LinkedHashMap<>();

  @Implementation
  protected static BlockstoreClient getClient(Context context) {
    return new InMemoryBlockstoreClient(store);
  }

  @Resetter
  public static void reset() {
    synchronized (store) {
      store.clear();
    }
  }
}
