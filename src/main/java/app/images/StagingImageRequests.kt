/*
 * Builds Graph POST requests whose single "file" parameter carries a local image, labelled
 * image/png whatever its actual format. newImageRequest chooses a path by Uri scheme. File Uris go
 * through newFileRequest, which opens the file as a read-only descriptor, while content Uris are
 * wrapped as they are.
 */
package app.images

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.internal.Utility
import java.io.File
import java.io.FileNotFoundException

/**
 * Builds Graph API requests that upload a PNG image to me/staging_resources.
 */
object StagingImageRequests {
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun newImageRequest(accessToken: AccessToken?, imageUri: Uri, callback: GraphRequest.Callback?): GraphRequest {
        val path = imageUri.path
        // A file Uri whose path is null skips this branch; since it is not a content Uri either,
        // it ends in the FacebookException.
        return if (Utility.isFileUri(imageUri) && path != null) {
            newFileRequest(accessToken, File(path), callback)
        } else if (Utility.isContentUri(imageUri)) {
            val photo: GraphRequest.ParcelableResourceWithMimeType<Uri> =
                GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
            val photoParam = Bundle(1)
            photoParam.putParcelable("file", photo)
            GraphRequest(accessToken, "me/staging_resources", photoParam, HttpMethod.POST, callback)
        } else {
            throw FacebookException("The image Uri must be either a file:// or content:// Uri")
        }
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun newFileRequest(
        accessToken: AccessToken?,
        file: File?,
        callback: GraphRequest.Callback?,
    ): GraphRequest {
        // Throws FileNotFoundException when the file cannot be opened, hence the @Throws on both
        // functions. The descriptor is passed into the request and is not closed here.
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val photo: GraphRequest.ParcelableResourceWithMimeType<ParcelFileDescriptor> =
            GraphRequest.ParcelableResourceWithMimeType(descriptor, "image/png")
        val photoParam = Bundle(1)
        photoParam.putParcelable("file", photo)
        return GraphRequest(accessToken, "me/staging_resources", photoParam, HttpMethod.POST, callback)
    }
}
