// Stand-in for Expo modules core (no registry serves it): a Record's @Field members are filled from a JS object.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
