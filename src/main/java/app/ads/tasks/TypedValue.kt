package app.ads.tasks

/**
 * The value whose failed cast AdConstants.newCastException reports; it reads no member of it.
 */
class TypedValue
