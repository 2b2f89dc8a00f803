// Stand-in for the Block Store service of Google Play services (see ShadowBlockstore): a
// BlockstoreClient that stores, retrieves and deletes its byte entries in memory. The device has
// no screen lock, so end-to-end encryption is not available.
package com.google.android.gms.auth.blockstore;

import android.os.Bundle;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Store, retrieve and delete lock the shared map and return completed tasks; bytes are cloned
 * going in and out.
 */
final class InMemoryBlockstoreClient implements BlockstoreClient {
  private final Map<String, byte[]> store;

  InMemoryBlockstoreClient(Map<String, byte[]> store) {
    this.store = store;
  }

  @Override
  public Task<Integer> storeBytes(StoreBytesData data) {
    String key = data.getKey() != null ? data.getKey() : DEFAULT_BYTES_DATA_KEY;
    synchronized (store) {
      store.put(key, data.getBytes().clone());
    }
    return Tasks.forResult(data.getBytes().length);
  }

  @Override
  public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request) {
    List<RetrieveBytesResponse.BlockstoreData> found = new ArrayList<>();
    synchronized (store) {
      for (Map.Entry<String, byte[]> entry : store.entrySet()) {
        if (request.getRetrieveAll() || request.getKeys().contains(entry.getKey())) {
          found.add(new RetrieveBytesResponse.BlockstoreData(entry.getValue().clone(), entry.getKey()));
        }
      }
    }
    return Tasks.forResult(new RetrieveBytesResponse(new Bundle(), found));
  }

  @Override
  public Task<Boolean> deleteBytes(DeleteBytesRequest request) {
    boolean deleted;
    synchronized (store) {
      int before = store.size();
      if (request.getDeleteAll()) {
        store.clear();
      } else {
        store.keySet().removeAll(request.getKeys());
      }
      deleted = store.size() < before;
    }
    return Tasks.forResult(deleted);
  }

  @Override
  public Task<Boolean> isEndToEndEncryptionAvailable() {
    return Tasks.forResult(false);
  }

  /**
   * Throws here, unlike the Play services client, which answers with the bytes stored earlier.
   */
  @Override
  public Task<byte[]> retrieveBytes() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
    throw new UnsupportedOperationException();
  }
}
