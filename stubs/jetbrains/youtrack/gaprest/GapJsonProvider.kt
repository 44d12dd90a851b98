// Stand-in for the host's gap REST JSON binding (jetbrains.youtrack.gaprest): gap Entities in and out as JSON with "$type".
package jetbrains.youtrack.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.error.apiError
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.util.RestResourcesContainer
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.Response
import javax.ws.rs.ext.MessageBodyReader
import javax.ws.rs.ext.MessageBodyWriter
import javax.ws.rs.ext.Provider
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaType

/** The stand-in store is the static MemoryStore; resources take this token in its place. */
val transientEntityStore: Any = MemoryStore::class.java

@Provider
@Produces(MediaType.APPLICATION_JSON)
class GapJsonProvider : MessageBodyReader<Entity>, MessageBodyWriter<Entity> {
    override fun isReadable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?) =
        Entity::class.java.isAssignableFrom(type)

    override fun readFrom(type: Class<Entity>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?,
                          httpHeaders: MultivaluedMap<String, String>?, entityStream: InputStream): Entity {
        val declared = if (genericType is Class<*> || genericType is ParameterizedType) genericType else type
        return GapJson.read(entityStream.readBytes().toString(Charsets.UTF_8), declared)
    }

    override fun isWriteable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?) =
        Entity::class.java.isAssignableFrom(type)

    override fun writeTo(t: Entity, type: Class<*>?, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType?,
                         httpHeaders: MultivaluedMap<String, Any>?, entityStream: OutputStream) {
        entityStream.write(GapJson.mapper.writeValueAsBytes(GapJson.toJson(t)))
    }
}

/**
 * JSON of gap Entities. Out: {"id" (stored), "$type": REST class simple name, readable public properties (pojos: only
 * those the request provided), skipping entity/xdEntity and @JsonIgnore'd getters}. In: "$type" picks the class
 * among the registered ones (an abstract declared type needs it, or an "id" of a stored entity); the values of
 * delegated properties are kept as the pojo's provided values.
 */
object GapJson {
    val mapper = ObjectMapper()
    private val types = ConcurrentHashMap<String, Class<*>>()
    private val skipped = setOf("entity", "xdEntity")

    /** Registers a REST class for "$type" and, recursively, the REST classes of its properties. */
    fun register(c: Class<*>) {
        if (!Entity::class.java.isAssignableFrom(c) || types.putIfAbsent(c.simpleName, c) != null) return
        for (p in c.kotlin.memberProperties) {
            val t = p.returnType.javaType
            register(rawOf(t))
            (t as? ParameterizedType)?.actualTypeArguments?.forEach { register(rawOf(it)) }
        }
    }

    fun rawOf(t: Type): Class<*> = when (t) {
        is Class<*> -> t
        is ParameterizedType -> rawOf(t.rawType)
        is WildcardType -> rawOf(t.upperBounds[0])
        else -> Any::class.java
    }

    /** A 200 JSON response of [v] (used for lists, which the Entity-typed provider does not write). */
    fun ok(v: Any?): Response = Response.ok(mapper.writeValueAsString(toJson(v)), MediaType.APPLICATION_JSON_TYPE).build()

    /** Reads a request body as [declared] (a gap Entity type). */
    fun read(json: String, declared: Type): Entity {
        val tree = try { mapper.readTree(json) } catch (e: JsonProcessingException) {
            throw apiError(400, "Malformed JSON: ${e.originalMessage}")
        }
        return fromJson(tree, declared) as Entity? ?: throw apiError(400, "A JSON object is expected")
    }

    fun toJson(v: Any?): JsonNode = when (v) {
        null -> NullNode.instance
        is Entity -> entityToJson(v)
        is Iterable<*> -> mapper.createArrayNode().also { a -> v.forEach { a.add(toJson(it)) } }
        else -> mapper.valueToTree(v)
    }

    private fun entityToJson(e: Entity): ObjectNode {
        register(e.javaClass)
        val n = mapper.createObjectNode()
        if (e is DatabaseEntity) e.id?.let { n.put("id", it) }
        n.put("\$type", e.javaClass.simpleName)
        for (p in e::class.memberProperties) {
            if (p.visibility != KVisibility.PUBLIC || p.name in skipped || (e is DatabaseEntity && p.name == "id")) continue
            if (p.javaGetter?.isAnnotationPresent(JsonIgnore::class.java) == true) continue
            if (e.stored == null && isDelegated(p) && !e.provides(p)) continue
            n.set<JsonNode>(p.name, toJson(p.getter.call(e)))
        }
        return n
    }

    private fun isDelegated(p: KProperty1<*, *>) = p.javaField?.let { Delegate::class.java.isAssignableFrom(it.type) } == true

    fun fromJson(n: JsonNode?, t: Type): Any? {
        if (n == null || n.isNull || n.isMissingNode) return null
        val c = rawOf(t)
        return when {
            Entity::class.java.isAssignableFrom(c) -> readEntity(n, c)
            Iterable::class.java.isAssignableFrom(c) ->
                n.map { fromJson(it, (t as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java) }
            else -> mapper.convertValue(n, mapper.constructType(t))
        }
    }

    private fun readEntity(n: JsonNode, declared: Class<*>): Entity? {
        if (!n.isObject) throw apiError(400, "A JSON object is expected for ${declared.simpleName}")
        register(declared)
        val name = n.path("\$type").textValue()
        val c = when {
            name != null -> types[name] ?: throw apiError(400, "Unknown \$type $name")
            !Modifier.isAbstract(declared.modifiers) -> declared
            else -> n.path("id").textValue()?.let { MemoryStore.getEntity(it) }?.let { XodusDatabase.restClass(RestResourcesContainer.all, it) }
                ?: throw apiError(400, "\$type is expected for ${declared.simpleName}")
        }
        if (!declared.isAssignableFrom(c) || Modifier.isAbstract(c.modifiers)) throw apiError(400, "${c.simpleName} is not a ${declared.simpleName}")
        val ctor = c.declaredConstructors.firstOrNull { it.parameterCount == 0 } ?: return null
        val e = ctor.newInstance() as Entity
        val props = c.kotlin.memberProperties.filter { isDelegated(it) }.associateBy { it.name }
        for ((k, v) in n.fields()) {
            if (k == "id" && e is DatabaseEntity) e.pojoValues["id"] = v.asText()
            else props[k]?.let { e.pojoValues[k] = fromJson(v, it.returnType.javaType) }
        }
        return e
    }
}
