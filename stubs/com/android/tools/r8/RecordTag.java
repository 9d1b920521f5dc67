// Stand-in: D8's base class for desugared records, which the Android build tools supply and no
// registry serves. DepthTsdfVolume's nested classes extend it; it adds nothing.
package com.android.tools.r8;

public abstract class RecordTag {
}
