// Stand-in for the protocol library: buffers, marshallers and polymorphic serialisation.
package com.jetbrains.rd.framework

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance

/** Reads and writes values of primitive types at a moving position. */
abstract class AbstractBuffer {
  abstract var position: Int

  fun rewind() {
    position = 0
  }

  abstract fun writeByte(value: Byte)
  abstract fun readByte(): Byte

  fun writeBoolean(value: Boolean) = writeByte(if (value) 1 else 0)
  fun readBoolean(): Boolean = readByte() != 0.toByte()

  fun writeShort(value: Short) = writeFixed(value.toLong(), 2)
  fun readShort(): Short = readFixed(2).toShort()
  fun writeChar(value: Char) = writeFixed(value.code.toLong(), 2)
  fun readChar(): Char = readFixed(2).toInt().toChar()
  fun writeInt(value: Int) = writeFixed(value.toLong(), 4)
  fun readInt(): Int = readFixed(4).toInt()
  fun writeLong(value: Long) = writeFixed(value, 8)
  fun readLong(): Long = readFixed(8)
  fun writeFloat(value: Float) = writeInt(value.toRawBits())
  fun readFloat(): Float = Float.fromBits(readInt())
  fun writeDouble(value: Double) = writeLong(value.toRawBits())
  fun readDouble(): Double = Double.fromBits(readLong())

  fun writeByteArray(value: ByteArray) {
    writeInt(value.size)
    for (b in value) writeByte(b)
  }

  fun readByteArray(): ByteArray {
    val size = readInt()
    return ByteArray(size) { readByte() }
  }

  /** Writes the UTF-8 bytes of [value], preceded by their count. */
  fun writeString(value: String) = writeByteArray(value.toByteArray(Charsets.UTF_8))
  fun readString(): String = String(readByteArray(), Charsets.UTF_8)

  private fun writeFixed(value: Long, bytes: Int) {
    for (i in 0 until bytes) writeByte((value ushr (8 * i)).toByte())
  }

  private fun readFixed(bytes: Int): Long {
    var result = 0L
    for (i in 0 until bytes) result = result or ((readByte().toLong() and 0xFF) shl (8 * i))
    // sign-extend values narrower than a Long
    val unused = 64 - 8 * bytes
    return (result shl unused) shr unused
  }
}

/** A buffer over a byte array that grows as it is written; [array] is the current backing array. */
class UnsafeBuffer(initial: ByteArray) : AbstractBuffer() {
  var array: ByteArray = initial
    private set

  override var position: Int = 0
    set(value) {
      require(value >= 0) { "Negative position: $value" }
      ensureCapacity(value)
      field = value
    }

  override fun writeByte(value: Byte) {
    ensureCapacity(position + 1)
    array[position++] = value
  }

  override fun readByte(): Byte {
    if (position >= array.size) throw IndexOutOfBoundsException("Read past the end of the buffer at $position (size ${array.size})")
    return array[position++]
  }

  private fun ensureCapacity(size: Int) {
    if (size <= array.size) return
    array = array.copyOf(maxOf(size, array.size * 2, 16))
  }
}

/** Reads and writes values of one type. */
interface ISerializer<T> {
  fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T
  fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T)
}

/** The serializer of a concrete model type, found by its class and by its [id]. Model companions implement it. */
interface IMarshaller<T : Any> : ISerializer<T> {
  val _type: KClass<*>
  val id: RdId get() = RdId.of(_type.java.name)
}

/** The companion of an abstract model type: reads an instance whose concrete type has no registered marshaller. */
interface IAbstractDeclaration<T> {
  fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): T
}

/** Registers the marshallers of a set of models. */
interface IMarshallersProvider {
  fun registerMarshallers(serializers: Serializers)
}

/**
 * Polymorphic serialisation driven by registered marshallers: a value is written as its type id,
 * the size of its body and the body.
 */
class Serializers(provider: IMarshallersProvider) {
  private val byId = ConcurrentHashMap<Long, IMarshaller<*>>()
  private val byType = ConcurrentHashMap<Class<*>, IMarshaller<*>>()

  init {
    provider.registerMarshallers(this)
  }

  fun register(marshaller: IMarshaller<*>) {
    val hash = marshaller.id.hash
    require(hash != RdId.Null.hash) { "Marshaller for ${marshaller._type} has the null id" }
    val known = byId.putIfAbsent(hash, marshaller)
    require(known == null || known._type == marshaller._type) {
      "Id $hash of ${marshaller._type} is already taken by ${known?._type}"
    }
    byType[marshaller._type.java] = marshaller
    everRegistered[hash] = marshaller
  }

  fun <T : Any> writePolymorphic(ctx: SerializationCtx, buffer: AbstractBuffer, value: T?) {
    if (value == null) {
      buffer.writeLong(RdId.Null.hash)
      return
    }
    @Suppress("UNCHECKED_CAST")
    val marshaller = (marshallerFor(value.javaClass) ?: throw IllegalStateException("No marshaller registered for ${value.javaClass.name}")) as IMarshaller<T>
    buffer.writeLong(marshaller.id.hash)
    val sizePosition = buffer.position
    buffer.writeInt(0)
    val start = buffer.position
    marshaller.write(ctx, buffer, value)
    val end = buffer.position
    buffer.position = sizePosition
    buffer.writeInt(end - start)
    buffer.position = end
  }

  fun <T> readPolymorphicNullable(ctx: SerializationCtx, buffer: AbstractBuffer, abstractDeclaration: IAbstractDeclaration<T>? = null): T? {
    val hash = buffer.readLong()
    if (hash == RdId.Null.hash) return null
    val size = buffer.readInt()
    val start = buffer.position
    val marshaller = byId[hash] ?: everRegistered[hash]
    @Suppress("UNCHECKED_CAST")
    val value = when {
      marshaller != null -> marshaller.read(ctx, buffer) as T
      abstractDeclaration != null -> abstractDeclaration.readUnknownInstance(ctx, buffer, RdId(hash), size)
      else -> throw IllegalStateException("No marshaller registered for id $hash")
    }
    buffer.position = start + size
    return value
  }

  fun <T> readPolymorphic(ctx: SerializationCtx, buffer: AbstractBuffer, abstractDeclaration: IAbstractDeclaration<T>? = null): T =
    readPolymorphicNullable(ctx, buffer, abstractDeclaration) ?: throw IllegalStateException("Null read where a value was expected")

  private fun marshallerFor(clazz: Class<*>): IMarshaller<*>? {
    byType[clazz]?.let { return it }
    // A model whose companion is its marshaller is registered on first use.
    val companion = clazz.kotlin.companionObjectInstance as? IMarshaller<*> ?: return null
    if (companion._type.java != clazz) return null
    register(companion)
    return companion
  }

  private companion object {
    /** Every marshaller registered anywhere in this process, so that any context can read what another wrote. */
    val everRegistered = ConcurrentHashMap<Long, IMarshaller<*>>()
  }
}

class SerializationCtx(val serializers: Serializers, val identities: IIdentities)

fun <T : Any> AbstractBuffer.writeNullable(value: T?, writer: (T) -> Unit) {
  writeBoolean(value != null)
  if (value != null) writer(value)
}

fun <T : Any> AbstractBuffer.readNullable(reader: () -> T): T? = if (readBoolean()) reader() else null

fun <T> AbstractBuffer.writeList(value: List<T>, writer: (T) -> Unit) {
  writeInt(value.size)
  value.forEach(writer)
}

fun <T> AbstractBuffer.readList(reader: () -> T): List<T> = List(readInt()) { reader() }

fun <T : Enum<T>> AbstractBuffer.writeEnum(value: T) = writeInt(value.ordinal)

inline fun <reified T : Enum<T>> AbstractBuffer.readEnum(): T = enumValues<T>()[readInt()]
