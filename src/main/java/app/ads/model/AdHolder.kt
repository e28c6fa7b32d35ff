/*
 * Wraps a single ad so it travels as one field object.
 */
package app.ads.model

import addata.AdData

class AdHolder(@JvmField val ad: AdData)
