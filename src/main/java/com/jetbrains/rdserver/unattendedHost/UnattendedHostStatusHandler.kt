/*
 * Serves an authenticated HTTP GET status endpoint on the IDE's built-in server. The request is
 * accepted only when its URI starts with the status prefix and a non-empty token has been
 * configured. `process` then checks the token passed in the query, and either shuts the
 * application down or returns a JSON status body. Every constant string comes from the companion's
 * encoded table through `decrypt`. That table is filled when the class loads, before any instance
 * field reads it.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ModalityState
import com.intellij.util.application
import com.intellij.util.text.nullize
import com.jetbrains.rdserver.A.RemoteDevServerApi
import io.netty.buffer.ByteBufAllocator
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send
import java.nio.CharBuffer
import java.security.MessageDigest

internal class UnattendedHostStatusHandler : HttpRequestHandler() {
  /**
   * The path suffix is looked up in the string table and appended to the server API prefix, so
   * `isSupported` matches against the full path.
   */
  private val STATUS_PREFIX: String = RemoteDevServerApi.pathPrefix() + decrypt(968476230 - 33240, -968476230 + 43584, 53189843442964L.toInt())
  private val TOKEN_VARIABLE_NAME: String = decrypt(968476230 - 33245, -968476230 + 39624, 53189843442964L.toInt())

  // Taken from the environment first, then from the system properties
  private val token: ByteArray? = (System.getenv(TOKEN_VARIABLE_NAME).nullize(true)
                                   ?: System.getProperty(TOKEN_VARIABLE_NAME).nullize(true))?.let { string ->
    string.toByteArray(Charsets.UTF_8)
  }

  override fun isSupported(request: FullHttpRequest): Boolean {
    // Both the method and the prefix must match. `startsWith` also accepts any longer path or
    // query after the prefix.
    return request.method() == HttpMethod.GET && request.uri().startsWith(STATUS_PREFIX)
  }

  override fun isAccessible(request: HttpRequest): Boolean {
    // The token is read once, when the handler is built. `nullize(true)` turns a blank value into
    // null, so a missing or all-whitespace setting keeps the endpoint closed. Changes to the
    // variable after that point are not seen.
    return token?.isNotEmpty() ?: false
  }

  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean {
    // Key for the string table lookups below
    val seed = 136916013649035L.toInt()
    val parameters = urlDecoder.parameters()
    // Only the first value of the token parameter is used. A blank value counts as absent.
    val passedToken = parameters[decrypt(1046200740 - 11173, 1046200740 - 13984, seed)]?.let {
      it.firstOrNull()?.nullize(true)?.toByteArray(Charsets.UTF_8)
    }

    // `MessageDigest.isEqual` compares the two byte arrays without stopping early at the first
    // differing byte. A missing token on either side gives 403 Forbidden.
    if (passedToken == null || token == null || !MessageDigest.isEqual(passedToken, token)) {
      DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN).send(context.channel(), request)
      // Returning true marks the request as handled, including when it is rejected.
      return true
    }

    // Any non-empty value of this parameter turns the request into a shutdown request instead of a
    // status query.
    if (!parameters[decrypt(1046200740 - 11186, 1046200740 + 5460, seed)].isNullOrEmpty()) {
      // The OK reply is written before the exit is queued.
      DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK).send(context.channel(), request)
      application.invokeLater(EmptyRunnable, ModalityState.any())
      // The exit is queued with `NON_MODAL`, so it runs only when no modal dialog is open. The
      // third argument to `exit` asks for a restart whenever the parameter named by
      // `exitCallbackString` is present and non-empty.
      application.invokeLater({ application.exit(true, true, !parameters[exitCallbackString].isNullOrEmpty()) },
                              ModalityState.NON_MODAL)
      return true
    }

    val status = UnattendedStatusUtil.statusJson
    // The UTF-8 encoded buffer becomes the content of the response.
    val statusBody = ByteBufUtil.encodeString(ByteBufAllocator.DEFAULT,
                                              CharBuffer.wrap(status), Charsets.UTF_8)
    val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, statusBody)
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, decrypt(1046200740 - 11188, -1046200740 + 5985, seed))
    response.send(context.channel(), request)

    return true
  }

  companion object {
    private val CHUNK_MASK = intArrayOf(33, 2, 21, 31, 89, 81, 30)
    private val EXIT_STRING_MASK = intArrayOf(124, 86, 96, 111, 45, 59, 82)
    /**
     * A lookup table indexed by the low byte of an entry's first character. It gives the amount
     * subtracted from both decoding keys.
     */
    private val KEY_SUBSTITUTION = intArrayOf(
      230, 40, 127, 12, 75, 117, 27, 199, 219, 239,
      36, 201, 54, 181, 232, 124, 213, 218, 191, 1,
      13, 139, 174, 33, 143, 38, 149, 16, 92, 252,
      138, 135, 246, 242, 203, 250, 114, 52, 60, 43,
      243, 51, 10, 90, 5, 125, 247, 101, 56, 118,
      105, 244, 196, 113, 228, 88, 81, 73, 22, 226,
      173, 205, 53, 83, 59, 168, 11, 172, 131, 96,
      34, 8, 214, 171, 176, 142, 164, 175, 41, 182,
      109, 217, 156, 63, 55, 120, 144, 9, 66, 37,
      20, 95, 208, 126, 89, 194, 231, 23, 183, 31,
      190, 35, 3, 129, 71, 25, 215, 163, 103, 148,
      150, 162, 100, 198, 111, 84, 161, 19, 186, 39,
      21, 207, 133, 110, 74, 170, 158, 14, 221, 107,
      77, 93, 58, 108, 193, 67, 64, 102, 178, 236,
      241, 155, 24, 248, 253, 202, 210, 233, 209, 245,
      47, 192, 115, 121, 26, 62, 147, 179, 184, 187,
      2, 17, 141, 78, 237, 42, 167, 188, 136, 85,
      6, 200, 28, 30, 46, 128, 68, 104, 235, 82,
      69, 169, 251, 70, 249, 134, 255, 86, 91, 238,
      224, 0, 189, 177, 216, 123, 32, 157, 137, 98,
      153, 166, 197, 50, 44, 4, 154, 180, 223, 145,
      185, 94, 122, 220, 146, 151, 79, 119, 112, 227,
      211, 225, 15, 61, 48, 99, 97, 159, 72, 29,
      80, 140, 132, 212, 45, 57, 206, 7, 165, 234,
      222, 204, 106, 49, 130, 229, 240, 160, 18, 195,
      254, 152, 76, 87, 116, 65
    )

    // Encoded string table: two segments of length-prefixed chunks, each chunk XOR-masked
    private val encodedStrings: Array<String?> = run {
      // The first chunk of each segment uses the preset length. After that, the character right
      // after a chunk gives the next chunk's length. For example, a 7-character chunk at 0..6
      // leaves `offset` at 7, so the length is read at 7 and the next chunk starts at 8.
      val strings = arrayOfNulls<String>(14)
      var count = 0
      var data = ""
      var key = 104
      var chunkLength = 7
      var offset = -1
      var lastSegment = false
      while (true) {
        offset++
        strings[count++] = unmask(data.substring(offset, offset + chunkLength), key, CHUNK_MASK)
        offset += chunkLength
        if (offset < data.length) {
          chunkLength = data[offset].code
        }
        else if (!lastSegment) {
          data = ""
          key = 30
          chunkLength = 31
          offset = -1
          lastSegment = true
        }
        else {
          break
        }
      }
      strings
    }

    /**
     * Filled lazily by `decrypt`, so each entry is decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(14)

    private val exitCallbackString = unmask("", 46, EXIT_STRING_MASK)

    private fun unmask(chunk: String, key: Int, mask: IntArray): String {
      val chars = chunk.toCharArray()
      for (index in chars.indices) {
        // The mask has 7 entries and is cycled, so position 8 uses `mask[1]`.
        chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
      }
      return String(chars).intern()
    }

    // Decodes an entry of the string table once and caches the result
    private fun decrypt(first: Int, second: Int, seed: Int): String {
      // The result is kept to 16 bits, but it must still fall below 14 or the array access throws.
      val index = (first xor seed xor 0x1971) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = KEY_SUBSTITUTION[chars[0].code and 0xff]
      val mixed = second xor seed
      // Wraps into 0..255. For example, a low byte of 10 with a shift of 30 gives -20, which
      // becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // The key is rotated right by 3 bits within 8 bits and then mixed with the decoded
          // character, so every character changes the key for the next one at the same parity. For
          // example, a key of 1 becomes 32 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // The interned result is cached under the same index.
      decodedStrings[index] = result
      return result
    }
  }
}

/**
 * A task that does nothing, queued with `ModalityState.any()` just before the shutdown task.
 */
internal object EmptyRunnable : Runnable {
  override fun run() {
  }
}
