package com.welterex.vrplayer

import java.io.IOException
import java.io.InputStream
import java.util.Collections

/**
 * This utility takes an input VR file and returns the VR type of the file.
 */
class VrFileTypeChecker {
    companion object {
        // These use the byte arrays used to declare metadata in the VR file
        // and attempts to find them in the file.

        // To determine if the file is a left-right stereo mode file
        private val ST3D_SEARCH = byteArrayOf('s'.code.toByte(),'t'.code.toByte(),'3'.code.toByte(),'d'.code.toByte(),0, 0, 0, 0)

        // To determine if the file is a 180 degree projection file
        private val EQUI_SEARCH = byteArrayOf('e'.code.toByte(),'q'.code.toByte(),'u'.code.toByte(),'i'.code.toByte(),0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0)

        /**
         * We don't actually have a header file to signal what type of 3D video it is, so we analyze bytes of the file.
         * Returns Unknown if the type can't be determined.
         */
        @JvmStatic
        fun getStereo3DType(stream: InputStream): Stereo3DType {
            try {
                // Only the tail is searched. For example, with available() at 2,000,000, 1,500,000
                // bytes are skipped and the last 500,000 are scanned. Shorter streams are read
                // whole.
                val startSearchingAtByteNumber = 500_000
                val numberOfBytesToSkip: Int = stream.available() - startSearchingAtByteNumber
                if (numberOfBytesToSkip > 0) {
                    stream.skip(numberOfBytesToSkip.toLong())
                }
                val fileBytes: ByteArray = ByteArray(stream.available())
                stream.read(fileBytes)
                // Ask if the file is Left-Right mode. If we find a match, the result
                // determines mono or stereo
                val isLeftRightStereo: Boolean? = isLeftRight(fileBytes)

                // If we find a match, ask if it's 180 or not
                val is180LeftRight: Boolean? = is180LeftRight(fileBytes)

                // Some files have a different format, please try and found metadata in the file bytes for those
                // types of files
                if (isLeftRightStereo == null) {
                    return getGSphericalData(fileBytes)
                }

                // An equi byte of 64 wins even over a top-bottom st3d. Otherwise, st3d 2 gives
                // LeftRight360 and 1 gives TopBottom360.
                return if (is180LeftRight == true) Stereo3DType.LeftRight180 else if (isLeftRightStereo) Stereo3DType.LeftRight360 else Stereo3DType.TopBottom360
            } catch (e: IOException) {
                e.printStackTrace()
                // Only IOException maps to Unknown. Other exceptions propagate to the caller.
                return Stereo3DType.Unknown
            }
        }

        // Attempt to get StereoMode (Top Bottom) To determine if the video is a stereoscopic 3D
        private fun getGSphericalData(array: ByteArray): Stereo3DType {
            val topBottomTag = "<GSpherical:StereoMode>top-bottom</GSpherical:StereoMode>".toByteArray(Charsets.UTF_8)
            val sphericalVideoTag = "rdf:SphericalVideo".toByteArray(Charsets.UTF_8)
            // The top-bottom tag is checked first. An rdf:SphericalVideo tag on its own yields
            // LeftRight180. toMutableList boxes every byte, up to 500,000 per search.
            val topBottomIndex = Collections.indexOfSubList(array.toMutableList(), topBottomTag.toMutableList())
            if (topBottomIndex >= 0) {
                return Stereo3DType.TopBottom360
            }
            val sphericalVideoIndex = Collections.indexOfSubList(array.toMutableList(), sphericalVideoTag.toMutableList())
            if (sphericalVideoIndex >= 0) {
                return Stereo3DType.LeftRight180
            }
            return Stereo3DType.Unknown
        }
        private fun isLeftRight(fileBytes: ByteArray): Boolean? {
            var fileByteIndex = fileBytes.size - ST3D_SEARCH.size - 1
            // Starts at the last offset where the whole pattern and the mode byte after it still
            // fit and moves toward offset 0.
            while (fileByteIndex >= 0) {
                if (fileBytes[fileByteIndex] == ST3D_SEARCH[0]) {
                    // Quick and dirty test to see if we can find that string in the file
                    // Starting here
                    val toMatch = (1..<ST3D_SEARCH.size).all {
                        fileBytes[fileByteIndex + it] == ST3D_SEARCH[it]
                    }
                    if (toMatch) {
                        // We found it!
                        // Now go ahead and read the next field which tells us which
                        // type of mode it is.
                        val modeByte = fileBytes[fileByteIndex + ST3D_SEARCH.size]
                        return if (modeByte.toInt() == 1) false else if (modeByte.toInt() == 2) true else null
                    }
                }
                fileByteIndex--
            }
            // Not found
            return null
        }
        private fun is180LeftRight(fileBytes: ByteArray): Boolean? {
            var fileByteIndex = fileBytes.size - EQUI_SEARCH.size - 1
            while (fileByteIndex >= 0) {
                if (fileBytes[fileByteIndex] == EQUI_SEARCH[0]) {
                    // Quick and dirty test to see if we can find that string in the file
                    // Starting here
                    val toMatch = (1..<EQUI_SEARCH.size).all {
                        fileBytes[fileByteIndex + it] == EQUI_SEARCH[it]
                    }
                    if (toMatch) {
                        // We found it!
                        // Now go ahead and read the next field which tells us which
                        // type of mode it is.
                        val modeByte = fileBytes[fileByteIndex + EQUI_SEARCH.size]
                        return if (modeByte.toInt() == 0) false else if (modeByte.toInt() == 64) true else null
                    }
                }
                fileByteIndex--
            }
            // Not found
            return null
        }
    }
}
