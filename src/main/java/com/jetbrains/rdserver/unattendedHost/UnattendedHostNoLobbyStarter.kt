/*
 * Handles an external command-line call that opens one project in direct mode with no lobby. It
 * then publishes the ways to join that project. The call parses the arguments against the shared
 * option set and refuses to start if any non-default project is already open. It then gathers the
 * bind address, the ports and the SSH host and user, opens the project and logs the links it
 * derives. The links are stored on the project and printed. Last, it writes a status JSON named
 * after the process id into two directories. Every message and option name comes from a string
 * table in the companion that is decoded lazily and cached.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.io.createFile
import com.intellij.util.io.write
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.f.ProjectLinks
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlin.io.path.deleteIfExists

/**
 * Every text it uses is read through decryptString, so no literal strings appear in the command
 * logic.
 */
class UnattendedHostNoLobbyStarter : UnattendedHostStarterBase() {
    /**
     * The getter has no backing field, so the table lookup runs on each access. After the first
     * call, decryptString only returns the cached entry.
     */
    override val commandName: String
        get() = decryptString(-959266149, -959261356, 113656760277349L.toInt())

    companion object {
        // Companion initializers run in declaration order. These two arrays must stay above
        // cliPrefix, commandName and cliOptions, which call decryptString during initialization;
        // moved below them, decryptString would find the arrays still null.
        private val encryptedStrings: Array<String?> = unpackStrings()
        // Holds one cache slot per table entry, 52 in all, filled on first lookup. Any index
        // computed in decryptString must therefore fall in 0..51.
        private val decryptedStrings = arrayOfNulls<String>(52)

        @JvmField
        val cliPrefix: String = decryptString(-371305928, 371307869, 85589736950260L.toInt())

        @JvmField
        val commandName: String = decryptString(-371305927, 371317446, 85589736950260L.toInt())

        // Built once after the string arrays exist. The same instance is used both to parse and to
        // print help in processExternalCommandLineAsync.
        val cliOptions: Options = buildNoLobbyStarterCliOptions()

        // Unpacks the string table from two packed blobs; every chunk after the first starts with its length.
        @JvmStatic
        private fun unpackStrings(): Array<String?> {
            // Entries from both blobs land in this single table in order, with count shared across
            // them. More than 52 chunks in total would overflow the array.
            val table = arrayOfNulls<String>(52)
            var count = 0
            // Each triple holds a blob, the length of that blob's first chunk and a key applied to
            // every character of the blob.
            for ((blob, firstLength, key) in listOf(Triple("", 14, 16), Triple("", 43, 46))) {
                // Starts at -1 so the increment at the top of the loop reads the first chunk from
                // index 0. For later chunks the increment skips the length character. For example,
                // a first length of 14 reads 0..13 and then takes the next length from index 14.
                // The next chunk then starts at 15.
                var position = -1
                var chunkLength = firstLength
                while (true) {
                    position++
                    val chars = blob.substring(position, position + chunkLength).toCharArray()
                    for (i in chars.indices) {
                        // The mask repeats with period 7 over the character index and is combined
                        // with the blob key. Character i is therefore xored with key xor mask[i %
                        // 7].
                        val mask = when (i % 7) {
                            0 -> 93
                            1 -> 28
                            2 -> 85
                            3 -> 62
                            4 -> 95
                            5 -> 72
                            else -> 99
                        }
                        chars[i] = (chars[i].code xor (key xor mask)).toChar()
                    }
                    // Interning lets equal decoded entries share one String instance.
                    table[count++] = String(chars).intern()
                    position += chunkLength
                    // The loop ends once position reaches or passes the blob end. Otherwise the
                    // character at position gives the next chunk's length.
                    if (position >= blob.length) break
                    chunkLength = blob[position].code
                }
            }
            return table
        }

        // Decodes a string table entry on first use and caches it.
        @JvmStatic
        private fun decryptString(id: Int, key: Int, seed: Int): String {
            // Only the low 16 bits of id xor seed xor the constant are kept. Callers pass id and
            // seed pairs chosen so that the result indexes an existing slot. The key argument
            // plays no part in choosing the slot.
            val index = (id xor seed xor 0x5bfe) and 0xffff
            // Each slot is decoded at most once in the normal path, and later calls only read the
            // cache.
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The low byte of the first stored character selects a substitution value from a
                // 256-entry mapping: 0..254 are listed, and 255 falls to the else branch. That
                // value is subtracted from both starting keys below.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 225
                    1 -> 79
                    2 -> 90
                    3 -> 42
                    4 -> 237
                    5 -> 101
                    6 -> 136
                    7 -> 230
                    8 -> 68
                    9 -> 96
                    10 -> 140
                    11 -> 82
                    12 -> 21
                    13 -> 169
                    14 -> 178
                    15 -> 184
                    16 -> 13
                    17 -> 0
                    18 -> 49
                    19 -> 202
                    20 -> 215
                    21 -> 210
                    22 -> 174
                    23 -> 155
                    24 -> 135
                    25 -> 69
                    26 -> 187
                    27 -> 216
                    28 -> 180
                    29 -> 61
                    30 -> 103
                    31 -> 94
                    32 -> 54
                    33 -> 112
                    34 -> 196
                    35 -> 218
                    36 -> 85
                    37 -> 30
                    38 -> 173
                    39 -> 195
                    40 -> 130
                    41 -> 233
                    42 -> 223
                    43 -> 222
                    44 -> 64
                    45 -> 203
                    46 -> 76
                    47 -> 176
                    48 -> 89
                    49 -> 212
                    50 -> 151
                    51 -> 190
                    52 -> 164
                    53 -> 40
                    54 -> 97
                    55 -> 4
                    56 -> 27
                    57 -> 3
                    58 -> 18
                    59 -> 39
                    60 -> 26
                    61 -> 20
                    62 -> 7
                    63 -> 8
                    64 -> 239
                    65 -> 107
                    66 -> 236
                    67 -> 105
                    68 -> 93
                    69 -> 221
                    70 -> 109
                    71 -> 139
                    72 -> 132
                    73 -> 1
                    74 -> 119
                    75 -> 153
                    76 -> 243
                    77 -> 168
                    78 -> 121
                    79 -> 229
                    80 -> 181
                    81 -> 177
                    82 -> 131
                    83 -> 246
                    84 -> 227
                    85 -> 156
                    86 -> 66
                    87 -> 189
                    88 -> 194
                    89 -> 72
                    90 -> 78
                    91 -> 52
                    92 -> 147
                    93 -> 33
                    94 -> 255
                    95 -> 244
                    96 -> 206
                    97 -> 188
                    98 -> 171
                    99 -> 29
                    100 -> 143
                    101 -> 6
                    102 -> 125
                    103 -> 35
                    104 -> 126
                    105 -> 245
                    106 -> 24
                    107 -> 197
                    108 -> 110
                    109 -> 191
                    110 -> 160
                    111 -> 208
                    112 -> 129
                    113 -> 32
                    114 -> 11
                    115 -> 211
                    116 -> 117
                    117 -> 102
                    118 -> 232
                    119 -> 51
                    120 -> 224
                    121 -> 60
                    122 -> 182
                    123 -> 87
                    124 -> 228
                    125 -> 249
                    126 -> 241
                    127 -> 48
                    128 -> 183
                    129 -> 165
                    130 -> 193
                    131 -> 204
                    132 -> 247
                    133 -> 74
                    134 -> 114
                    135 -> 172
                    136 -> 163
                    137 -> 108
                    138 -> 186
                    139 -> 185
                    140 -> 19
                    141 -> 47
                    142 -> 92
                    143 -> 162
                    144 -> 198
                    145 -> 248
                    146 -> 148
                    147 -> 214
                    148 -> 62
                    149 -> 167
                    150 -> 44
                    151 -> 56
                    152 -> 17
                    153 -> 58
                    154 -> 209
                    155 -> 127
                    156 -> 122
                    157 -> 166
                    158 -> 145
                    159 -> 59
                    160 -> 25
                    161 -> 14
                    162 -> 91
                    163 -> 46
                    164 -> 55
                    165 -> 158
                    166 -> 80
                    167 -> 115
                    168 -> 200
                    169 -> 152
                    170 -> 170
                    171 -> 65
                    172 -> 71
                    173 -> 77
                    174 -> 100
                    175 -> 207
                    176 -> 219
                    177 -> 15
                    178 -> 113
                    179 -> 146
                    180 -> 149
                    181 -> 34
                    182 -> 104
                    183 -> 231
                    184 -> 83
                    185 -> 86
                    186 -> 70
                    187 -> 36
                    188 -> 95
                    189 -> 41
                    190 -> 159
                    191 -> 234
                    192 -> 16
                    193 -> 22
                    194 -> 134
                    195 -> 157
                    196 -> 28
                    197 -> 217
                    198 -> 201
                    199 -> 99
                    200 -> 242
                    201 -> 124
                    202 -> 118
                    203 -> 84
                    204 -> 205
                    205 -> 75
                    206 -> 192
                    207 -> 250
                    208 -> 240
                    209 -> 226
                    210 -> 9
                    211 -> 50
                    212 -> 150
                    213 -> 67
                    214 -> 116
                    215 -> 199
                    216 -> 98
                    217 -> 235
                    218 -> 138
                    219 -> 179
                    220 -> 37
                    221 -> 133
                    222 -> 137
                    223 -> 81
                    224 -> 57
                    225 -> 38
                    226 -> 88
                    227 -> 12
                    228 -> 120
                    229 -> 142
                    230 -> 63
                    231 -> 123
                    232 -> 45
                    233 -> 161
                    234 -> 2
                    235 -> 106
                    236 -> 220
                    237 -> 252
                    238 -> 144
                    239 -> 53
                    240 -> 5
                    241 -> 154
                    242 -> 73
                    243 -> 128
                    244 -> 254
                    245 -> 251
                    246 -> 253
                    247 -> 10
                    248 -> 23
                    249 -> 213
                    250 -> 175
                    251 -> 43
                    252 -> 141
                    253 -> 111
                    254 -> 238
                    else -> 31
                }
                // Two 8-bit starting keys come from key xor seed. The even key uses the low byte
                // and the odd key uses the second byte, each minus the offset and wrapped into
                // 0..255. For example, a byte of 10 with an offset of 30 gives -20, which becomes
                // 236.
                val mixed = key xor seed
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) evenKey += 256
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) oddKey += 256
                // Characters at even and odd positions use separate running keys. After each
                // character, its key is rotated right by 3 bits within a byte and xored with the
                // decoded character. Each output therefore depends on the previous decoded
                // character of the same parity, so decoding must go from index 0 upward. Example
                // rotation: key 1 becomes (1 ushr 3) or (1 shl 5) = 0 or 32 = 32.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The result is stored in the cache, so later lookups with the same index skip
                // decoding.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }

    /**
     * Runs synchronously and always returns an already completed future. Errors that are caught
     * become a CliResult with a nonzero code, while errors that are not caught propagate to the
     * caller.
     */
    override fun processExternalCommandLineAsync(args: List<String>, currentDirectory: String?): Future<CliResult> {
        // All lookups in this method share this seed. Each id is written as a constant minus a
        // distinct offset, which selects its table slot.
        val seed = 68532505739847L.toInt()

        val cliParser = DefaultParser()
        val cliResult: CommandLine
        try {
            // A ParseException does not propagate; it ends the call with help text and an error
            // result.
            cliResult = cliParser.parse(cliOptions, args.toTypedArray())
        } catch (e: ParseException) {
            return printHelpAndExitWithError(decryptString(2007599190 - 11932, -2007599190 - -16913, seed), cliOptions)
        }
        // If the parsed line carries the option named by this decoded string, the command stops
        // here with help output and an error result.
        if (cliResult.hasOption(decryptString(2007599190 - 11929, 2007599190 - 19461, seed))) {
            return printHelpAndExitWithError(decryptString(2007599190 - 11930, 2007599190 - 16871, seed), cliOptions)
        }

        logger.info(decryptString(2007599190 - 11927, 2007599190 - 20625, seed))

        // The default project does not count. Any other open project aborts the call with exit
        // code 2 before direct mode is set, so a rejected call changes no host state.
        val openProjects = ProjectManager.getInstance().openProjects.filter { !it.isDefault }
        if (openProjects.isNotEmpty()) {
            val message = decryptString(2007599190 - 11939, 2007599190 - 2259, seed)
            logger.warn(message)
            return CompletableFuture.completedFuture(CliResult(2, message))
        }

        // Reached only after the open-project check passes, and done before the project is opened
        // below.
        UnattendedHostManager.getInstance().setDirectMode()

        // Both options are optional and become null when absent. A non-numeric port
        // (NumberFormatException) or an unresolvable address (UnknownHostException) is not caught
        // here.
        val connectionPort = cliResult.getOptionValue('p')?.toInt()
        val bindAddress = cliResult.getOptionValue('l')?.let { InetAddress.getByName(it) }

        // Collects warning texts that prettyPrintLinks shows next to the links. Entries here never
        // stop the command.
        val errors = mutableListOf<String>()
        val sshLinkHost = getSshLinkHost(cliResult)
        sshLinkHost.error?.let { errors += it }
        val sshLinkUser = getSshLinkUser(cliResult)
        sshLinkUser.error?.let { errors += it }
        // When the option is missing, a warning is logged and added to errors, and 22, the
        // standard SSH port, is used. Otherwise the option value is parsed to Int.
        val sshLinkPort = if (cliResult.getOptionValue(decryptString(2007599190 - 11938, -2007599190 - -2986, seed))?.toInt() == null) {
            val s = decryptString(2007599190 - 11935, 2007599190 - 29623, seed)
            logger.warn(s)
            errors += s
            22
        } else {
            cliResult.getOptionValue(decryptString(2007599190 - 11936, -2007599190 - -11511, seed))?.toInt()!!
        }

        // Exactly two positional arguments are required. check throws IllegalStateException, which
        // this method does not catch. Only the second argument, the project path, is used.
        check(cliResult.args.size >= 2) { decryptString(2007599190 - 11949, 2007599190 - 24214, seed) }
        check(cliResult.args.size <= 2) { decryptString(2007599190 - 11950, -2007599190 - -9486, seed) }
        val projectRelativeUnixPath = cliResult.args[1]

        // Any Throwable while opening the project is logged as an error and returned as exit code
        // 1 with the exception message.
        val details: DirectConnectionDetails = try {
            UnattendedHostManager.openProjectAndGetDirectAddress(projectRelativeUnixPath, bindAddress, connectionPort)
        } catch (ex: Throwable) {
            logger.error(ex)
            return CompletableFuture.completedFuture(CliResult(1, ex.message))
        }

        // The pid goes to standard output and the log. It is also the file name of both status
        // files written below.
        val pid = ProcessHandle.current().pid()
        println(decryptString(2007599190 - 11945, -2007565225, seed) + pid)

        logger.info(decryptString(2007599190 - 11946, -2007599190 - -23148, seed) + pid)
        val port = details.address.second
        logger.info(decryptString(2007599190 - 11943, -2007599190 - -11630, seed) + port)
        logger.info(decryptString(2007599190 - 11944, -2007599190 - -16029, seed) + "<hidden>")
        val joinLink = details.project.remoteDevDirectLink()!!
        logger.info(decryptString(2007599190 - 11957, 2007599190 - 14430, seed) + joinLink)
        // The IDE home path becomes the IDE location inside the SSH link parameters.
        val sshIdePath = PathManager.getHomePath()
        logger.info(decryptString(2007599190 - 11955, -2007599190 - -20907, seed) + sshIdePath)
        logger.info(decryptString(2007599190 - 11956, 2007599190 - 29389, seed) + projectRelativeUnixPath)

        // Host and user may be fallback values when auto-detection failed. In that case no error
        // text was added for them.
        val sshConnectionDetails = SshLinkConnectionDetails(
            sshIdePath,
            projectRelativeUnixPath,
            sshLinkHost.value,
            sshLinkPort,
            sshLinkUser.value)
        // Both URLs are built from the same parameters and stored on the project's ProjectLinks,
        // so other code holding the project can read them.
        val httpLink = RemoteDevProtocolUtil.createHttpUrl(sshConnectionDetails.toParams())
        logger.info(decryptString(2007599190 - 11953, 2007599190 - 11526, seed) + httpLink)
        val ideLink = RemoteDevProtocolUtil.createGatewayUrl(sshConnectionDetails.toParams())
        logger.info(decryptString(2007599190 - 11954, -2007599190 - -8829, seed) + ideLink)
        ProjectLinks.getInstance(details.project).setLinks(httpLink, ideLink)

        prettyPrintLinks(joinLink, httpLink, ideLink, errors)

        // Everything from here to the catch is best effort. A failure only logs a warning, and the
        // command still returns OK.
        try {
            // last opened time
            val uhs = UnattendedStatusUtil.getStatus(arrayOf(details.project))
            // Stamps the first project entry with the current time before the status is
            // serialized.
            uhs.projects?.firstOrNull()?.dateLastOpened = System.currentTimeMillis()

            // persist the status per process
            with(uhs.projects!!) {
                // A null project list (the !! operator) or an empty one (require) throws here, and
                // the outer catch turns it into a warning.
                require(isNotEmpty()) { decryptString(2007599190 - 11951, -2007599190 - -13442, seed) }
            }
            // The base directory comes from a system property. If the property is unset, Paths.get
            // receives null and throws, which the outer catch handles.
            val statusDir = Paths.get(System.getProperty(decryptString(2007599190 - 11952, -2007599190 - -8254, seed)))
            val firstStatusPath = statusDir.resolve(decryptString(2007599190 - 11965, -2007599190 - -26383, seed))
                .resolve(pid.toString())
            // Both files share the pid as their name but sit under different subdirectories of the
            // status directory.
            val secondStatusPath = statusDir.resolve(decryptString(2007599190 - 11966, 2007564980, seed))
                .resolve(pid.toString())
            val statusPaths = listOf(firstStatusPath, secondStatusPath)

            // An existing file, in either the Kotlin or the java.nio exception form, is ignored
            // and overwritten. Any other I/O error jumps to the outer catch before the cleanup
            // below is registered.
            statusPaths.forEach { path ->
                try {
                    path.createFile()
                } catch (ignored: FileAlreadyExistsException) {
                    // an existing file is overwritten below
                } catch (ignored: java.nio.file.FileAlreadyExistsException) {
                    // an existing file is overwritten below
                }
                path.write(uhs.toJson())
            }

            // When the project's lifetime ends, only the first status file is deleted. The second
            // one is left on disk.
            details.project.lifetime.onTerminationIfAlive {
                firstStatusPath.deleteIfExists()
            }
        } catch (e: Throwable) {
            logger.warn(decryptString(2007599190 - 11961, -2007599190 - -18560, seed), e)
        }

        // Returned even when status writing failed, because that failure was only logged.
        return CompletableFuture.completedFuture(CliResult.OK)
    }

    /**
     * An explicit option value wins and carries no error. Otherwise the host is detected via
     * getSshHostAddress, and even a successful detection returns a warning text for the errors
     * list. If detection fails, the error stays null and the value falls back to a decoded
     * default. An IllegalStateException is logged as a warning, and any other Throwable as an
     * error.
     */
    private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
        val seed = 63507087369493L.toInt()
        val cliValue = cliResult.getOptionValue(decryptString(1700953805, -1700895390 - 32761, seed))
        cliValue?.let { return OptionWithError(it) }

        var value: String? = null

        var error: String? = null
        try {
            value = getSshHostAddress()
            error = decryptString(1700953804, 1700939800, seed) + value + decryptString(1700953795, 1700895390 + 31698, seed)
            logger.warn(error)
        } catch (e: IllegalStateException) {
            logger.warn(decryptString(1700953794, -1700938230, seed) + e.message)
        } catch (e: Throwable) {
            logger.error(decryptString(1700953793, -1700895390 - 31975, seed), e)
        }

        return OptionWithError(value ?: decryptString(1700953792, -1700947986, seed), error)
    }

    /**
     * Mirrors getSshLinkHost for the user name. The option value wins; otherwise getUserName is
     * used and a warning text is returned with it. On failure the error is null and a decoded
     * default user is returned.
     */
    private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
        val seed = 60644424453681L.toInt()
        val cliValue = cliResult.getOptionValue(decryptString(-513747485, 513794400 - 25190, seed))
        cliValue?.let { return OptionWithError(it) }

        var value: String? = null
        var error: String? = null
        try {
            value = getUserName()
            error = decryptString(-513747486, -513737651, seed) + value + decryptString(-513747487, -513758925, seed)
            logger.warn(error)
        } catch (e: IllegalStateException) {
            logger.warn(decryptString(-513747488, -513794400 - -32547, seed) + e.message)
        } catch (e: Throwable) {
            logger.error(decryptString(-513747457, 513749065, seed), e)
        }

        return OptionWithError(value ?: decryptString(-513747458, 513794400 - 26213, seed), error)
    }
}
