/*
 * Drains the shared pending-change queue while holding a lock on the store class. Each item is
 * sent with the saved session token. Its result decides whether the item is kept, whether replay
 * stops, and whether the work asks for a retry. The kept items then replace the stored queue in a
 * single write.
 */
package com.dorvirix.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.PendingChangeStore;

/** Replays queued Wear requests that could not be sent earlier. */
public final class WearOfflineSyncWorker extends Worker {
  public WearOfflineSyncWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

  @Override public Result doWork() {
    Context c = getApplicationContext();
    boolean ok = true;
    // The lock stops other code synchronized on the store class from changing the queue between
    // load and rewrite.
    synchronized (PendingChangeStore.class) {
      JSONArray items = PendingChangeStore.loadQueue(c);
      if (items.length() != 0) {
        String token = c.getSharedPreferences("dorvirix_wear_session", Context.MODE_PRIVATE).getString("token", "");
        // With no token the queue is left untouched and the work reports success.
        if (!token.isEmpty()) {
          JSONArray rewritten = new JSONArray();
          boolean allDone = true, stop = false;
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            // Once replay stops, the remaining items are copied unchanged and keep their order.
            if (stop) { rewritten.put(item); continue; }
            try {
              int code = PendingChangeStore.sendRequest(item.optString("method", "POST"), item.optString("path", ""), item.optJSONObject("body"), token);
              // A 2xx response falls through and drops the item. Non-2xx codes not matched below,
              // such as 400 or 404, are dropped as well.
              if (code < 200 || code >= 300) {
                // Auth failures keep the item and stop replaying, without asking for a retry.
                if (code == 401 || code == 403) {
                  try { item.put("last_error", "HTTP " + code); } catch (Exception ignored) {}
                  rewritten.put(item);
                  stop = true;
                  continue;
                }
                // Server errors, timeouts and rate limits keep the item and move on to the next,
                // marking the run for retry.
                if (code >= 500 || code == 408 || code == 429) {
                  allDone = false;
                  try { item.put("last_error", "HTTP " + code); } catch (Exception ignored) {}
                  rewritten.put(item);
                  continue;
                }
              }
            } catch (IOException e) {
              // An I/O failure such as no network keeps the item, stops replay and asks for a
              // retry.
              allDone = false;
              try { item.put("last_error", e.getMessage()); } catch (Exception ignored) {}
              rewritten.put(item);
              stop = true;
              continue;
            } catch (Exception e) {
              // Other exceptions keep the item with its message but let replay continue.
              allDone = false;
              try { item.put("last_error", e.getMessage()); } catch (Exception ignored) {}
              rewritten.put(item);
            }
          }
          c.getSharedPreferences("dorvirix_wear_offline", Context.MODE_PRIVATE).edit().putString("offline_queue_v1", rewritten.toString()).apply();
          // An auth stop leaves ok true, so items kept only for 401/403 produce success rather
          // than a retry.
          ok = allDone;
        }
      }
    }
    if (ok) {
      return Result.success();
    }
    return Result.retry();
  }
}
