package addata

/**
 * One ad's data as the holders keep it; the holders call no member of it.
 */
class AdData
