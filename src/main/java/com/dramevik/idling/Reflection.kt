package com.dramevik.idling

/**
 * Calls the no-argument method [name] of this object, private or inherited ones too.
 */
internal fun Any.invokeMethod(name: String): Any =
  generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { type -> type.declaredMethods.firstOrNull { it.name == name && it.parameterCount == 0 } }
    .apply { isAccessible = true }
    .invoke(this)

/**
 * Reads the field [name] of this object, private or inherited ones too.
 */
internal fun Any.getFieldValue(name: String): Any =
  generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { type -> type.declaredFields.firstOrNull { it.name == name } }
    .apply { isAccessible = true }
    .get(this)
