/*
 * Stand-in for androidx.core's ContextCompat, which the registries here don't serve: only the one
 * method this module calls, checking the permission through the Context for this process.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
