// Stand-in for the native libraries that MainApplication loads through ReLinker (Bugsnag's NDK and ANR
// plugins): they are device binaries, so on this JVM ReLinker records the name and loads nothing.
package nativelibraries;

import android.content.Context;
import com.getkeepsafe.relinker.ReLinker;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReLinker.class)
public class ShadowReLinker {
  public static final List<String> loaded = new ArrayList<>();

  @Implementation
  protected static void loadLibrary(Context context, String library) {
    loaded.add(library);
  }
}
