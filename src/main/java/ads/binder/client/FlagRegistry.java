/*
 * Keeps registered flags in lists and gathers signal strings: collectSignals reads each signal
 * flag's current value from the flag store, keeps the non-empty ones in registration order, then
 * appends the additional signals.
 */
package ads.binder.client;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import core.CoreServices;

public final class FlagRegistry {
    public final List<Flag> cachedFlags = new ArrayList<>();
    public final List<Flag> signalFlags = new ArrayList<>();
    public final List<Flag> ordinaryFlags = new ArrayList<>();

    public final List collectSignals() {
        List arrayList = new ArrayList();
        for (Flag flag : this.signalFlags) {
            // The cast expects every signal flag to hold a string value, as the experiment-id flag
            // does.
            String str = (String) CoreServices.getFlagStore().read(flag);
            if (!TextUtils.isEmpty(str)) {
                arrayList.add(str);
            }
        }
        arrayList.addAll(AdditionalSignals.collect());
        return arrayList;
    }

    public final void addSignalFlag(final Flag flag) {
        this.signalFlags.add(flag);
    }

    public final void addFlag(final Flag flag) {
        this.cachedFlags.add(flag);
    }
}
