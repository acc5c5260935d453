/*
 * An immutable value key made of a codec name and two flags. Because equals and hashCode both use
 * exactly these three fields, it can serve as a key in hash-based collections.
 */
package app.media.codec;

import android.text.TextUtils;

public final class ParamKey {
    public final boolean encoder;
    public final String codecName;
    public final boolean hardwareAccelerated;

    public ParamKey(String codecName, boolean hardwareAccelerated, boolean encoder) {
        this.codecName = codecName;
        this.hardwareAccelerated = hardwareAccelerated;
        this.encoder = encoder;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match is required, so an instance of any other class never equals this
        // key.
        if (obj == null || obj.getClass() != ParamKey.class) {
            return false;
        }
        ParamKey paramKey = (ParamKey) obj;
        return TextUtils.equals(this.codecName, paramKey.codecName) && this.hardwareAccelerated == paramKey.hardwareAccelerated && this.encoder == paramKey.encoder;
    }

    @Override
    public final int hashCode() {
        // Folds the name hash and each flag's constant with multipliers of 31, so keys whose only
        // difference is one flag still hash differently.
        return ((((this.codecName.hashCode() + 31) * 31) + (this.hardwareAccelerated ? 1231 : 1237)) * 31) + (this.encoder ? 1231 : 1237);
    }
}
