/*
 * Host stand-in, not app code: a Robolectric shadow for the framework's APK signature reader. On a
 * device MemoryMappedFileDataSource maps the file with a class the JVM keeps private, so here the
 * same byte range is read from the file descriptor and fed to the digester unchanged.
 */
package br.com.zenvivik.app

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer

import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ApkDataSource {
    @RealObject private lateinit var source: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val channel = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(source, "mFd")).channel
        val start = ReflectionHelpers.getField<Long>(source, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) > 0) Unit
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }
            .invoke(digester, buffer.flip())
    }
}
