/*
 * Host stand-in, not app code: Robolectric's SigningInfo shadow answers only the signers a test
 * sets, so an archive parsed by the framework would report none. This shadow keeps the set ones
 * (the installed app's, from Device) and otherwise gives the signers read from the archive itself.
 */
package br.com.zenvivik.app

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo

@Implements(SigningInfo::class)
class ArchiveSigningInfo : ShadowSigningInfo() {
    @RealObject private lateinit var info: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? = super.getApkContentsSigners() ?: info.signingDetails?.signatures
}
