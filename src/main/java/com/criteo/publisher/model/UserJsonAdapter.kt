/*
 * Converts User objects to and from JSON objects with six keys, using Moshi's streaming reader and
 * writer. fromJson reads the keys in any order, skips unknown ones and records which of
 * deviceIdType and deviceOs appeared in a bit mask. When both appeared it calls User's constructor
 * directly. Otherwise it reflectively calls the constructor that takes the mask, and caches that
 * constructor for later calls. toJson writes every property back in a fixed order.
 */
package com.criteo.publisher.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class UserJsonAdapter(
    moshi: Moshi
) : JsonAdapter<User>() {

    /**
     * selectName returns a key's position in this list, so the order must match the branch numbers
     * in fromJson's when.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("deviceId", "uspIab", "uspOptout", "ext", "deviceIdType", "deviceOs")

    /**
     * One nullable String adapter is shared by deviceId, uspIab and uspOptout, and fromJson also
     * uses it for reading them.
     */
    private val deviceIdAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "deviceId")

    private val extAdapter: JsonAdapter<Map<String, Any>?> =
        moshi.adapter(
            Types.newParameterizedType(
                MutableMap::class.java,
                String::class.java, Any::class.java
            ),
            emptySet(), "ext"
        )

    private val deviceIdTypeAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "deviceIdType")

    /**
     * Volatile makes a constructor looked up on one thread visible to other threads; two threads
     * racing only repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<User>? = null

    override fun fromJson(reader: JsonReader): User {
        var deviceId: String? = null
        var uspIab: String? = null
        var uspOptout: String? = null
        var ext: Map<String, Any>? = null
        var deviceIdType: String? = null
        var deviceOs: String? = null
        // Cleared bits mark defaulted properties that were present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> deviceId = deviceIdAdapter.fromJson(reader)
                1 -> uspIab = deviceIdAdapter.fromJson(reader)
                2 -> uspOptout = deviceIdAdapter.fromJson(reader)
                3 -> {
                    ext = extAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "ext", "ext", reader
                    )
                }
                4 -> {
                    deviceIdType = deviceIdTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceIdType", "deviceIdType", reader
                    )
                    // Clearing bit 0x10 (16) records that deviceIdType was read; deviceOs clears
                    // bit 0x20 (32) below.
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    deviceOs = deviceIdTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceOs", "deviceOs", reader
                    )
                    mask0 = mask0 and 0x20.inv()
                }
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields never
                    // fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffcf is -1 with bits 0x10 and 0x20 cleared, so this branch runs only when both
        // deviceIdType and deviceOs were read, and the casts below then hold. JSON with only
        // deviceOs leaves mask 0xffffffdf and takes the else branch.
        if (mask0 == 0xffffffcf.toInt()) {
            return User(
                deviceId = deviceId,
                uspIab = uspIab,
                uspOptout = uspOptout,
                ext = ext ?: throw Util.missingProperty("ext", "ext", reader),
                deviceIdType = deviceIdType as String,
                deviceOs = deviceOs as String
            )
        } else {
            // The Int parameter receives mask0, whose still-set bits tell the constructor which
            // parameters to default; the marker parameter is passed null.
            val localConstructor: Constructor<User> = this.constructorRef ?: User::class.java.getDeclaredConstructor(
                String::class.java, String::class.java,
                String::class.java,
                Map::class.java, String::class.java,
                String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            return localConstructor.newInstance(
                deviceId,
                uspIab,
                uspOptout,
                ext ?: throw Util.missingProperty("ext", "ext", reader),
                deviceIdType,
                deviceOs,
                mask0,
                null
            )
        }
    }

    /**
     * A null User throws instead of being written; callers needing null output wrap the adapter
     * with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: User?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("deviceId")
        deviceIdAdapter.toJson(writer, value_.deviceId)
        writer.name("uspIab")
        deviceIdAdapter.toJson(writer, value_.uspIab)
        writer.name("uspOptout")
        deviceIdAdapter.toJson(writer, value_.uspOptout)
        writer.name("ext")
        extAdapter.toJson(writer, value_.ext)
        writer.name("deviceIdType")
        deviceIdTypeAdapter.toJson(writer, value_.deviceIdType)
        writer.name("deviceOs")
        deviceIdTypeAdapter.toJson(writer, value_.deviceOs)
        writer.endObject()
    }

    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("User").append(')')
    }
}
