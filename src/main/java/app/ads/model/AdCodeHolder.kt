/*
 * Pairs an integer code with an ad; only the code is kept as a field.
 */
package app.ads.model

import addata.AdData

class AdCodeHolder(ad: AdData, @JvmField val code: Int)
